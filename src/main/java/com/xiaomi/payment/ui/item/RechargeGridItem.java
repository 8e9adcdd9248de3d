/*
 * Shows one recharge option in a grid cell as an icon with a title and an optional hint. The
 * constructor prepares the thumbnail format and the fallback icon, bind() looks up the three child
 * views, and rebind() stores the item and fills them. bind() must run first.
 */
package com.xiaomi.payment.ui.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlatix.common.data.Image;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.RechargeType;

public class RechargeGridItem extends LinearLayout {
    /**
     * The last item given to rebind(), returned by getRechargeType(); it is null before the first
     * rebind().
     */
    private RechargeType mItemData;
    private ImageView mIconView;
    private TextView mLabel;
    private TextView mSubLabel;
    private Drawable mDefaultIcon; 
    private Image.ThumbnailFormat mFormat;

    public RechargeGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIconFormat();
    }

    private void initIconFormat() {
        int iconWidth = getResources().getDimensionPixelSize(R.dimen.mibi_recharge_grid_item_icon_width);
        mFormat = Image.ThumbnailFormat.getMaxWidthThumnail(iconWidth, 1);
        mDefaultIcon = getResources().getDrawable(R.drawable.mibi_ic_recharge_item_default);
    }

    public void bind() {
        mIconView = (ImageView) findViewById(R.id.icon);
        mLabel = (TextView) findViewById(R.id.label);
        mSubLabel = (TextView) findViewById(R.id.sub_label);
    }
    
    public RechargeType getRechargeType() {
        return mItemData;
    }

    public void rebind(RechargeType item) {
        // item must be non-null; it is stored before its first field is read.
        mItemData = item;
        mLabel.setText(item.mTitle);
        // The sub-label is hidden when the new item's hint is empty, so a reused cell drops an
        // old hint.
        if (!TextUtils.isEmpty(item.mTitleHint)) {
            mSubLabel.setVisibility(VISIBLE);
            mSubLabel.setText(item.mTitleHint);
        } else {
            mSubLabel.setVisibility(GONE);
        }
        // Same order as the payment list row: the remote icon URL, else the local resource unless
        // it is -1, else the default icon.
        if (TextUtils.isEmpty(item.mIcon)) {
            if (item.mLocalIconRes != -1) {
                mIconView.setImageDrawable(getResources().getDrawable(item.mLocalIconRes));
            } else {
                mIconView.setImageDrawable(mDefaultIcon);
            }
        } else {
            Image.get(getContext()).load(item.mIcon, mFormat).placeHolder(mDefaultIcon).into(mIconView);
        }
    }
}
