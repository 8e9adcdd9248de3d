/*
 * Covers buying a serial's chapters. getBuyableChapters is checked against a three-chapter source
 * with an expired VIP window: an unknown book yields no chapters, a book registered as entire
 * yields all of them, and a book with listed paid ids yields only the chapters those ids match.
 * The dialog test adds a two-chapter serial and opens the purchase dialog for chapter 1. It clicks
 * purchase and waits for the wait dialog to close, expecting no activity to start and only the
 * free chapter to be readable. The last test calls PendingItem.purchase directly and collects the
 * listener's error. settle gives background threads and the main looper time between steps.
 */
package app.store.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.book.AudioDetail;
import app.api.book.BookInfo;
import app.book.model.AbstractBookState;
import app.book.model.PageRange;
import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;
import app.cloud.books.PrivilegeManager;
import app.main.reader.domain.store.FictionService;
import app.privacy.AppLaunch;
import app.reader.core.store.api.FictionDetail;
import app.reader.core.ui.reading.ChapterPage;
import app.reader.core.store.api.ChapterInfo;
import app.reader.res.R;
import framework.page.PageHost;

/** Buying a serial's chapters: which chapters are bought, and the purchase dialog from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Forty rounds of a 20 ms sleep plus 100 ms of looper time come to about 0.8 s of real time
     * and 4 s of looper time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Chapter order i maps to the id "c" + i, so orders 0 to 2 give "c0", "c1" and "c2".
     */
    private static final PurchaseHelper.ChapterSource THREE_CHAPTERS = new PurchaseHelper.ChapterSource() {
        @Override
        public int getChapterCount() {
            return 3;
        }

        @Override
        public String getChapterId(int order) {
            return "c" + order;
        }
    };

    /**
     * Adds a book to the shared BookRegistry. Entire marks the whole book as bought, and paid
     * lists the ids of chapters bought one by one.
     */
    private static void register(String bookUuid, boolean entire, String... paid) {
        BookInfo info = new BookInfo();
        info.mBookUuid = bookUuid;
        info.mEntire = entire;
        info.mPaidChapterId = paid;
        BookRegistry.getInstance().add(new PageRef(info));
    }

    @Test
    public void theBoughtChaptersAreTheWholeBookOrTheListedOnesNotAnExpiredVipWindow() throws Exception {
        AppLaunch.launchAndAgree();
        // the VIP window ended a minute ago: it no longer counts
        PrivilegeManager.getInstance().getPrivilege().endTime = System.currentTimeMillis() - 60000;
        assertArrayEquals(new Integer[0], PurchaseHelper.getBuyableChapters("b0", true, THREE_CHAPTERS));
        register("b1", true);
        assertArrayEquals(new Integer[]{0, 1, 2}, PurchaseHelper.getBuyableChapters("b1", true, THREE_CHAPTERS));
        register("b2", false, "c2", "c0", "x");
        // Trace for the listed ids: "c2" is order 2 and "c0" is order 0, while "x" matches no
        // chapter and is dropped. The expected result keeps chapter order, 0 then 2, not the
        // list's order.
        assertArrayEquals(new Integer[]{0, 2}, PurchaseHelper.getBuyableChapters("b2", true, THREE_CHAPTERS));
    }

    /**
     * Builds an on-sale serial with free chapter "101" and chapter "102" priced 15. It adds the
     * serial to PageRange wrapped in an AudioDetail and returns the stored book state.
     */
    private static AbstractBookState serial() {
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new app.reader.core.store.api.BookInfo();
        detail.mFictionInfo.mBookUuid = "90010";
        detail.mFictionInfo.mTitle = "A serial";
        detail.mFictionInfo.mOnSale = true;
        ChapterInfo free = new ChapterInfo();
        free.mChapterId = "101";
        ChapterInfo paid = new ChapterInfo();
        paid.mChapterId = "102";
        paid.mTitle = "Chapter 102";
        paid.mPrice = 15;
        detail.mChapterInfo = new ChapterInfo[]{free, paid};
        detail.mOwner = 3;
        detail.mAuthDeviceList = Arrays.asList(105, 7);
        return (AbstractBookState) PageRange.getInstance().addBook(new AudioDetail(detail));
    }

    @Test
    public void buyingAChapterFromItsDialogEndsUnpaid() throws Exception {
        Activity main = AppLaunch.launchAndAgree().get();
        final AbstractBookState serial = serial();
        // Index 1 refers to the second chapter, "102", whose dialog shows the chapter prompt.
        ChapterPage page = ChapterPage.of(serial);
        PurchaseHelper.showPurchaseDialog(new PageHost(main), page, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.store__fiction_purchase_view__chapter_cmread_prompt).getVisibility());
        dialog.findViewById(R.id.store__fiction_purchase_view__purchase).performClick();
        assertFalse(dialog.isShowing());
        Dialog wait = ShadowDialog.getLatestDialog();
        // Runs at most ten settle rounds, stopping as soon as the wait dialog is no longer
        // showing.
        for (int i = 0; i < 10 && wait.isShowing(); i++) {
            settle();
        }
        // the store's detail is asked for first, and refused: nothing is ordered or paid
        assertFalse(wait.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Only the free chapter "101" is readable, so "102" was not added.
        assertEquals(List.of("101"), serial.getReadableChapters());
    }

    @Test
    public void aPurchaseWhoseOrderIsRefusedFailsAndSaysSo() throws Exception {
        Activity main = AppLaunch.launchAndAgree().get();
        // A copy-on-write list lets the listener add a message from whichever thread calls it
        // while the test reads the list.
        final List<String> heard = new CopyOnWriteArrayList<>();
        PendingItem.getInstance().purchase(new PageHost(main), new AudioDetail(new FictionDetail()), false,
                new String[]{"102"}, 0.15f, new FictionService.PurchaseListener() {
                    @Override
                    public void onPurchaseError(String message) {
                        heard.add(message);
                    }
                });
        settle();
        // Exactly one error message is expected, with this exact text.
        assertEquals(List.of("Could not create the order: network error"), heard);
    }
}
