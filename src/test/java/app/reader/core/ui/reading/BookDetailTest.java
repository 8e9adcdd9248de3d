/*
 * Opens a small text book through the reader feature, then calls the store's detail handlers
 * against the live reader and checks what the reader keeps. Each handler gets the reader and one
 * shared counting callback, so the counter records how often the chain's next step ran. The main
 * looper is idled before each group of checks so that work posted to the main thread has run. The
 * three phases run in a fixed order: successes keep both details, an error clears both, and after
 * releaseResources new results are neither kept nor passed on.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.api.book.AudioDetail;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.store.api.BookDetail;
import app.reader.core.store.api.FictionDetail;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** The store's detail of an open book: kept and the next step run while the reader lives, dropped after. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {
    /**
     * Runs before the test so the activity launches with external storage reported as mounted.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void aDetailIsKeptWhileTheReaderLivesAnErrorClearsItAndAfterReleaseTheChainStops() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "detail.txt");
        Files.write(file.toPath(), "text".getBytes());
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(PageRange.getInstance().loadBook(file));
        BookReaderView reader = activity.getContentController().getReader();
        // One counter is shared by every handler, so the totals 2, 3 and 3 below show exactly
        // which calls went on to the next step.
        AtomicInteger steps = new AtomicInteger();
        Runnable next = steps::incrementAndGet;

        BookDetail detail = new BookDetail();
        // One success from each handler stores its detail on the reader and runs next once, which
        // gives the count of 2 checked below.
        new BookDetailHandler(reader, next).onFetchBookDetailOk(detail);
        AudioDetail audio = new AudioDetail(new FictionDetail());
        new AudioDetailHandler(reader, next).run(audio);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(detail, reader.getBookDetail());
        assertSame(audio, reader.getAudioDetail());
        assertEquals(2, steps.get());

        // The store failing clears what was kept, and the chain goes on.
        new BookDetailHandler(reader, next).onFetchBookDetailError("refused");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the book handler reported the error, yet the audio detail is cleared as well.
        assertNull(reader.getBookDetail());
        assertNull(reader.getAudioDetail());
        assertEquals(3, steps.get());

        // After release the same calls are ignored: a non-null detail is handed in but the
        // reader's stays null, and the counter stays at 3, so neither handler runs next.
        reader.releaseResources();
        new BookDetailHandler(reader, next).onFetchBookDetailOk(detail);
        new AudioDetailHandler(reader, next).run(audio);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reader.getBookDetail());
        assertEquals(3, steps.get());
    }
}
