/*
 * Runs one open book on screen: a format-specific subclass supplies the pages view, page listener,
 * menu, layout and look, and this class drives the document and the single page shown. The
 * constructor puts the pages view into its frame and registers the reader with the host. open
 * loads the store detail, then opens the document, whose onStart callback lays it out, marks it
 * ready and shows the first page. Page changes made here go through showPage, which swaps
 * currentPage and currentTile, releases the previous drawables and, once ready, runs the actions
 * queued by runWhenReady. Menus, panels and overlays are stacked as child views of one frame, and
 * releaseResources sets released, which document callbacks and the auto-paging clock check first.
 */
package app.reader.core.ui.reading;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.api.book.CommentSession;
import app.book.model.AbstractBookState;
import app.books.main.ui.pdf.DownloadServiceApi;
import app.book.model.BookItem;
import app.book.model.BookmarkAnnotation;
import app.book.model.CommentNote;
import app.book.model.Note;
import app.book.model.SessionRecord;
import app.book.model.ViewSettings;
import app.cloud.books.Gift;
import app.core.ui.scroll.GestureHandler;
import app.document.view.spread.FlowPosition;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageLink;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.Span;
import app.reader.common.async.ResultCallback;
import app.reader.common.event.AutoPayEvent;
import app.reader.common.host.Selection;
import app.reader.core.ReadingEnvironment;
import app.reader.core.domain.store.ChapterInfo;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.ad.ViewHandler;
import app.reader.core.ui.widget.FloatingPanel;
import app.book.model.ReadingPosition;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The reader of one book: a page of the app that opens the book's document, shows its pages in
 * its pages view (one page at a time, turned by taps or by the clock) and its reading menu over
 * them on a centre tap. It is the host's reading feature ({@link PdfPageView}): the pages view,
 * the menus and the touch handlers find it there. Each format makes its own pages view, menu and
 * layout settings.
 */
public abstract class BookReaderView extends BasePage implements PdfPageView, PageStateListener, DownloadServiceApi, app.reader.core.PromptFeature {
    protected final PageHost host;
    protected final BookItem book;
    protected final Position startPosition;
    protected final ReaderFeature outerFeature;
    /**
     * Null until the callback in open opens the book's document. Most methods below check for null
     * and do nothing, or answer an empty value, before that.
     */
    protected PageRange document = null;
    protected final PageViewport pageView;
    final AnnotationSelector annotationSelector;
    protected final PageListener pageListener;
    protected final PageZoomModel zoomModel = new PageZoomModel();
    /**
     * Set once in onStart, just before the first page is shown; runWhenReady queues its actions
     * until then.
     */
    protected boolean ready = false;
    /**
     * Set once by releaseResources and never cleared, so a released reader cannot be reopened.
     * Document callbacks, the auto-paging clock and the deferred open all test it.
     */
    protected boolean released = false;
    protected int chapterIndex = 0;
    protected long startTime = System.currentTimeMillis();
    private final FrameLayout frame;
    private AnnotationContainer annotations = null;
    private final List<PageTouchListener> touchListeners = new ArrayList<>();
    private final List<GestureHandler> gestureHandlers = new ArrayList<>();
    /**
     * Actions handed to runWhenReady before the document was ready; onPageShow runs and empties
     * them once ready is true.
     */
    private final List<Runnable> whenReady = new ArrayList<>();
    /**
     * The reading menu, made by createPageAdapter on the first showMenu and then reused, so its
     * state survives being hidden and shown again.
     */
    private PageLoader menu = null;
    /**
     * currentPage and currentTile are set together in showPage. The tile is the drawable made from
     * that page's link, and it is released when the next page replaces it.
     */
    private PageSpan currentPage = null;
    private PageHandle currentTile = null;
    private TimeBatteryView statusView = null;
    private AutoPageTurnClock autoPaging = null;
    private CurlPageController curl = null;
    /**
     * Drawables made by getPageSpan for pages around the one shown. Each showPage and
     * releaseResources releases and clears them, so a Page handed out for a neighbour is only good
     * until the next page turn.
     */
    private final List<PageHandle> neighbourTiles = new ArrayList<>();
    private AnimationType animationType = AnimationType.NONE;
    private GestureState gestureState = null;
    private ReadingTheme theme = null;
    private Selection selection = null;
    private FloatingPanel.Listener panelListener = null;
    /**
     * Never null: setHighlightRects turns a null argument into an empty array, so hasHighlights
     * can read the length directly.
     */
    private RectF[] highlights = new RectF[0];
    /**
     * An empty title means getTitle falls back to the book's own title.
     */
    private String title = "";
    /**
     * The scale used by mapRect for every rectangle taken from the current tile; 1 means no
     * scaling.
     */
    private float zoom = 1f;
    private boolean interactive = true;
    private boolean showHeader = true;
    private boolean showFooter = true;
    private boolean fullScreen = false;
    private boolean nightMode = false;
    private boolean singlePage = true;
    private boolean verticalScroll = false;
    private boolean zoomEnabled = false;
    private boolean scrollEnabled = true;
    private boolean screenAwake = false;
    private boolean inkMode = false;
    private boolean paused = false;
    private boolean enabled = true;
    private int pageAnimation = 0;
    private int orientationMode = 0;
    private int textColorMode = 0;
    private final CustomViewManager customViews = new CustomViewManager();
    private float fontScale = 1f;
    private boolean fixedLayout = true;
    private final ViewSettings viewSettings = new ViewSettings();
    private app.reader.core.store.api.BookDetail bookDetail = null;
    private app.api.book.AudioDetail audioDetail = null;

    /**
     * Hears the pages that the reader shows: whether they take touches, when the reader is shown
     * or hidden, and the index of the page on the screen.
     */
    public class PageListener {
        public boolean isInteractive() {
            return interactive;
        }

        public void onVisibilityChanged(boolean visible) {
            // Hiding pauses the auto-paging clock, but showing again does not resume it; only
            // resumeAutoPaging clears the pause.
            if (!visible) {
                pauseAutoPaging();
            }
        }

        public int getCurrentIndex() {
            return getCurrentPageIndex();
        }

        /** The page on the screen. */
        public PageSpan getCurrentPagePosition() {
            return getCurrentPage();
        }

        /** Shows the page again, as it is laid out now. */
        public void refresh() {
            reloadPages();
        }

        public void reloadAt(PageSpan page) {
            showPage(page);
        }

        // What a reader of flowing pages answers; the readers of fixed pages zoom and fit them.

        public void onScaleTypeChanged(app.core.reader.ui.view.ReaderView.FitMode type) {
            getViewSettings().setFitMode(type);
        }

        public void onMarginsChanged(RectF[] margins) {
            getViewSettings().setRegions(margins);
        }

        public ViewSettings getPageZoomState() {
            return getViewSettings();
        }

        public void setFitToWidth(boolean fitToWidth) {
        }

        /**
         * Flowing pages answer false here and no-ops for zoom and fit. A fixed-page format
         * supplies its own listener from createPageListener that answers otherwise.
         */
        public boolean isFixedPage() {
            return false;
        }

        public boolean isFitToWidth() {
            return false;
        }

        /**
         * A flowing reader counts as scrollable only while vertical scrolling is set through
         * setVerticalScroll.
         */
        public boolean isScrollable() {
            return verticalScroll;
        }

        public boolean zoomIn() {
            return false;
        }

        public boolean zoomOut() {
            return false;
        }

        public boolean canZoomIn() {
            return false;
        }

        public boolean canZoomOut() {
            return false;
        }

        public int getBackgroundColor() {
            return android.graphics.Color.TRANSPARENT;
        }

        public boolean isAnimated() {
            return animationType != AnimationType.NONE;
        }
    }

    /** Turns a page each period while auto paging runs. */
    private class AutoPageTurnClock implements Runnable {
        /**
         * The clock's delay between ticks in milliseconds, fixed when the clock is made, so a
         * later change to getAutoPagingPeriod only affects the next startAutoPaging.
         */
        private final long period;
        private boolean paused = false;

        AutoPageTurnClock(long period) {
            this.period = period;
        }

        @Override
        public void run() {
            // A clock that is no longer the reader's current one stops here without rescheduling.
            // stopAutoPaging and a new startAutoPaging therefore end the old clock at its next
            // tick instead of removing its callback.
            if (autoPaging != this || released) {
                return;
            }
            // A paused clock keeps rescheduling itself but skips the turn, so resuming continues
            // without having to post it again.
            if (!paused) {
                nextPage();
            }
            app.reader.common.util.UiThread.postDelayed(this, period);
        }
    }

    protected BookReaderView(PageHost host, BookItem book, Position startPosition) {
        super(host);
        this.host = host;
        this.book = book;
        this.startPosition = startPosition;
        // Looked up before this reader registers itself at the end of the constructor, so it is
        // whatever the host offered before this reader opened; the page and popup calls below are
        // forwarded to it.
        this.outerFeature = host.queryFeature(ReaderFeature.class);
        frame = new FrameLayout(host);
        setContentView(frame);
        // createPageView and createPageListener are subclass methods called from this constructor,
        // so they run before the subclass's own field initialisers and constructor body.
        pageView = createPageView();
        annotationSelector = new AnnotationSelector(pageView.getFlowPagesView());
        pageListener = createPageListener();
        frame.addView(pageView.getPagesFrameView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered last, after the pages view, selector and listener exist, so anything that
        // finds the reader through the host sees it fully built.
        host.registerFeature(this);
    }

    // ---- what each format makes ----

    /** The part of the book that a page shows, in percent of the book, 100 at its last page. */
    protected abstract float getReadPercent(PageSpan span);

    /** The page that a chapter of the table of contents starts on. */
    protected abstract PageLink locatePosition(OutlineNode node);

    /** The reading menu that a centre tap shows. */
    protected abstract PageLoader createPageAdapter();

    protected abstract PageViewport createPageView();

    protected abstract PageListener createPageListener();

    /** The layout of the pages: their size and padding. */
    protected abstract PageDescriptor createPageInfo();

    /** The look of the pages: colours, text size. */
    protected abstract LayoutInfo createPageBounds();

    /** Locks the screen's orientation as the book's settings want it. */
    protected abstract void updateOrientation();

    // ---- the steps that formats add to ----

    /** Fills the layout with the size of the screen that the pages take. */
    protected void applyPageInfo(PageDescriptor info) {
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        // Before the pages frame has been laid out its size is 0, so the display's full size
        // stands in for it.
        info.width = pageView.getPagesFrameView().getWidth() > 0 ? pageView.getPagesFrameView().getWidth() : metrics.widthPixels;
        info.height = pageView.getPagesFrameView().getHeight() > 0 ? pageView.getPagesFrameView().getHeight() : metrics.heightPixels;
        if (info.padding == null) {
            info.padding = new Rect();
        }
        // Padding is 15dp on every side, rounded to pixels: at density 2.75 that is
        // Math.round(41.25) = 41 pixels.
        int side = Math.round(15 * metrics.density);
        info.padding.set(side, side, side, side);
    }

    protected void applyPageBounds(LayoutInfo bounds) {
        // Called for its side effect: the first call creates the preferences and applies them,
        // which sets showHeader, showFooter and the frame's background before they are read below.
        getAnimator();
        // the pages are drawn over the theme's background (the page look's drawable)
        bounds.drawable = getPageBackground();
        bounds.showTitle = showHeader;
        bounds.showPageText = showFooter;
    }

    protected void applyPageOrientation(ReadingPosition position) {
    }

    /** A page came on the screen. */
    protected void onPageShow() {
        // Before onStart marks the document ready, queued actions stay queued even though a page
        // is shown.
        if (ready) {
            ensureReady();
        }
        if (isMenuShowing()) {
            // An open menu is told about the new page so that what it shows follows page turns.
            menu.onPageEvent(new ReadingPageEvent(currentTile));
        }
    }

    /** Runs what waited for the document to be ready. */
    protected void ensureReady() {
        // The list is copied and cleared before the actions run, so an action that queues more
        // work does not change the list during iteration. Because ready is already true at this
        // point, such work runs at once.
        List<Runnable> actions = new ArrayList<>(whenReady);
        whenReady.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    /** The status bar over the pages: dark in night mode. */
    public void chooseStatusBarStyle(AutoPayEvent<Boolean> status) {
        status.set(nightMode);
    }

    /** Lays the document out anew (and gives it a new look unless that is null), then shows the page again. */
    protected void updatePage(PageDescriptor layout, LayoutInfo look) {
        // Without an open document there is nothing to lay out, and the call is dropped rather
        // than saved for later.
        if (document == null) {
            return;
        }
        document.setLayout(layout);
        if (look != null) {
            document.setViewport(look);
        }
        reloadPages();
    }

    /** Tells the pages view that the settings changed. */
    protected void notifyChanged() {
        requestRedraw();
    }

    // ---- opening and showing ----

    /** Opens the book's document; its first page (or the start position's) shows once it is loaded. */
    public void open() {
        // The orientation is applied before anything loads, so the first layout already sees the
        // locked screen size.
        updateOrientation();
        com.duokan.reader.ReaderEnv.get().setReadingBookUuid(book.getBookUuid());
        // The document opens only after the store detail step has finished, whether that step
        // succeeded or failed. Its callbacks come back to this reader, which is passed as the
        // document's listener.
        loadBookDetail(new Runnable() {
            @Override
            public void run() {
                // The reader may have been closed while the detail was loading; in that case no
                // document is opened.
                if (!released) {
                    document = (PageRange) book.openDocument(null, BookReaderView.this);
                }
            }
        });
    }

    /**
     * The store's detail of a store book first (a serial's or audio book's, else a whole book's), kept
     * while the book is open; then next runs, also where the store fails. A book of the device's own
     * goes on at once.
     */
    protected void loadBookDetail(Runnable next) {
        // A book-state object loads its own detail with separate handlers for the serial or audio
        // answer and for failure. Other online books ask the fiction store, and every other book
        // carries on at once.
        if (book instanceof AbstractBookState) {
            ((AbstractBookState) book).loadDetail(false, new AudioDetailHandler(this, next), new DetailFailureHandler(this, next));
        } else if (book.isOnlineBook()) {
            new app.main.reader.domain.store.FictionService().fetchBookDetail(book.getBookUuid(), new BookDetailHandler(this, next));
        } else {
            next.run();
        }
    }

    /** The store's detail of the open book, a whole book's; null for the others or before it came. */
    public app.reader.core.store.api.BookDetail getBookDetail() {
        return bookDetail;
    }

    /** The store's detail of the open serial or audio book; null for the others or before it came. */
    public app.api.book.AudioDetail getAudioDetail() {
        return audioDetail;
    }

    /**
     * Stores a whole book's detail and drops any serial or audio detail, so the two fields do not
     * both describe the book after this call.
     */
    static void clearBookDetail(BookReaderView reader, app.reader.core.store.api.BookDetail detail) {
        reader.bookDetail = detail;
        reader.audioDetail = null;
    }

    static void applyBookDetail(BookReaderView reader, app.reader.core.store.api.BookDetail detail) {
        reader.bookDetail = detail;
    }

    static void applyAudioDetail(BookReaderView reader, app.api.book.AudioDetail detail) {
        reader.audioDetail = detail;
    }

    @Override
    public BookItem getBook() {
        return book;
    }

    // ---- the comics' menu: comments, tips, VIP and the slide show ----

    private int readingMode = 0;

    private final SlideShow slideShow = new SlideShow() {
        @Override
        public int getPageCount() {
            // Read into a local once so the instanceof test and the cast see the same document.
            // Only a PageDrawableBase document has comic frame pages; any other answers 0, so
            // start does nothing for it.
            Object doc = document;
            return doc instanceof app.document.view.spread.PageDrawableBase
                    ? ((app.document.view.spread.PageDrawableBase) doc).getComicsFramePages().size() : 0;
        }

        @Override
        public void start() {
            if (getPageCount() > 0) {
                // Mode 2 marks the running slide show for inReadingMode; stop sets the mode back
                // to 0 whether or not a show was running.
                readingMode = 2;
            }
        }

        @Override
        public void stop() {
            readingMode = 0;
        }
    };

    @Override
    public boolean isCommentEnabled() {
        return book != null && book.isOnlineBook();
    }

    @Override
    public boolean isTipEnabled() {
        return book != null && book.isOnlineSerial();
    }

    @Override
    public boolean isVipBook() {
        return book != null && book.isVipFree();
    }

    @Override
    public SlideShow getSlideShow() {
        return slideShow;
    }

    @Override
    public boolean inReadingMode(int mode) {
        return readingMode == mode;
    }

    @Override
    public boolean isClosing() {
        return released;
    }

    public Activity getActivity() {
        // Null where the host's base context is not an Activity; close, the dialogs and brightness
        // handling then skip what needs one.
        Context context = host.getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The time and battery over the pages (with the footer), made once the document is laid out. */
    public TimeBatteryView getTimeBatteryView() {
        return statusView;
    }

    public PageViewport getPagesView() {
        return pageView;
    }

    @Override
    public void onStart(DocumentModel view) {
        // Callbacks from a document other than the current one, or arriving after release, are
        // ignored.
        if (released || view != document) {
            return;
        }
        document.setLayout(createPageInfo());
        document.setViewport(createPageBounds());
        // The time and battery overlay is made only on the first onStart and then kept; it sits
        // over the pages inside the pages frame, which must be a FrameLayout for the cast to hold.
        if (statusView == null) {
            statusView = new TimeBatteryView(getContext(), this);
            ((FrameLayout) pageView.getPagesFrameView()).addView(statusView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        statusView.setShowTimeAndBattery(showFooter);
        PageLink first = null;
        // Only an Anchor start position is resolved. Any other kind of position, or an anchor that
        // links to nothing, falls back to the document's first page.
        if (startPosition instanceof Anchor) {
            first = document.linkAt((Anchor) startPosition);
        }
        if (first == null) {
            first = document.pageAt(0);
        }
        // ready is set before showPage so that onPageShow runs the queued actions on this very
        // first page.
        ready = true;
        showPage(first);
    }

    @Override
    public void onStartWith(DocumentModel view, PdfElement hyperlink) {
    }

    /** The document failed to open: a store book off the network gets the network error prompt. */
    @Override
    public void onStop(DocumentModel view) {
        // An online book with no network connection gets the network prompt; any other failure of
        // the current document shows the invalid-book toast instead.
        if (!released && view == document && book.isOnlineBook()
                && !app.reader.util.net.NetworkMonitor.getInstance().isNetworkConnected()) {
            new NetworkErrorHandler(this).show();
        } else if (!released && view == document) {
            showMessage(host.getString(app.reader.res.AppResources.StringRes.general__shared__invaild_book), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPause(DocumentModel view) {
        requestRedraw();
    }

    @Override
    public void onResume(DocumentModel view) {
    }

    @Override
    public void onError(DocumentModel view) {
    }

    @Override
    public void onFinish(DocumentModel view) {
        requestRedraw();
    }

    /** Shows the page: its drawable goes into the pages view; the one before is released. */
    protected void showPage(PageLink link) {
        // A null link, or no document, leaves the current page unchanged.
        if (link == null || document == null) {
            return;
        }
        // A fresh drawable is made on every call, even for the same page, which is what lets
        // reloadPages redraw the page under a new layout.
        PageHandle tile = document.createPageDrawable(link, null);
        if (tile == null) {
            return;
        }
        PageHandle old = currentTile;
        // The link must be a PageSpan, otherwise this cast throws.
        currentPage = (PageSpan) link;
        currentTile = tile;
        pageView.showPage(tile);
        // The previous drawable is released only after the pages view holds the new one, so the
        // view never shows a released drawable.
        if (old != null) {
            old.release();
        }
        // Neighbour drawables were made around the previous page, so they are released as soon as
        // the page changes.
        releaseNeighbourTiles();
        if (curl != null) {
            // Posted so the curl's picture is drawn after the pages view has taken the new page.
            pageView.getFlowPagesView().post(this::handCurlBitmap);
        }
        onPageShow();
    }

    /** The page next to the one shown (or before it, for a negative step); null at either end. */
    protected PageLink pageNextTo(int step) {
        // Steps are taken only from a current page whose isStart is true, and only to a target
        // whose isStart is true. For example, step 1 on the last page gets null from shiftItem, so
        // canGoForward answers false.
        if (document == null || currentPage == null || !currentPage.isStart()) {
            return null;
        }
        PageLink next = document.shiftItem(currentPage, step);
        return next != null && next.isStart() ? next : null;
    }

    /** The index of the page on the screen, -1 while there is none. */
    public int getCurrentPageIndex() {
        // The index comes from getPageIndex, which also answers -1 for a busy page.
        return currentPage == null ? -1 : getPageIndex(currentPage);
    }

    /** The part of the book read, by the page on the screen. */
    @Override
    public float getProgress() {
        // A busy page counts as 0 percent rather than asking the format.
        return currentPage == null || currentPage.isBusy() ? 0f : getReadPercent(currentPage);
    }

    /**
     * Leaves the book: a book that is not on the shelf asks to be put there first; the time read is
     * recorded, then the reader closes and the next step runs.
     */
    public void close(final Runnable next) {
        // The leaving steps run in this order: export the notes, record the time read, then
        // release the reader and run next. next runs only after the recorder's callback.
        final Runnable leave = new Runnable() {
            @Override
            public void run() {
                exportNotes();
                new ReadTimeRecorder(BookReaderView.this, new Runnable() {
                    @Override
                    public void run() {
                        releaseResources();
                        if (next != null) {
                            next.run();
                        }
                    }
                }).run();
            }
        };
        // The book counts as shelved only when the shelf's lookup by id returns this very object,
        // compared by reference. With no Activity the prompt cannot show, so the reader leaves
        // directly.
        if (app.book.model.PageRange.getInstance().findBookById(book.getId()) == book || getActivity() == null) {
            leave.run();
            return;
        }
        app.reader.ui.widget.ActionDialog dialog = new app.reader.ui.widget.ActionDialog(getActivity());
        dialog.setPromptText(host.getString(app.reader.res.AppResources.StringRes.reading__add_to_shelf_prompt));
        dialog.setOkLabel(app.reader.res.AppResources.StringRes.personal__read_history__add_bookshelf);
        dialog.setNoLabel(app.reader.res.AppResources.StringRes.general__shared__cancel);
        // The prompt's listener gets leave, so either answer can still close the reader.
        dialog.show(new AddToShelfPromptListener(this, leave));
    }

    /**
     * Where the user keeps notes in Evernote (the personal setting; over Wi-Fi only unless set otherwise),
     * the book's comments and reading records go there as one note as the book is left.
     */
    protected void exportNotes() {
        // Because && binds tighter than ||, the last condition reads as wifi-only sync while not
        // on Wi-Fi; export also stops with no document or with sync off.
        if (document == null || !app.login.core.AppHolder.EvernoteSettings.getInstance().isSyncEnabled()
                || com.duokan.reader.ReaderEnv.get().getIsOnlyWifiSyncEvernote() && !isOnWifi()) {
            return;
        }
        app.core.reader.domain.account.oauth.EvernoteService evernote = new app.core.reader.domain.account.oauth.EvernoteService(host);
        // The account is queried first; the exporter receives the book and the document to build
        // the note once that answer comes.
        evernote.queryAccount(new NotesExporter(this, book, document, evernote));
    }

    private boolean isOnWifi() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as not on Wi-Fi.
        android.net.NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** What the activity shows now (the reader's book, or what took its place as it leaves). */
    public app.privacy.ContentController getReaderActivity() {
        Activity activity = getActivity();
        // Null unless the Activity is a ManagedActivity.
        return activity instanceof app.ebook.core.host.ManagedActivity ? ((app.ebook.core.host.ManagedActivity) activity).getContentController() : null;
    }

    /** Closes the reader: its document, the page shown, the menu and the clock. */
    @Override
    public void releaseResources() {
        // Safe to call more than once: only the first call does the work, because onDestroy,
        // recycle and close all reach here.
        if (released) {
            return;
        }
        released = true;
        // Clearing the field stops the clock at its next tick, because the clock checks that it is
        // still the current one.
        autoPaging = null;
        // Unregistered first so the host no longer hands this reader to its menus and handlers
        // while it is being torn down.
        host.unregisterFeature(this);
        // Every drawable made from the document is released before the document itself is closed.
        releaseNeighbourTiles();
        if (currentTile != null) {
            currentTile.release();
            currentTile = null;
        }
        if (document != null) {
            document.close();
        }
    }

    // ---- the reading feature ----

    @Override
    public DocumentModel getDocument() {
        return document;
    }

    @Override
    public BookItem getPageInfo() {
        return book;
    }

    @Override
    public void navigateTo(Position position) {
        if (document != null && position != null) {
            // A position the document cannot resolve leaves the current page as it is.
            PageLink link = document.resolveItem(position);
            if (link != null) {
                showPage(link);
            }
        }
    }

    @Override
    public void jumpToOutline(OutlineNode node) {
        if (document != null && node != null) {
            // locatePosition may answer null, and showPage then does nothing.
            showPage(locatePosition(node));
        }
    }

    @Override
    public void gotoPageSpan(PageSpan pageSpan, boolean animate, ResultCallback callback) {
        showPage(pageSpan);
    }

    @Override
    public void setCurrentPage(PageSpan pageSpan) {
        showPage(pageSpan);
    }

    @Override
    public void gotoPage(int page) {
        if (document != null) {
            showPage(document.pageAt(page));
        }
    }

    @Override
    public PageSpan getCurrentPage() {
        return currentPage;
    }

    @Override
    public PageHandle getCurrentTile() {
        return currentTile;
    }

    @Override
    public Page getPageBounds() {
        // The returned Page reads currentTile on every call, so it follows later page turns
        // instead of pinning the drawable shown when it was made.
        return new Page() {
            @Override
            public PageHandle getHandle() {
                return currentTile;
            }

            @Override
            public boolean isEnabled() {
                return currentTile != null && !released;
            }

            @Override
            public View getView() {
                return pageView.getFlowPagesView().getCurrentPagePresenter();
            }
        };
    }

    /** The page that many steps from the one shown (0: that one); null past either end. */
    @Override
    public Page getPageSpan(int index) {
        // Step 0 is the live current page. Any other step makes a new drawable for the page that
        // many steps away, for example -1 for the page before.
        if (index == 0) {
            return getPageBounds();
        }
        PageLink link = pageNextTo(index);
        final PageHandle tile = link == null ? null : document.createPageDrawable(link, null);
        if (tile == null) {
            return null;
        }
        // Kept so it can be released on the next page change or on release; the returned Page's
        // handle is only valid until then.
        neighbourTiles.add(tile);
        return new Page() {
            @Override
            public PageHandle getHandle() {
                return tile;
            }

            @Override
            public boolean isEnabled() {
                return !released;
            }
        };
    }

    private void releaseNeighbourTiles() {
        for (PageHandle tile : neighbourTiles) {
            tile.release();
        }
        neighbourTiles.clear();
    }

    /** Hands the curl a picture of the page shown, that it shows where it has no other. */
    private void handCurlBitmap() {
        // drawPageBitmap may answer null, for instance before anything is drawn, and the curl then
        // keeps its previous picture.
        android.graphics.Bitmap bitmap = pageView.getFlowPagesView().drawPageBitmap();
        if (curl != null && bitmap != null) {
            curl.setCurrentBitmap(bitmap);
        }
    }

    @Override
    public void nextPage() {
        PageLink next = pageNextTo(1);
        if (next != null) {
            showPage(next);
        }
    }

    @Override
    public void previousPage() {
        PageLink previous = pageNextTo(-1);
        if (previous != null) {
            showPage(previous);
        }
    }

    @Override
    public void pageDown() {
        nextPage();
    }

    @Override
    public void pageUp() {
        previousPage();
    }

    @Override
    public void scrollToNextPage(PointF point, Runnable onDone, Runnable onCancel) {
        // The curl controller gets the first chance to turn the page; only when it declines does
        // the plain turn below run.
        if (curl != null && curl.tryFlipNext(point, onDone, onCancel)) {
            return;
        }
        // This class answers isHorizontal false, so "next" is one step forward. A format answering
        // true flips the steps, so "next" moves one step back in document order.
        PageLink next = pageNextTo(isHorizontal() ? -1 : 1);
        runTurn(next, onDone, onCancel);
    }

    @Override
    public void scrollToPrevPage(PointF point, Runnable onDone, Runnable onCancel) {
        if (curl != null && curl.tryFlipPrevious(point, onDone, onCancel)) {
            return;
        }
        PageLink previous = pageNextTo(isHorizontal() ? 1 : -1);
        runTurn(previous, onDone, onCancel);
    }

    private void runTurn(PageLink page, Runnable onDone, Runnable onCancel) {
        // At either end of the book, or while interaction is locked, the turn is cancelled and
        // onCancel runs instead of onDone.
        if (page == null || isInteractionLocked()) {
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }
        // The page is shown synchronously, so onDone runs after it is already on screen.
        showPage(page);
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    public boolean canGoForward() {
        return pageNextTo(1) != null;
    }

    @Override
    public boolean canGoBack() {
        return pageNextTo(-1) != null;
    }

    @Override
    public boolean isFirstPage() {
        // Both answer false while no page is shown, so an empty reader is neither at its start nor
        // at its end.
        return currentPage != null && !canGoBack();
    }

    @Override
    public boolean isLastPage() {
        return currentPage != null && !canGoForward();
    }

    @Override
    public boolean isAtStart() {
        return isFirstPage();
    }

    @Override
    public boolean isAtEnd() {
        return isLastPage();
    }

    @Override
    public int getPageIndex(PageSpan pageSpan) {
        // The index is the document's offset of the span's start, narrowed to int; a busy span or
        // no document gives -1.
        if (document == null || pageSpan == null || pageSpan.isBusy()) {
            return -1;
        }
        return (int) document.getStartOffset(pageSpan.getStart());
    }

    @Override
    public int getPageIndexOf(Position position) {
        PageLink link = document == null || position == null ? null : document.resolveItem(position);
        return link instanceof PageSpan ? getPageIndex((PageSpan) link) : -1;
    }

    @Override
    public int getPageNumber() {
        return getCurrentPageIndex() + 1;
    }

    @Override
    public int getPageCount() {
        // The page count is the document's last offset, narrowed to int, and 0 before the document
        // opens.
        return document == null ? 0 : (int) document.getLastOffset();
    }

    @Override
    public boolean containsPage(PageSpan pageSpan) {
        // With one page on screen at a time, a span counts as shown only when it equals the
        // current page.
        return pageSpan != null && pageSpan.equals(currentPage);
    }

    @Override
    public boolean isPageReady(PageSpan pageSpan) {
        return containsPage(pageSpan) && currentTile != null && currentTile.isReady();
    }

    @Override
    public boolean isPageSelected(PageSpan pageSpan) {
        return containsPage(pageSpan);
    }

    @Override
    public boolean isDocumentLoaded() {
        return ready;
    }

    @Override
    public boolean isLayoutReady() {
        return ready && currentTile != null;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public boolean isDisposed() {
        return released;
    }

    @Override
    public void runWhenReady(Runnable action) {
        // After ready the action runs at once on the caller's thread. Before that it waits in
        // whenReady, which onPageShow empties when the first page has shown.
        if (ready) {
            action.run();
        } else {
            whenReady.add(action);
        }
    }

    @Override
    public void postOnLayout(Runnable action) {
        // Both post to the pages frame's message queue, so the action runs after any layout or
        // draw already pending.
        pageView.getPagesFrameView().post(action);
    }

    @Override
    public void postOnRender(Runnable action) {
        pageView.getPagesFrameView().post(action);
    }

    @Override
    public void requestRedraw() {
        pageView.getPagesFrameView().invalidate();
    }

    @Override
    public void invalidatePages() {
        requestRedraw();
    }

    @Override
    public void refresh() {
        requestRedraw();
    }

    @Override
    public void reloadPages() {
        // Shows the same span again, which makes a new drawable under the document's current
        // layout and look.
        if (currentPage != null) {
            showPage(currentPage);
        }
    }

    @Override
    public void relayout() {
        // Before the document opens nothing happens; afterwards the format's layout and look are
        // rebuilt and the page is shown again.
        if (document != null) {
            document.setLayout(createPageInfo());
            document.setViewport(createPageBounds());
            reloadPages();
        }
    }

    // ---- the menu ----

    /** Shows the reading menu over the pages: made by the format on the first call. */
    @Override
    public void showMenu() {
        // Nothing happens while the reader is released or the menu is already up, so repeated
        // centre taps do not stack menus.
        if (released || isMenuShowing()) {
            return;
        }
        if (getTtsManager().isSpeaking()) {
            // While the book is read aloud, the read-aloud menu shows instead.
            showPanel(new TtsMenuView(host));
            return;
        }
        app.audio.playback.PlaybackBinder audio = app.audio.playback.PlaybackBinder.getInstance();
        if (audio != null && audio.getCurrentTrack() != null) {
            // While audio is read along with the pages (playing or paused), its menu shows instead.
            showPanel(new AudioSettingsMenu(host));
            return;
        }
        // Made once and reused; hideMenu only detaches it.
        if (menu == null) {
            menu = createPageAdapter();
        }
        // Adding the menu as a sub controller makes this reader its parent, which is what
        // isMenuShowing tests. Its view is added above the pages and any earlier children of the
        // frame.
        addSubController(menu);
        frame.addView(menu.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activate(menu);
        // The menu starts from the page on screen; currentTile may be null if no page has shown
        // yet.
        menu.onPageEvent(new ReadingPageEvent(currentTile));
    }

    @Override
    public void hideMenu() {
        if (!isMenuShowing()) {
            return;
        }
        // Detaching the menu's view and removing it as a sub controller clears its parent, so
        // isMenuShowing turns false, while the menu object stays in the field.
        frame.removeView(menu.getContentView());
        removeSubController(menu);
    }

    @Override
    public boolean isMenuShowing() {
        return menu != null && menu.getParent() == this;
    }

    /** The menu shown on a centre tap; null before the first. */
    public PageLoader getMenu() {
        return menu;
    }

    @Override
    public void showToolbar() {
        showMenu();
    }

    @Override
    public void hideToolbar() {
        hideMenu();
    }

    @Override
    public boolean isToolbarShowing() {
        return isMenuShowing();
    }

    @Override
    public boolean hasPopups() {
        return isMenuShowing();
    }

    @Override
    public void dismissPopups() {
        hideMenu();
    }

    /** Back takes away the panel on top first (the selection's bar with its selection), then the menu. */
    @Override
    protected boolean onBack() {
        // The selection bar is removed through the selection controller rather than by detaching
        // it, so the selection itself is dismissed along with the bar.
        if (getShownPanel() instanceof SelectionBar) {
            selectionController.onDismiss();
            return true;
        }
        if (getShownPanel() != null) {
            // The top panel decides for itself: its requestDetach answer becomes the Back answer,
            // even if it refuses to go.
            return getShownPanel().requestDetach();
        }
        if (isMenuShowing()) {
            hideMenu();
            return true;
        }
        return super.onBack();
    }

    @Override
    public boolean isInteractionLocked() {
        // Locked when released, when not interactive, or when the page listener refuses touches
        // while the menu is up. Because && binds tighter than ||, with interactive true and the
        // menu up, the listener's answer decides.
        return released || !interactive || !pageListener.isInteractive() && isMenuShowing();
    }

    // ---- auto paging ----

    /** Turns to the next page every period (30 seconds a page unless the settings say other). */
    @Override
    public void startAutoPaging() {
        // A new clock replaces any running one, and the old clock stops at its next tick. The
        // first turn comes one full period later, 30000 ms by default.
        autoPaging = new AutoPageTurnClock(getAutoPagingPeriod());
        app.reader.common.util.UiThread.postDelayed(autoPaging, autoPaging.period);
    }

    /** How long a page stays up while auto paging, in milliseconds. */
    protected long getAutoPagingPeriod() {
        return 30000L;
    }

    @Override
    public void stopAutoPaging() {
        autoPaging = null;
    }

    @Override
    public void pauseAutoPaging() {
        if (autoPaging != null) {
            // The clock keeps ticking while paused; it only skips the page turn.
            autoPaging.paused = true;
        }
    }

    @Override
    public void resumeAutoPaging() {
        if (autoPaging != null) {
            autoPaging.paused = false;
        }
    }

    @Override
    public boolean isAutoPaging() {
        return autoPaging != null;
    }

    @Override
    public boolean isAutoPagingPaused() {
        return autoPaging != null && autoPaging.paused;
    }

    // ---- touch ----

    @Override
    public void addPageTouchListener(PageTouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public void removePageTouchListener(PageTouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public void addGestureHandler(GestureHandler handler) {
        // Kept in this reader's own list as well as given to the pages view, so
        // getAnnotationsOfType can search the handlers added here.
        gestureHandlers.add(handler);
        pageView.addGestureHandler(handler);
    }

    @Override
    public GestureHandler[] getAnnotationsOfType(Class<?>... types) {
        List<GestureHandler> found = new ArrayList<>();
        // Handlers keep the order in which they were added; the break stops a handler that matches
        // several of the given types from being listed twice.
        for (GestureHandler handler : gestureHandlers) {
            for (Class<?> type : types) {
                if (type.isInstance(handler)) {
                    found.add(handler);
                    break;
                }
            }
        }
        return found.toArray(new GestureHandler[0]);
    }

    @Override
    public Rect getContentPadding() {
        // A copy of the layout's padding is returned, so callers cannot change it; with no page,
        // or no padding set, the answer is an empty rect.
        PageDescriptor layout = currentTile == null ? null : currentTile.getLayoutInfo();
        return layout == null || layout.padding == null ? new Rect() : new Rect(layout.padding);
    }

    @Override
    public boolean isPointInPage(int x, int y) {
        View view = pageView.getPagesFrameView();
        // x and y are taken in the pages frame's own coordinates, from 0 up to but not including
        // its width and height.
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    // ---- the views and the settings they keep ----

    @Override
    public int getViewWidth() {
        return pageView.getPagesFrameView().getWidth();
    }

    @Override
    public int getViewHeight() {
        return pageView.getPagesFrameView().getHeight();
    }

    @Override
    public int getPageWidth() {
        return currentTile == null ? 0 : currentTile.getBounds().width();
    }

    @Override
    public int getPageHeight() {
        return currentTile == null ? 0 : currentTile.getBounds().height();
    }

    @Override
    public Rect getPageRect() {
        return currentTile == null ? new Rect() : new Rect(currentTile.getBounds());
    }

    @Override
    public Rect getViewRect() {
        View view = pageView.getPagesFrameView();
        return new Rect(0, 0, view.getWidth(), view.getHeight());
    }

    @Override
    public Rect getContentRect() {
        Rect view = getViewRect();
        Rect padding = getContentPadding();
        // The view rect shrunk by the padding: a 1080x1920 view with padding 41 gives (41, 41,
        // 1039, 1879).
        return new Rect(view.left + padding.left, view.top + padding.top, view.right - padding.right, view.bottom - padding.bottom);
    }

    @Override
    public Rect getClipRect() {
        return getContentRect();
    }

    @Override
    public Drawable getPageBackground() {
        return pageView.getPagesFrameView().getBackground();
    }

    @Override
    public void addOverlayView(View view) {
        frame.addView(view);
    }

    @Override
    public void setTitle(String title) {
        // Null is stored as "", which getTitle treats as unset.
        this.title = title == null ? "" : title;
    }

    @Override
    public String getTitle() {
        return title.length() > 0 ? title : book.getTitle();
    }

    @Override
    public void showMessage(String message, int duration) {
        Toast.makeText(host, message, duration).show();
    }

    /** The reader's own screen brightness (BrightnessOptionsView's seek bar), within getMatrixValues. */
    @Override
    public void setZoomLevel(float level) {
        brightness = level;
        applyBrightness();
    }

    @Override
    public void setScale(float scale) {
        this.zoom = scale;
    }

    @Override
    public double getZoom() {
        return zoom;
    }

    @Override
    public float getScale() {
        return brightness;
    }

    @Override
    public boolean isZoomed() {
        return zoom != 1f;
    }

    @Override
    public void resetZoom() {
        zoom = 1f;
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    @Override
    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    @Override
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    @Override
    public boolean canScroll() {
        return scrollEnabled;
    }

    @Override
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public void setHighlightRects(RectF[] rects) {
        highlights = rects == null ? new RectF[0] : rects;
        requestRedraw();
    }

    @Override
    public boolean hasHighlights() {
        return highlights.length > 0;
    }

    @Override
    public void clearHighlights() {
        setHighlightRects(null);
    }

    @Override
    public void setSelection(Selection selection) {
        this.selection = selection;
    }

    @Override
    public Selection getSelection() {
        return selection;
    }

    @Override
    public void clearSelection() {
        selection = null;
    }

    @Override
    public boolean hasTextSelection() {
        return selection != null;
    }

    @Override
    public void setPanelListener(FloatingPanel.Listener listener) {
        panelListener = listener;
    }

    @Override
    public void setGestureState(GestureState state) {
        gestureState = state;
    }

    @Override
    public GestureState getGestureState() {
        return gestureState;
    }

    @Override
    public void setAnimationMode(AnimationMode mode) {
        gestureState = mode;
    }

    private framework.page.BrightnessMode brightnessMode = framework.page.BrightnessMode.SYSTEM;
    private float brightness = 0.5f;

    @Override
    public framework.page.BrightnessMode getBrightnessMode() {
        return brightnessMode;
    }

    @Override
    public void setBrightnessMode(framework.page.BrightnessMode mode) {
        brightnessMode = mode;
        applyBrightness();
    }

    /** The window takes the reader's brightness in manual mode, the system's otherwise. */
    private void applyBrightness() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The window's attributes are changed and set back on the window, because a change to the
        // params alone does not reach the window.
        android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // In manual mode the window gets the reader's own brightness. Every other mode clears the
        // override so the system brightness applies again.
        params.screenBrightness = brightnessMode == framework.page.BrightnessMode.MANUAL ? brightness
                : android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(params);
    }

    @Override
    public void setPageRenderer(ReadingTheme theme) {
        this.theme = theme;
    }

    @Override
    public ReadingTheme getPageRenderer() {
        return theme;
    }

    @Override
    public void setTouchHandler(AnimationType type) {
        animationType = type;
        // The curl controller is made the first time the 3D animation is chosen and then kept; it
        // is never removed here when another animation type is chosen later.
        if (type == AnimationType.THREE_DIMEN && curl == null) {
            curl = new CurlPageController(host, this, pageView);
            addSubController(curl);
        }
        // An existing curl is told every new mode and given a picture of the current page, so it
        // has something to draw when a flip starts.
        if (curl != null) {
            curl.setFlipMode(type);
            handCurlBitmap();
        }
    }

    /** The page turns in 3D by the curl (null until curl mode is first chosen). */
    public CurlPageController getCurlController() {
        return curl;
    }

    /** The curl's state for the pages: 0 while a turn shows in the curl view, 4 at rest. */
    @Override
    public int getInitialPageState() {
        return isAnimating() ? 0 : 4;
    }

    /**
     * Tells the reader that the book failed for want of the network: a prompt whose OK offers the
     * web (in offline mode) or says the network is down ({@code NetworkErrorPromptListener}).
     */
    public static class NetworkErrorHandler {
        final BookReaderView outer;

        NetworkErrorHandler(BookReaderView outer) {
            this.outer = outer;
        }

        void show() {
            // Without an Activity the dialog cannot show, and the error passes silently.
            if (outer.getActivity() == null) {
                return;
            }
            app.reader.ui.widget.ActionDialog dialog = new app.reader.ui.widget.ActionDialog(outer.getActivity());
            dialog.setPromptText(outer.host.getString(app.reader.res.AppResources.StringRes.reading__network_error_prompt));
            dialog.setOkLabel(app.reader.res.AppResources.StringRes.general__shared__ok);
            dialog.setNoLabel(app.reader.res.AppResources.StringRes.general__shared__cancel);
            dialog.show(new NetworkErrorPromptListener(this));
        }
    }

    /** What the reader's pages are set to: the step from the page shown that a turn's pictures start at. */
    public static class ViewConfig {
        private final int startPage;

        ViewConfig(int startPage) {
            this.startPage = startPage;
        }

        public int getStartPage() {
            return startPage;
        }
    }

    @Override
    public ViewConfig getBackground() {
        // A new config with start step 0, the page shown, on every call.
        return new ViewConfig(0);
    }

    @Override
    public AnimationType getTouchHandler() {
        return animationType;
    }

    @Override
    public void setShowHeader(boolean show) {
        showHeader = show;
    }

    @Override
    public boolean isHeaderVisible() {
        return showHeader;
    }

    @Override
    public void setShowFooter(boolean show) {
        showFooter = show;
        // Before onStart makes the overlay this only stores the flag; onStart applies it once the
        // overlay exists.
        if (statusView != null) {
            statusView.setShowTimeAndBattery(show);
        }
    }

    @Override
    public boolean isFooterVisible() {
        return showFooter;
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    public boolean isNightMode() {
        return nightMode;
    }

    @Override
    public void setSinglePageMode(boolean singlePage) {
        this.singlePage = singlePage;
    }

    @Override
    public boolean isSinglePageMode() {
        return singlePage;
    }

    @Override
    public void setDoublePageMode(boolean doublePage) {
        this.singlePage = !doublePage;
    }

    @Override
    public boolean isDoublePageMode() {
        return !singlePage;
    }

    @Override
    public void setVerticalScroll(boolean vertical) {
        verticalScroll = vertical;
    }

    @Override
    public boolean isVerticalScroll() {
        return verticalScroll;
    }

    @Override
    public void setScreenAwake(boolean awake) {
        screenAwake = awake;
        // Kept on the pages frame view, so the screen stays on only while that view is attached
        // and shown.
        pageView.getPagesFrameView().setKeepScreenOn(awake);
    }

    @Override
    public boolean isScreenAwake() {
        return screenAwake;
    }

    @Override
    public void setInkMode(boolean inkMode) {
        this.inkMode = inkMode;
    }

    @Override
    public boolean isInkMode() {
        return inkMode;
    }

    @Override
    public void setPageAnimation(int animation) {
        pageAnimation = animation;
    }

    @Override
    public void setOrientationMode(int mode) {
        orientationMode = mode;
    }

    @Override
    public void setTextColorMode(int mode) {
        textColorMode = mode;
    }

    @Override
    public void setFontScale(float scale) {
        fontScale = scale;
    }

    @Override
    public void setEnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isFixedLayout() {
        return fixedLayout;
    }

    @Override
    public void setFixedLayout(boolean fixedLayout) {
        // Relayout happens only when the value actually changes, so setting the same value again
        // does not reload the page.
        if (this.fixedLayout != fixedLayout) {
            this.fixedLayout = fixedLayout;
            relayout();
        }
    }

    @Override
    public Rect[] toRects(Range range) {
        if (currentTile == null || range == null) {
            return new Rect[0];
        }
        // Rects come from the current tile in page coordinates and are scaled by mapRect; a range
        // off the current page yields whatever the tile answers for it.
        Rect[] rects = currentTile.getRects(range);
        Rect[] mapped = new Rect[rects == null ? 0 : rects.length];
        for (int i = 0; i < mapped.length; i++) {
            mapped[i] = mapRect(rects[i]);
        }
        return mapped;
    }

    @Override
    public Rect[] getAnnotationRects(Position position) {
        return position instanceof Range ? toRects((Range) position) : new Rect[0];
    }

    @Override
    public void selectAnnotation(Position position, boolean select) {
        // Deselecting clears every highlight on the page, not only those of this position.
        Rect[] rects = select ? getAnnotationRects(position) : new Rect[0];
        RectF[] marked = new RectF[rects.length];
        for (int i = 0; i < rects.length; i++) {
            marked[i] = new RectF(rects[i]);
        }
        setHighlightRects(marked);
        // The selection layer is asked to redraw separately, because setHighlightRects only
        // invalidates the pages frame.
        annotationSelector.selection.requestRedraw();
    }

    @Override
    public boolean hasCustomTextColor() {
        return textColorMode != 0;
    }

    @Override
    public boolean hasThemeTextColor() {
        return theme != null;
    }

    @Override
    public void setClipRects(RectF[] rects) {
        // The new regions only take effect through the relayout that follows.
        getViewSettings().setRegions(rects);
        relayout();
    }

    @Override
    public boolean isLandscape() {
        return host.getResources().getDisplayMetrics().widthPixels > host.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onPause() {
        paused = true;
        // Hiding through the page listener pauses auto paging; resuming calls the listener again,
        // but the default listener does nothing then.
        pageListener.onVisibilityChanged(false);
    }

    @Override
    public void onResume() {
        paused = false;
        pageListener.onVisibilityChanged(true);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onDestroy() {
        releaseResources();
    }

    @Override
    public void recycle() {
        releaseResources();
    }

    // ---- the app's reader feature: pages and books go to the screen the reader was opened from ----

    @Override
    public void pushPage(BasePage page) {
        // These calls forward to the outer feature found at construction; without one they
        // silently do nothing.
        if (outerFeature != null) {
            outerFeature.pushPage(page);
        }
    }

    @Override
    public void pushPageSmoothly(BasePage page, Runnable onDone) {
        if (outerFeature != null) {
            outerFeature.pushPageSmoothly(page, onDone);
        }
    }

    @Override
    public void showPopup(BasePage popup) {
        if (outerFeature != null) {
            outerFeature.showPopup(popup);
        }
    }

    @Override
    public void showPopupSmoothly(BasePage popup, Runnable onDone) {
        if (outerFeature != null) {
            outerFeature.showPopupSmoothly(popup, onDone);
        }
    }

    @Override
    public void navigate(String uri, Object args, boolean smoothly, Runnable onDone) {
        if (outerFeature != null) {
            outerFeature.navigate(uri, args, smoothly, onDone);
        }
    }

    @Override
    public void openBook(BookItem other) {
        if (outerFeature != null) {
            outerFeature.openBook(other);
        }
    }

    @Override
    public Theme getTheme() {
        // With no outer feature, a theme of five zeroes is returned so callers still receive a
        // Theme.
        return outerFeature == null ? new Theme(0, 0, 0, 0, 0) : outerFeature.getTheme();
    }

    // ---- zoom: the format's steps ----

    @Override
    public int getMinZoom() {
        return zoomModel.getInitialZoom();
    }

    @Override
    public int getMaxZoom() {
        return zoomModel.getLastZoom();
    }

    /** Zooms in by the format's step (readers of flowing pages do not zoom). */
    @Override
    public void zoomIn() {
        pageListener.zoomIn();
    }

    @Override
    public void zoomOut() {
        pageListener.zoomOut();
    }

    /** What the format makes of the reader's pages: zoom, fitting, margins. */
    public PageListener getPageListener() {
        return pageListener;
    }

    /** The range of the reader's own brightness: lowest, highest. */
    @Override
    public float[] getMatrixValues() {
        return new float[]{0.05f, 1f};
    }

    @Override
    public Rect mapRect(Rect rect) {
        // Each edge is scaled by zoom and rounded separately: at zoom 1.5, (10, 20, 30, 40)
        // becomes (15, 30, 45, 60).
        return new Rect(Math.round(rect.left * zoom), Math.round(rect.top * zoom), Math.round(rect.right * zoom), Math.round(rect.bottom * zoom));
    }

    @Override
    public Rect mapRectForPage(PageView pageView, Rect rect) {
        return mapRect(rect);
    }

    // ---- what one page at a time on the screen answers ----

    @Override
    public int getLeftMargin() {
        return getContentPadding().left;
    }

    @Override
    public int getSpacing() {
        return 0;
    }

    @Override
    public int getScrollOffset() {
        return 0;
    }

    @Override
    public boolean isLocked() {
        return isInteractionLocked();
    }

    @Override
    public boolean isFlinging() {
        return false;
    }

    @Override
    public boolean isAnimating() {
        return false;
    }

    @Override
    public void cancelAnimation() {
    }

    @Override
    public void startScroll() {
    }

    @Override
    public void stopScroll() {
    }

    @Override
    public boolean isRendering() {
        return currentTile != null && !currentTile.isReady();
    }

    @Override
    public ScrollDirection getScroller() {
        return null;
    }

    @Override
    public boolean isPageVisible(int page) {
        // The page >= 0 check keeps -1, the index when nothing is shown, from ever matching.
        return page >= 0 && page == getCurrentPageIndex();
    }

    @Override
    public boolean isPageLoaded(int page) {
        return isPageVisible(page);
    }

    @Override
    public boolean isPageRendered(int page) {
        return isPageVisible(page) && currentTile.isReady();
    }

    @Override
    public PageView[] getTileArray() {
        return new PageView[0];
    }

    @Override
    public void setPageViews(PageView[] pageViews) {
    }

    /** The page shown, where the point is on the pages (one page at a time); its notes are the book's over its range. */
    @Override
    public PageView getPointInPage(int x, int y) {
        // Unlike getPageBounds, this captures the drawable shown at call time, and the returned
        // view keeps that drawable even after a later page turn.
        final PageHandle page = currentTile;
        View frame = pageView.getPagesFrameView();
        if (page == null || x < 0 || y < 0 || x >= frame.getWidth() || y >= frame.getHeight()) {
            return null;
        }
        return new PageView(host) {
            @Override
            public PageHandle getPageDrawable() {
                return page;
            }

            @Override
            public boolean isReady() {
                return page.isReady();
            }

            @Override
            public List<CommentNote> getAnnotations() {
                List<CommentNote> shown = new ArrayList<>();
                Range range = page.getRange();
                for (Note note : book.getNotes()) {
                    // A comment is listed when it overlaps the page's range: it starts before the
                    // range ends and ends after the range starts. One that only touches a
                    // boundary, ending exactly at the range's start, is left out.
                    if (note instanceof CommentNote && note.getStartPoint().isBefore(range.getEnd())
                            && note.getEndPoint().isAfter(range.getStart())) {
                        shown.add((CommentNote) note);
                    }
                }
                return shown;
            }

            @Override
            public List<Range> getRanges() {
                return java.util.Collections.singletonList(page.getRange());
            }
        };
    }

    @Override
    public Pair<PageView, Integer> findWordAt(Point point, int radius) {
        return null;
    }

    @Override
    public Pair<PageView, Integer> getPageAt(Point point) {
        return null;
    }

    @Override
    public LinkedList<BookmarkAnnotation> getVisiblePages() {
        return new LinkedList<>();
    }

    @Override
    public Pair<Integer, Integer> getPagePair(long offset, int length) {
        // One page is on screen at a time, so any offset maps to the current index for both ends.
        int page = getCurrentPageIndex();
        return new Pair<>(page, page);
    }

    @Override
    @Deprecated
    public View createPageViewForContext(Context context) {
        return pageView.getPagesFrameView();
    }

    @Override
    public void setPageRange(int index, FlowPosition start, FlowPosition end, int count) {
    }

    @Override
    public void drawPage(Canvas canvas, int page, int left, int top, int right, int bottom) {
        if (isPageVisible(page)) {
            // The drawable's bounds are set to the requested rectangle on each draw, so drawing
            // into a different rect moves it for later callers too.
            currentTile.setBounds(left, top, right, bottom);
            currentTile.draw(canvas);
        }
    }

    /**
     * A tapped item of a page, at its bounds on the screen, opens in an overlay over the pages: a group
     * of callouts (ReadingOverlayView), an animated picture with its titles (DetailPopupView) or a
     * picture of a whole chapter that unfolds (ExpandPosterPopup).
     */
    @Override
    public void openPageItem(PageItem item, Rect bounds) {
        AnnotationData overlay;
        // Only these three item types open an overlay; any other item is ignored and leaves the
        // current overlay as it is.
        if (item instanceof app.pdf.layout.page.FileEntry) {
            overlay = new ReadingOverlayView(host, getPageBounds(), (app.pdf.layout.page.FileEntry) item, bounds);
        } else if (item instanceof app.pdf.layout.page.BitmapPageItem) {
            overlay = new DetailPopupView(host, getPageBounds(), bounds, (app.pdf.layout.page.BitmapPageItem) item);
        } else if (item instanceof app.pdf.layout.page.RenderedItem) {
            overlay = new ExpandPosterPopup(host, getPageBounds(), (app.pdf.layout.page.RenderedItem) item, bounds);
        } else {
            return;
        }
        // The container is made on the first item and added above whatever the frame already
        // holds.
        if (annotations == null) {
            annotations = new AnnotationContainer(host);
            frame.addView(annotations, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Clearing before showing keeps a single item's overlay open at a time.
        annotations.clear();
        annotations.show(overlay, null, null);
    }

    /** The overlays of the opened page items; null until one opens. */
    public AnnotationContainer getAnnotations() {
        return annotations;
    }

    @Override
    public void highlightSpan(Span span, boolean scroll) {
        if (scroll) {
            navigateTo(span);
        }
    }

    @Override
    public void scrollToAnchor(Anchor anchor) {
        navigateTo(anchor);
    }

    @Override
    public void scrollToOffset(long offset, int length) {
        jumpToOffset(offset);
    }

    /** Shows the page of the index. */
    @Override
    public void jumpToOffset(long offset) {
        // The offset is taken as a page index and narrowed to int.
        gotoPage((int) offset);
    }

    @Override
    public int getPageLength(long offset) {
        return 1;
    }

    @Override
    public Range getDocumentModel() {
        return document == null ? null : document.getRange();
    }

    @Override
    public boolean isHorizontal() {
        return false;
    }

    @Override
    public boolean isForwardOnlyPaging() {
        return false;
    }

    // ---- notes, comments, ideas and gifts: the reader keeps none of its own ----

    @Override
    public void applySessionRecord(SessionRecord record, Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    public void applySessionRecordWithResult(SessionRecord record, ResultCallback callback) {
    }

    @Override
    public void showComment(CommentNote comment, Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    public void setCommentNotes(CommentNote comment, LinkedList<Note> notes) {
    }

    @Override
    public void replaceComment(CommentNote oldComment, CommentNote newComment) {
    }

    @Override
    public Rect[] getCommentRects(CommentNote comment) {
        // Rects are only found when the document is a PDF page range and the comment's start is a
        // PDF container; otherwise the answer is empty. toRects then limits them to the current
        // page.
        if (!(document instanceof app.pdf.layout.page.PageRange) || !(comment.getStartPoint() instanceof app.pdf.layout.page.PdfContainer)) {
            return new Rect[0];
        }
        return toRects(((app.pdf.layout.page.PageRange) document).rangeOf((app.pdf.layout.page.PdfContainer) comment.getStartPoint(),
                (app.pdf.layout.page.PdfContainer) comment.getEndPoint()));
    }

    @Override
    public LinkedList<Note> getCommentNotes(CommentNote comment) {
        return new LinkedList<>();
    }

    @Override
    public int getIdeaCount(PageSpan pageSpan) {
        return 0;
    }

    @Override
    public IdeaCountDrawable getIdeaCountDrawable() {
        return null;
    }

    @Override
    public CommentSession getCommentSession() {
        return null;
    }

    @Override
    public Gift getGift() {
        // A gifted book's message from its giver (the cloud book's redeem message).
        return app.cloud.books.CloudBookManager.getInstance().getRedeemMessageOf(book.getBookUuid());
    }

    /** The page's text colour (black where the book keeps its own) at half its opacity. */
    @Override
    public int getStatusColor() {
        // Text colour 0 stands for "none set" and is replaced by black. For example, 0xFF112233
        // becomes 0x80112233, and with no text colour the result is 0x80000000.
        int color = document == null || document.getViewport().textColor == 0 ? android.graphics.Color.BLACK : document.getViewport().textColor;
        return (color & 0x00ffffff) | 0x80000000;
    }

    @Override
    public CustomViewManager getCustomViewManager() {
        return customViews;
    }

    @Override
    public TextSelection getPageOffset(long offset, int length) {
        return null;
    }

    @Override
    public boolean isTextSelectable() {
        return false;
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public boolean isSearching() {
        return false;
    }

    @Override
    public ChapterInfo getPageForOffset(long offset) {
        return null;
    }

    @Override
    public boolean getPageForOffset(Anchor anchor) {
        // The anchor is asked of the document itself, not of the page on screen.
        return document != null && anchor != null && document.containsItem(anchor);
    }

    @Override
    public boolean isVisible() {
        // Released readers never count as visible, even while their view is still shown.
        return !released && pageView.getPagesFrameView().isShown();
    }

    @Override
    public ViewSettings getViewSettings() {
        return viewSettings;
    }

    @Override
    public void saveReadingPosition() {
    }

    @Override
    public void restoreReadingPosition() {
    }

    @Override
    public ReadingState getReadingState() {
        return null;
    }

    @Override
    public ViewHandler getViewHandler() {
        return null;
    }

    @Override
    public ReadingEnvironment getEnvironment() {
        return null;
    }

    @Override
    public ReadingController getPageModel() {
        return null;
    }

    @Override
    public PackageListener getPackageListener() {
        return null;
    }

    // ---- the reader's panels ----

    private final SelectionController selectionController = new SelectionController(this);

    /** The text selected on the page and its bar. */
    public SelectionController getSelectionController() {
        return selectionController;
    }

    @Override
    public void prompt(String message) {
        android.widget.Toast.makeText(host, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    private final List<BasePage> panels = new ArrayList<>();

    @Override
    public void showPanel(BasePage panel) {
        // The reading menu is hidden first so a panel never shows together with it.
        hideMenu();
        // Panels stack in the order shown; the last one is the top, which Back and getShownPanel
        // address, and onRequestDetach removes any of them.
        panels.add(panel);
        addSubController(panel);
        frame.addView(panel.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activate(panel);
    }

    /** The idea editor's hint for this book. */
    @Override
    public String getIdeaHint() {
        return getString(app.reader.res.AppResources.StringRes.reading__reading_menu_bottom_view__idea_editor_hint);
    }

    /** A note's menu opens over the page: the reading menu and the selection bar go. */
    @Override
    public void onMenuOpening() {
        hideMenu();
        // Dismissing the selection also removes its bar, so the note's menu is the only thing over
        // the page.
        selectionController.onDismiss();
    }

    /** A note's menu is gone; the page shows as it was. */
    @Override
    public void onMenuClosed() {
    }

    /** The panel on top; null while none shows. */
    public BasePage getShownPanel() {
        // The last panel added is the one on top.
        return panels.isEmpty() ? null : panels.get(panels.size() - 1);
    }

    private ReadingPrefs prefs = null;
    private boolean leftTapForward = false;
    private boolean volumeKeyPaging = false;
    private int coverFlags = 0;

    @Override
    public ReadingPrefs getAnimator() {
        // The preferences are created on first use with a callback that applies them again
        // whenever they change, and are applied once right away because the callback only fires on
        // later changes.
        if (prefs == null) {
            prefs = new ReadingPrefs(host, new Runnable() {
                @Override
                public void run() {
                    applyPrefs();
                }
            });
            applyPrefs();
        }
        return prefs;
    }

    /** The reader takes the preferences: its page animation, the bars over the pages. */
    private void applyPrefs() {
        // This may create the curl controller through setTouchHandler, and it replaces the pages
        // frame's background with the current theme's.
        setTouchHandler(prefs.getPageAnimation());
        setShowHeader(prefs.isShowChapterName());
        setShowFooter(prefs.isShowReadingStatus());
        setFullScreen(!prefs.isShowSystemBar());
        setPageRenderer(prefs.getCurrentTheme());
        pageView.getPagesFrameView().setBackground(prefs.getThemeBackground(prefs.getCurrentTheme()));
    }

    /** The reader's voice: the page's text through the system's text-to-speech. */
    public app.speech.tts.TtsManager getTtsManager() {
        app.speech.tts.TtsManager tts = app.speech.tts.TtsManager.get(host);
        // The manager is fetched on every call, and the playback service class is set on it each
        // time before use.
        tts.setPlaybackService(TtsPlaybackService.class);
        return tts;
    }

    @Override
    public void play() {
        PageHandle page = getCurrentTile();
        // Speaking starts only once the current page's drawable is ready; otherwise the call does
        // nothing.
        if (page == null || !page.isReady()) {
            return;
        }
        // The whole page's text is spoken as one task; it does not go on to the next page when it
        // ends.
        getTtsManager().speak(page.getText().toString(), new app.speech.tts.SpeakingListener() {
            @Override
            public void onSpeakingStart(String taskId) {
            }

            @Override
            public void onSpeakingProgress(String taskId, int begin, int end, int frameId) {
            }

            @Override
            public void onSpeakingPaused(String taskId) {
            }

            @Override
            public void onSpeakingResumed(String taskId) {
            }

            @Override
            public void onSpeakingCancel(String taskId) {
            }

            @Override
            public void onSpeakingError(int errorCode, String taskId) {
                // On an error the speech is stopped, the same as at the end of the page.
                stop();
            }

            @Override
            public void onSpeakingEnd(String taskId) {
                // The page is read.
                stop();
            }
        });
    }

    @Override
    public void pause() {
        getTtsManager().pause();
    }

    @Override
    public void resume() {
        getTtsManager().resume();
    }

    @Override
    public void stop() {
        getTtsManager().stop();
    }

    /** The engine's own voice speaks again. */
    @Override
    public void selectDefaultSpeaker() {
        app.speech.tts.TtsEngine engine = getTtsManager().getEngine();
        if (engine != null) {
            engine.setSpeaker(engine.getSpeaker());
        }
    }

    /** Other voices are the system's to pick: its text-to-speech settings open. */
    @Override
    public void selectOtherSpeaker() {
        try {
            // Assumes an Activity; when no settings screen handles the action, a toast tells the
            // user instead.
            getActivity().startActivity(new android.content.Intent("com.android.settings.TTS_SETTINGS"));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(host, app.reader.res.AppResources.StringRes.reading__tts_menu_view__no_settings, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void stopSpeaking() {
        stop();
    }

    @Override
    public void pauseSpeaking() {
        pause();
    }

    @Override
    public void resumeSpeaking() {
        resume();
    }

    @Override
    public float getSpeed() {
        return getTtsManager().getSpeed();
    }

    @Override
    public void setSpeed(float speed) {
        getTtsManager().setSpeed(speed);
    }

    @Override
    public int getTimerMillis() {
        long millis = getTtsManager().getTimerMillis();
        // 0 or less from the manager means no timer, which is reported as Integer.MAX_VALUE.
        // setTimer maps that back to 0, so the pair round-trips.
        return millis > 0 ? (int) millis : Integer.MAX_VALUE;
    }

    @Override
    public void setTimer(int millis) {
        getTtsManager().setTimer(millis == Integer.MAX_VALUE ? 0 : millis);
    }

    @Override
    public void applySettings() {
        // getAnimator is used so the preferences exist before they are committed.
        getAnimator().commit();
    }

    @Override
    public void addCustomFont() {
        android.content.Intent pick = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                .setType("font/*").addCategory(android.content.Intent.CATEGORY_OPENABLE);
        getActivity().startActivity(android.content.Intent.createChooser(pick, null));
    }

    @Override
    public void setTheme(ReadingTheme theme) {
        // getAnimator ensures prefs exists, so the commit on the next line cannot meet a null
        // field.
        getAnimator().setCurrentTheme(theme);
        prefs.commit();
    }

    @Override
    public void switchMode(int mode, int flags) {
        // Only mode 2 turns night mode on, and any other mode turns it off; flags are ignored.
        setNightMode(mode == 2);
    }

    @Override
    public void flushPrefs() {
        getAnimator().commit();
    }

    @Override
    public void setVisibleFlag(boolean leftTapForward) {
        this.leftTapForward = leftTapForward;
    }

    @Override
    public boolean isLeftTapForward() {
        return leftTapForward;
    }

    @Override
    public void setVolumeKeyPaging(boolean enabled) {
        volumeKeyPaging = enabled;
    }

    @Override
    public boolean isEditable() {
        return volumeKeyPaging;
    }

    @Override
    public boolean isDoubleTapEnabled() {
        return isDoublePageMode();
    }

    @Override
    public void updateFlags(int clear, int set) {
        // Clears the given bits, then sets the others: flags 0b0101 with clear 0b0100 and set
        // 0b0010 become 0b0011.
        coverFlags = (coverFlags & ~clear) | set;
    }

    @Override
    public boolean isPageSelected(int flag) {
        // True when any of the given bits is set, not necessarily all of them.
        return (coverFlags & flag) != 0;
    }

    @Override
    public boolean isBusy() {
        // In this class isAnimating answers false, so busy means only that the current drawable is
        // still rendering.
        return isAnimating() || isRendering();
    }

    @Override
    public boolean isDragging() {
        return isFlinging();
    }

    @Override
    public boolean isTraditionalChinese() {
        // False until the document and its look exist.
        return document != null && document.getViewport() != null && document.getViewport().convertToTraditional;
    }

    // ---- a store book's chapter pages: their paywall panels and ads ----

    private boolean panelsExpanded = false;
    private final java.util.Map<Long, Integer> chapterAdStates = new java.util.HashMap<>();

    @Override
    public boolean isPaginated() {
        return panelsExpanded;
    }

    @Override
    public void setPaginated(boolean expanded) {
        panelsExpanded = expanded;
    }

    @Override
    public int getPageState(long chapterIndex) {
        Integer state = chapterAdStates.get(chapterIndex);
        // A chapter never given a state reads as 0.
        return state == null ? 0 : state;
    }

    @Override
    public void setPageState(long chapterIndex, int state) {
        chapterAdStates.put(chapterIndex, state);
    }

    /** No ad service is at hand here: no chapter's page holds an ad. */
    @Override
    public android.util.Pair<Integer, Integer> computeScale(long chapterIndex, int width) {
        return new android.util.Pair<>(-1, -1);
    }

    @Override
    public Object getPendingRequest() {
        return null;
    }

    /** Panels and ads are centred on a page wider than high. */
    @Override
    public boolean isCentered() {
        PageDescriptor layout = document == null ? null : document.getLayoutInfo();
        // A 1920 by 1080 layout counts as centred; a square or portrait layout does not, and
        // neither does a reader with no document.
        return layout != null && layout.width > layout.height;
    }

    // ---- the read-along audio's menu (AudioSettingsMenu) ----

    private boolean audioSynchronous = true;

    /** The read-along audio pauses. */
    @Override
    public void invalidateView() {
        app.audio.playback.PlaybackBinder.getInstance().suspend();
    }

    @Override
    public boolean isSynchronous() {
        return audioSynchronous;
    }

    @Override
    public void setSynchronous(boolean synchronous) {
        audioSynchronous = synchronous;
    }

    @Override
    public void seekTo(Range range) {
        // The reader moves to the page holding the start of the range; the end is not used.
        navigateTo(range.getStart());
    }

    @Override
    public void onMenuShown() {
        // Sets flag 128 while the audio menu is shown, and onMenuHidden clears it;
        // isPageSelected(128) reads it.
        updateFlags(0, 128);
    }

    @Override
    public void onMenuHidden() {
        updateFlags(128, 0);
    }

    /** A store chapter's download: "downloaded" or "online"; a book of the device's own is "local". */
    @Override
    public String getDownloadStatus(long chapterIndex) {
        if (!(book instanceof AbstractBookState)) {
            return "local";
        }
        String[] ids = ((AbstractBookState) book).getChapterCloudIds();
        // The cloud id checked sits at twice the chapter index: chapter 3 reads ids[6] and needs
        // more than six ids. A negative or out-of-range index counts as online.
        boolean downloaded = chapterIndex >= 0 && chapterIndex * 2 < ids.length
                && ((AbstractBookState) book).isChapterDownloaded(ids[(int) chapterIndex * 2]);
        return downloaded ? "downloaded" : "online";
    }

    /** A panel that asks to go is taken away. */
    @Override
    protected boolean onRequestDetach(BasePage sub) {
        // Subs that are not panels, such as the menu or the curl, are left to the base class.
        if (!panels.remove(sub)) {
            return super.onRequestDetach(sub);
        }
        // Removing the view and the sub controller mirrors what showPanel added, so the next panel
        // down becomes the top.
        frame.removeView(sub.getContentView());
        removeSubController(sub);
        return true;
    }
}
