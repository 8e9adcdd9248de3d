/*
 * Handles a tap on a book row taken from the adapter's selectedBooks list. In edit mode it toggles
 * the row through the owner view; otherwise it hands the book to the host's BookshelfContract
 * feature.
 */
package app.ui.settings;

import android.view.View;

import framework.page.FeatureHost;
import app.reader.ui.widget.mode.BookshelfMode;

class BookClickListener implements View.OnClickListener
{
    final PurchasedBookAdapter adapter;
    final int section;
    final int position;

    BookClickListener(PurchasedBookAdapter adapter, int section, int position)
    {
        this.adapter = adapter;
        this.section = section;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        if (this.adapter.owner.getNormalAdapter().getMode() == BookshelfMode.Edit)
            this.adapter.owner.onItemClick(this.section, this.position);
        else
        {
            BookshelfContract feature = FeatureHost.from(this.adapter.getContext()).queryFeature(BookshelfContract.class);
            // getGiftBookAt reads the selectedBooks list, so position must be an index into that
            // list and not into the whole adapter.
            feature.addItem(this.adapter.getGiftBookAt(this.position));
        }
    }
}
