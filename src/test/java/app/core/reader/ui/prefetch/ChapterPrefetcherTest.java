/*
 * Checks how a LoadCallback's result map updates a ChapterPrefetcher for a serial book of four
 * chapters. A status of 0 marks a chapter's name failed. Of the two chapters with status 1, only
 * 103 is marked failed, against a document that reports only page indices 0 and 1 as valid. Status
 * 2 keeps the result. After the run, the pending names are emptied and the change callback fires
 * once.
 */
package app.core.reader.ui.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.book.AudioDetail;
import app.book.model.AbstractBookState;
import app.book.model.PageRange;
import app.book.model.PageResult;
import app.privacy.AppLaunch;
import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.ChapterInfo;
import app.reader.core.store.api.FictionDetail;
import app.reader.core.ui.reading.PdfDocument;

/** The prefetch's record of a load: which names failed, which were kept. */
@RunWith(RobolectricTestRunner.class)
public class ChapterPrefetcherTest {

    private static ChapterInfo chapter(String id) {
        // Each chapter carries a price of 15, and the book is priced at 30 and on sale.
        ChapterInfo chapter = new ChapterInfo();
        chapter.mChapterId = id;
        chapter.mPrice = 15;
        return chapter;
    }

    @Test
    public void statusZeroFailsANameAndStatusOneOnlyAnInvalidPage() throws Exception {
        AppLaunch.launchAndAgree().get();
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new BookInfo();
        detail.mFictionInfo.mBookUuid = "91001";
        detail.mFictionInfo.mPrice = 30;
        detail.mFictionInfo.mOnSale = true;
        detail.mChapterInfo = new ChapterInfo[]{chapter("101"), chapter("102"), chapter("103"), chapter("104")};
        // PageRange registers the detail and returns the book state that the prefetcher and the
        // callback share.
        AbstractBookState serial = (AbstractBookState) PageRange.getInstance().addBook(new AudioDetail(detail));
        // a document of two valid pages: indices 0 and 1
        PdfDocument document = (PdfDocument) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PdfDocument.class}, (proxy, method, args) ->
                        method.getName().equals("isPageValid") ? (Long) args[0] < 2 : null);
        // A one-element array counts change notifications from inside the lambda.
        int[] changed = {0};
        ChapterPrefetcher prefetcher = new ChapterPrefetcher(document, serial, 2, () -> changed[0]++);
        // Filling pendingNames directly lets the test check that the callback removes every loaded
        // name.
        prefetcher.pendingNames.addAll(Arrays.asList("101", "102", "103", "104"));

        Map<String, PageResult> results = new HashMap<>();
        results.put("101", new PageResult(0));
        results.put("102", new PageResult(1));
        results.put("103", new PageResult(1));
        results.put("104", new PageResult(2));
        new LoadCallback(prefetcher, Arrays.asList("101", "102", "103", "104"), serial, document, null).run(results);
        // Work posted by the callback runs only when the main looper is drained.
        ShadowLooper.idleMainLooper();

        assertTrue(prefetcher.isFailed("101"));
        assertFalse(prefetcher.isFailed("102"));
        assertTrue(prefetcher.isFailed("103"));
        assertFalse(prefetcher.isFailed("104"));
        // A status-1 chapter that is not marked failed keeps no result.
        assertNull(prefetcher.getResult("102"));
        assertEquals(2, prefetcher.getResult("104").statusCode);
        assertTrue(prefetcher.pendingNames.isEmpty());
        // The whole batch of four results produces a single change notification.
        assertEquals(1, changed[0]);
    }
}
