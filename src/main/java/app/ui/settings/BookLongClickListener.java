/*
 * Sends a long press on a selectedBooks row to the owner view's onItemLongClick, using the section
 * and position fixed when the row was bound.
 */
package app.ui.settings;

import android.view.View;

class BookLongClickListener implements View.OnLongClickListener {
    final int section;
    final int position;
    final PurchasedBookAdapter adapter;

    BookLongClickListener(PurchasedBookAdapter adapter, int section, int position) {
        this.adapter = adapter;
        this.section = section;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view)
    {
        this.adapter.owner.onItemLongClick(this.section, this.position);
        // Returning true consumes the long press, so Android does not fire a click when the finger
        // lifts.
        return true;
    }
}
