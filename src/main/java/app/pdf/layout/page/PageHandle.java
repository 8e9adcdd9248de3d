/*
 * Page drawable that subclasses fill in with layout, hit-testing, selection and text queries,
 * while this base class handles the per-frame drawing frame and one background bitmap shared by
 * every page. drawFrame resets the draw state and dirty flag, skips blank or suppressed pages,
 * then clips and translates the canvas to the page bounds, prepares the paint and lets drawPage
 * draw in page-local coordinates. refreshCache and drawContent must run on the main thread.
 * refreshCache keeps the static bitmap in step with the viewport's drawable and the layout size,
 * recycling or redrawing it under the old bitmap's monitor. invalidateSelf marks the page dirty
 * until the next frame.
 */
package app.pdf.layout.page;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import app.reader.core.log.Logger;
import app.core.ui.scroll.DisplayUtils;
import app.graphics.bitmap.BitmapUtils;

/**
 * Abstraction of a rendered or renderable page.
 */
public abstract class PageHandle extends Drawable {

    /**
     * Bound to the main looper, so anything passed to postToMain runs on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // Background bitmap shared by all pages, rendered from the viewport's drawable.
    private static WeakReference<Drawable> cachedDrawable = new WeakReference<Drawable>(null);
    /**
     * Static, so one bitmap serves every page at once. It is null while no background is drawn,
     * and its monitor is the lock that rebuildCache and clearCache expect their caller to hold.
     */
    private static Bitmap cachedBitmap = null;

    /**
     * drawFrame sets this paint's colour, subpixel text and anti-aliasing on every frame before
     * drawPage uses it.
     */
    protected final Paint paint = new Paint();
    /**
     * Stored by setRotation and returned by getDestination; nothing else in this class reads it.
     */
    private int rotation = 0;
    private int offset = 0;
    private Rect visibleRect = new Rect();
    /**
     * Reset to 0 at the start of each drawFrame and then set to what drawPage returns; drawContent
     * sets it to 2.
     */
    private int drawState = 0;
    /**
     * Set by invalidateSelf and cleared at the start of each drawFrame.
     */
    private boolean dirty = false;

    public abstract int getPageIndex();

    public abstract LayoutInfo getViewport();

    public abstract void setViewport(LayoutInfo copy);

    public abstract void setInverted(boolean inverted);

    public abstract boolean isReady();

    public abstract boolean isBlank();

    public abstract Rect getContentBounds();

    public abstract Range getRange();

    public abstract boolean isExpanded();

    public abstract boolean isRendered();

    public List<String> getLabels() {
        // Default for pages without labels: an empty, immutable list.
        return Collections.emptyList();
    }

    public abstract FileEntry getOutline(int index);

    public final boolean isDirty() {
        return dirty;
    }

    public abstract PageDescriptor getLayoutInfo();

    public abstract void release();

    public abstract PageNode getTile(int index);

    public abstract PageSpan getSelection();

    /** The page views' name for {@link #getViewport()}: how the page is drawn. */
    public LayoutInfo getSettings() {
        return getViewport();
    }

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract CharSequence getText();

    protected Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    /** The page drawables' name for {@link #getCachedBitmap()}: the token a tile is drawn for. */
    protected Object currentToken() {
        return getCachedBitmap();
    }

    /** The page drawables' name for {@link #isRendered()}. */
    public boolean isLoading() {
        return isRendered();
    }

    /**
     * Updates the shared background bitmap; returns whether it was cleared or rebuilt.
     */
    protected boolean refreshCache() {
        // The cache is only touched from the main thread. An expanded layout or a disabled
        // viewport empties the cache, and false comes back only when there was nothing to empty.
        Logger.getInstance().require(isMainThread());
          Drawable drawable = cachedDrawable.get();
          if (getLayoutInfo().isExpanded()) {
              if ((drawable == null) && (cachedBitmap == null)) {
                  return false;
              } else if (cachedBitmap != null) {
                  // Holding the monitor meets clearCache's lock rule, and any code that
                  // synchronizes on this bitmap waits until it has been recycled and dropped.
                  synchronized (cachedBitmap) {
                      clearCache();
                  }
                  return true;
              } else {
                  // No bitmap is held, but a drawable is still remembered; clearing forgets it,
                  // and the call still counts as a change.
                  clearCache();
                  return true;
              }
          }
          // A disabled viewport empties the cache the same way an expanded layout does.
          if (getViewport().disabled) {
              if ((drawable == null) && (cachedBitmap == null)) {
                  return false;
              } else if (cachedBitmap != null) {
                  synchronized (cachedBitmap) {
                      clearCache();
                  }
                  return true;
              } else {
                  clearCache();
                  return true;
              }
          }
          // The cache must match the layout size exactly. For example, a 1080x1920 bitmap for a
          // 1080x1920 layout is reused, but once the layout becomes 1920x1080 it is redrawn.
          int l_int_width = getLayoutInfo().width;
          int l_int_height = getLayoutInfo().height;
          // The drawable is compared by identity. With no viewport drawable and no bitmap this
          // test fails, so rebuildCache runs, finds no drawable, leaves the cache empty, and true
          // is returned.
          if ((drawable == getViewport().drawable) && (cachedBitmap != null) &&
                  (cachedBitmap.getWidth() == l_int_width) && (cachedBitmap.getHeight() == l_int_height)) {
              return false;
          }
          if (cachedBitmap != null) {
              synchronized (cachedBitmap) {
                  rebuildCache();
              }
          } else {
              rebuildCache();
          }
          return true;
      }

    // Caller must hold the lock of the current cached bitmap, if any.
    private void rebuildCache() {
        // The assert is only checked when assertions are enabled.
        assert cachedBitmap == null || Thread.holdsLock(cachedBitmap);
        // Clearing first means that a null viewport drawable leaves no cache rather than a stale
        // one.
        clearCache();
        int width = getLayoutInfo().width;
        int height = getLayoutInfo().height;
        Drawable drawable = getViewport().drawable;
        if (drawable == null) {
            return;
        }
        // RGB_565 has no alpha and uses 2 bytes per pixel, so a 1080x1920 page takes 4,147,200
        // bytes.
        Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds span the whole page, so the drawable is scaled to fill the bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        cachedDrawable = new WeakReference<Drawable>(drawable);
        cachedBitmap = bitmap;
    }

    // Caller must hold the lock of the current cached bitmap, if any.
    private void clearCache() {
        assert cachedBitmap == null || Thread.holdsLock(cachedBitmap);
        if (cachedBitmap != null) {
            // recycle frees the pixel memory, and the bitmap cannot be drawn afterwards.
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        cachedDrawable = new WeakReference<Drawable>(null);
    }

    protected boolean isMainThread() {
        // True only when the calling thread is the main looper's thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /** The thread that pages are used on: the main thread. */
    protected Thread getThread() {
        return Looper.getMainLooper().getThread();
    }

    /** The page drawables' name for {@link #getThread()}, as they tell the log where they run. */
    protected Thread tag() {
        return getThread();
    }

    /** The screen's density in dots per inch. */
    protected int getDensity() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    /** The screen's height in pixels. */
    protected int getViewportHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    protected abstract void onDetach();

    public abstract int hitTestIndex(Point point, int i);

    public abstract int indexOf(Range range);

    public abstract Rect boundsOf(PageItem item);

    public abstract Range rangeBetween(Point point1, Point point2);

    public abstract DocumentSource locate(Point point);

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    protected void drawContent(Canvas canvas) {
        // The background is chosen in this order: an expanded layout is filled with -1, which is
        // opaque white. A visible layout, or a missing drawable, gets colour 0, which is fully
        // transparent and so paints nothing under drawColor's default blending. Otherwise the
        // viewport drawable is stretched over the page.
        Logger.getInstance().require(isMainThread());
        int width = getLayoutInfo().width;
        int height = getLayoutInfo().height;
        Drawable drawable = getViewport().drawable;
        if (getLayoutInfo().isExpanded()) {
            canvas.drawColor(-1);
        } else if (getLayoutInfo().visible) {
            canvas.drawColor(0);
        } else if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } else {
            canvas.drawColor(0);
        }
        // The state is recorded before invalidateSelf, which also sets dirty so the page is drawn
        // again.
        drawState = 2;
        invalidateSelf();
    }

    public final void drawFrame(Canvas canvas, long time) {
        // Both are reset first, so a skipped frame leaves drawState at 0 and the page clean.
        drawState = 0;
        dirty = false;
        // Suppressed viewports come from text extraction in PageRange, where pages are laid out
        // but never drawn.
        if (isBlank() || getViewport().suppressed) {
            return;
        } else {
            // Clipping and translating to getBounds lets drawPage work from (0,0) in page
            // coordinates, and restore below undoes both.
            canvas.save();
            canvas.clipRect(getBounds());
            canvas.translate((float) getBounds().left, (float) getBounds().top);

            LayoutInfo l_ren_state;
            l_ren_state = getViewport();

            // A background colour of 0 means none is set, so a mid grey (102,102,102) is used
            // instead.
            if (l_ren_state.backgroundColor == 0) {
                paint.setColor(Color.rgb(102, 102, 102));
            } else {
                paint.setColor(l_ren_state.backgroundColor);
            }

            paint.setSubpixelText(true);

            paint.setAntiAlias(true);

            drawState = drawPage(canvas, time);

            canvas.restore();
            return;
        }
    }

    /**
     * The text box spans the top padding strip. With align 3 it starts at the left padding; any
     * other value ends it at the right padding. For example, with width 1000, padding 40 on each
     * side and a text width of 300, align 3 gives [40,340] and any other value gives [660,960]. A
     * text width of 2000 is clamped to [40,960] either way.
     */
    protected void drawHeaderText(Canvas canvas, String str, int align, int width, Paint paint) {
        PageDescriptor state = getLayoutInfo();
        // The rect is borrowed from a shared pool and handed back after drawing; there is no early
        // return in between.
        RectF rectF = DisplayUtils.rectFPool.acquire();
        if (align == 3) {
            rectF.set(
                    (float)state.padding.left,
                    0.0F,
                    (float)Math.min(
                            getBounds().width() - state.padding.right,
                            state.padding.left + width),
                    (float)state.padding.top);
        } else {
            rectF.set(
                    (float)Math.max(
                            getBounds().width() - state.padding.right - width,
                            state.padding.left),
                    0.0F,
                    (float)(getBounds().width() - state.padding.right),
                    (float)state.padding.top);
        }

        // The caller's align is combined with the 80 bit before drawing.
        DisplayUtils.drawText(canvas, str, rectF, align | 80, paint);
        DisplayUtils.rectFPool.release(rectF);
    }

    protected void drawFooterText(Canvas canvas, String str, int align, Paint paint) {
        PageDescriptor layoutInfo = getLayoutInfo();
        LayoutInfo state = getViewport();
        Rect rect = DisplayUtils.rectPool.acquire();
        // The footer box sits just below the bottom padding edge and is footerHeight tall. For
        // example, a height of 1600, a bottom padding of 60 and footerHeight 40 give top 1540 and
        // bottom 1580.
        rect.set(layoutInfo.padding.left,
                getBounds().height() - layoutInfo.padding.bottom,
                getBounds().width() - layoutInfo.padding.right,
                getBounds().height() - layoutInfo.padding.bottom + state.footerHeight);
        DisplayUtils.drawText(canvas, str, rect, align | 16, paint);
        DisplayUtils.rectPool.release(rect);
    }

    public void setVisibleRect(Rect rect) {
        // The caller's rect is copied, so the caller may reuse it. The hook then receives this
        // page's own instance, the same one that getVisibleRect returns.
        visibleRect.set(rect);
        onVisibleRectChanged(visibleRect);
    }

    protected void onVisibleRectChanged(Rect rect) {
    }

    protected void postToMain(Runnable r) {
        // The runnable is posted for later, even when the caller is already on the main thread.
        mainHandler.post(r);
    }

    public abstract void animate(Runnable r1, Runnable r2);

    public abstract int getBaseline();

    public abstract Rect getPadding();

    public abstract int getDepth();

    protected abstract int drawPage(Canvas canvas, long timeMillis);

    public abstract Rect intersectRect(Rect rect);

    public abstract RendererProvider getAnnotationAt(int x);

    public abstract Range toRange(Point position);

    public abstract String textOf(Range range);

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public abstract int charIndexAt(Point position);

    public abstract Rect expandRect(Rect rect);

    public abstract String extractText(Range range);

    public abstract PdfContainer[] getChildren();

    public abstract ExtendedPageItem getLinkAt(int index);

    public abstract int lineAt(Point position);

    public abstract RenderedItem getCharAt(int index);

    public abstract Rect boundsOfRange(Range range);

    public abstract int getOffsetAt(Point position);

    public abstract Rect[] getRects(Range range);

    @Override
    public final void draw(Canvas canvas) {
        // The plain Drawable draw path always passes a time of 0.
        drawFrame(canvas, 0L);
    }

    /**
     * Returns the value given to setRotation.
     */
    public int getDestination() {
        return rotation;
    }

    public abstract int wordAt(Point position);

    public abstract CharBox getPageAt(int offset);

    public abstract Point getPointsOf(Range range);

    public int getOffset() {
        return offset;
    }

    public abstract int columnAt(Point position);

    public abstract Rect getRowBounds(int row);

    public abstract Point getPointsForRange(Range range);

    @Override
    public int getIntrinsicHeight() {
        // The intrinsic size is the layout size, the same width and height the cached background
        // is built with.
        return getLayoutInfo().height;
    }

    @Override
    public int getIntrinsicWidth() {
        return getLayoutInfo().width;
    }

    @Override
    public int getOpacity() {
        // Reported as opaque; the alpha and colour filter setters below ignore their input.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    public Rect getVisibleRect() {
        // Returns the internal rect itself, not a copy.
        return visibleRect;
    }

    public abstract Rect getCellBounds(int position);

    public int getDrawState() {
        return drawState;
    }

    public abstract Rect getLineBounds(int line);

    @Override
    public void invalidateSelf() {
        // dirty is set after the callback has been asked to redraw, and stays set until the next
        // drawFrame.
        super.invalidateSelf();
        dirty = true;
    }

    public abstract long getDuration();

    public abstract Rect getWordBounds(int position);

    public abstract Rect getCaretBounds(int position);

    public abstract Rect getMarkBounds(int position);

    public abstract BitmapPageItem getTopBounds(int position);

    public abstract Rect getRightBounds(int position);

    public abstract SelectionRange getSideState(int offset);

    public abstract Rect getBottomBounds(int position);

    public abstract int getBottom();

    public abstract int getTop();

    public abstract Rect getTopEdgeBounds(int position);

    public abstract int getLeft();

    public abstract int getHeight();

    public abstract int getWidth();

    public abstract int getLeftEdgeBounds(int position);

    public abstract Rect getLeftBounds(int position);

    public abstract Rect getRightEdgeBounds(int position);

    public abstract int getRight();
}
