package android.support.v4.app;

/**
 * Stand-in for the Android support library's Fragment (served by Google's repository, not Maven
 * Central). Glide 3 names it in its API; this app hands Glide contexts and activities only.
 */
public class Fragment {
}
