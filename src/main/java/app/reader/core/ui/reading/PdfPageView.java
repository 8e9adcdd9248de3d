package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import java.util.LinkedList;

import app.reader.common.async.ResultCallback;
import app.reader.common.host.Selection;
import app.core.ui.scroll.GestureHandler;
import app.reader.core.ReadingEnvironment;
import app.api.book.CommentSession;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.Span;
import app.document.view.spread.FlowPosition;
import app.book.model.BookItem;
import app.book.model.BookmarkAnnotation;
import app.book.model.CommentNote;
import app.book.model.Note;
import app.book.model.SessionRecord;
import app.book.model.ViewSettings;
import app.reader.core.domain.store.ChapterInfo;
import app.cloud.books.Gift;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.ad.ViewHandler;
import app.reader.core.ui.widget.FloatingPanel;

public interface PdfPageView extends ReaderFeature, PageModel {

    int getPageWidth();

    int getPageHeight();

    int getLeftMargin();

    double getZoom();

    int getSpacing();

    float[] getMatrixValues();

    Selection getSelection();

    float getScale();

    BookItem getPageInfo();

    boolean isLocked();

    boolean isFlinging();

    int getScrollOffset();

    ScrollDirection getScroller();

    ReadingTheme getPageRenderer();

    int getMinZoom();

    int getMaxZoom();

    int getViewWidth();

    int getViewHeight();

    Drawable getPageBackground();

    boolean isReady();

    AnimationType getTouchHandler();

    GestureState getGestureState();

    LinkedList<BookmarkAnnotation> getVisiblePages();

    Page getPageBounds();

    Rect mapRect(Rect rect);

    Rect mapRectForPage(PageView pageView, Rect rect);

    Pair<Integer, Integer> getPagePair(long offset, int length);

    @Deprecated
    View createPageViewForContext(Context context);

    void setZoomLevel(float zoom);

    void setPageRange(int index, FlowPosition start, FlowPosition end, int count);

    void drawPage(Canvas canvas, int page, int left, int top, int right, int bottom);

    void addOverlayView(View view);

    void postOnLayout(Runnable action);

    void setTitle(String title);

    void showMessage(String message, int duration);

    void setPanelListener(FloatingPanel.Listener listener);

    void setGestureState(GestureState state);

    void setAnimationMode(AnimationMode mode);

    framework.page.BrightnessMode getBrightnessMode();

    void setBrightnessMode(framework.page.BrightnessMode mode);

    void setPageRenderer(ReadingTheme theme);

    void setTouchHandler(AnimationType type);

    void addPageTouchListener(PageTouchListener listener);

    @Override
    void navigateTo(Position position);

    void openPageItem(PageItem item, Rect bounds);

    void jumpToOutline(OutlineNode node);

    void highlightSpan(Span span, boolean scroll);

    void scrollToAnchor(Anchor anchor);

    void gotoPageSpan(PageSpan pageSpan, boolean animate, ResultCallback callback);

    void applySessionRecord(SessionRecord record, Runnable onDone);

    void applySessionRecordWithResult(SessionRecord record, ResultCallback callback);

    void showComment(CommentNote comment, Runnable onDone);

    void setCommentNotes(CommentNote comment, LinkedList<Note> notes);

    void replaceComment(CommentNote oldComment, CommentNote newComment);

    void setSelection(Selection selection);

    void addGestureHandler(GestureHandler handler);

    void setInteractive(boolean interactive);

    void setHighlightRects(RectF[] rects);

    void setPageViews(PageView[] pageViews);

    boolean isPointInPage(int x, int y);

    Rect[] getCommentRects(CommentNote comment);

    GestureHandler[] getAnnotationsOfType(Class<?>... types);

    PageView[] getTileArray();

    void showMenu();

    void hideMenu();

    void showToolbar();

    void hideToolbar();

    void clearSelection();

    boolean hasTextSelection();

    void nextPage();

    void previousPage();

    boolean isAutoPaging();

    boolean isAutoPagingPaused();

    boolean isZoomed();

    boolean isZoomEnabled();

    boolean isScrollEnabled();

    void pageUp();

    void pageDown();

    void zoomIn();

    void zoomOut();

    void startAutoPaging();

    void stopAutoPaging();

    void pauseAutoPaging();

    boolean hasPopups();

    void resumeAutoPaging();

    void dismissPopups();

    boolean hasHighlights();

    void clearHighlights();

    int getPageNumber();

    PageSpan getCurrentPage();

    PageHandle getCurrentTile();

    Rect getPageRect();

    Rect getClipRect();

    Rect getViewRect();

    ReadingState getReadingState();

    void recycle();

    boolean isAnimating();

    boolean isRendering();

    Gift getGift();

    /** The colour of the page's status text (its title, time and battery). */
    int getStatusColor();

    /** The keeper of the custom views (videos) that the pages show. */
    CustomViewManager getCustomViewManager();

    boolean isLayoutReady();

    boolean isFirstPage();

    boolean isLastPage();

    boolean isDoublePageMode();

    boolean isScreenAwake();

    boolean isPaused();

    boolean isReleased();

    void startScroll();

    void stopScroll();

    void resetZoom();

    void cancelAnimation();

    boolean isTextSelectable();

    boolean isInkMode();

    int getPageIndexOf(Position position);

    LinkedList<Note> getCommentNotes(CommentNote comment);

    TextSelection getPageOffset(long offset, int length);

    ViewSettings getViewSettings();

    void setScale(float scale);

    void runWhenReady(Runnable action);

    void removePageTouchListener(PageTouchListener listener);

    void setShowHeader(boolean show);

    boolean isPageVisible(int page);

    void onPause();

    void onResume();

    void onDestroy();

    boolean isLandscape();

    float getProgress();

    int getPageCount();

    void saveReadingPosition();

    void restoreReadingPosition();

    IdeaCountDrawable getIdeaCountDrawable();

    boolean isDocumentLoaded();

    void requestRedraw();

    Rect getContentRect();

    ViewHandler getViewHandler();

    CommentSession getCommentSession();

    boolean isEditing();

    boolean isSearching();

    void releaseResources();

    String getTitle();

    String getIdeaHint();

    framework.page.PageHost getContext();

    void onMenuOpening();

    void onMenuClosed();

    int getPageIndex(PageSpan pageSpan);

    void setFontScale(float scale);

    void scrollToOffset(long offset, int length);

    void postOnRender(Runnable action);

    void setShowFooter(boolean show);

    boolean isPageLoaded(int page);

    void setCurrentPage(PageSpan pageSpan);

    void setFullScreen(boolean fullScreen);

    boolean canScroll();

    boolean isPageRendered(int page);

    PageView getPointInPage(int x, int y);

    void gotoPage(int page);

    void setNightMode(boolean nightMode);

    boolean containsPage(PageSpan pageSpan);

    ChapterInfo getPageForOffset(long offset);

    /** Whether the document holds a page at the anchor. */
    boolean getPageForOffset(Anchor anchor);

    /** Whether the reader is on the screen. */
    boolean isVisible();

    void setOrientationMode(int mode);

    void setVerticalScroll(boolean vertical);

    boolean canGoForward();

    boolean isPageReady(PageSpan pageSpan);

    int getPageLength(long offset);

    Page getPageSpan(int index);

    void setSinglePageMode(boolean singlePage);

    boolean canGoBack();

    @Override
    DocumentModel getDocument();

    void setTextColorMode(int mode);

    void jumpToOffset(long offset);

    void setZoomEnabled(boolean enabled);

    boolean isAtStart();

    void refresh();

    void setPageAnimation(int animation);

    void setScrollEnabled(boolean enabled);

    void setDoublePageMode(boolean doublePage);

    boolean isAtEnd();

    Range getDocumentModel();

    void setScreenAwake(boolean awake);

    boolean isSinglePageMode();

    void setInkMode(boolean inkMode);

    boolean isMenuShowing();

    boolean isToolbarShowing();

    boolean isHeaderVisible();

    boolean isFooterVisible();

    boolean isFullScreen();

    boolean isNightMode();

    void invalidatePages();

    void reloadPages();

    void relayout();

    ReadingEnvironment getEnvironment();

    ReadingController getPageModel();

    boolean isVerticalScroll();

    PackageListener getPackageListener();

    void setEnabledFlag(boolean enabled);

    /** Pages are turned right to left (a book in vertical columns). */
    boolean isHorizontal();

    /** Pages are only turned forward (a tap on either side turns to the next page). */
    boolean isForwardOnlyPaging();

    /** The padding of the page's content within the view. */
    Rect getContentPadding();

    /** The view has been closed and takes no more touches. */
    boolean isDisposed();

    /** Touches are kept from the pages for now (a popup or an animation is on). */
    boolean isInteractionLocked();

    /** The number of readers' ideas on a page. */
    int getIdeaCount(PageSpan pageSpan);

    /** Turns to the next page, from a point of the view (null: the page's middle); then runs the actions. */
    void scrollToNextPage(PointF point, Runnable onDone, Runnable onCancel);

    void scrollToPrevPage(PointF point, Runnable onDone, Runnable onCancel);

    /** The page and the index of the word at a point, looking as far as the radius; null for none. */
    Pair<PageView, Integer> findWordAt(Point point, int radius);

    /** The page and the index of the character at a point; null for none. */
    Pair<PageView, Integer> getPageAt(Point point);

    /** Shows the page again as it is now laid out (once an ad on it has closed). */
    boolean isPageSelected(PageSpan pageSpan);

    /** A PDF shows its pages as they are (true) or its text reflowed. */
    boolean isFixedLayout();

    void setFixedLayout(boolean fixedLayout);

    /** The margins cut off the pages, as parts of a page's sides; a single empty rect cuts none. */
    void setClipRects(RectF[] rects);

    /** The rects of the range on the page shown, in the view's pixels. */
    Rect[] toRects(Range range);

    /** The rects of an annotation (a comic frame) on the page shown, in the view's pixels. */
    Rect[] getAnnotationRects(Position position);

    /** Selects the annotation at a position (true: its rects are highlighted), or takes the selection off. */
    void selectAnnotation(Position position, boolean select);

    /** The reader's text has a colour of the user's own, or its theme's. */
    boolean hasCustomTextColor();

    boolean hasThemeTextColor();

    /** The curl's state for the pages: 0 while a turn shows in the curl view, 4 at rest. */
    int getInitialPageState();

    /** What the reader's pages are set to. */
    BookReaderView.ViewConfig getBackground();
    // ---- the reader's panels ----

    /** Shows a panel (preferences, search, a report, ...) over the pages; the menu closes. */
    void showPanel(framework.page.BasePage panel);

    /** The reader's preferences: a panel's changes apply on their commit. */
    ReadingPrefs getAnimator();

    /** Keeps the preferences as they are now. */
    void flushPrefs();

    /** A tap on the left turns forward (true) or back. */
    void setVisibleFlag(boolean leftTapForward);

    boolean isLeftTapForward();

    /** The volume keys turn the pages. */
    void setVolumeKeyPaging(boolean enabled);

    boolean isEditable();

    /** Two pages side by side (a wide screen). */
    boolean isDoubleTapEnabled();

    /** Reads the page aloud from its start (the playback service runs meanwhile). */
    void play();

    void pause();

    void resume();

    /** Stops reading aloud. */
    void stop();

    // The read-aloud menu's (TtsMenuView): a timer of Integer.MAX_VALUE ms is none.
    void selectDefaultSpeaker();

    void selectOtherSpeaker();

    void stopSpeaking();

    void pauseSpeaking();

    void resumeSpeaking();

    float getSpeed();

    void setSpeed(float speed);

    int getTimerMillis();

    void setTimer(int millis);

    /** Applies the preferences as they are now (keeping them). */
    void applySettings();

    /** Asks the user for a font file to add to the fonts. */
    void addCustomFont();

    /** The pages take the theme (and the preferences keep it). */
    void setTheme(ReadingTheme theme);

    /** Turns the reader to a mode: 1 day, 2 night; the flags are kept for the mode. */
    void switchMode(int mode, int flags);

    /** The text is shown in traditional Chinese characters. */
    boolean isTraditionalChinese();

    /** Clears, then sets, the flags of what covers the reader (128: a panel is open). */
    void updateFlags(int clear, int set);
    /** Whether the flag is set (updateFlags). */
    boolean isPageSelected(int flag);
    /** Whether the pages are moving (an animation runs). */
    boolean isBusy();
    /** Whether the pages are being dragged. */
    boolean isDragging();

    /** Whether the chapters' paywall panels are shown expanded (their expand button's state). */
    boolean isPaginated();

    void setPaginated(boolean expanded);

    /** A chapter's ad state (0 none, 1 its ad is put off to the next page). */
    int getPageState(long chapterIndex);

    void setPageState(long chapterIndex, int state);

    /** The ad a chapter's last page can hold at the given width: its kind and height, -1 for none. */
    android.util.Pair<Integer, Integer> computeScale(long chapterIndex, int width);

    /** The ad being fetched for the book's opening, or null. */
    Object getPendingRequest();

    /** Whether the chapters' ads and paywall panels are centred on the page (landscape). */
    boolean isCentered();

    // ---- the read-along audio's menu (AudioSettingsMenu) ----
    /** Pauses the audio read along with the pages. */
    void invalidateView();

    /** Whether the pages follow the audio read along. */
    boolean isSynchronous();

    void setSynchronous(boolean synchronous);

    /** Shows the page of the range (the part being read along). */
    void seekTo(Range range);

    /** The audio menu covers the reader (as a panel does), then is gone. */
    void onMenuShown();

    void onMenuHidden();

    // ---- what the comics' reading menu (ComicReadingMenu) asks ----

    /** The slide show through the comic frames of the book's pages (reading mode 2 while it plays). */
    interface SlideShow {
        /** The frames it goes through. */
        int getPageCount();

        void start();

        void stop();
    }

    BookItem getBook();

    /** Whether the book's comments are offered (a store book has them). */
    boolean isCommentEnabled();

    /** Whether a tip for the book is offered (a store serial takes them). */
    boolean isTipEnabled();

    /** Whether the book is free to the store's VIP members. */
    boolean isVipBook();

    SlideShow getSlideShow();

    /** Whether the reader is in the reading mode (0 the pages, 2 the slide show). */
    boolean inReadingMode(int mode);

    /** Whether the reader is being closed (released). */
    boolean isClosing();
}
