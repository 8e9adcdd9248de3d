/*
 * Last step after a load: it runs the caller's callback with the loaded results, or does nothing
 * when no callback was given.
 */
package app.core.reader.ui.prefetch;

class NotifyRunnable implements Runnable {
    final ApplyResultRunnable apply;

    NotifyRunnable(ApplyResultRunnable apply) {
        this.apply = apply;
    }

    @Override
    public void run() {
        if (apply.load.callback != null) {
            apply.load.callback.run(apply.results);
        }
    }
}
