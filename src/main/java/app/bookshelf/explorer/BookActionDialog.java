/*
 * Shows three actions on a long-pressed shelf record and runs the one chosen by its index. "Move
 * to" adds the record to the picking feature (BookStore) and shows a category chooser in an
 * AdEventSource dialog. When a category is chosen, every picked item moves into it if the shelf
 * can edit, then the shelf refreshes. The dialog's dismiss listener empties the picking.
 */
package app.bookshelf.explorer;

import android.content.Context;

import java.util.List;

import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.PageRange;
import app.book.model.ShelfCategory;
import app.core.ui.scroll.AdEventSource;
import framework.page.FeatureHost;
import app.reader.res.AppResources;
import app.reader.ui.widget.ActionSheet;

/**
 * What can be done to a book of the shelf (a long press on it): put it in a category
 * ({@link ModifyCategoryDialog}), take it off the shelf, or move it ("move to": the shelf picks it and
 * {@link CategorySelectionView} moves the picked books into the category chosen or made).
 */
public class BookActionDialog extends ActionSheet {

    public BookActionDialog(final Context context, final DbRecord item) {
        super(context);
        addItem(AppResources.StringRes.bookshelf__book_action_dialog__category);
        addItem(AppResources.StringRes.bookshelf__book_action_dialog__remove);
        addItem(AppResources.StringRes.bookshelf__book_action_dialog__move_to);
        setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(int index) {
                // The indexes follow the order of the addItem calls above (0 category, 1 remove, 2
                // move to), so reordering those calls means changing these checks too.
                if (index == 0) {
                    new ModifyCategoryDialog(context, item).show();
                } else if (index == 2) {
                    moveTo(context, item);
                } else if (item instanceof BookItem) {
                    PageRange.getInstance().removeBook((BookItem) item);
                }
            }
        });
    }

    private static void moveTo(Context context, DbRecord item) {
        final BookStore picking = FeatureHost.of(context).queryFeature(BookStore.class);
        final PageDrawableBase shelf = FeatureHost.of(context).queryFeature(PageDrawableBase.class);
        // The record joins whatever is already picked, so picking.getItems() can hold more than
        // this one record.
        picking.addItems(item);
        final AdEventSource dialog = new AdEventSource(context);
        dialog.setContentView(new CategorySelectionView(context, new CategorySelectionView.Callback() {
            @Override
            public void onCategoryChosen(ShelfCategory category) {
                // If the shelf can't edit, nothing moves, but the dialog still closes and the
                // shelf still refreshes.
                if (shelf.canEdit()) {
                    shelf.addToCategory(picking.getItems(), category);
                }
                dialog.dismiss();
                shelf.refresh();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        }));
        dialog.setOnDismissListener(new AdEventSource.OnDismissListener() {
            @Override
            public void onDismiss(AdEventSource source) {
                // Choosing and cancelling both dismiss the dialog, so this clears the picking in
                // either case.
                List<DbRecord> items = picking.getItems();
                picking.removeItems(items.toArray(new DbRecord[0]));
            }
        });
        dialog.show();
    }
}
