package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's FragmentActivity (served by Google's repository, not
 * Maven Central). Glide 3 names it in its API; the app's activities are plain activities.
 */
public class FragmentActivity extends Activity {
}
