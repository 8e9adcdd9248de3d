package app.pdf.layout.page;

import app.pdf.reader.layout.page.flow.PageRange;

/**
 * A page that a layout task is asked for: the page, the result that the loader thread fills in
 * (where the page starts and ends, with chapters from 0) and who is told when it is ready or was
 * cancelled.
 */
class SingletonHolder {

    final PageRange page;
    final Result result = new Result();
    final Listener callback;

    SingletonHolder(PageRange page, Listener callback) {
        this.page = page;
        this.callback = callback;
    }

    interface Listener {

        void onPageReady(Result result);

        void onPageCancelled(Result result);
    }

    static class Result {
        private static final int WAITING = 0;
        private static final int STARTED = 1;
        private static final int DONE = 2;

        long startChapter;
        long startPara;
        long startAtom;
        long endChapter;
        long endPara;
        long endAtom;
        private volatile int state = WAITING;
        private volatile boolean cancelled = false;

        boolean isStarted() {
            return state != WAITING;
        }

        boolean isDone() {
            return state == DONE;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void markStarted() {
            if (state == WAITING) state = STARTED;
        }

        void markDone() {
            state = DONE;
        }
    }
}
