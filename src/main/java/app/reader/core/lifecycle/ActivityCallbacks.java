package app.reader.core.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * What a part of the app hears of the activities' lives, through the app's monitor list.
 */
public interface ActivityCallbacks {
    /**
     * There are no started or save-state calls; AppState counts starts itself and passes on only
     * these.
     */
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityDestroyed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityStopped(Activity activity);
}
