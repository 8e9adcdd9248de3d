/*
 * Grid tile that binds a title, a summary and an image from a grid item. Only item type 0 supplies
 * them, read as a NormalGridItemInfo. For any other type all three stay empty, so both text views
 * are hidden. Title and summary are shown or hidden independently of each other.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.payment.data.UnevenGridData;
import com.xiaomi.payment.platform.R;

public class HomeGridCommonTwoOneView extends BaseHomeGridCommonView {

    private TextView mTitle;
    private TextView mSummary;

    public HomeGridCommonTwoOneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindItemInfo(UnevenGridData.SingleGridItemInfo itemInfo) {
        super.bindItemInfo(itemInfo);

        String title = "";
        String imageUrl = "";
        String summary = "";
        switch (itemInfo.mItemType) {
            // normal grid item
            case 0:
                // The cast assumes every type-0 item is a NormalGridItemInfo; any other class
                // would throw ClassCastException.
                UnevenGridData.NormalGridItemInfo normalItemInfo = (UnevenGridData.NormalGridItemInfo) itemInfo;
                title = normalItemInfo.mTitle;
                summary = normalItemInfo.mSummary;
                imageUrl = normalItemInfo.mImageUrl;
                break;
        }

        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.GONE);
        }

        // The summary follows the same rule as the title: null or empty sets GONE. A tile can
        // therefore show a title with no summary, or the reverse.
        if (!TextUtils.isEmpty(summary)) {
            mSummary.setText(summary);
            mSummary.setVisibility(View.VISIBLE);
        } else {
            mSummary.setVisibility(View.GONE);
        }

        setImageUrl(imageUrl);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // bindItemInfo writes to both fields, so these lookups have to happen first.
        mTitle = (TextView) findViewById(R.id.title);
        mSummary = (TextView) findViewById(R.id.summary);
    }
}
