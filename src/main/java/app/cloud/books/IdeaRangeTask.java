/*
 * Fetches the ideas attached to a span of text between two flow positions, paged by start and
 * count. It runs in a session task that uses the service's current account. onSessionTry sends the
 * request and stores the reply in result. onSessionSucceeded maps it to the ListResultCallback,
 * and onSessionFailed reports an empty message.
 */
package app.cloud.books;

import java.util.LinkedList;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.api.book.IdeaApiClient;
import app.document.view.spread.FlowPosition;

class IdeaRangeTask
extends BookOrderService.SessionTask {
    private ValueHolder result = null;
    final BookOrderService service;
    final String bookId;
    final FlowPosition startPos;
    final FlowPosition endPos;
    /**
     * mode is passed through to the request unchanged, and start and count select the slice of
     * results.
     */
    final int mode;
    final int start;
    final int count;
    final BookOrderService.ListResultCallback callback;

    IdeaRangeTask(BookOrderService service, RequestOptions requestOptions, String bookId, FlowPosition startPos, FlowPosition endPos, int mode, int start, int count, BookOrderService.ListResultCallback callback) {
        super(requestOptions);
        this.service = service;
        this.bookId = bookId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.mode = mode;
        this.start = start;
        this.count = count;
        this.callback = callback;
    }

    @Override
    public void onSessionFailed() {
        this.callback.onFailed("");
    }

    @Override
    public void onSessionSucceeded() {
        if (this.result != null && this.result.statusCode == 0) {
            // Status 0 passes result.value on as a LinkedList.
            this.callback.onSucceeded((LinkedList)this.result.value);
        } else {
            this.callback.onFailed(this.result.reason);
        }
    }

    @Override
    public void onSessionTry() throws Exception {
        IdeaApiClient ideaApiClient = new IdeaApiClient(this, this.service.accountManager.getAccount());
        // The end position is sent as chapter, paragraph and atom index. It is followed by mode,
        // the constant 1, the start offset and the count.
        this.result = ideaApiClient.fetchIdeaRange(this.bookId, this.startPos.getChapterIndex(), this.startPos.getChapterIndex(), this.startPos.getParaIndex(), this.startPos.getAtomIndex(), this.endPos.getChapterIndex(), this.endPos.getParaIndex(), this.endPos.getAtomIndex(), this.mode, 1, this.start, this.count);
    }
}
