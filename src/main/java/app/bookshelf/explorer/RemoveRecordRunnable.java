package app.bookshelf.explorer;

import app.book.model.CloudBookDownloader;

class RemoveRecordRunnable implements Runnable {
    final ConfirmRemoveListener listener;

    RemoveRecordRunnable(ConfirmRemoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CloudBookDownloader.getInstance().removeRecord(this.listener.record.bookId);
    }
}
