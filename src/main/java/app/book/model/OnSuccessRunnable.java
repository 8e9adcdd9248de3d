/*
 * On success, adds the task's notes to the book before notifying the task's callback, so the
 * callback already sees them.
 */
package app.book.model;

import java.util.Arrays;

class OnSuccessRunnable implements Runnable {
    final PostingCallback posting;

    OnSuccessRunnable(PostingCallback posting) {
        this.posting = posting;
    }

    @Override
    public void run() {
        this.posting.task.book.addNotes(Arrays.asList(this.posting.task.notes));
        this.posting.task.callback.onSuccess();
    }
}
