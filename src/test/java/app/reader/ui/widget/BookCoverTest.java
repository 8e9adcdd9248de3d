/*
 * Each test drives the cover loader that BookCoverManager creates against a recording Target, then
 * plays a load failure through the listener the loader handed over, so each later step shows up as
 * the next entry in the recording. The badge test asks the manager for a book's overlay drawable
 * instead of loading anything. Books come from the PageRange singleton, either read from a file
 * written into the app's files folder or added as a store serial. Every test first calls start(),
 * which launches the app and makes sure a PrivilegeManager exists.
 */
package app.reader.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.AudioDetail;
import app.book.model.AbstractBookState;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.book.model.StatusInfo;
import app.cloud.books.PrivilegeManager;
import app.login.core.AccountManager;
import app.privacy.AppLaunch;
import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.FictionDetail;
import app.reader.res.AppResources.DrawableIds;
import reader.earlyaccess.EarlyAccessManager;

/** The covers that a shelf book is given: the steps its cover loader tries, and its badge. */
@RunWith(RobolectricTestRunner.class)
public class BookCoverTest {

    /** Records what the loader asks of the cover view. */
    private static class Target implements ImageTarget {
        /**
         * One entry per call the loader makes, in call order; the tests read entries by index, so
         * both the order and the wording of each entry matter.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * Kept so that a test can report a failed load itself, which moves the loader on to its
         * next step.
         */
        LoadListener listener;

        @Override public void setDefaultDrawable(Drawable drawable) { asked.add("default drawable"); }
        @Override public void setDefaultResource(int resId) { asked.add("default " + resId); }
        @Override public void setLoadListener(LoadListener listener) { this.listener = listener; }
        /**
         * Records only the request's fallback path, which is what separates the store-cover step
         * from the kept-cover step.
         */
        @Override public void loadCover(CoverRequest request) { asked.add("cover " + request.getFallbackPath()); }
        @Override public void loadUrl(String url) { asked.add("url " + url); }
    }

    private static Activity start() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // Installs a PrivilegeManager only when getInstance gives null, so one that already exists
        // is kept.
        if (PrivilegeManager.getInstance() == null) {
            PrivilegeManager.install(activity.getApplicationContext(), AccountManager.getInstance(), EarlyAccessManager.getInstance());
        }
        return activity;
    }

    /**
     * Writes the text as UTF-8 under the given name in the app's files folder and lets PageRange
     * turn that file into a book; the tests vary only the name and the first bytes.
     */
    private static BookItem loadFile(Activity activity, String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return PageRange.getInstance().loadBook(file);
    }

    private static AbstractBookState serial(String bookUuid) {
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new BookInfo();
        detail.mFictionInfo.mBookUuid = bookUuid;
        detail.mFictionInfo.mCoverUri = "http://localhost/covers/" + bookUuid + ".jpg";
        detail.mFictionInfo.mOnSale = true;
        return (AbstractBookState) PageRange.getInstance().addBook(new AudioDetail(detail));
    }

    @Test
    public void aStoreBooksLoaderTriesItsStoreCoverThenItsKeptCoverThenTheDefault() throws Exception {
        Activity activity = start();
        AbstractBookState book = serial("91001");
        Target target = new Target();

        BookCoverManager.getInstance(activity).createCoverLoader().setBook(book).loadInto(target);
        // The default resource is set before any load is asked for, so it is always entry 0.
        assertEquals("default " + DrawableIds.general__book_cover_view__duokan_cover, target.asked.get(0));
        assertEquals("cover http://localhost/covers/91001.jpg", target.asked.get(1));
        // The first failure sends the loader to the cover kept at the book's own cover path.
        target.listener.onImageFailed(target);
        assertEquals("cover " + book.getCoverPath(), target.asked.get(2));
        target.listener.onImageFailed(target);
        // The last step is loadUrl with an empty string, and the size check proves nothing is
        // asked after it.
        assertEquals("url ", target.asked.get(3));
        assertEquals(4, target.asked.size());
    }

    @Test
    public void aTextBookHasNoCoverToLoad() throws Exception {
        Activity activity = start();
        BookItem book = loadFile(activity, "plain.txt", "Text.\n");
        Target target = new Target();

        BookCoverManager.getInstance(activity).createCoverLoader().setBook(book).loadInto(target);
        // Entry 1 is already the empty url, so a text book gets no cover step between the default
        // and the end.
        assertEquals("url ", target.asked.get(1));
        assertNull(BookCoverManager.getInstance(activity).getBookCoverDrawable(book));
    }

    @Test
    public void aBookWithNoCoverPathToKeepItsDrawnCoverFallsBackToTheDefault() throws Exception {
        Activity activity = start();
        BookItem book = loadFile(activity, "drawn.pdf", "%PDF-1.4\n");
        Target target = new Target();

        BookCoverManager.getInstance(activity).createCoverLoader().setBook(book).setCoverPath(null)
                .setBitmapProvider(new BitmapProvider(activity)).loadInto(target);
        // The drawn cover is handled off the main thread, so this polls up to 100 times, 20 ms
        // each (about 2 s), running the main looper until the empty url shows up.
        for (int i = 0; i < 100 && !target.asked.contains("url "); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the last entry rather than a fixed index, since the number of steps before it is
        // not fixed here.
        assertEquals("url ", target.asked.get(target.asked.size() - 1));
    }

    @Test
    public void aTimeLimitedBookIsBadgedWhileItsTimeRunsAndOnceItRanOut() throws Exception {
        Activity activity = start();
        BookCoverManager covers = BookCoverManager.getInstance(activity);
        AbstractBookState running = serial("91002");
        // The time passed is now plus 3600000 ms, one hour ahead, so the time is still running and
        // the timing badge is expected.
        running.setDrmStatus(new StatusInfo(1, 1, "key", System.currentTimeMillis() + 3600000L));
        AbstractBookState over = serial("91003");
        // One second in the past, so the time has run out and the timeout badge is expected.
        over.setDrmStatus(new StatusInfo(1, 1, "key", System.currentTimeMillis() - 1000L));

        assertEquals(DrawableIds.general__book_cover_view__timing, shadowOf(covers.getBookCoverDrawable(running)).getCreatedFromResId());
        assertEquals(DrawableIds.general__book_cover_view__timeout, shadowOf(covers.getBookCoverDrawable(over)).getCreatedFromResId());
        // A serial with no DRM status set gets no badge drawable at all.
        assertNull(covers.getBookCoverDrawable(serial("91004")));
    }
}
