package app.main.reader.domain.report;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/**
 * Reports the errors that a download met on a server, with the address that failed, to the app's log.
 */
public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(String url, Throwable error) {
        // Logged at ERROR under the "download" tag; url fills the %s.
        Logger.get().log(LogLevel.ERROR, "download", "%s failed", url, error);
    }

    /** A chapter of a book whose content could not be read. */
    public void report(app.book.model.BookItem book, String chapter) {
        // book must not be null; its id and the chapter fill the two %s in turn.
        Logger.get().log(LogLevel.ERROR, "content", "%s: chapter %s unreadable", book.getBookId(), chapter);
    }
}
