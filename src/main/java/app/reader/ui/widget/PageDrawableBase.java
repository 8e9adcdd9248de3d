/*
 * Draws a book's placeholder cover: the cover picture chosen by the book's format, stretched to
 * the bounds, with the book's name in small dark text a third of the way down. The setters store
 * state and invalidate so the host redraws, and draw reads that state each time it runs.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.book.model.BookType;
import app.reader.res.AppResources;

/**
 * A book's plain cover (a cover's placeholder until its picture loads): its format's cover, with the
 * book's name over it where the title is shown.
 */
public class PageDrawableBase extends Drawable {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BookType bookType = null;
    private Drawable cover = null;
    private String bookName = "";
    private boolean showTitle = true;

    public PageDrawableBase(Context context) {
        this.context = context;
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is 12 density-independent pixels turned into pixels, e.g. 24 px at density 2.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    /** The format whose cover is drawn (an unknown one: EPUB's). */
    public void setBookType(BookType bookType) {
        // Loads a cover only when none is held yet or the format changes, so the first call loads
        // even for null, and a load that gave null from ResourceDrawables is tried again on the
        // next call.
        if (cover == null || this.bookType != bookType) {
            this.bookType = bookType;
            cover = ResourceDrawables.getDrawable(context, coverOf(bookType));
            invalidateSelf();
        }
    }

    public BookType getBookType() {
        return bookType;
    }

    public void setBookName(String bookName) {
        // Null is stored as the empty string, which draw treats as no title.
        this.bookName = bookName == null ? "" : bookName;
        invalidateSelf();
    }

    public String getBookName() {
        return bookName;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        invalidateSelf();
    }

    private static int coverOf(BookType format) {
        if (format == BookType.PDF) {
            return AppResources.DrawableIds.general__shared__cover_pdf;
        }
        if (format == BookType.TXT) {
            return AppResources.DrawableIds.general__shared__cover_txt;
        }
        return AppResources.DrawableIds.general__shared__cover_epub;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (cover != null) {
            cover.setBounds(bounds);
            cover.draw(canvas);
        }
        if (showTitle && !bookName.isEmpty()) {
            // The paint's CENTER alignment centres the text on x; the baseline sits at one third
            // of the height, e.g. top 0 and height 300 give y 100.
            canvas.drawText(bookName, bounds.exactCenterX(), bounds.top + bounds.height() / 3f, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (cover != null) {
            cover.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
