package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Collections;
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
 * A page view made over a document ({@link #PageView(Context, PageModel)}) shows the {@link Page}
 * given to {@link #setPage}: the placeholder draws it ({@link #drawPage}), the page content over it
 * holds the page's custom view (a video), and once the page is laid out {@link #addGiftView} may add
 * views of its own.
 */
public abstract class PageView extends FrameLayout {
    /** The page shown, its drawable, and the view over it that holds its custom view. */
    protected Page pageModel = null;
    protected PageHandle pageDrawable = null;
    protected final StatefulView pageContent;
    /** The view that draws the page (hidden while a custom view takes its place). */
    protected final View placeholder;
    private boolean pageViewsAdded = false;

    /**
     * In this form the view draws itself; FrameLayout skips onDraw unless setWillNotDraw(false).
     * The placeholder and pageContent stay null.
     */
    protected PageView(Context context) {
        super(context);
        setWillNotDraw(false);
        pageContent = null;
        placeholder = null;
    }

    protected PageView(Context context, PageModel model) {
        super(context);
        // The placeholder is added first and pageContent second, so the custom view is drawn over
        // the page.
        placeholder = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawPage(canvas, false);
            }
        };
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // createPageDrawable runs inside the constructor, before a subclass's fields are set.
        pageContent = createPageDrawable(context);
        addView(pageContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The view over the page that holds its custom view. */
    protected StatefulView createPageDrawable(Context context) {
        return new StatefulView(context);
    }

    /** Draws the page's drawable over the view; once it is laid out, the page's own views are added. */
    public void drawPage(Canvas canvas, boolean lazyLoading) {
        if (pageDrawable == null) {
            return;
        }
        // The bounds are set on every draw, so the drawable follows the view's size.
        pageDrawable.setBounds(0, 0, getWidth(), getHeight());
        pageDrawable.draw(canvas);
        // The page's own views are added once per page; setPage resets the flag. They are posted
        // so views are not added while a draw is in progress.
        if (!pageViewsAdded && pageDrawable.isRendered()) {
            pageViewsAdded = true;
            final Page page = pageModel;
            post(() -> {
                // If setPage changed the page before the post ran, the views are not added to the
                // new page.
                if (page == pageModel) {
                    addGiftView(page);
                }
            });
        }
    }

    /** Shows the page (null: none). */
    public void setPage(Page page) {
        pageModel = page;
        // The handle is taken before bindPage, so bindPage can use pageDrawable.
        pageDrawable = page == null ? null : page.getHandle();
        pageViewsAdded = false;
        if (page != null) {
            bindPage(page);
        }
        // Redraw the placeholder so the new page, or none, shows.
        placeholder.invalidate();
    }

    /** Binds the page given to {@link #setPage} (its drawable already taken). */
    protected void bindPage(Page page) {
    }

    public Page getPage() {
        return pageModel;
    }

    /** Adds the views that go over the laid out page (none here). */
    protected void addGiftView(Page page) {
    }

    public boolean hasCustomView() {
        return false;
    }

    /** Shows the page's custom view over the reader (none here). */
    public void showCustomView() {
    }

    /** A page that may not be zoomed is shown at its size. */
    public void setZoomEnabled(boolean enabled) {
        // Only turning zoom off resets the scale; turning it on keeps the current scale.
        if (!enabled) {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    /** Releases the page's custom view. */
    public void recycleCustomView() {
    }

    public void startVideo() {
    }

    public void pauseVideo() {
    }

    /** The colour of the page's status text (its title, time and battery) changed. */
    public void setStatusColor(int color) {
    }

    /** The drawable of the page. */
    public PageHandle getPageDrawable() {
        return pageDrawable;
    }

    /** Whether the page is laid out, so that what is on it can be asked. */
    public boolean isReady() {
        // False while there is no drawable.
        return pageDrawable != null && pageDrawable.isReady();
    }

    /** The notes and comments on the page. */
    public List<CommentNote> getAnnotations() {
        return Collections.emptyList();
    }

    /** The ranges of the book that the page shows (one for a page, two for a spread). */
    public List<Range> getRanges() {
        return Collections.emptyList();
    }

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
        // The reader comes from the context's feature host and may be absent.
        PdfPageView reader = framework.page.FeatureHost.of(getContext()).queryFeature(PdfPageView.class);
        PageSpan span = page == null ? null : page.getSelection();
        // No reader, no span, or a span that is still busy gives an empty list, not null.
        if (reader == null || span == null || span.isBusy()) {
            return bookmarks;
        }
        for (Note note : reader.getPageInfo().getNotes()) {
            // A bookmark belongs to this page only if its start point lies in the page's span.
            if (note instanceof BookmarkAnnotation && note.getStartPoint() != null && span.containsAnchor(note.getStartPoint())) {
                bookmarks.add((BookmarkAnnotation) note);
            }
        }
        return bookmarks;
    }
}
