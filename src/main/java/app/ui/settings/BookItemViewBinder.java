/*
 * Fills a purchased-book row from a BookItem. It reuses a recycled view only when that view has
 * the expected cover child, and inflates the row layout otherwise. It then sets the cover, a
 * highlighted title, an author or editor line, the purchase time, the edit-mode check state and a
 * gift marker, and tags the row for AutoLogger. createBookItemView makes the same call with null
 * highlight text.
 */
package app.ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.book.PurchaseType;
import app.book.model.BookType;
import app.cloud.books.BookItem;
import app.reader.ui.widget.BookCoverView;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.mode.BookshelfMode;
import app.books.reader.ui.widget.selection.Selectable;
import app.view.autolog.AutoLogger;
import app.main.res.R;

public class BookItemViewBinder {

    private final Context context;

    public BookItemViewBinder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public View createBookItemView(BookItem itemData, View convertView, ViewGroup parent,
                                  Selectable selection, int group, int position) {
        return bindBookItemView(itemData, convertView, parent, selection, group, position, null);
    }

    public View bindBookItemView(BookItem itemData, View convertView, ViewGroup parent,
                                     Selectable selection, int group, int position, String highlightText) {
        // Any other kind of recycled view is dropped, and a new row is inflated with attachToRoot
        // false so the list can add it itself.
        if ((convertView == null) ||
                (convertView.findViewById(R.id.bookshelf__purchased_book_item_view__cover) == null)) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.bookshelf__purchased_book_item_view, parent, false);
        }
        final BookCoverView coverView = (BookCoverView)convertView.findViewById(R.id.bookshelf__purchased_book_item_view__cover);
        // Clearing first stops cover state from a book previously bound to a reused row from
        // carrying over.
        coverView.clear();
        coverView.setOnlineCoverUri(itemData.getCoverUri());
        // Every book type other than EPUB is drawn with the TXT cover style.
        BookType bookType = itemData.getBookType() == BookType.EPUB ? BookType.EPUB : BookType.TXT;
        coverView.setCover(bookType, itemData.getTitle());
        int highlightColor =
                context.getResources().getColor(R.color.general__shared__ed6c00);
        TextView tv = (TextView) convertView.findViewById(R.id.bookshelf__purchased_book_item_view__first_line);
        tv.setText(TimeFormatter.format(itemData.getTitle(), highlightText, highlightColor));
        TextView secondLine = (TextView) convertView.findViewById(R.id.bookshelf__purchased_book_item_view__second_line);
        // Prefers the author line, falls back to the editor line, and removes the second line with
        // GONE when both are empty.
        if (!TextUtils.isEmpty(itemData.getAuthorLine())) {
            secondLine.setVisibility(View.VISIBLE);
            secondLine.setText(TimeFormatter.format(itemData.getAuthorLine(), highlightText, highlightColor));
        } else if (!TextUtils.isEmpty(itemData.getEditorLine())) {
            secondLine.setVisibility(View.VISIBLE);
            secondLine.setText(TimeFormatter.format(itemData.getEditorLine(), highlightText, highlightColor));
        } else {
            secondLine.setVisibility(View.GONE);
        }
        tv = (TextView) convertView.findViewById(R.id.bookshelf__purchased_book_item_view__third_line);
        // 1000L keeps the multiply in long arithmetic, so 3,000,000 seconds becomes 3,000,000,000
        // ms instead of overflowing an int.
        long purchaseTime = itemData.getPurchaseTimeInSeconds() * 1000L;
        tv.setText(TimeFormatter.format(this.getContext(), purchaseTime));
        // The check state is read from the selection only in Edit mode, and with no selection the
        // row is bound unchecked. The cast requires the row layout's root to be a
        // PurchasedBookItemView.
        if (selection != null && selection.getMode() == BookshelfMode.Edit) {
            ((PurchasedBookItemView)convertView).bind(itemData, true,
                    selection.isChildChecked(group, position));
        } else {
            ((PurchasedBookItemView)convertView).bind(itemData, false, false);
        }
        // The marker is set both ways because a reused row may still show it from an earlier gift
        // book.
        if (itemData.getBookSourceType() == PurchaseType.GIFT) {
            convertView.findViewById(R.id.bookshelf__purchased_book_item_view__is_gift)
                    .setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.bookshelf__purchased_book_item_view__is_gift)
                    .setVisibility(View.GONE);
        }
        AutoLogger.getInstance().setItemIndex(position, convertView);
        AutoLogger.getInstance().setExtraInfo(itemData, convertView);

        return convertView;
    }
}
