/*
 * Runs after a batch load: it tells the owner its data changed, then posts a NotifyRunnable to
 * uiThread that passes the results to the caller's callback.
 */
package app.core.reader.ui.prefetch;

import java.util.Map;

class ApplyResultRunnable implements Runnable {
    final LoadCallback load;
    final Map results;

    ApplyResultRunnable(final LoadCallback load, Map results) {
        this.load = load;
        this.results = results;
    }

    @Override
    public void run() {
        load.owner.notifyDataChanged();
        load.owner.uiThread.post(new NotifyRunnable(this));
    }
}
