/*
 * A scrolling column of rows that is rebuilt from scratch on each setItems. Every row shows a
 * book's title over its author and passes taps and long presses, with the book and its position,
 * to the one listener set through setOnItemClickListener. The books shown are kept in a private
 * list, which getItems hands out as a copy.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.book.model.BookItem;
import app.core.ui.scroll.DisplayUtils;

/**
 * The list of the shelf's books, one row a book (its title and author); a tap on a row tells the
 * listener which book.
 */
public class DownloadStore extends ScrollView {
    public interface ItemClickListener {
        void onItemClick(DownloadStore list, BookItem book, int index);

        /** A long press on a row; true when taken. */
        default boolean onItemLongClick(DownloadStore list, BookItem book, int index) {
            return false;
        }
    }

    /**
     * The single child the ScrollView holds; rows are added to it and not to the ScrollView
     * itself.
     */
    private final LinearLayout rows;
    private final List<BookItem> items = new ArrayList<>();
    /**
     * Read at tap time, not when rows are built, so a listener set after setItems still hears the
     * existing rows.
     */
    private ItemClickListener listener = null;

    public DownloadStore(Context context) {
        super(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public List<BookItem> getItems() {
        return new ArrayList<>(items);
    }

    /** Shows these books, in their order; animate fades the new rows in. */
    public void setItems(List<BookItem> books, boolean animate) {
        items.clear();
        items.addAll(books);
        rows.removeAllViews();
        // 15dp at the sides and half that above and below; if 15dp comes to 30 px, each row gets
        // 30 px at the sides and 15 px top and bottom.
        int padding = DisplayUtils.dp(getContext(), 15);
        for (int i = 0; i < items.size(); i++) {
            final BookItem book = items.get(i);
            // Copied into finals so each row's listeners report their own book and position.
            final int index = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            TextView title = new TextView(getContext());
            title.setText(book.getTitle());
            row.addView(title);
            TextView author = new TextView(getContext());
            author.setText(book.getAuthor());
            row.addView(author);
            row.setContentDescription(book.getTitle());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(DownloadStore.this, book, index);
                    }
                }
            });
            row.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no listener the long press is not consumed.
                    return listener != null && listener.onItemLongClick(DownloadStore.this, book, index);
                }
            });
            if (animate) {
                // Starts invisible and fades to full opacity over the duration DisplayUtils gives.
                row.setAlpha(0f);
                row.animate().alpha(1f).setDuration(DisplayUtils.getAnimDuration(0));
            }
            rows.addView(row);
        }
    }
}
