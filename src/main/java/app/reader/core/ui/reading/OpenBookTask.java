package app.reader.core.ui.reading;

import org.json.JSONObject;

import com.zalratec.app.books.api.PageContent;

import app.api.book.ApiConstants;
import app.book.model.AbstractBookState;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountSnapshot;
import app.reader.common.event.AutoPayEvent;

/**
 * Asks the store for what an unbought chapter's page offers (its tip and the panel's items, as
 * JSON) and hands it to the chapter's state view: the answer on success, null when the store
 * fails; the view then shows it.
 */
class OpenBookTask extends SessionTask {
    private final ChapterStateView view;
    private final AutoPayEvent result;
    private final AccountSnapshot account;
    private final AbstractBookState book;
    private final long chapterIndex;
    private final String bookId;
    private final boolean free;
    private JSONObject offer = null;

    OpenBookTask(ChapterStateView view, AutoPayEvent result, AccountSnapshot account,
            AbstractBookState book, long chapterIndex, String bookId, String chapterTitle, boolean free) {
        super(ApiConstants.sessionName);
        this.view = view;
        this.result = result;
        this.account = account;
        this.book = book;
        this.chapterIndex = chapterIndex;
        this.bookId = bookId;
        this.free = free;
    }

    @Override
    protected void onSessionTry() throws Exception {
        ValueHolder<String> answer = new PageContent(this, account).fetchBookContent(bookId,
                book.getBookUuid() + "/" + chapterIndex + (free ? "/free" : ""));
        // A non-zero status or an empty value leaves offer null, so a successful session still
        // finishes with null.
        if (answer.statusCode == 0 && answer.value != null) {
            offer = new JSONObject(answer.value);
        }
    }

    @Override
    protected void onSessionSucceeded() {
        finish(offer);
    }

    @Override
    protected void onSessionFailed() {
        finish(null);
    }

    @SuppressWarnings("unchecked")
    private void finish(JSONObject answer) {
        // The value is stored whether or not the view still waits for it.
        result.setValue(answer);
        // Refreshes only while the view still waits on this very result. A late answer to a
        // replaced request is kept but not shown.
        if (view.getPendingResult() == result) {
            view.refresh();
        }
    }
}
