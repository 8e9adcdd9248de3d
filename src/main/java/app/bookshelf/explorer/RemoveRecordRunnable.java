/*
 * Background task that deletes the read record whose book ID is held by the given remove listener.
 */
package app.bookshelf.explorer;

import app.book.model.PageRange;

class RemoveRecordRunnable implements Runnable {
    final ConfirmRemoveListener listener;

    RemoveRecordRunnable(ConfirmRemoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        PageRange.getInstance().removeRecord(this.listener.record.bookId);
    }
}
