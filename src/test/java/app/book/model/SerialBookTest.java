/*
 * Builds store serials on the shelf from a store detail (FictionDetail wrapped in AudioDetail). It
 * then checks what the shelf book reports about chapter prices, readability, VIP status, the free
 * countdown, discounts and changed details. Each test starts the app through start(), which also
 * installs the privilege manager that the VIP checks need. The detail helper gives three chapters
 * priced 0, 15 and 20, so only the first is free.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.AudioDetail;
import app.core.main.features.external.FreeCountdownChecker;
import app.cloud.books.PrivilegeManager;
import app.login.core.AccountManager;
import app.privacy.AppLaunch;
import reader.earlyaccess.EarlyAccessManager;
import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.ChapterInfo;
import app.reader.core.store.api.DiscountInfo;
import app.reader.core.store.api.FictionDetail;

/** A store serial put on the shelf from the store's detail of it: its chapters' prices, VIP terms, the free countdown. */
@RunWith(RobolectricTestRunner.class)
public class SerialBookTest {

    /**
     * Only id, title and price are set; the other chapter fields keep their defaults.
     */
    private static ChapterInfo chapter(String id, int price) {
        ChapterInfo chapter = new ChapterInfo();
        chapter.mChapterId = id;
        chapter.mTitle = "Chapter " + id;
        chapter.mPrice = price;
        return chapter;
    }

    /** The store's detail of a serial of owner 3 listing device 105, at 30 cents. */
    private static AudioDetail detail(String bookUuid, boolean vipFree) {
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new BookInfo();
        detail.mFictionInfo.mBookUuid = bookUuid;
        detail.mFictionInfo.mTitle = "A serial";
        detail.mFictionInfo.mPrice = 30;
        detail.mFictionInfo.mOnSale = true;
        // A fixed update time, so two details built alike compare as unchanged.
        detail.mFictionInfo.mUpdated = new java.util.Date(1700000000000L);
        detail.mFictionInfo.mIsVipFree = vipFree;
        detail.mChapterInfo = new ChapterInfo[]{chapter("101", 0), chapter("102", 15), chapter("103", 20)};
        detail.mOwner = 3;
        detail.mAuthDeviceList = Arrays.asList(105, 7);
        return new AudioDetail(detail);
    }

    /** Starts the app; the VIP checks need the privilege manager, which the cloud's start installs. */
    private static void start() throws Exception {
        android.app.Activity activity = AppLaunch.launchAndAgree().get();
        // Installs only when none exists yet, so a later start keeps the manager already in place.
        if (PrivilegeManager.getInstance() == null) {
            PrivilegeManager.install(activity.getApplicationContext(), AccountManager.getInstance(), EarlyAccessManager.getInstance());
        }
    }

    @Test
    public void aSerialFromTheStoresDetailKeepsItsChaptersAndPrices() throws Exception {
        start();
        // addBook returns the shelf's book, and findBook by uuid returns that same instance.
        BookItem book = PageRange.getInstance().addBook(detail("90001", false));

        assertTrue(book instanceof ChapterCache);
        assertSame(book, PageRange.getInstance().findBook("90001"));
        AbstractBookState serial = (AbstractBookState) book;
        assertEquals(3, serial.getChapterCount());
        assertEquals(0, serial.getChapterPrice(0));
        assertEquals(15, serial.getChapterPrice(1));
        assertEquals(20, serial.getChapterPrice(2));
        // Index 3 lies past the three chapters and gives price 0 instead of throwing.
        assertEquals(0, serial.getChapterPrice(3));
        assertEquals(1, serial.indexOfChapter("102"));
        assertTrue(serial.isSerial());
        assertTrue(serial.isPaid());
        assertFalse(serial.isVipFree());
        // Paid and not VIP free, so it counts as a free countdown book; the next test turns VIP
        // free on and it no longer does.
        assertTrue(new FreeCountdownChecker().isFreeCountdownBook(serial));
    }

    @Test
    public void aVipFreeSerialIsNoFreeCountdownBook() throws Exception {
        start();
        AbstractBookState serial = (AbstractBookState) PageRange.getInstance().addBook(detail("90002", true));

        assertTrue(serial.isVipFree());
        assertFalse(new FreeCountdownChecker().isFreeCountdownBook(serial));
    }

    @Test
    public void onlyFreeChaptersAreReadableUnboughtAndAChangedDetailIsToldApart() throws Exception {
        start();
        AbstractBookState serial = (AbstractBookState) PageRange.getInstance().addBook(detail("90003", false));

        // a paid chapter needs its purchase: unbought, only the free one is readable
        assertEquals(Arrays.asList("101"), serial.getReadableChapters());

        // A detail built the same way is not a change, while flipping the VIP flag is.
        assertFalse(serial.isBookChanged(detail("90003", false)));
        assertTrue(serial.isBookChanged(detail("90003", true)));
        AudioDetail longer = detail("90003", false);
        // Copying the table of contents to length 4 leaves a null slot, filled next with a fourth
        // chapter, which also counts as a change.
        longer.setToc(Arrays.copyOf(longer.getToc(), 4));
        longer.getToc()[3] = chapter("104", 20);
        assertTrue(serial.isBookChanged(longer));
    }

    @Test
    public void aDiscountOnTheDetailIsKeptWithTheSerial() throws Exception {
        start();
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new BookInfo();
        detail.mFictionInfo.mBookUuid = "90004";
        detail.mFictionInfo.mPrice = 30;
        detail.mFictionInfo.mOnSale = true;
        detail.mChapterInfo = new ChapterInfo[]{chapter("101", 15)};
        // The discount times are in seconds: the window runs from a minute ago to an hour ahead,
        // so it is active now.
        long now = System.currentTimeMillis() / 1000;
        detail.mDiscountInfo = new DiscountInfo[]{new DiscountInfo(new JSONObject()
                .put("chapter_id", "101").put("start_time", now - 60).put("end_time", now + 3600).put("discount", 50))};
        AbstractBookState serial = (AbstractBookState) PageRange.getInstance().addBook(new AudioDetail(detail));

        assertEquals(50, serial.getMaxDiscount());
        // The end time comes back in milliseconds: with now at 1000 s, (1000 + 3600) × 1000 =
        // 4600000.
        assertEquals((now + 3600) * 1000L, serial.getDiscountEndTime());
        assertEquals(1, serial.getDiscountNumber());
    }

    @Test
    public void aBatchKeepsItsRequestedChaptersAsTheirResultsComeIn() {
        // The batch is built from a list of two requested ids.
        AbstractBookState.PendingBatch batch = new AbstractBookState.PendingBatch(new LinkedList<>(Arrays.asList("101", "102")), null);
        batch.record("101", new PageResult(0));

        // Recording chapter 101's result keeps both ids but leaves only 102 remaining.
        assertEquals(Arrays.asList("101", "102"), batch.getIds());
        assertEquals(Arrays.asList("102"), batch.getRemaining());
    }
}
