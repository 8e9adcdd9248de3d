package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

import app.book.model.BookItem;
import app.book.model.BookType;
import app.reader.res.AppResources;

/**
 * A book's cover in its shadow: the cover image kept for the book (its covers folder), else its
 * format's plain cover; with marks on, the book's mark (BookCoverManager's: timed, ...) over it.
 */
public class BookCoverDrawable extends ShadowDrawable {
    private final boolean showMarks;
    private final Rect content = new Rect();
    private Bitmap cover;
    private Drawable placeholder;
    private Drawable mark;
    private BookItem book;

    public BookCoverDrawable(Context context, int shadowResId) {
        this(context, shadowResId, true);
    }

    public BookCoverDrawable(Context context, int shadowResId, boolean showMarks) {
        super(context, shadowResId != 0);
        this.showMarks = showMarks;
        setShadow(shadowResId);
    }

    public BookItem getBook() {
        return book;
    }

    /** Shows the book's cover; the mark too when asked and this cover shows marks. */
    public void bindCover(BookItem book, boolean withMark) {
        this.book = book;
        cover = null;
        String path = book == null ? null : book.getCoverPath();
        if (path != null) {
            File file = new File(Uri.parse(path).getPath());
            if (file.exists()) {
                cover = BitmapFactory.decodeFile(file.getPath());
            }
        }
        placeholder = book == null ? null : ResourceDrawables.getDrawable(context, placeholderOf(book.getBookFormat()));
        mark = book != null && withMark && showMarks
                ? BookCoverManager.getInstance(context).getBookCoverDrawable(book) : null;
        invalidateSelf();
    }

    /** Shows a store book's cover: the picture at its address where that is a file here, else the book's placeholder. */
    public void bindBookItem(app.api.book.BookInfo book) {
        bindCoverUri(book.getCoverUri());
    }

    /** Shows the cover of the book of a notes record, as {@link #bindBookItem}. */
    public void bindBookInfo(app.cloud.books.BookNote note) {
        bindCoverUri(note.getBookCoverUrl());
    }

    private void bindCoverUri(String uri) {
        this.book = null;
        cover = null;
        String path = uri == null ? null : Uri.parse(uri).getPath();
        if (path != null && new File(path).isFile()) {
            cover = BitmapFactory.decodeFile(path);
        }
        placeholder = ResourceDrawables.getDrawable(context, placeholderOf(BookType.EPUB));
        mark = null;
        invalidateSelf();
    }

    /** Whether a cover is still on its way (covers are read as they are bound: never). */
    public boolean isCoverLoaded() {
        return false;
    }

    private static int placeholderOf(BookType format) {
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
        super.draw(canvas);
        getContentBounds(content);
        if (cover != null) {
            canvas.drawBitmap(cover, null, content, null);
        } else if (placeholder != null) {
            placeholder.setBounds(content);
            placeholder.draw(canvas);
        }
        if (mark != null) {
            mark.setBounds(content.right - mark.getIntrinsicWidth(), content.top, content.right,
                    content.top + mark.getIntrinsicHeight());
            mark.draw(canvas);
        }
    }
}
