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
 * A drawable of the image at an address: a plain grey box until the image has loaded, then the
 * image, stretched to the bounds.
 */
public class UrlDrawable extends Drawable {
    private final Context context;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private String url;
    private Bitmap bitmap;

    public UrlDrawable(Context context) {
        this.context = context;
    }

    public void setUrl(final String url) {
        this.url = url;
        this.bitmap = null;
        invalidateSelf();
        Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                if (TextUtils.equals(UrlDrawable.this.url, url)) {
                    bitmap = resource;
                    invalidateSelf();
                }
            }
        });
    }

    /** Whether the image has loaded. */
    public boolean isLoaded() {
        return bitmap != null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        } else {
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
