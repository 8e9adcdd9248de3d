/*
 * Discount banner for the home page: it gives CommonBannerView each discount's image address and
 * reports a click on a discount to its own listener.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.payment.task.rxjava.RxHomePageGridTask;

/** The wallet home's banner of discounts; a click opens the discount. */
public class HomeDiscountsView extends CommonBannerView<RxHomePageGridTask.Result.DiscountsItemData> {

    /**
     * Its items are the home page grid task's discount data rather than grid items, so the view
     * has a listener type of its own.
     */
    public interface DiscountItemClickListener {
        void onItemClick(RxHomePageGridTask.Result.DiscountsItemData discountsItemData);
    }

    private DiscountItemClickListener mListener;

    public HomeDiscountsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDiscountViewClickListener(DiscountItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected String getBannerItemImageUrl(RxHomePageGridTask.Result.DiscountsItemData banner) {
        return banner.mImageUrl;
    }

    @Override
    protected void onBannerItemClick(View view, RxHomePageGridTask.Result.DiscountsItemData banner) {
        // A click is dropped when no listener is set.
        if (mListener != null) {
            mListener.onItemClick(banner);
        }
    }
}
