package app.reader.core.ui.reading;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import app.book.model.BookmarkAnnotation;
import app.book.model.CommentNote;
import app.book.model.Note;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.Range;

/**
 * A view that shows one page of the book; each kind of page is a subclass. Its page drawable, the
 * notes on it and the ranges it shows are what the page touch handlers ask of it.
 */
public abstract class PageView extends View {
    protected PageView(Context context) {
        super(context);
    }

    /** The drawable of the page. */
    public abstract PageHandle getPageDrawable();

    /** Whether the page is laid out, so that what is on it can be asked. */
    public abstract boolean isReady();

    /** The notes and comments on the page. */
    public abstract List<CommentNote> getAnnotations();

    /** The ranges of the book that the page shows (one for a page, two for a spread). */
    public abstract List<Range> getRanges();

    private boolean hideMarkIcon = false;

    /** Hides the page's bookmark mark (while a pull down shows the bookmark over the page). */
    public void setIsHideMarkIcon(boolean hide) {
        hideMarkIcon = hide;
        invalidate();
    }

    public boolean isHideMarkIcon() {
        return hideMarkIcon;
    }

    /** The book's bookmarks that start on this page. */
    public LinkedList<BookmarkAnnotation> getBookmarks() {
        LinkedList<BookmarkAnnotation> bookmarks = new LinkedList<>();
        PageHandle page = getPageDrawable();
        PdfPageView reader = framework.page.FeatureHost.of(getContext()).queryFeature(PdfPageView.class);
        PageSpan span = page == null ? null : page.getSelection();
        if (reader == null || span == null || span.isBusy()) {
            return bookmarks;
        }
        for (Note note : reader.getPageInfo().getNotes()) {
            if (note instanceof BookmarkAnnotation && note.getStartPoint() != null && span.containsAnchor(note.getStartPoint())) {
                bookmarks.add((BookmarkAnnotation) note);
            }
        }
        return bookmarks;
    }
}
