package app.view.autolog;

import android.view.View;

/**
 * Contract for starting to watch a view tree, called by the inflater.
 */
public interface ViewTracker {
    void track(View view);
}
