package app.bookshelf.explorer;

import android.content.Context;

import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.PageRange;
import app.reader.res.AppResources;
import app.reader.ui.widget.ActionSheet;

/**
 * What can be done to a book of the shelf (a long press on it): put it in a category
 * ({@link ModifyCategoryDialog}) or take it off the shelf.
 */
public class BookActionDialog extends ActionSheet {

    public BookActionDialog(final Context context, final DbRecord item) {
        super(context);
        addItem(AppResources.StringRes.bookshelf__book_action_dialog__category);
        addItem(AppResources.StringRes.bookshelf__book_action_dialog__remove);
        setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(int index) {
                if (index == 0) {
                    new ModifyCategoryDialog(context, item).show();
                } else if (item instanceof BookItem) {
                    PageRange.getInstance().removeBook((BookItem) item);
                }
            }
        });
    }
}
