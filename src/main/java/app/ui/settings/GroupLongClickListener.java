/*
 * Sends a long press on a giftBooks row to the owner's onItemLongClick as section 0, and consumes
 * the event so no click follows.
 */
package app.ui.settings;

import android.view.View;

class GroupLongClickListener implements View.OnLongClickListener {
    final PurchasedBookAdapter adapter;
    final int position;

    GroupLongClickListener(PurchasedBookAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view)
    {
        this.adapter.owner.onItemLongClick(0, this.position);
        return true;
    }
}
