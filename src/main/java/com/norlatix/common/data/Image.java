/*
 * Builds image URLs for a file server, loads them through Glide and reports each load outcome to
 * analytics. An instance comes from get. load then turns a relative path and an optional
 * ThumbnailFormat into a URL via getUrl and stores a Glide request builder. placeHolder and into
 * both act on that stored builder, so load must be called before either of them. ThumbnailFormat
 * encodes the output format, size limits and quality into a path segment under the thumbnail host.
 */
package com.norlatix.common.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.HashMap;
import java.util.Map;

public class Image {

    public static class ThumbnailFormat {

        /**
         * Type 3 bounds both width and height. format picks 0 jpeg, 1 png or 2 webp, as mapped in
         * getThumbnailFormatProperty.
         */
        public static ThumbnailFormat getMaxWidthHeightThumnail(int maxWidth, int maxHeight,
                int format) {
            ThumbnailFormat thumbnail = new ThumbnailFormat();
            thumbnail.mMaxWidth = maxWidth;
            thumbnail.mMaxHeight = maxHeight;
            thumbnail.mThumbnailType = 3;
            thumbnail.mImageFormat = format;
            return thumbnail;
        }

        /**
         * Type 1 bounds only the width and leaves mMaxHeight at 0.
         */
        public static ThumbnailFormat getMaxWidthThumnail(int maxWidth, int format) {
            ThumbnailFormat thumbnail = new ThumbnailFormat();
            thumbnail.mMaxWidth = maxWidth;
            thumbnail.mThumbnailType = 1;
            thumbnail.mImageFormat = format;
            return thumbnail;
        }

        private int mImageFormat;
        private int mImageQuality;
        private int mMaxHeight;
        private int mMaxLength;
        private int mMaxWidth;
        private int mThumbnailType;

        /**
         * Type and image format keep their default of 0, which means jpeg with a length limit.
         * checkFormat rejects this while mMaxLength is 0. Quality defaults to 80.
         */
        public ThumbnailFormat() {
            mMaxWidth = 0;
            mMaxHeight = 0;
            mMaxLength = 0;
            mImageQuality = 80;
        }

        /**
         * True only when the image format is 0 to 2 and every dimension the thumbnail type uses is
         * above zero. Type 3 needs both width and height.
         */
        public boolean checkFormat() {
            if ((mImageFormat == 0) || (mImageFormat == 1)
                    || (mImageFormat == 2)) {
                if (((mThumbnailType == 0) && (mMaxLength > 0))
                        || ((mThumbnailType == 1) && (mMaxWidth > 0))
                        || ((mThumbnailType == 2) && (mMaxHeight > 0))
                        || ((mThumbnailType == 3) && (mMaxWidth > 0) && (mMaxHeight > 0))) {
                    return true;
                }

            }
            return false;
        }

        /**
         * Returns null when checkFormat fails; otherwise it returns format, a slash, the limits
         * and then the quality. For example, getMaxWidthHeightThumnail(200, 100, 1) gives
         * "png/w200h100q80".
         */
        String getThumbnailFormatProperty() {
            if (!this.checkFormat()) {
                return null;
            }

            StringBuilder result = new StringBuilder();
            if (mImageFormat == 0) {
                result.append("jpeg");
            } else if (mImageFormat == 1) {
                result.append("png");
            } else if (mImageFormat == 2) {
                result.append("webp");
            }

            result.append("/");
            if (mThumbnailType == 0) {
                result.append("l" + mMaxLength);
            } else if (mThumbnailType == 1) {
                result.append("w" + mMaxWidth);
            } else if (mThumbnailType == 2) {
                result.append("h" + mMaxHeight);
            } else if (mThumbnailType == 3) {
                result.append("w" + mMaxWidth);
                result.append("h" + mMaxHeight);
            }

            result.append("q" + mImageQuality);

            return result.toString();
        }
    }

    public interface LoadProcessCallBack {
        void onLoadFailed(String failureDescription);

        void onLoadSuccess(Drawable drawable);

        void onStart();
    }

    private static String NORMAL_HOST = "http://files.example/mfc/download/";

    private static String THUMBNAIL_HOST = "http://files.example/mfc/thumbnail/";

    public static Image get(Context context) {
        return new Image(context);
    }

    private Context mContext;

    private DrawableRequestBuilder<String> mRequestBuilder;

    private Image(Context context) {
        // Only the application context is kept, so Glide requests started from here follow the
        // application lifecycle rather than an activity's.
        mContext = context.getApplicationContext();
    }

    private Image innerLoad(String url) {
        // Replaces any earlier builder. SOURCE caches the downloaded original on disk, and
        // crossFade fades the image in.
        mRequestBuilder = Glide.with(mContext).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade();
        return this;
    }

    private void sendAnalyticsData(String status) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", status);
        MistatisticUtils.sendAnalyticsData("image_load", params);
    }

    /**
     * With isFullUrl set, the input is returned unchanged. Otherwise a null thumbnail, or one
     * whose property is empty because checkFormat failed, joins NORMAL_HOST with the path. A valid
     * thumbnail puts its property between THUMBNAIL_HOST and the path.
     */
    public final String getUrl(String relativeUrl, boolean isFullUrl, ThumbnailFormat thumbnail) {
        String result;
        if (isFullUrl) {
            result = relativeUrl;
        } else {
            if (thumbnail == null) {
                result = Utils.joinUrl(NORMAL_HOST, relativeUrl);
            } else {
                String formatProperty = thumbnail.getThumbnailFormatProperty();
                if (TextUtils.isEmpty(formatProperty)) {
                    result = Utils.joinUrl(NORMAL_HOST, relativeUrl);
                } else {
                    String thumbnailUrl = Utils.joinUrl(THUMBNAIL_HOST, formatProperty);
                    result = Utils.joinUrl(thumbnailUrl, relativeUrl);
                }
            }
        }
        return result;
    }

    public void into(ImageView view) {
        mRequestBuilder.into(view);
    }

    /**
     * Failures and successes are logged and sent to analytics even when callback is null. The
     * failure message passed on is null when Glide supplies no exception.
     */
    public void into(LoadProcessCallBack callback) {
        final LoadProcessCallBack callBack = callback;
        mRequestBuilder.into(new SimpleTarget<GlideDrawable>() {

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                Log.d("PaymentImage", "load image failed", e);
                sendAnalyticsData("exception");
                if (callBack != null) {
                    callBack.onLoadFailed(e == null ? null : e.getMessage());
                }
            }

            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                Log.d("PaymentImage", "load image success");
                sendAnalyticsData("success");
                if (callBack != null) {
                    callBack.onLoadSuccess(resource.getCurrent());
                }
            }

            @Override
            public void onStart() {
                if (callBack != null) {
                    callBack.onStart();
                }
            }
        });
    }

    public Image load(String relativeUrl, ThumbnailFormat thumbnail) {
        // Always treats the path as relative to one of the two hosts.
        String url = getUrl(relativeUrl, false, thumbnail);
        return innerLoad(url);
    }

    public Image placeHolder(Drawable drawable) {
        // A null drawable leaves the builder unchanged. The builder must already exist from an
        // earlier load call.
        if (drawable != null) {
            mRequestBuilder.placeholder(drawable);
        }
        return this;
    }
}
