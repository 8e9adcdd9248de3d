package app.book.model;

import app.reader.common.util.UiThread;

/** Forwards each result to the wrapped callback on the UI thread. */
class PostingCallback implements CategoryCallback {
    final CategoryTask task;

    PostingCallback(CategoryTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        UiThread.post(new OnSuccessRunnable(this));
    }

    @Override
    public void onFailure() {
        UiThread.post(new OnFailureRunnable(this));
    }

    @Override
    public void onCancel() {
        UiThread.post(new OnCancelRunnable(this));
    }
}
