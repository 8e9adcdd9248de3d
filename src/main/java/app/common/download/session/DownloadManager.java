package app.common.download.session;

/** The record store's side of a transfer's run: the events that its listeners weigh. */
public final class DownloadManager {

    private DownloadManager() {
    }

    /**
     * A step that a run came to: code 0 a result, a negative code an error, a positive one a
     * condition; an optional step goes on when the listeners pass it.
     */
    public static final class TaskEvent {
        public final int code;
        public final boolean optional;

        /**
         * The code's sign tells the kind of step; optional steps wait on the listeners.
         */
        public TaskEvent(int code, boolean optional) {
            this.code = code;
            this.optional = optional;
        }
    }
}
