/*
 * Grid tile that binds a title and an image from a grid item. Only item type 0 supplies data, read
 * as a NormalGridItemInfo. Any other type keeps an empty title, which hides the title view.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.payment.data.UnevenGridData;
import com.xiaomi.payment.platform.R;

public class HomeGridCommonOneOneView extends BaseHomeGridCommonView {

    private TextView mTitle;

    public HomeGridCommonOneOneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void bindItemInfo(UnevenGridData.SingleGridItemInfo itemInfo) {
        super.bindItemInfo(itemInfo);
        
        String title = "";
        String imageUrl = "";
        switch (itemInfo.mItemType) {
            // normal grid item
            case 0:
                // The cast assumes every type-0 item is a NormalGridItemInfo; any other class
                // would throw ClassCastException.
                UnevenGridData.NormalGridItemInfo normalItemInfo = (UnevenGridData.NormalGridItemInfo) itemInfo;
                title = normalItemInfo.mTitle;
                imageUrl = normalItemInfo.mImageUrl;
                break;
        }
        
        // A null or empty title sets GONE rather than INVISIBLE, so the title takes no space in
        // the layout.
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.GONE);
        }
        
        setImageUrl(imageUrl);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // bindItemInfo writes to mTitle, so this lookup has to happen first.
        mTitle = (TextView) findViewById(R.id.title);
    }
}
