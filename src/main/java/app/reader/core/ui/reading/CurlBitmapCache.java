/*
 * Renders page views into bitmaps for a page-curl animation and hands them out by page handle.
 * prepareFor gathers the handles on the UI thread, moves holders not marked in use to a free
 * queue, then draws each handle into a reused or new holder. getBitmapFor and getCurrentHolder
 * mark a holder in use; clearUsedFlags unmarks every holder, and only unmarked holders are reused
 * or recycled at once. A recycle asked for while a holder is in use becomes a pending task,
 * retried on the UI thread the next time a task is queued or clearAll runs. A separate current
 * holder, replaced by setCurrent, serves as the fallback and background bitmap.
 */
package app.reader.core.ui.reading;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;

import app.graphics.bitmap.BitmapUtils;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageNavigator;
import app.reader.common.util.UiThread;

final class CurlBitmapCache {
    final CurlPageController controller;

    /**
     * Tasks are run and queued only on the UI thread, as runPendingTasks asserts, so the queue has
     * no lock of its own.
     */
    private final Queue<CurlPageController.PendingTask> pendingTasks;
    /**
     * Guarded by its own monitor; freeHolders is also touched only inside that monitor.
     * getBitmapFor compares keys by identity.
     */
    private final Map<PageHandle, CurlPageController.BitmapHolder> bitmapsByPage;
    /**
     * Holders whose pages have left the cache; prepareFor draws into the head of this queue before
     * allocating a new holder.
     */
    private final Queue<CurlPageController.BitmapHolder> freeHolders;
    /**
     * Guards replacement and flag changes of currentHolder, separately from the bitmapsByPage
     * monitor.
     */
    private final Object lock;

    /**
     * Null until setCurrent is first called; getBitmapFor, getCurrentHolder and clearUsedFlags
     * assume it has been set.
     */
    private CurlPageController.BitmapHolder currentHolder;

    CurlBitmapCache(CurlPageController controller) {
        this.controller = controller;

        this.pendingTasks = new LinkedList<>();
        this.bitmapsByPage = new HashMap<>();
        this.freeHolders = new LinkedList<>();
        this.lock = new Object();
        this.currentHolder = null;
    }

    private void releaseCurrent() {
        synchronized (lock) {
            // Goes through recycleHolder, so a current bitmap still shown by the curl view is
            // recycled later rather than now.
            recycleHolder(currentHolder);
        }
    }

    private void runPendingTasks() {
        assert UiThread.isUiThread();

        // The size is read once, so a task that re-queues itself while running is not run again in
        // this pass; it waits for the next call.
        for (int i = 0, size = pendingTasks.size(); i < size; ++i) {
            pendingTasks.poll().run();
        }
    }

    private void enqueue(CurlPageController.PendingTask task) {
        // Tasks already waiting get a retry before the new one is added, so each deferral also
        // retries the earlier ones.
        runPendingTasks();
        pendingTasks.offer(task);
    }

    private void recycleHolder(final CurlPageController.BitmapHolder holder) {
        // Null holders, holders without a bitmap and bitmaps already recycled are skipped, so
        // recycling the same holder twice does nothing.
        if (holder != null && holder.bitmap != null && !holder.bitmap.isRecycled()) {
            if (holder.inUse) {
                // The bitmap is still shown by the curl view, recycle it later
                enqueue(controller.new PendingTask() {
                    @Override
                    public void run() {
                        recycleHolder(holder);
                    }
                });
            } else {
                // Nulling the field lets drawPageInto allocate a fresh bitmap if this holder is
                // later taken from the free queue.
                holder.bitmap.recycle();
                holder.bitmap = null;
            }
        }
    }

    /**
     * Draws the first page view whose drawable matches pageDrawable into target and returns true,
     * or returns false when no view shows that page. In double-page mode a view holds a spread, so
     * target is half the view width and one half is copied: the isNotEnd handle takes the right
     * half when horizontal and the left half otherwise, and getNextPage the reverse. A holder that
     * already has a bitmap is drawn over as it is; a new RGB_565 bitmap is created only when the
     * field is null.
     */
    private boolean drawPageInto(PageHandle pageDrawable, CurlPageController.BitmapHolder target) {
        assert UiThread.isUiThread();

        View[] views = controller.getFlowPagesView().getPageViews();
        for (int i = 0; i < views.length; ++i) {
            PageView view = (PageView)views[i];
            if (view == null) {
                assert false;
                continue;
            }

            PageHandle drawable = view.getPageDrawable();
            // Only views whose drawable reports isLoading are considered; the others are skipped.
            if (drawable.isLoading()) {
                if (controller.flowController.isDoublePageMode()) {
                    PageNavigator navigator = (PageNavigator) drawable;
                    int width = view.getWidth() / 2;

                    if (navigator.isNotEnd() == pageDrawable) {
                        if (target.bitmap == null) {
                            target.bitmap = BitmapUtils.createBitmap(width,
                                    view.getHeight(), Bitmap.Config.RGB_565);
                        }

                        if (controller.flowController.isHorizontal()) {
                            Canvas canvas = new Canvas(target.bitmap);
                            canvas.save();
                            // Shifting left by width maps view x in [width, 2*width) onto the
                            // bitmap; with a 1200 px view, width is 600 and the right half fills
                            // the bitmap.
                            canvas.translate(-width, 0);
                            view.draw(canvas);
                            canvas.restore();
                        } else {
                            view.draw(new Canvas(target.bitmap));
                        }
                        return true;
                    } else if (navigator.getNextPage() == pageDrawable) {
                        if (target.bitmap == null) {
                            target.bitmap = BitmapUtils.createBitmap(width,
                                    view.getHeight(), Bitmap.Config.RGB_565);
                        }

                        if (controller.flowController.isHorizontal()) {
                            view.draw(new Canvas(target.bitmap));
                        } else {
                            Canvas canvas = new Canvas(target.bitmap);
                            canvas.save();
                            canvas.translate(-width, 0);
                            view.draw(canvas);
                            canvas.restore();
                        }
                        return true;
                    }
                } else if (drawable == pageDrawable){
                    if (target.bitmap == null) {
                        target.bitmap = BitmapUtils.createBitmap(view.getWidth(),
                                view.getHeight(), Bitmap.Config.RGB_565);
                    }
                    view.draw(new Canvas(target.bitmap));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs on the UI thread through callOnUiThread and blocks for the handles to render before a
     * flip in direction (-1 back, 1 forward). For a spread it lists both halves of the current
     * spread, then both halves of the neighbouring one; otherwise the current page, then the
     * neighbour. The neighbour is left out when there is none, or when direction is -1 on the
     * first page or 1 on the last. Example: single-page mode, direction 1, mid-book gives
     * [current, next]; on the last page it gives [current].
     */
    private List<PageHandle> collectPages(final int direction) {
        return UiThread.callOnUiThread(new Callable<List<PageHandle>>() {
            @Override
            public List<PageHandle> call() throws Exception {
                List<PageHandle> ret = new LinkedList<>();

                final Page current = controller.flowController.getPageBounds();
                final Page next = controller.flowController.getPageSpan(direction);
                if (current.getHandle() instanceof PageNavigator) {
                    PageNavigator navigator = (PageNavigator) current.getHandle();
                    ret.add(navigator.isNotEnd());
                    ret.add(navigator.getNextPage());

                    if (next == null) {
                        return ret;
                    } else if (controller.flowController.isFirstPage() && direction == -1) {
                        return ret;
                    } else if (controller.flowController.isLastPage() && direction == 1) {
                        return ret;
                    }

                    // The neighbour is cast the same way as the current handle, so both spreads
                    // must be navigators here.
                    navigator = (PageNavigator) next.getHandle();
                    ret.add(navigator.isNotEnd());
                    ret.add(navigator.getNextPage());
                } else if (next == null) {
                    ret.add(current.getHandle());
                    return ret;
                } else if (controller.flowController.isFirstPage() && direction == -1) {
                    ret.add(current.getHandle());
                    return ret;
                } else if (controller.flowController.isLastPage() && direction == 1) {
                    ret.add(current.getHandle());
                    return ret;
                } else {
                    ret.add(current.getHandle());
                    ret.add(next.getHandle());
                }

                return ret;
            }
        });
    }

    /**
     * Returns the cached bitmap for the page and marks its holder in use, so prepareFor won't
     * reuse it and a recycle is deferred. Entries are matched by identity while walking them, not
     * through get. A page missing from the cache falls back to the current holder's bitmap, which
     * is marked in use as well.
     */
    public Bitmap getBitmapFor(PageHandle pageDrawable) {
        synchronized (bitmapsByPage) {
            for (Map.Entry<PageHandle, CurlPageController.BitmapHolder> entry : bitmapsByPage.entrySet()) {
                PageHandle otherDrawable = entry.getKey();
                CurlPageController.BitmapHolder holder = entry.getValue();
                if (otherDrawable == pageDrawable) {
                    holder.inUse = true;
                    return holder.bitmap;
                }
            }
        }

        synchronized (lock) {
            assert currentHolder != null;
            currentHolder.inUse = true;
        }

        return currentHolder.bitmap;
    }

    public CurlPageController.BitmapHolder getCurrentHolder() {
        assert currentHolder != null;
        currentHolder.inUse = true;
        return currentHolder;
    }

    /**
     * Pages are gathered first, on the UI thread and outside the monitor. Unused holders then move
     * to the free queue, while in-use ones keep their page. Each page takes the free queue's head
     * or a new holder, which is stored only when drawPageInto succeeds, so after a failed draw the
     * head stays free for the next page.
     */
    public void prepareFor(int orientation) {
        final List<PageHandle> drawables = collectPages(orientation);

        synchronized (bitmapsByPage) {
            for (Iterator<Map.Entry<PageHandle, CurlPageController.BitmapHolder>> iter = bitmapsByPage.entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry<PageHandle, CurlPageController.BitmapHolder> entry = iter.next();
                CurlPageController.BitmapHolder holder = entry.getValue();
                if (holder.inUse == false) {
                    freeHolders.offer(holder);
                    iter.remove();
                }
            }

            for (PageHandle drawable : drawables) {
                CurlPageController.BitmapHolder holder;
                if (freeHolders.size() > 0) {
                    holder = freeHolders.peek();
                } else {
                    holder = controller.new BitmapHolder();
                }

                if (drawPageInto(drawable, holder)) {
                    bitmapsByPage.put(drawable, holder);
                    // The holder was peeked from the head, so remove() takes that same holder off
                    // the queue.
                    if (freeHolders.contains(holder)) {
                        freeHolders.remove();
                    }
                }
            }
        }
    }

    /**
     * Each new bitmap gets a fresh holder, so a previous holder still in use keeps its own bitmap
     * until its deferred recycle runs.
     */
    public void setCurrent(Bitmap bitmap) {
        assert bitmap != null;
        synchronized (lock) {
            recycleHolder(currentHolder);

            CurlPageController.BitmapHolder holder = controller.new BitmapHolder();
            holder.bitmap = bitmap;
            currentHolder = holder;
        }
    }

    /**
     * After this, prepareFor can reuse every cached holder and deferred recycles can go ahead.
     */
    public void clearUsedFlags() {
        synchronized (lock) {
            currentHolder.inUse = false;
        }

        synchronized (bitmapsByPage) {
            for (Iterator<Map.Entry<PageHandle, CurlPageController.BitmapHolder>> iter = bitmapsByPage.entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry<PageHandle, CurlPageController.BitmapHolder> entry = iter.next();
                CurlPageController.BitmapHolder holder = entry.getValue();
                holder.inUse = false;
            }
        }
    }

    /**
     * Recycles every cached and free holder and empties both collections; holders still in use are
     * deferred, and the closing runPendingTasks retries deferred recycles. currentHolder is left
     * alone.
     */
    public void clearAll() {
        synchronized (bitmapsByPage) {
            for (Iterator<Map.Entry<PageHandle, CurlPageController.BitmapHolder>> iter = bitmapsByPage.entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry<PageHandle, CurlPageController.BitmapHolder> entry = iter.next();
                recycleHolder(entry.getValue());
            }
            bitmapsByPage.clear();

            for (CurlPageController.BitmapHolder holder : freeHolders) {
                recycleHolder(holder);
            }
            freeHolders.clear();
        }

        runPendingTasks();
    }

    /**
     * The current bitmap is released first, so the closing runPendingTasks of clearAll also
     * retries its recycle if it was deferred.
     */
    public void destroy() {
        releaseCurrent();
        clearAll();
    }
}
