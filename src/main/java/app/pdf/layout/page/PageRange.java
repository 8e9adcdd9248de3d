/*
 * Shared base of the document kinds, handling the load and close lifecycle, listener delivery and
 * text extraction across pages. Loading ends in onLoaded or onFailed, both of which set ready and
 * release the latch that awaitReady blocks on. close and onLoaded's UI-thread task coordinate
 * through closed and pendingClose, so onShutdown runs from whichever of them happens second.
 * Notifications are posted to the UI thread, and most of them are dropped once the source is
 * closed. Text extraction lays out suppressed page handles one after another, from the page
 * holding the range start, until a page no longer overlaps the range or the next page is the same
 * one.
 */
package app.pdf.layout.page;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.duokan.kernel.DkUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import app.pdf.core.layout.page.DrawMode;
import app.pdf.core.layout.page.ScrollDirection;
import app.reader.common.util.UiThread;
import app.reader.core.log.Logger;

public abstract class PageRange extends DocumentModel {

    /**
     * Set by close and by onFailed. Once it is set, isUsable is false and most posted
     * notifications are dropped.
     */
    public boolean closed = false;

    /**
     * Checked by awaitReady before it blocks on the latch.
     */
    protected boolean ready = false;
    /**
     * Set once loading has finished while the source is still open; close then runs onShutdown
     * itself, because onLoaded will not.
     */
    protected boolean pendingClose = false;

    /**
     * Counted down by onLoaded or onFailed; awaitReady waits on it.
     */
    protected final CountDownLatch loadedLatch = new CountDownLatch(1);
    /**
     * A concurrent queue, so it can be iterated on the UI thread while listeners are added from
     * elsewhere.
     */
    public final ConcurrentLinkedQueue<PageStateListener> listeners = new ConcurrentLinkedQueue<PageStateListener>();
    protected final ConcurrentLinkedQueue<PageCallback> pageListeners = new ConcurrentLinkedQueue<PageCallback>();

    /**
     * setZoom sets its byte limit, and onFailed closes it.
     */
    protected final PageTileCache pageCache = new PageTileCache();

    private int pageCount = 0;

    protected PageRange() {
    }

    public abstract DrawMode getDrawMode();

    public abstract ScrollDirection getScrollDirection();

    public abstract Anchor getDocumentRoot();

    public abstract int getPageIndex();

    public abstract float getScale();

    /**
     * Whether the last offset is known (non-negative).
     */
    public boolean hasLength() {
        // For example, a last offset of -1 gives false and 0 gives true.
        return getLastOffset() >= 0;
    }
    public abstract long getLastOffset();

    /**
     * Creates a page handle for the span using the current viewport state.
     */
    public PageHandle getPageDrawable(PageLink item) {
        // Uses the shared viewport, so the new page draws with the document's current settings.
        return createPageDrawable(item, getViewport());
    }

    public abstract Bitmap renderTile(String pageName, Rect position, int gen, int startRow);

    // Items are processed from last to first.
    public void removeItems(Position... items) {
        // A null array is ignored. Otherwise each item goes to containsItem under this object's
        // lock, last item first, and the results are not used.
        if (items == null) {
            return;
        }
        synchronized (this) {
            for (int i = items.length - 1; i >= 0; i--) {
                containsItem(items[i]);
            }
        }
    }

    /**
     * Marks the source closed; cleanup runs right away if loading has already finished.
     */
    public void close() {
        // Callers must be on the UI thread while the source is still open.
        Logger.getInstance().require(isUsable());
        if (closed) {
            return;
        }
        closed = true;
        // pendingClose is only set when onLoaded's task found the source open, so onShutdown runs
        // here. If loading has not finished yet, that task will see closed and call onShutdown
        // itself.
        if (pendingClose) {
            onShutdown();
        }
    }

    public boolean isUsable() {
        return UiThread.isUiThread() && !closed;
    }

    public boolean isReadyToRender() {
        Logger.getInstance().require(isUsable());
        // Blocks until loading ends. A failed load has set closed, so the result is false.
        if (!awaitReady()) {
            return false;
        }
        return !closed;
    }

    /**
     * Concatenates the extracted text of every page that overlaps the range.
     */
    public String extractTextLine(Range range) {
        Logger.getInstance().require(isUsable());
        // Null or empty ranges give an empty string without laying out any page.
        if ((range == null) || range.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The copy is marked suppressed so that these temporary handles skip drawing in drawFrame
        // and do not change the shared viewport.
        LayoutInfo state = getViewport().copy();
        state.suppressed = true;
        PageHandle clip = createPageDrawable(linkAt(range.getStart()), state);
        while (clip != null) {
            // Called before the selection is read; its result is not used.
            clip.isReady();
            if (clip.getSelection().isEmpty()) {
                clip.release();
                break;
            }
            // The first page past the range ends the walk.
            if (!clip.getSelection().overlaps(range)) {
                clip.release();
                break;
            }
            sb.append(clip.extractText(range));
            // For example, a range over pages 3 to 5 appends pages 3, 4 and 5 and stops at page 6,
            // which no longer overlaps the range. If page 5 is the last page, its next sibling has
            // the same selection, which also stops the walk.
            PageHandle beyond = createPageDrawable(getNextSibling(clip.getSelection()), state);
            beyond.isReady();
            if (beyond.getSelection().equals(clip.getSelection())) {
                clip.release();
                beyond.release();
                clip = null;
            } else {
                clip.release();
                clip = beyond;
            }
        }
        return sb.toString();
    }

    /**
     * Extracted text for the given range.
     */
    public String extractText(Range range) {
        // Same page walk as extractTextLine, but each page contributes textOf(range) instead of
        // extractText(range).
        Logger.getInstance().require(isUsable());
        if ((range == null) || range.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        LayoutInfo state = getViewport().copy();
        state.suppressed = true;
        PageHandle clip = createPageDrawable(linkAt(range.getStart()), state);
        while (clip != null) {
            clip.isReady();
            if (clip.getSelection().isEmpty()) {
                clip.release();
                break;
            }
            if (!clip.getSelection().overlaps(range)) {
                clip.release();
                break;
            }
            sb.append(clip.textOf(range));
            PageHandle beyond = createPageDrawable(getNextSibling(clip.getSelection()), state);
            beyond.isReady();

            if (beyond.getSelection().equals(clip.getSelection())) {
                clip.release();
                beyond.release();
                clip = null;
            } else {
                clip.release();
                clip = beyond;
            }
        }
        return sb.toString();
    }

    public abstract Range rangeOf(PdfContainer start, PdfContainer end);

    public abstract PageLink pageAt(long position);

    /**
     * An Anchor resolves to its span; a PageLink resolves to its previous span; any other type
     * gives null.
     */
    public final PageLink resolveItem(Position position) {
        if (position instanceof Anchor) {
            return linkAt((Anchor) position);
        }
        if (position instanceof PageLink) {
            return getPrevious((PageLink) position);
        }
        return null;
    }

    @Override
    public PageLink resolvePosition(Position position) {
        // Replaces DocumentModel's default of null with resolveItem's lookup.
        return resolveItem(position);
    }

    public final PageLink resolveParentItem(Position position) {
        // An Anchor is first resolved to its span, then to that span's parent; any other type
        // gives null.
        if (position instanceof Anchor) {
            return getParent(linkAt((Anchor) position));
        }
        if (position instanceof PageLink) {
            return getParent((PageLink) position);
        }
        return null;
    }

    public abstract Position normalize(Position position);

    public abstract PageLink linkAt(Anchor pos);

    public abstract boolean containsItem(Position position);

    public abstract PdfElement findEntry(Anchor name, String elementName, int defaultValue);

    /**
     * Creates a page handle for the span using the given viewport state.
     */
    public abstract PageHandle createPageDrawable(PageLink item, LayoutInfo state);

    // Only the first non-zero value is kept.
    public void initPageCount(int pageCount) {
        // For example, initPageCount(0) keeps 0, so a later call can still set the count, while
        // initPageCount(12) followed by initPageCount(15) keeps 12.
        if (this.pageCount == 0) {
            this.pageCount = pageCount;
        }
    }

    public abstract void setLayout(PageDescriptor layoutInfo);

    public abstract void setSource(BookContext source);

    public abstract void setViewport(LayoutInfo state);

    /**
     * Add renderer listener.
     */
    public void addPageListener(PageCallback listener) {
        // The assert is only checked when assertions are enabled; adding null to a
        // ConcurrentLinkedQueue throws NullPointerException anyway.
        assert listener != null;
        pageListeners.add(listener);
    }

    /**
     * Remove renderer listener.
     */
    public void removePageListener(PageCallback listener) {
        assert listener != null;
        pageListeners.remove(listener);
    }

    protected void notifyPageChanged(final PageHandle handle) {
        // Runs later on the UI thread and is dropped if the source has closed by then or the page
        // is blank; each page listener gets onOpen.
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                if (closed) {
                    return;
                }
                if (handle.isBlank()) {
                    return;
                }
                for (PageCallback event : pageListeners) {
                    assert event != null;
                    event.onOpen(PageRange.this, handle);
                }
            }
        });
    }

    protected void notifyPageInvalid(final PageHandle handle) {
        // Same delivery rules as notifyPageChanged, but each page listener gets onClose.
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                if (closed) {
                    return;
                }
                if (handle.isBlank()) {
                    return;
                }
                for (PageCallback event : pageListeners) {
                    assert event != null;
                    event.onClose(PageRange.this, handle);
                }
            }
        });
    }

    public void notifyEntry(final PdfElement destination) {
        // Posted to the UI thread and dropped once closed; every state listener gets onStartWith
        // with the destination.
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                if (closed) {
                    return;
                }
                for (PageStateListener listener : listeners) {
                    assert listener != null;
                    listener.onStartWith(PageRange.this, destination);
                }
            }
        });
    }

    public abstract PageDescriptor getLayoutInfo();

    public abstract PdfElement shiftEntry(PdfElement source, int offset);

    public abstract long getEnd(PageLink source);

    public abstract long getLength(PageLink source);

    public abstract long getStartOffset(Anchor item);

    public abstract DocumentInputStream openStream(String keyword);

    public abstract PageLink getNextSibling(PageLink name);

    public abstract PageLink getPrevious(PageLink name);

    public abstract Range getRange();

    public abstract PageLink getStart();

    public abstract PageLink getParent(PageLink item);

    public abstract PageLink getNext(PageLink item);

    public abstract PageLink shiftItem(PageLink name, int offset);

    public abstract boolean isAnchor(PageLink item);

    public abstract boolean isVisible(PageLink item);

    protected abstract void onShutdown();


    public boolean isClosed() {
        return closed;
    }

    public void setZoom(int i) {
        // Only changes the tile cache's byte limit.
        pageCache.setMaxBytes(i);
    }

    public void addListener(PageStateListener pageEventListener) {
        assert pageEventListener != null;
        listeners.add(pageEventListener);
    }

    /**
     * Marks loading as finished and notifies listeners; a close requested meanwhile is completed.
     */
    protected void onLoaded() {
        ready = true;
        // ready is set before the latch is released, so a waiter that wakes sees the load as
        // finished.
        loadedLatch.countDown();
        UiThread.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (PageStateListener eventListener : listeners) {
                    assert eventListener != null;
                    eventListener.onStart(PageRange.this);
                }
                // A close that came in while loading runs onShutdown here. Otherwise pendingClose
                // lets a later close do it.
                if (closed) {
                    onShutdown();
                } else {
                    pendingClose = true;
                }
            }
        });
    }
    /**
     * Marks the source as closed and finished loading, releases the cache and notifies listeners.
     */
    protected void onFailed() {
        // Marking the source closed makes isUsable false and drops later notifications that check
        // closed, but onStop below is still delivered.
        closed = true;
        ready = true;
        loadedLatch.countDown();
        pageCache.close();
        UiThread.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (PageStateListener eventListener : listeners) {
                    assert eventListener != null;
                    eventListener.onStop(PageRange.this);
                }
            }
        });
    }

    protected boolean awaitReady() {
        // Once loading has ended, no wait is needed.
        if (ready) {
            return true;
        }
        try {
            loadedLatch.await();
            return true;
        } catch (Throwable e) {
            // If waiting is interrupted or fails, the result depends only on whether the latch has
            // already reached zero.
            return (loadedLatch.getCount() < 1);
        }
    }

    protected void onPageUpdated() {
        // Unlike onBusy and onChanged, this delivers onPause without checking closed.
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                for (PageStateListener event : listeners) {
                    assert event != null;
                    event.onPause(PageRange.this);
                }
            }
        });
    }

    protected void onBusy() {
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                if (closed) {
                    return;
                }
                for (PageStateListener event : listeners) {
                    event.onError(PageRange.this);
                }
            }
        });
    }

    protected void onChanged() {
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                if (closed) {
                    return;
                }
                for (PageStateListener event : listeners) {
                    event.onFinish(PageRange.this);
                }
            }
        });
    }

    protected static String getNonCjkFontPath(Map<String, String> map, String value) {
        // Returns the resolved path only when it is not a Chinese font, otherwise an empty string.
        String path = resolveFilePath(map, value);
        return DkUtils.isZhFont(path) ? "" : path;
    }

    protected static String getCjkFontPath(Map<String, String> map, String key) {
        // The counterpart of getNonCjkFontPath: returns the path only when it is a Chinese font.
        String path = resolveFilePath(map, key);
        return DkUtils.isZhFont(path) ? path : "";
    }

    protected static String resolveFilePath(Map<String, String> map, String keyword) {
        String str = map.get(keyword);
        if (str == null) {
            return "";
        }
        File file = new File(Uri.parse(str).getPath());
        if (!file.exists()) {
            return "";
        }
        return file.getAbsolutePath();
    }

    public abstract OutlineTree getHistory();

    public abstract PageMap getMetrics();

    public abstract int getPageHeight2(int pageIndex);

    public abstract long getSize(Anchor range);

    public abstract LayoutInfo getViewport();

    public abstract boolean isSearching();

    public abstract boolean isFinished();

    public abstract int getPageWidth2(int source);

    public int getPageCount2() {
        // Stays 0 until initPageCount receives a non-zero count.
        return pageCount;
    }
}
