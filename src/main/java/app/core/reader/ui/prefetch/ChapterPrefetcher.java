package app.core.reader.ui.prefetch;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.book.model.AbstractBookState;
import app.book.model.PageResult;
import app.pdf.core.callback.ResultCallback;
import app.reader.core.ui.reading.PdfDocument;

/**
 * Loads a serial's chapters ahead of the reader: from the current page through the preload count,
 * the pages not drawn yet and the chapters they need that are not downloaded. A pass runs on the
 * thread pool (PrefetchTask); one at a time, until a started load tells it is done.
 */
public class ChapterPrefetcher {

    /**
     * Load results are posted here, so the caches are written on the UI thread.
     */
    final Handler uiThread = new Handler(Looper.getMainLooper());
    /** The outcome of each page name loaded, and of each chapter loaded for them. */
    final Map<String, PageResult> cache = new HashMap<String, PageResult>();
    final Map<String, PageResult> chapterCache = new HashMap<String, PageResult>();
    final Set<String> pendingNames = new HashSet<String>();
    final Set<String> failedNames = new HashSet<String>();
    /**
     * Volatile because passes run on the thread pool while the UI thread reads and sets these.
     */
    volatile boolean cancelled;
    volatile boolean busy;
    boolean updating;

    private final PdfDocument quota;
    private final AbstractBookState book;
    private final int preloadCount;
    private final Runnable onChanged;

    /** onChanged (may be null) is told on the UI thread when loaded names change what is shown. */
    public ChapterPrefetcher(PdfDocument quota, AbstractBookState book, int preloadCount, Runnable onChanged) {
        this.quota = quota;
        this.book = book;
        this.preloadCount = preloadCount;
        this.onChanged = onChanged;
    }

    /** Starts a pass unless one is running or the prefetcher was cancelled. */
    public void prefetch() {
        // busy is set before the pass starts and stays set until notifyDone, so calls in between
        // are ignored. Nothing clears cancelled.
        if (cancelled || busy) return;
        busy = true;
        new PrefetchTask(this, quota, book).run();
    }

    /** Loads the names given now, whatever the pass does; the owner is told when they are in. */
    public void update(List<String> names) {
        if (cancelled) return;
        // Stays true until finishUpdate clears it and tells the owner.
        setUpdating(true);
        loadNamesFor(names, new FinishCallback(this));
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isFailed(String name) {
        return failedNames.contains(name);
    }

    public PageResult getResult(String name) {
        return cache.get(name);
    }

    int getPreloadCount() {
        return preloadCount;
    }

    void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /** Loads the pages' chapters; LoadCallback records each outcome. */
    void loadNamesFor(List<String> names, ResultCallback callback) {
        // Marked pending before the load starts, so they count as pending even when the load
        // answers at once.
        pendingNames.addAll(names);
        book.loadChapters(names, new LoadCallback(this, names, book, quota, callback));
    }

    /** Loads chapters that a page needs and keeps what came back in the chapter cache. */
    void loadNames(List<String> names, final ResultCallback callback) {
        book.loadChapters(names, new ResultCallback() {
            @Override
            public void run(Object result) {
                // The load's result is taken as a map from chapter name to its outcome.
                final Map<String, PageResult> results = (Map<String, PageResult>) result;
                // Posted so chapterCache is written, and the callback run, only on the UI thread.
                uiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the cache as it was, but the callback still runs,
                        // with null.
                        if (results != null) chapterCache.putAll(results);
                        callback.run(results);
                    }
                });
            }
        });
    }

    /** A load started by a pass ended: the next prefetch may start another pass. */
    void notifyDone() {
        busy = false;
    }

    void notifyDataChanged() {
        // onChanged may be null.
        if (onChanged != null) onChanged.run();
    }

    void finishUpdate() {
        setUpdating(false);
        notifyDataChanged();
    }
}
