/*
 * Base grid cell that keeps a bound item and a click listener and shows an image; its click
 * handler reports the bound item to the listener.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlatix.common.data.Image;
import com.xiaomi.payment.data.UnevenGridData;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.adapter.HomeGridAdapter;

/** A plain cell of the wallet home's grid: its image (and what subclasses show); a click opens it. */
public class BaseHomeGridCommonView extends LinearLayout {
    private ImageView mImage;
    private UnevenGridData.SingleGridItemInfo mItemInfo;
    private HomeGridAdapter.GridItemClickListener mListener;

    public BaseHomeGridCommonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The handler reads mListener and mItemInfo at click time, so both can be set or changed
        // after construction. With no listener a click does nothing, and before bindItemInfo the
        // item passed is null.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onGridItemClick(mItemInfo);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mImage is found only after inflation, so setImageUrl needs the layout to have been
        // inflated with an R.id.image view.
        mImage = (ImageView) findViewById(R.id.image);
    }

    public void bindItemInfo(UnevenGridData.SingleGridItemInfo itemInfo) {
        mItemInfo = itemInfo;
    }

    public void setOnGridItemClickListener(HomeGridAdapter.GridItemClickListener listener) {
        mListener = listener;
    }

    /** Loads the cell's image; an empty address shows the default one. */
    protected void setImageUrl(String url) {
        // The default image is set first, so a reused cell doesn't keep its previous item's
        // picture while the new one loads.
        mImage.setImageResource(R.drawable.mibi_guide_default);
        if (!TextUtils.isEmpty(url)) {
            Image.get(getContext()).load(url, null).into(mImage);
        }
    }
}
