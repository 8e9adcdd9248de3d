package app.ui.settings;

import android.content.Context;

/** The statistics of the books the user read: how many, and their average rating; loaded on request. */
public interface ReadStatsLoader {
    long getTotalCount();

    double getAverageRating();

    /** Loads the statistics anew; the callback hears the end (on the main thread). */
    void load(Context context, LoadCallback callback);

    /**
     * onLoaded once the statistics are loaded anew. onError carries the failure's message.
     */
    interface LoadCallback {
        void onLoaded();

        void onError(String error);
    }
}
