package app.pdf.layout.page;

import app.pdf.reader.layout.page.flow.PageRange;

/**
 * A page that a layout task is asked for: the page, the result that the loader thread fills in
 * (where the page starts and ends, with chapters from 0) and who is told when it is ready or was
 * cancelled.
 */
public class SingletonHolder {

    final PageRange page;
    final Result result = new Result();
    final Listener callback;

    SingletonHolder(PageRange page, Listener callback) {
        this.page = page;
        this.callback = callback;
    }

    public interface Listener {

        void onPageReady(Result result);

        void onPageCancelled(Result result);
    }

    public static class Result {
        private static final int WAITING = 0;
        private static final int STARTED = 1;
        private static final int DONE = 2;

        /**
         * Chapters count from 0. The loader thread fills these in before it marks the result done.
         */
        public long startChapter;
        public long startPara;
        public long startAtom;
        public long endChapter;
        public long endPara;
        public long endAtom;
        /**
         * Volatile, so a state or cancel set on one thread is seen by the other. The position
         * fields are plain fields.
         */
        private volatile int state = WAITING;
        private volatile boolean cancelled = false;

        boolean isStarted() {
            return state != WAITING;
        }

        boolean isDone() {
            return state == DONE;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The page is no longer wanted; the loader thread drops it and tells the listener. */
        public void cancel() {
            // Only sets the flag; the state is left as it is, so a cancelled result can still be
            // marked done.
            cancelled = true;
        }

        void markStarted() {
            // Moves only from waiting, so a done result is never set back to started.
            if (state == WAITING) state = STARTED;
        }

        void markDone() {
            // Sets done from any state, waiting included.
            state = DONE;
        }
    }
}
