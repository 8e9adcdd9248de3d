package app.cloud.books;

/**
 * A book's notes synced with the cloud: the book's entry merged with the cloud's
 * ({@link BookOrderService#syncAnnotations}, {@link BookOrderService.ConflictPolicy#MERGE}), then the
 * merged entry saved back to the cloud; its observer hears each step's outcome.
 */
public class NoteSyncer implements BookOrderService.BookCallback, BookOrderService.SyncObserver {
    private final BookOrderService service;
    private final SyncObserver observer;

    /** Hears what came of a book's sync. */
    public interface SyncObserver {
        /** The cloud names the book otherwise. */
        void onTitleChanged(NoteEntry localNote, String localTitle, String remoteTitle);

        /** The merged notes were saved to the cloud (the entry saved, or the error and no entry). */
        void onRemoteUpdated(NoteEntry localNote, NoteEntry noteEntry, String errorTip);

        /** The cloud's notes of the book could not be had (its cloud id, the error). */
        void onNoteDeleted(NoteEntry localNote, String fileId, String errorInfo);

        /** The book's notes merged with the cloud's, for the book of the id given. */
        void onRemoteMerged(NoteEntry localNote, NoteEntry remoteNote, String bookId);
    }

    public NoteSyncer(BookOrderService service, SyncObserver observer) {
        this.service = service;
        this.observer = observer;
    }

    /** Syncs the book's entry; the book's id comes back with the merged notes. */
    public void sync(NoteEntry localNote, String bookId) {
        service.syncAnnotations(localNote, BookOrderService.ConflictPolicy.MERGE, this, bookId);
    }

    /**
     * First step done. Report a changed title, then the merge, then save the merged entry; the
     * save's outcome comes back to onAnnotationsSynced.
     */
    @Override
    public void onSynced(NoteEntry note, NoteEntry result, String bookId) {
        // A null name from the cloud does not count as a change.
        if (result.getBookName() != null && !result.getBookName().equals(note.getBookName())) {
            observer.onTitleChanged(note, note.getBookName(), result.getBookName());
        }
        observer.onRemoteMerged(note, result, bookId);
        // Saves the merged entry, not the local one, so the cloud gets the notes of both sides.
        service.saveAnnotations(result, this, bookId);
    }

    @Override
    public void onSynced(NoteEntry note, String error, String bookId) {
        // A failed sync reports the book's cloud id and the error, and nothing is saved.
        observer.onNoteDeleted(note, note.getCloudId(), error);
    }

    @Override
    public void onAnnotationsSynced(NoteEntry note, NoteEntry result, String bookId) {
        observer.onRemoteUpdated(note, result, null);
    }

    @Override
    public void onAnnotationsSynced(NoteEntry note, String error, String bookId) {
        observer.onRemoteUpdated(note, null, error);
    }

    /**
     * This syncer neither loads nor syncs progress, so the progress callbacks do nothing.
     */
    @Override
    public void onProgressLoaded(NoteEntry note, NoteEntry result, String tag) {
    }

    @Override
    public void onProgressLoaded(NoteEntry note, String error, String tag) {
    }

    @Override
    public void onProgressSynced(NoteEntry note, NoteEntry result, String tag) {
    }

    @Override
    public void onProgressSynced(NoteEntry note, String error, String tag) {
    }
}
