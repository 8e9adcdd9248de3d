/*
 * A one-line, centred TextView for a shelf item. bind shows either a purchased message, consuming
 * the discount info's loaded flag, or the maximum discount. reset clears the view for reuse.
 */
package app.main.reader.ui.bookshelf;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import app.api.book.ChapterPurchaseList;
import app.book.model.BookItem;
import app.bookshelf.explorer.GridLayoutUtils;
import app.core.ui.scroll.DisplayUtils;
import app.reader.common.util.UiThread;
import app.reader.res.AppResources;

/**
 * The bar over a discounted book's title: the discount; once the discounted chapters are bought it
 * says so, and after a while the item is shown again (the runnable bind was given).
 */
public class LoadTask extends TextView {
    private Runnable onDone;

    public LoadTask(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
    }

    public int getPreferredHeight() {
        return DisplayUtils.dpToPx(getContext(), 20);
    }

    public void bind(BookItem book, final Runnable onDone) {
        // onDone doubles as a binding token: the delayed runnable compares against it, so a rebind
        // or reset within the five seconds stops the stale callback.
        this.onDone = onDone;
        ChapterPurchaseList info = book.getDiscountInfo();
        if (info != null && info.loaded) {
            // Clearing loaded makes the purchased message show once; the next bind shows the
            // discount again.
            info.loaded = false;
            setClickable(false);
            setText(AppResources.StringRes.bookshelf__list_item__purchased);
            UiThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LoadTask.this.onDone == onDone) {
                        onDone.run();
                    }
                }
            }, 5000);
        } else {
            setClickable(true);
            // The discount comes from the discount info when present, else from the book, and
            // passes through clampColumns before formatting.
            int discount = GridLayoutUtils.clampColumns(info != null ? info.getMaxDiscount() : book.getMaxDiscount());
            setText(getContext().getString(AppResources.StringRes.bookshelf__list_item__discount, discount));
        }
    }

    public void reset() {
        onDone = null;
        setText("");
    }
}
