/*
 * Holds the current model, a url string or a cover request, and starts a Glide bitmap load for it.
 * Starting a load clears any previous bitmap, so the default or the grey box shows meanwhile. A
 * Glide answer is applied only if the model is still the same object, so a slow earlier load
 * cannot replace a newer one. Success stores the bitmap, invalidates and tells the listener;
 * failure only tells the listener. draw paints the bitmap stretched over the bounds, else the
 * default drawable, else a light grey rectangle.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * A drawable of the image at an address: its default (a plain grey box when it has none) until the
 * image has loaded, then the image, stretched to the bounds. As a cover loader's target it loads a
 * cover request or a url and tells its listener whether the picture came.
 */
public class UrlDrawable extends Drawable implements ImageTarget {
    private final Context context;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Typed Object so it can hold a string or a CoverRequest; the load callbacks compare it by
     * identity.
     */
    private Object url;
    private Bitmap bitmap;
    private Drawable defaultDrawable;
    private LoadListener loadListener;
    private ScaleType scaleType = ScaleType.SCALE_FILL;

    public UrlDrawable(Context context) {
        this.context = context;
    }

    public void setUrl(final String url) {
        load(url);
    }

    private void load(final Object model) {
        this.url = model;
        // Cleared before loading so isLoaded is false and draw falls back until the new image
        // arrives.
        this.bitmap = null;
        invalidateSelf();
        Glide.with(context).load(model).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                // Reference comparison: a later load, or loadUrl with an empty url setting this to
                // null, turns earlier callbacks into no-ops.
                if (UrlDrawable.this.url == model) {
                    bitmap = resource;
                    invalidateSelf();
                    if (loadListener != null) {
                        loadListener.onImageLoaded(resource);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (UrlDrawable.this.url == model && loadListener != null) {
                    loadListener.onImageFailed(UrlDrawable.this);
                }
            }
        });
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    @Override
    public void setDefaultDrawable(Drawable drawable) {
        defaultDrawable = drawable;
        invalidateSelf();
    }

    @Override
    public void setDefaultResource(int resId) {
        setDefaultDrawable(ResourceDrawables.getDrawable(context, resId));
    }

    @Override
    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    @Override
    public void loadCover(CoverRequest request) {
        load(request);
    }

    @Override
    public void loadUrl(String url) {
        // A null or empty url starts no request; it drops the model, so any pending load is
        // ignored and the default shows.
        if (TextUtils.isEmpty(url)) {
            this.url = null;
            this.bitmap = null;
            invalidateSelf();
        } else {
            load(url);
        }
    }

    /** Whether the image has loaded. */
    public boolean isLoaded() {
        return bitmap != null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rect draws the whole bitmap scaled into the bounds, ignoring its
            // aspect ratio.
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        } else if (defaultDrawable != null) {
            defaultDrawable.setBounds(getBounds());
            defaultDrawable.draw(canvas);
        } else {
            // The paint's colour is saved and restored so the grey box leaves the shared paint as
            // it was.
            int color = paint.getColor();
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(getBounds(), paint);
            paint.setColor(color);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
