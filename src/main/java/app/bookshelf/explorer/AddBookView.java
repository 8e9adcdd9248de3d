/*
 * A shelf slot whose cover is a shadowed drawable that paints a fixed background image centered
 * inside the cover bounds. getCoverDrawable hands back the same instance on every call. That
 * drawable ignores alpha and color filters and reports unknown opacity.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.core.ui.scroll.DisplayUtils;
import app.reader.ui.widget.ShadowDrawable;
import app.main.reader.ui.bookshelf.PageRange;
import app.reader.res.AppResources;

public class AddBookView extends PageRange {
    public AddBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddBookView(Context context) {
        this(context, null);
    }

    @Override
    protected Drawable getCoverDrawable() {
        return placeholderDrawable;
    }

    /**
     * Built once per view in the field initializer, loading its background through the view's
     * resources.
     */
    private final Drawable placeholderDrawable = new ShadowDrawable(getContext(),
            true) {
        private final Drawable background = AddBookView.this
                .getResources().getDrawable(
                AppResources.DrawableIds.bookshelf__add_book_view_bg);

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // Centers the background inside the cover bounds.
            final int width = background.getIntrinsicWidth();
            final int height = background.getIntrinsicHeight();
            // The rect comes from a shared pool and is released at the end of draw so the pool can
            // reuse it.
            final Rect rect = (Rect) DisplayUtils.rectPool.obtain();
            AddBookView.this.getCoverBounds(rect);
            // Offsets use only the cover's width and height, not rect.left or rect.top. For
            // example, a cover 200 wide with an image 120 wide gives left 40. An image larger than
            // the cover gets a negative offset and overflows equally on both sides.
            final int left = (rect.width() - width) / 2;
            final int top = (rect.height() - height) / 2;
            background.setBounds(left, top, left + width, top + height);
            background.draw(canvas);
            DisplayUtils.rectPool.release(rect);
        }
    };
}
