package app.api.book;

/** Takes the user's feedback threads: a new one shows in the user's list. */
public interface ThreadStore {
    void selectTab(int tabIndex);

    void onUserChanged(ThreadInfo threads);

    /** A thread just posted: the user's list takes it. */
    default void addThread(ThreadInfo thread) {
        // By default a new thread is handed on as a user change.
        onUserChanged(thread);
    }
}
