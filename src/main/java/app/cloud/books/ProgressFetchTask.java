/*
 * Loads a book's cloud record and extracts only its reading progress, merged with the local note.
 * runTask stores the reply. On status 0, onComplete builds a NoteEntry from it and stops with an
 * empty message if building fails or no progress is present. Otherwise it merges into the local
 * note and copies the merged progress onto resultNote before calling onProgressLoaded. Unlike the
 * annotation tasks, nothing is saved locally.
 */
package app.cloud.books;

import org.w3c.dom.Node;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.main.reader.domain.api.CloudBookApi;
import app.main.res.R;

class ProgressFetchTask
extends AccountTask {
    private ValueHolder result = null;
    final BookOrderService service;
    final Account2 account;
    final NoteEntry note;
    final BookOrderService.BookCallback callback;
    final String requestTag;
    final NoteEntry resultNote;

    ProgressFetchTask(BookOrderService service, String key, RequestOptions requestOptions, Account2 account, NoteEntry note, BookOrderService.BookCallback callback, String requestTag, NoteEntry resultNote) {
        super(key, requestOptions);
        this.service = service;
        this.account = account;
        this.note = note;
        this.callback = callback;
        this.requestTag = requestTag;
        this.resultNote = resultNote;
    }

    @Override
    public void runTask() throws Exception {
        CloudBookApi cloudBookApi = new CloudBookApi(this, this.account);
        this.result = cloudBookApi.fetchBook(this.note.getCloudId(), this.note.getIsDuokanBook());
    }

    @Override
    public void onError(String message) {
        // Framework errors are replaced by the app's network error string instead of passing the
        // message through.
        this.callback.onProgressLoaded(this.note, this.service.context.getString(R.string.general__shared__network_error), this.requestTag);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 0) {
            NoteEntry noteEntry;
            try {
                // A version of 0 is used, since only the reading progress of this entry is read
                // afterwards.
                noteEntry = new NoteEntry(this.note.getIsDuokanBook(), this.note.getBookName(), (Node)this.result.value, 0L);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                this.callback.onProgressLoaded(this.note, "", this.requestTag);
                return;
            }
            if (noteEntry.getReadingProgress() == null) {
                this.callback.onProgressLoaded(this.note, "", this.requestTag);
                return;
            }
            // The server entry is merged into the local note, and only the merged reading progress
            // is copied onto resultNote, so its annotations stay as they were.
            noteEntry = (NoteEntry)this.note.merge(noteEntry);
            this.resultNote.setReadingProgress(noteEntry.getReadingProgress());
            this.callback.onProgressLoaded(this.note, this.resultNote, this.requestTag);
        } else {
            // Non-zero statuses report result.reason.
            this.callback.onProgressLoaded(this.note, this.result.reason, this.requestTag);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
