/*
 * One adapter per sort mode of PurchasedBooksView. Rows come in three kinds: books from giftBooks
 * (section 0, bound by buildUpdateBookView), books from selectedBooks (section 1 after those, or
 * section 0 when giftBooks is empty), and regular rows and group titles, which are delegated to
 * the listener the owner sets. Refresh requests go back to the owner, whose load tasks refill
 * updateBooks, giftBooks and selectedBooks.
 */
package app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.book.model.BookContext;
import app.book.model.PageRange;
import app.cloud.books.BookItem;
import app.res.R;

class PurchasedBookAdapter extends BookshelfGroupAdapter
{
    final PurchasedBooksView owner;

    PurchasedBookAdapter(PurchasedBooksView owner, Context context)
    {
        super(context);
        this.owner = owner;
    }

    @Override
    public View buildEmptyView(View view, ViewGroup parent)
    {
        int layoutId = R.layout.bookshelf__shared__empty_view;
        // The recycled view is ignored; a fresh empty view is inflated each time without attaching
        // it to parent.
        return LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
    }

    @Override
    protected void onReset()
    {
    }

    @Override
    protected void onRefreshRequest(int index)
    {
        // The index is ignored, so every refresh request becomes a non-forced refresh of this
        // adapter.
        this.owner.refreshAdapter(this, false);
    }

    @Override
        protected boolean onForceRefresh()
    {
        // The other two sort adapters are swapped for fresh ones first, which drops their loaded
        // lists. This adapter then refreshes with force, which always takes the loadBooks path in
        // refreshAdapter.
        this.owner.resetOtherAdapters(this);
        this.owner.refreshAdapter(this, true);

        return true;
    }

    @Override
    protected View buildUpdateBookView(int position, View convertView, ViewGroup parent)
    {
        View bookView = this.owner.bookViewFactory.createBookItemView(getBookAt(position), convertView, parent, this.owner.getNormalAdapter(), 0, position);

        bookView.setOnClickListener(new GroupClickListener(this, position));

        bookView.setOnLongClickListener(new GroupLongClickListener(this, position));
        return bookView;
    }

    @Override
    protected View buildGiftBookView(int position, View convertView, ViewGroup parent) {
        // Example: with 2 books in giftBooks, selectedBooks rows are section 1; with none, they
        // become section 0.
        int section = (this.getUpdateCount() > 0) ? 1 : 0;
        View bookView = this.owner.bookViewFactory.createBookItemView(getGiftBookAt(position), convertView, parent, this.owner.getNormalAdapter(), section, position);

        bookView.setOnClickListener(new BookClickListener(this, section, position));

        bookView.setOnLongClickListener(new BookLongClickListener(this, section, position));
        return bookView;
    }

    @Override
    protected boolean isGroupSelectable(int position)
    {
        return true;
    }

    @Override
    protected View buildBookView(int position, View convertView, ViewGroup parent)
    {
        // Regular rows and their items come from the listener, not from the three book lists.
        return this.listener.getView(position, convertView, parent);
    }

    @Override
    protected Object getBookItem(int position)
    {
        return this.listener.getItem(position);
    }

    @Override
    public void checkAll()
    {
        // In group mode (shouldShowHeader) the item count includes the visible books, so they are
        // subtracted to leave only group rows. For example, 10 items with 4 visible books checks
        // indices 0 to 5, and only the call for 5 passes true as its last argument.
        int itemCount = getItemCount();
        if (this.shouldShowHeader())
            itemCount -= this.getVisibleBookCount();
        for (int itemPos = 0; itemPos < itemCount; itemPos++)
            if (this.isGroupSelectable(itemPos))
                this.setGroupChecked(itemPos, true, itemPos == itemCount - 1);
    }

    @Override
    protected View buildItemView(int position, View convertView, ViewGroup parent)
    {
        View categoryView = this.listener.getGroupView(position, convertView, parent);
        if (categoryView != null){
            View topLine = categoryView.findViewById(R.id.bookshelf__purchased_category_title_view__top_line);

            // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the line keeps its space when hidden.
            // It shows whenever either book section has entries.
            if ((this.getUpdateCount() > 0) || (this.getGiftCount() > 0)) {
                topLine.setVisibility(0);
            } else {
                topLine.setVisibility(4);
            }
        }
        return categoryView;
    }

    @Override
    protected BookItem getBookAt(int index)
    {
        // getBookAt reads giftBooks and getGiftBookAt reads selectedBooks. The counts below pair
        // with them the same way: getUpdateCount sizes giftBooks and getGiftCount sizes
        // selectedBooks.
        return this.giftBooks.get(index);
    }

    @Override
    protected BookItem getGiftBookAt(int index)
    {
        return this.selectedBooks.get(index);
    }

    @Override
    protected int getItemType(int position)
    {
        return this.listener.getGroupType(position);
    }

    @Override
    protected boolean shouldShowHeader()
    {
        // Index 2 of sortState is the group sort, so the header counts only in that mode; a null
        // sortState also gives false.
        return (this.owner.sortState != null) && (this.owner.sortState.getCount() == 2);
    }

    @Override
    protected List<BookItem> getUpdateBooks()
    {
        return this.updateBooks;
    }

    @Override
    protected List<BookItem> getGiftBooks()
    {
        return this.giftBooks;
    }

    @Override
    protected int getGiftCount()
    {
        return this.selectedBooks.size();
    }

    @Override
    protected int getUpdateCount()
    {
        return this.giftBooks.size();
    }

    @Override
    protected int getRegularBookCount()
    {
        return this.listener.getTotalCount();
    }

    @Override
    protected int getVisibleBookCount()
    {
        return this.listener.getCount();
    }

    @Override
    protected boolean isUpdating()
    {
        // Returns true only when every giftBooks entry is found in PageRange with context
        // UPDATING. One missing book, or one in another context, returns false; an empty list
        // returns true.
        for (BookItem bookItem : this.giftBooks)
        {
            app.book.model.BookItem book = PageRange.getInstance().findBook(bookItem.getBookUuid());
            if ((book != null) && (book.getBookContext() == BookContext.UPDATING))
                continue;
            return false;
        }
        return true;
    }
}
