/*
 * Posted by PostingCallback to deliver a cancel outcome to the task's callback on the UI thread.
 */
package app.book.model;

class OnCancelRunnable implements Runnable {
    final PostingCallback posting;

    OnCancelRunnable(PostingCallback posting) {
        this.posting = posting;
    }

    @Override
    public void run() {
        this.posting.task.callback.onCancel();
    }
}
