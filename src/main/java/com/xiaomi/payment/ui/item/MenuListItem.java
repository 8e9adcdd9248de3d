/*
 * Shows a menu entry's title and an optional bubble image. It keeps the entry so callers can read
 * it back later, for example after a click; bind() must run before rebind().
 */
package com.xiaomi.payment.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.payment.platform.R;

public class MenuListItem extends LinearLayout {
    private TextView mTitleView;
    private ImageView mBubbleView;
    private ItemData mItemData;

    public MenuListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind() {
        mTitleView = (TextView) findViewById(R.id.title);
        mBubbleView = (ImageView) findViewById(R.id.bubble_image);
    }

    public ItemData getItemData() {
        return mItemData;
    }

    /**
     * Unlike setItemData(), this also refreshes the views. A false mShowBubble uses GONE, so the
     * bubble takes no space.
     */
    public void rebind(ItemData item) {
        mItemData = item;

        mTitleView.setText(item.mTitle);
        mBubbleView.setVisibility(item.mShowBubble ? VISIBLE : GONE);
    }

    public void setItemData(ItemData itemData) {
        this.mItemData = itemData;
    }

    /**
     * Plain holder filled by callers; this view does not read mTag.
     */
    public static class ItemData {
        public String mTitle;
        public boolean mShowBubble;
        public String mTag;
    }
}
