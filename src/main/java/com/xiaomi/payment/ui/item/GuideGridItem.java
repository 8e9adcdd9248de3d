/*
 * Shows one guide entry as an image, a title and a summary inside a LinearLayout. The constructor
 * prepares the thumbnail format and the fallback drawable, bind() looks up the three child views,
 * and rebind() copies an item's text into them and picks the image source. Callers must run bind()
 * before rebind(), because rebind() uses the looked-up views directly.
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
import com.xiaomi.payment.task.rxjava.RxHomePageGridTask;

public class GuideGridItem extends LinearLayout {
    /**
     * The item last passed to rebind(), returned by getGuideItemType(); it is null until the first
     * rebind().
     */
    private RxHomePageGridTask.Result.GuideItemType mItemData;
    private ImageView mImageView;
    private TextView mTitleText;
    private TextView mSummeryText;
    private Drawable mDefaultIcon;
    private Image.ThumbnailFormat mFormat;

    public GuideGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIconFormat();
    }

    private void initIconFormat() {
        int width = getResources().getDimensionPixelSize(R.dimen.mibi_guide_grid_item_image_width);
        // The thumbnail format is built from the guide image width dimension, in pixels.
        mFormat = Image.ThumbnailFormat.getMaxWidthThumnail(width, 2);
        mDefaultIcon = getResources().getDrawable(R.drawable.mibi_guide_default);
    }

    public void bind() {
        mImageView = (ImageView) findViewById(R.id.image);
        mTitleText = (TextView) findViewById(R.id.title);
        mSummeryText = (TextView) findViewById(R.id.summary);
    }

    public RxHomePageGridTask.Result.GuideItemType getGuideItemType() {
        return mItemData;
    }

    public void rebind(RxHomePageGridTask.Result.GuideItemType item) {
        mItemData = item;
        mTitleText.setText(item.mTitle);
        mSummeryText.setText(item.mSummary);
        // A null or empty URL shows the default icon at once with no load. Otherwise the URL is
        // loaded with the default icon given as placeholder.
        if (TextUtils.isEmpty(item.mImageUrl)) {
            mImageView.setImageDrawable(mDefaultIcon);
        } else {
            Image.get(getContext()).load(item.mImageUrl, mFormat).placeHolder(mDefaultIcon).into(new Image.LoadProcessCallBack() {
                @Override
                public void onLoadSuccess(Drawable result) {
                    mImageView.setImageDrawable(result);
                }

                @Override
                public void onLoadFailed(String errorMessage) {
                }

                @Override
                public void onStart() {
                }
            });
        }
    }
}
