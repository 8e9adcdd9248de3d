/*
 * Reacts to the add-to-shelf prompt. Cancel and No just run the follow-up action. OK starts adding
 * the book and leaves the follow-up to the load listener or file task it starts.
 */
package app.reader.core.ui.reading;

import app.book.model.AbstractBookState;
import android.app.Dialog;
import app.reader.ui.widget.DialogListener;
import app.reader.core.thread.ThreadPool;

class AddToShelfPromptListener implements DialogListener {
    final BookReaderView outer;
    final Runnable next;

    AddToShelfPromptListener(BookReaderView bookReaderView, Runnable runnable) {
        this.outer = bookReaderView;
        this.next = runnable;
    }

    @Override
    public void onCancel(Dialog dialog) {
        this.next.run();
    }

    @Override
    public void onNo(Dialog dialog) {
        this.next.run();
    }

    @Override
    public void onOk(Dialog dialog) {
        this.outer.getReaderActivity().setQuitOnBack(false);
        // Reading books backed by an AbstractBookState are reloaded. A cloud book with id -1
        // instead has its file added off the UI thread.
        if (this.outer.book.isReading() && (this.outer.book instanceof AbstractBookState)) {
            AbstractBookState abstractBookState = (AbstractBookState) this.outer.book;
            abstractBookState.load(new ShelfBookLoadListener(this, abstractBookState));
        } else if (this.outer.book.isCloud() && this.outer.book.getId() == -1) {
            ThreadPool.execute(new BookFileAddTask(this));
        }
    }
}
