package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import fi.norvotra.curl.CurlPageView;

import app.core.reader.view.page.touch.LinkTapListener;
import app.core.reader.view.page.touch.TapHandler;
import app.core.reader.view.page.touch.TextHitHandler;
import app.core.reader.view.page.touch.TextHitListener;
import app.core.ui.scroll.DownloadServiceApi;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.PageCallback;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.PageHandle;
import framework.page.PageHost;

/**
 * The pages of a reader on the screen: a frame that draws the page shown and hands its touches to
 * the reader's gesture handlers. A tap on a link follows it; a tap in the right third of the frame
 * turns to the next page, one in the left third to the page before, one in the middle shows the
 * reading menu. A long press selects the text there.
 */
public abstract class PageViewport implements TapListener, LinkTapListener, DownloadServiceApi.LongPressListener, TextHitListener,
        app.core.reader.view.page.touch.AnnotationSelectListener {
    protected final PageHost host;
    protected final BookReaderView reader;
    private final PageCallback gestures = new PageCallback();
    private final FrameLayout frame;
    private final FlowPagesView flowPagesView;
    private CurlPageView curlView = null;
    private boolean pullDownAdded = false;
    private boolean framesAdded = false;

    protected PageViewport(PageHost host, BookReaderView reader) {
        this.host = host;
        this.reader = reader;
        frame = new FrameLayout(host) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Each touch goes to the gesture handlers first; they decide whether the frame
                // takes it from its children.
                return gestures.onInterceptTouchEvent(this, event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                gestures.onTouch(this, event);
                // Returning true keeps the rest of the gesture coming to this frame.
                return true;
            }
        };
        // The background is inflated before the pages view, so the pull-down header and bookmark
        // sit behind the pages.
        android.view.LayoutInflater.from(host).inflate(app.reader.res.AppResources.LayoutIds.reading__reading_background_view, frame, true);
        flowPagesView = new FlowPagesView(host);
        frame.addView(flowPagesView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The handlers are added in this order. The ones added later (pull-down, frames, curl)
        // come after these.
        gestures.addDetector(new TextHitHandler(reader));
        gestures.addDetector(new TapHandler(reader));
        gestures.addDetector(new app.core.reader.view.page.touch.AnnotationTapHandler2(reader));
        // Only an EPUB renderer gets the idea-icon handler.
        if (reader instanceof EpubRenderer) {
            // The idea icons follow an EPUB page's passages (FlowPositions, which the hit test reads).
            gestures.addDetector(new app.core.reader.view.page.touch.IdeaIconTapHandler(reader));
        }
        gestures.addDetector(new TapDetector());
        gestures.addDetector(new DownloadServiceApi());
        gestures.addListener(this);
    }

    /** A view of the pages view: the pull down's header and bookmark are behind the pages. */
    public View findViewById(int id) {
        return frame.findViewById(id);
    }

    /** The view that holds the pages. */
    public View getPagesFrameView() {
        return frame;
    }

    public Context getContext() {
        return host;
    }

    /** The drawable of the page on the screen. */
    public PageHandle getShownPage() {
        return flowPagesView.getShownPage();
    }

    /** Puts the page on the screen. */
    public void showPage(PageHandle page) {
        flowPagesView.showPage(page);
        // The pull-down handler is added once, on the first page shown, because it needs a page on
        // screen.
        if (!pullDownAdded) {
            // Once a page is on the screen, a pull down over it bookmarks it (or takes its bookmark off).
            pullDownAdded = true;
            gestures.addDetector(new app.core.reader.view.page.touch.LongPressDragHandler(reader, new BookmarkPullDownGesture(host, reader, this)));
        }
        // Added once, and only when the document shown is an EPUB document.
        if (!framesAdded && reader.getDocument() instanceof app.document.view.spread.EpubDocument) {
            // An EPUB document's comic frames are selected by a tap (the handler reads them of it).
            framesAdded = true;
            gestures.addDetector(new app.core.reader.view.page.touch.AnnotationTapHandler(reader));
        }
    }

    public FlowPagesView getFlowPagesView() {
        return flowPagesView;
    }

    /** The pages view on the screen. */
    public View getShowingPagesView() {
        return flowPagesView;
    }

    /** The view that curls a page over the pages as it turns it; made the first time it is asked for, hidden. */
    public CurlPageView getCurlView() {
        // The curl view is added last, so it lies above the pages. It stays invisible until a turn
        // shows it.
        if (curlView == null) {
            curlView = new CurlPageView(host, null);
            curlView.setVisibility(View.INVISIBLE);
            frame.addView(curlView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return curlView;
    }

    /** The handler of the curl's drags. */
    public void setGestureHandler(GestureHandler handler) {
        // This adds a handler and does not replace one, so calling it twice keeps both.
        gestures.addDetector(handler);
    }

    /** Hands the frame's touches to one more handler, after those there are. */
    public void addGestureHandler(GestureHandler handler) {
        gestures.addDetector(handler);
    }

    @Override
    public void onTap(GestureHandler handler, View view, PointF point) {
        // While the menu is up, a tap only closes it and turns no page.
        if (reader.isMenuShowing()) {
            reader.hideMenu();
            return;
        }
        // Example: on a 1080-pixel-wide view, a tap past 720 goes to the next page, a tap before
        // 360 goes back, and a tap in between shows the menu.
        if (point.x > view.getWidth() * 2 / 3f) {
            reader.scrollToNextPage(point, null, null);
        } else if (point.x < view.getWidth() / 3f) {
            // With forward-only paging, the left third also goes forward.
            if (reader.isForwardOnlyPaging()) {
                reader.scrollToNextPage(point, null, null);
            } else {
                reader.scrollToPrevPage(point, null, null);
            }
        } else {
            reader.showMenu();
        }
    }

    /** A tap on a highlight: its menu. */
    @Override
    public void onHit(GestureHandler handle, View view, app.book.model.Note note, android.graphics.Point point) {
        reader.getSelectionController().showNoteMenu(note);
    }

    /** A tap on a note with an idea: the idea, by the rect. */
    @Override
    public void onHit(GestureHandler handle, View view, app.book.model.Note note, android.graphics.Rect rect) {
        reader.getSelectionController().showIdea(note, rect);
    }

    /** A tap on an item of the page (a picture, a group of callouts, a link): the reader opens it over the pages. */
    @Override
    public void onItemSelected(app.pdf.layout.page.PageItem item, android.graphics.Rect bounds) {
        reader.openPageItem(item, bounds);
    }

    @Override
    public void onLongPress(View view, PointF point) {
        // The press point is rounded to whole pixels for the selection.
        reader.getSelectionController().selectAt(new android.graphics.Point(Math.round(point.x), Math.round(point.y)));
    }

    /** A link within the book goes to its place. */
    @Override
    public void onLinkTapped(GestureHandler handler, View view, DocumentSource link) {
        // A link without a root target is ignored.
        Anchor target = link.getRoot();
        if (target != null) {
            reader.navigateTo(target);
        }
    }

    @Override
    public void onTouchDown(View view, PointF point) {
    }

    @Override
    public void onTouchUp(View view, PointF point) {
    }

    @Override
    public void onTouchCancel(View view, PointF point) {
    }
}
