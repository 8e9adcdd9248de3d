/*
 * Posted by PostingCallback to deliver a failure outcome to the task's callback on the UI thread.
 */
package app.book.model;

class OnFailureRunnable implements Runnable {
    final PostingCallback posting;

    OnFailureRunnable(PostingCallback posting) {
        this.posting = posting;
    }

    @Override
    public void run() {
        this.posting.task.callback.onFailure();
    }
}
