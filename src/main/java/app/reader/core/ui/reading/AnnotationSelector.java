package app.reader.core.ui.reading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.core.base.runtime.IdleQueue;
import app.reader.common.util.UiThread;

/**
 * The redraw of the annotation selected on the reader's pages (a comic frame that a tap picked,
 * which the reader highlights). A change of it leaves a redraw pending: once the main thread is
 * idle, the selector's handle redraws the pages view on its own thread (IdleCallback, then
 * RedrawRunnable).
 */
class AnnotationSelector {
    final Handle handle = new Handle();
    final FlowPagesView pageView;
    final SelectionHandler selection = new SelectionHandler(this);

    AnnotationSelector(FlowPagesView pageView) {
        this.pageView = pageView;
    }

    /** Keeps the selection's pending redraw: one at a time. */
    static class SelectionHandler {
        final AnnotationSelector selector;
        /**
         * Further changes before the redraw add no second one.
         */
        volatile boolean redrawPending = false;

        SelectionHandler(AnnotationSelector selector) {
            this.selector = selector;
        }

        void requestRedraw() {
            if (!redrawPending) {
                redrawPending = true;
                IdleQueue.addIdleHandler(new IdleCallback(this));
            }
        }
    }

    /** The selector's thread, which runs its work once it has nothing else to do. */
    static class Handle {
        /**
         * One thread for all selectors, made on first use; as a daemon it does not hold the
         * process alive.
         */
        private static Handler handler = null;

        private static synchronized Handler handler() {
            if (handler == null) {
                HandlerThread thread = new HandlerThread("annotation-selector");
                thread.setDaemon(true);
                thread.start();
                handler = new Handler(thread.getLooper());
            }
            return handler;
        }

        void postWhenIdle(final Runnable runnable) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    // Added to the selector thread's own queue; returning false drops the idle
                    // handler after one run.
                    Looper.myQueue().addIdleHandler(() -> {
                        runnable.run();
                        return false;
                    });
                }
            });
        }

        boolean isMainThread() {
            return UiThread.isUiThread();
        }
    }
}
