/*
 * Banner cell of the home grid: it gives CommonBannerView each item's image address and sends a
 * click on an item to the grid's click listener.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.payment.data.UnevenGridData;
import com.xiaomi.payment.ui.adapter.HomeGridAdapter;

/** A banner cell of the wallet home's grid: its items turn, a click opens the one shown. */
public class HomeBannerView extends CommonBannerView<UnevenGridData.NormalGridItemInfo> {
    /**
     * This is the same listener type the other grid cells use, so a banner item reaches the same
     * onGridItemClick callback.
     */
    private HomeGridAdapter.GridItemClickListener mListener;

    public HomeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBannerViewClickListener(HomeGridAdapter.GridItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected String getBannerItemImageUrl(UnevenGridData.NormalGridItemInfo banner) {
        return banner.mImageUrl;
    }

    @Override
    protected void onBannerItemClick(View view, UnevenGridData.NormalGridItemInfo banner) {
        // With no listener set, a click on a banner item is dropped.
        if (mListener != null) {
            mListener.onGridItemClick(banner);
        }
    }
}
