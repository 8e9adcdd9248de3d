/*
 * Tests the cloud shelf of bought books. It covers CloudBookManager's loads while signed out, the
 * in-memory BookCache and the gift handling of BookRef, the read history and deletion of
 * BookShelf, and the downloads of CloudDownloadManager. Outcomes are recorded as strings in order,
 * so each assertion checks both which callbacks ran and in what sequence. Calls that end without
 * waiting are checked right after AppLaunch.giveUpSignIn or right away, while refreshCloudBooks is
 * awaited.
 */
package app.cloud.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.PurchaseType;
import app.api.book.PurchasedBook;
import app.privacy.AppLaunch;
import app.reader.core.common.task.callback.CommentCallback;

/** The cloud shelf of bought books, as the app's start makes it. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookManagerTest {

    /**
     * Turns each callback into one event, "loaded" or "failed" followed by the code, so several
     * recorders can share one list.
     */
    private static CommentCallback<Void> recorder(final List<String> events) {
        return new CommentCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                events.add("loaded");
            }

            @Override
            public void onFailure(int code, String message) {
                events.add("failed " + code);
            }
        };
    }

    private static void await(List<String> events, int count) throws Exception {
        // Polls up to 200 times at 20 ms, about four seconds, until at least count events have
        // arrived.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void signedOutLoadingTheBoughtBooksFailsAndTheShelfIsEmpty() throws Exception {
        AppLaunch.launchAndAgree();
        CloudBookManager books = CloudBookManager.getInstance();
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        books.loadBooks(false, false, recorder(events));
        books.loadBooks(true, false, recorder(events));
        AppLaunch.giveUpSignIn();
        // Checked right after giveUpSignIn with no await, so both loads, whatever their flags,
        // have failed with code -1 in call order by then.
        assertEquals(Arrays.asList("failed -1", "failed -1"), events);

        // The shelf's own list reads back empty for nobody signed in; two callers share one load.
        events.clear();
        books.refreshCloudBooks(recorder(events));
        books.refreshCloudBooks(recorder(events));
        // Waits for two events, one for each callback passed in.
        await(events, 2);
        assertEquals(Arrays.asList("loaded", "loaded"), events);
        assertTrue(books.isCloudEmpty());
        assertTrue(books.getShelfBooks().isEmpty());
    }

    /**
     * Fills only the uuid, the two times and the hidden flag of a bare PurchasedBook.
     */
    private static BookRef book(String id, long purchased, long updated, boolean hidden) {
        PurchasedBook data = new PurchasedBook();
        data.mBookUuid = id;
        data.mPurchaseTime = purchased;
        data.mUpdateTime = updated;
        data.mIsHide = hidden;
        return new BookRef(data);
    }

    @Test
    public void theCacheSortsByTimeNewestFirstAndKeepsHiddenBooksApart() throws Exception {
        BookCache cache = new BookCache();
        BookRef first = book("a", 100, 5, false);
        BookRef second = book("b", 300, 1, true);
        BookRef third = book("c", 200, 9, false);
        cache.putBooks(Arrays.asList(first, second, third));
        // Sorted by update time, newest first: c (9), a (5), b (1). The hidden b is still
        // included.
        assertEquals(Arrays.asList(third, first, second), cache.getBooksSortedByUpdate());
        List<BookRef> byPurchase = new ArrayList<>(Arrays.asList(first, second, third));
        Collections.sort(byPurchase, new PurchaseTimeComparator());
        // Sorted by purchase time, newest first: b (300), c (200), a (100).
        assertEquals(Arrays.asList(second, third, first), byPurchase);
        assertEquals(Arrays.asList(second), cache.getHiddenBooksInCache());
        assertTrue(cache.isBookHidden("b"));
        // Of the three books only b is hidden, so two remain visible.
        assertEquals(2, cache.getVisibleBooks().size());

        // A gift book is marked given once; the short form keeps the record but not the gift.
        BookRef gift = book("g", 1, 1, false);
        gift.mBook.mType = PurchaseType.GIFT;
        gift.setRedeemMessage(new Gift());
        // markGifted reports true only on the first call; the second call returns false.
        assertTrue(gift.markGifted());
        assertEquals(false, gift.markGifted());
        // Built from a CorePropertiesJson parsed back from the JSON of one made from the gift, so
        // only what toJson writes survives. GIFTED below reflects the earlier markGifted.
        BookRef core = new BookRef(new BookRef.CorePropertiesJson(new BookRef.CorePropertiesJson(gift).toJson()));
        assertEquals("g", core.getBookUuid());
        assertEquals(PurchaseType.GIFTED, core.getBookSourceType());
        assertEquals(false, core.hasFullData());
        assertEquals(null, core.getRedeemMessage());
    }

    @Test
    public void signedOutTheReadHistoryAndItsDeletingFailThroughTheirCallbacks() {
        AppLaunch.launchAndAgree();
        final List<String> events = new ArrayList<>();
        BookShelf.getInstance().queryReadBooks(true, new BookShelf.ReadBooksListener() {
            @Override
            public void onLoaded(BookShelf.ReadRecord[] records, boolean bookCountLimited, boolean isCache) {
                events.add("loaded");
            }

            @Override
            public void onError(String error) {
                events.add("history error");
            }
        }, 0, 20);
        BookShelf.getInstance().deleteBook("book-1", new BookShelf.DeleteCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onSuccess() {
                events.add("deleted");
            }

            @Override
            public void onFailure(String error) {
                events.add("delete error");
            }
        });
        // A plain ArrayList and no wait, so both calls have reported before returning, and
        // deletion calls onStart before onFailure.
        assertEquals(Arrays.asList("history error", "start", "delete error"), events);
    }

    @Test
    public void signedOutABoughtBooksDownloadEndsInAnErrorAndIsNoLongerUnderWay() {
        AppLaunch.launchAndAgree();
        final List<String> events = new ArrayList<>();
        app.main.reader.ui.store.CloudDownloadManager downloads = app.main.reader.ui.store.CloudDownloadManager.getInstance();
        app.reader.core.store.api.BookDetail detail = new app.reader.core.store.api.BookDetail();
        detail.mBookInfo = new app.reader.core.store.api.BookInfo2();
        // The last argument is null. The listener below should see neither started nor canceled.
        downloads.downloadCloudBook("book-1", detail, new app.main.reader.ui.store.CloudDownloadManager.CloudDownloadListener() {
            @Override
            public void onDownloadCloudBookStarted() {
                events.add("started");
            }

            @Override
            public void onDownloadCloudBookError(String reason) {
                events.add("error");
            }

            @Override
            public void onDownloadCloudBookCanceled() {
                events.add("canceled");
            }
        }, null);
        AppLaunch.giveUpSignIn();
        // Only the error arrives, with no started event before it.
        assertEquals(Arrays.asList("error"), events);
        assertEquals(false, downloads.isDownloading("book-1"));
        // Afterwards the book is not under way, and BookOrderService has no book with that id.
        assertEquals(null, BookOrderService.getInstance().findBook("book-1"));
    }
}
