/*
 * Uploads a note's reading progress along with a numeric progress value and data from an
 * ImageTarget record. When the server returns status 0 it copies the local progress onto
 * resultNote. runTask builds the JSON body and stores the reply. onComplete reports through
 * onProgressSynced with the request tag in both branches.
 */
package app.cloud.books;

import org.json.JSONObject;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.main.reader.domain.api.CloudBookApi;
import app.book.model.ImageTarget;

class ProgressSaveTask
extends AccountTask {
    private ValueHolder result = null;
    final BookOrderService service;
    final Account2 account;
    final NoteEntry note;
    final int progress;
    final ImageTarget record;
    final NoteEntry resultNote;
    final BookOrderService.SyncObserver callback;
    final String requestTag;

    ProgressSaveTask(BookOrderService service, String key, RequestOptions requestOptions, Account2 account, NoteEntry note, int progress, ImageTarget record, NoteEntry resultNote, BookOrderService.SyncObserver callback, String requestTag) {
        super(key, requestOptions);
        this.service = service;
        this.account = account;
        this.note = note;
        this.progress = progress;
        this.record = record;
        this.resultNote = resultNote;
        this.callback = callback;
        this.requestTag = requestTag;
    }

    @Override
    public void runTask() throws Exception {
        CloudBookApi cloudBookApi = new CloudBookApi(this, this.account);
        JSONObject jsonObject = new JSONObject();
        this.note.fillJsonObjectWithReadingProgress(jsonObject);
        // progress is multiplied by 100, and the record timestamp is divided by 1000 before the
        // cast to int. For example, progress 42 becomes 4200 and a timestamp of 5000 becomes 5.
        // The record's count and tags follow, then the JSON object.
        this.result = cloudBookApi.saveProgress(this.note.getCloudId(), this.note.getBookName(), this.note.getIsDuokanBook(), this.progress * 100, (int)(this.record.timestamp / 1000L), this.record.count, this.record.getTags(), jsonObject);
    }

    @Override
    public void onError(String message) {
        this.callback.onProgressSynced(this.note, message, this.requestTag);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 0) {
            // Progress on resultNote comes from the local note, not from the response, and nothing
            // is saved locally here.
            this.resultNote.setReadingProgress(this.note.getReadingProgress());
            this.callback.onProgressSynced(this.note, this.resultNote, this.requestTag);
        } else {
            this.callback.onProgressSynced(this.note, this.result.reason, this.requestTag);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
