/*
 * Handles a tap on a row from the adapter's giftBooks list, which is always section 0. In edit
 * mode it toggles the row through the owner view; otherwise it gives the book to the host's
 * BookshelfContract feature.
 */
package app.ui.settings;

import android.view.View;

import framework.page.FeatureHost;
import app.reader.ui.widget.mode.BookshelfMode;

class GroupClickListener implements View.OnClickListener {
    final PurchasedBookAdapter adapter;
    final int position;

    GroupClickListener(PurchasedBookAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        if (this.adapter.owner.getNormalAdapter().getMode() == BookshelfMode.Edit)
            this.adapter.owner.onItemClick(0, this.position);
        else
        {
            BookshelfContract feature = FeatureHost.from(this.adapter.getContext()).queryFeature(BookshelfContract.class);
            // getBookAt reads the giftBooks list, the same list buildUpdateBookView used to bind
            // this row.
            feature.addItem(this.adapter.getBookAt(this.position));
        }
    }
}
