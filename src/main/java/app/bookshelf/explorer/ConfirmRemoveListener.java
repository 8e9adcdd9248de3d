/*
 * Acts on the remove-entry dialog: only OK does anything, queuing removal of the stored record on
 * the thread pool and dropping the row at the saved position from the adapter.
 */
package app.bookshelf.explorer;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;

import app.reader.ui.widget.DialogListener;
import app.reader.core.thread.ThreadPool;

class ConfirmRemoveListener implements DialogListener {
    final ReadHistoryView owner;
    final ReadRecord record;
    final int position;

    ConfirmRemoveListener(ReadHistoryView view, ReadRecord record, int position) {
        this.owner = view;
        this.record = record;
        this.position = position;
    }

    @Override
    public void onCancel(Dialog dialog) {
    }

    @Override
    public void onOk(Dialog dialog) {
        ThreadPool.execute(new RemoveRecordRunnable(this));
        List list = this.owner.adapter.getItems();
        list.remove(this.position);
        // Copied because setItems first clears the very list that getItems returned.
        this.owner.adapter.setItems(new ArrayList(list));
    }

    @Override
    public void onNo(Dialog dialog) {
    }
}
