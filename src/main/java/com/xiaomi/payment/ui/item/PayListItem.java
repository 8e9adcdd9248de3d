/*
 * Shows one payment method row with an icon, a title and an optional hint, and acts as a Checkable
 * so a list can mark the chosen row. The checked state lives in mIsChecked and reaches the
 * drawables through onCreateDrawableState(), which adds state_checked so state-list backgrounds
 * can react to it. bind() looks up the child views and must run before rebind(), which stores the
 * item and fills those views.
 */
package com.xiaomi.payment.ui.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlatix.common.data.Image;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.RechargeType;

public class PayListItem extends LinearLayout implements Checkable {
    /**
     * The one extra state merged into the view's drawable state while the row is checked.
     */
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private RechargeType mItemData;
    private ImageView mIconView;
    private TextView mLabel;
    private TextView mSubLabel;
    private boolean mIsChecked;
    private Drawable mDefaultIcon; 
    private Image.ThumbnailFormat mFormat;

    public PayListItem(Context context, AttributeSet attrs) {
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

    public RechargeType getPayType() {
        return mItemData;
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        if (mIsChecked) {
            // One extra slot is reserved because exactly one state is merged in; without it the
            // merge would have no free room for state_checked.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            LinearLayout.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    public void rebind(RechargeType item) {
        mItemData = item;
        // The field is assigned before this check, so a null item leaves mItemData null when the
        // exception is thrown.
        if (mItemData == null) {
            throw new IllegalArgumentException("mRechargeType in PayType should not be null");
        }
        mLabel.setText(item.mTitle);
        // Sub-label is shown only when the item has a hint and hidden otherwise, so a recycled
        // row does not keep the previous item's hint.
        if (!TextUtils.isEmpty(item.mTitleHint)) {
            mSubLabel.setVisibility(VISIBLE);
            mSubLabel.setText(item.mTitleHint);
        } else {
            mSubLabel.setVisibility(GONE);
        }
        // Icon priority is a remote URL first, then a local resource id other than -1, then the
        // default icon. For example, an empty mIcon with mLocalIconRes of -1 shows mDefaultIcon.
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

    @Override
    public void setChecked(boolean checked) {
        // Refreshing only on a real change avoids rebuilding the drawable state when a list
        // applies the same value again.
        if (mIsChecked != checked) {
            mIsChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }
}
