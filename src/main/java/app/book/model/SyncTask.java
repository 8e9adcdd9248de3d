/*
 * Downloads a book's content range by range as a cancellable future. The constructor turns the
 * fragment of config.url into chapter-range keys and a finder for them. Running the task fetches
 * each key's page, preloads its chapters, advances target.progress on a 0 to 10000 scale and saves
 * the book after every key. Whatever the outcome, the book is then locked in its store, flagged
 * between startWork and finishWork, unlocked and saved. Every Future method delegates to an inner
 * FutureTask, so the body runs at most once.
 */
package app.book.model;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.main.core.net.http.Options;
import app.api.book.StoreApiClient;
import app.reader.core.util.Strings;

class SyncTask implements RunnableFuture<Void> {
    private final AbstractBookState target;
    private final BookFlags config;
    private final List<String> keys;
    private final BookFinder pages;
    private final FutureTask<Void> task;

    /**
     * keys and pages are fixed here, before run, so the ranges come from the url as it was at
     * construction.
     */
    public SyncTask(AbstractBookState book, BookFlags config) {
        this.target = book;
        this.config = config;
        String fragment = Uri.parse(config.url).getFragment();
        this.keys = Arrays.asList(StoreApiClient.parseChapterRanges(fragment));
        this.pages = book.createFinder(keys);
        this.task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // This isCancelled is the outer task's, so a cancel before or between keys
                    // goes to the InterruptedException branch instead of the failure branch.
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    target.getChapterIdsOrFetch();
                    target.onLoadBook();
                    for (int i = 0; i < keys.size(); ++i) {
                        if (isCancelled()) {
                            throw new InterruptedException();
                        }
                        String key = keys.get(i);
                        final int baseIndex = i;
                        // A null request makes request.token throw, which takes the failure
                        // branch.
                        PageRequest request = pages.lookup(key);
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put(Strings.decode(""), request.token);
                        // progress runs from 0 to 10000 over all keys
                        final Options.ProgressCallback progressCallback = new Options.ProgressCallback() {
                            @Override
                            public void onProgress(int percent) {
                                // For example, with 4 keys, i = 1 and percent = 50, this is (0.25
                                // + 0.25 * 0.5) * 10000 = 3750, so each key owns an equal share of
                                // the scale.
                                target.progress = (
                                    Math.round((
                                        (
                                            (float)baseIndex / keys.size()
                                            + ((
                                                1.0f / keys.size()
                                            ) * percent / 100.0f)
                                        )
                                        * 10000
                                    ))
                                );
                            }
                        };
                        // get() blocks until this page request completes, so keys are fetched one
                        // after another. ChapterCache targets get no progress callback.
                        target.requestPage(
                            target.getBookUuidKey(key),
                            -1L, request.url, headers, null,
                            target instanceof ChapterCache
                            ? null
                            : progressCallback
                        ).get();
                        List<String> chapters = target.getChapterList(key);
                        for (int j = 0; j < chapters.size(); ++j) {
                            String id = chapters.get(j);
                            target.preload(id, false);
                            // For example, with 4 keys, i = 1, 5 chapters and j = 2, this is (0.25
                            // + 0.05 * 2) * 10000 = 3500. j stops at 4, so the key's share is only
                            // completed by the assignment after the loop.
                            target.progress = (
                                Math.round(
                                    (
                                        ((float)i / keys.size())
                                        + ((1.0f / keys.size()) / chapters.size() * j)
                                    )
                                    * 10000
                                )
                            );
                        }
                        // After key i = 1 of 4 this is 5000.
                        target.progress = Math.round((
                            (float)(i + 1) / keys.size()
                        ) * 10000);
                        // Saving per key keeps finished progress stored even if a later key fails.
                        target.getStore().save(target);
                    }
                } catch (InterruptedException e) {
                    // cancelled: finish the work without touching the sync state
                    try {
                        // lock, startWork and finishWork sit inside try, so any failure there is
                        // ignored, while unlock and save sit in finally and run regardless.
                        target.getStore().lock(target.getId());
                        target.startWork();
                        target.addFlags(268435456);
                        target.finishWork();
                    } catch (Throwable ignore) {
                    } finally {
                        target.getStore().unlock(target.getId());
                        target.getStore().save(target);
                    }
                    return null;
                } catch (Throwable t) {
                    // Does the same bookkeeping as on success, then rethrows the original
                    // Throwable so FutureTask reports it from get as an ExecutionException.
                    try {
                        target.getStore().lock(target.getId());
                        target.startWork();
                        target.addFlags(268435456);
                        // Only when config carries none of the bits in mask 3 are the book context
                        // reset and the flags on both objects changed.
                        if (!config.hasAnyFlag(3)) {
                            target.setBookContext(BookContext.NORMAL);
                            config.addFlags(1);
                            target.addFlags(8);
                            config.clearFlags(240);
                            config.addFlags(64);
                            target.addFlags(64);
                        }
                        target.finishWork();
                    } catch (Throwable ignore) {
                    } finally {
                        target.getStore().unlock(target.getId());
                        target.getStore().save(target);
                    }
                    throw t;
                }
                try {
                    target.getStore().lock(target.getId());
                    target.startWork();
                    target.addFlags(268435456);
                    if (!config.hasAnyFlag(3)) {
                        target.setBookContext(BookContext.NORMAL);
                        config.addFlags(1);
                        target.addFlags(8);
                        config.clearFlags(240);
                        config.addFlags(64);
                        target.addFlags(64);
                    }
                    target.finishWork();
                } catch (Throwable ignore) {
                } finally {
                    target.getStore().unlock(target.getId());
                    target.getStore().save(target);
                }
                return null;
            }
        });
    }

    /**
     * Blocks until run finishes; after a cancel this throws CancellationException instead of
     * returning null.
     */
    public Void await() throws InterruptedException, ExecutionException {
        return task.get();
    }

    public Void await(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return task.get(timeout, unit);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public Void get() throws ExecutionException, InterruptedException {
        return await();
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return await(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isDone() {
        return task.isDone();
    }

    /**
     * Runs the body on the calling thread; a second call, or a call after cancel, does nothing.
     */
    @Override
    public void run() {
        task.run();
    }
}
