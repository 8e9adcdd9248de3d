package app.bookshelf.explorer;

/**
 * What a book's action button offers: the states of {@link BookActionView}.
 */
public class BookActionType {

    public enum ActionState {
        DOWNLOAD, DOWNLOADING, DOWNLOAD_PAUSED, DOWNLOAD_FAILED, READ, LISTEN, CAN_UPLOAD, UPLOAD_FAILED,
        UPLOADING, UPLOAD_PAUSED, EDIT, CAN_UPDATE, CONNECTING, GIFI
    }
}
