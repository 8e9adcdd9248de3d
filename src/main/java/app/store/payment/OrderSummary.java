/*
 * Computes an order's total by summing each item's new price and subtracting a discount that
 * PageHandle derives from the collectors. At checkout it passes PayManager's current channel
 * straight to the callback.
 */
package app.store.payment;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import com.app.reader.api.book.PageHandle;
import app.pay.PayManager;
import app.reader.core.domain.store.BookPriceInfo;
import app.reader.ui.widget.SingleChoiceGroup;

public class OrderSummary {
    private int totalPrice = 0;
    private BookPriceInfo[] items;
    private boolean loaded;
    private boolean submitted;
    private String[] couponCodes;
    private final SingleChoiceGroup pendingItems = new SingleChoiceGroup();

    public OrderSummary(Context context, List<PageHandle> collectors, BookPriceInfo... items) {
        this.items = items;
        loaded = false;
        submitted = false;
        couponCodes = null;
        for (BookPriceInfo item : items) {
            totalPrice += item.mNewPrice;
        }
        long discount = PageHandle.calculateDiscount(context, collectors, totalPrice);
        // The long discount is subtracted and the result narrowed to int: items priced 300 and 200
        // with a discount of 50 give a total of 450.
        totalPrice = (int) (totalPrice - discount);
    }

    public void checkout(Activity activity, OrderCallback callback) {
        // The callback runs synchronously, before checkout returns.
        callback.onChannel(PayManager.getInstance().getChannel());
    }
}
