/*
 * Background wait that polls every 50 ms until the outer view is ready, its position is cancelled,
 * or its engine goes inactive or blocked. It then posts a RenderWaitNotifier to the UI thread.
 * That notifier checks isRendered, not this loop's ready flag, to choose the callback.
 */
package app.document.view.spread;

import app.reader.common.util.UiThread;

class RenderWaitTask implements Runnable {
    final FlowPageView outer;
    final Runnable ifReady;
    final Runnable ifNotReady;

    RenderWaitTask(FlowPageView _outer, Runnable ready, Runnable emp) {
        this.outer = _outer;
        this.ifReady = ready;
        this.ifNotReady = emp;
    }

    @Override
    public void run() {
        while (!this.outer.ready && !this.outer.position.isCancelled() && this.outer.engine.active && !this.outer.engine.isBlocked()) {
            try {
                Thread.sleep(50L);
            } catch (Throwable ignored) {
            }
        }

        // launch on ui thread
        UiThread.post(new RenderWaitNotifier(this));
    }
}
