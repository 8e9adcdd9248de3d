/*
 * Tests BookOrderService, the singleton that the shelf's PageRange also returns. It covers error
 * reports, note sync, ideas and their statistics, and the merging of NoteEntry objects. Without a
 * signed-in account, each call is expected to end in its failure callback. Asynchronous calls are
 * waited for with await, while note sync and idea submission must have failed by the time
 * AppLaunch.giveUpSignIn returns.
 */
package app.cloud.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.document.view.spread.EpubDocument;
import app.privacy.AppLaunch;

/** The cloud's service for a book's reader, as the shelf's database hands it on. */
@RunWith(RobolectricTestRunner.class)
public class BookOrderServiceTest {

    private static void await(List<String> events) throws Exception {
        // Polls up to 300 times at 50 ms, about 15 seconds, idling the main looper before each
        // sleep, and stops at the first event.
        for (int i = 0; i < 300 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void anErrorReportOnAShelfBookReportsTheNetworkError() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "report.txt");
        Files.write(file.toPath(), "A line with a typo.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        BookOrderService service = PageRange.getInstance().getOrderService();
        // PageRange hands on this same singleton rather than a service of its own.
        assertSame(BookOrderService.getInstance(), service);

        // A synchronized list, because the callback may add to it from another thread while the
        // test polls.
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        service.sendFeedback(book, EpubDocument.createPosition(0, 1, 2), "typo", "A typo", "teh", false,
                new BookOrderService.FeedbackCallback() {
                    @Override
                    public void onSuccess() {
                        events.add("sent");
                    }

                    @Override
                    public void onFailure(String error) {
                        events.add(error);
                    }
                });
        await(events);
        // Expects exactly one event, the app's network-error string, so onSuccess must not also
        // run.
        assertEquals(Arrays.asList(activity.getString(app.main.res.R.string.general__shared__network_error)), events);
    }

    @Test
    public void signedOutTheNoteSyncAndTheIdeasFailThroughTheirCallbacks() throws Exception {
        AppLaunch.launchAndAgree();
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        // The last argument is the cloud version, as the merge test shows with 3 and 7.
        final NoteEntry note = new NoteEntry(true, "A book", "cloud-1", "1", 3);
        BookOrderService.getInstance().syncAnnotations(note, BookOrderService.ConflictPolicy.MERGE, new BookOrderService.BookCallback() {
            @Override
            public void onProgressLoaded(NoteEntry n, NoteEntry result, String tag) {
                events.add("progress");
            }

            @Override
            public void onProgressLoaded(NoteEntry n, String error, String tag) {
                events.add("progress error");
            }

            @Override
            public void onSynced(NoteEntry n, NoteEntry result, String tag) {
                events.add("synced");
            }

            @Override
            public void onSynced(NoteEntry n, String error, String tag) {
                // Records the tag and whether the callback got back the same NoteEntry instance
                // that was passed in.
                events.add("sync error " + tag + " " + (n == note));
            }
        }, "tag");
        BookOrderService.getInstance().submitIdea("book-1", "An idea", new BookOrderService.FeedbackCallback() {
            @Override
            public void onSuccess() {
                events.add("idea");
            }

            @Override
            public void onFailure(String error) {
                events.add("idea error");
            }
        });
        AppLaunch.giveUpSignIn();
        // Checked without awaiting, so both failures have arrived by the time giveUpSignIn
        // returns, with sync first.
        assertEquals(Arrays.asList("sync error tag true", "idea error"), events);

        // Ideas' statistics need no account: the request is refused (its method is hidden).
        events.clear();
        BookOrderService.getInstance().fetchIdeaStats("book-1", 2, new ItemResultCallback() {
            @Override
            public void onFailed(String message) {
                events.add("stats error");
            }

            @Override
            public void onSucceeded(IdeaStats stats) {
                events.add("stats");
            }
        });
        await(events);
        assertEquals(Arrays.asList("stats error"), events);
    }

    /**
     * The annotation's position is PointLong(1, para, 0) and its modified time is the given
     * milliseconds; the creation time is always 0.
     */
    private static NoteAnnotation note(String id, long modified, long para) {
        return new NoteAnnotation(id, "book", "text", 0, new Date(0), new Date(modified), new PointLong(1, para, 0), null, "");
    }

    @Test
    public void mergingKeepsEachNoteOnceTheLaterChangedAndTheServersReadingPoint() {
        NoteEntry local = new NoteEntry(true, "A book", "cloud-1", "1", 3);
        local.setReadingProgress(new PointLong(1, 2, 3));
        NoteAnnotation kept = note("a", 100, 5);
        NoteAnnotation older = note("b", 100, 1);
        local.setAnnotations(new NoteAnnotation[]{kept, older});
        NoteEntry server = new NoteEntry(true, "A book", "cloud-1", "1", 7);
        NoteAnnotation newer = note("b", 200, 1);
        NoteAnnotation added = note("c", 50, 9);
        server.setAnnotations(new NoteAnnotation[]{note("a", 10, 5), newer, added});

        NoteEntry merged = local.merge(server);
        // Note a is kept from local (modified 100 against 10), b comes from the server (200
        // against 100), and c, found only on the server, is appended after them.
        assertArrayEquals(new NoteAnnotation[]{kept, newer, added}, merged.getAnnotations());
        // The merged version is the server's 7, not the local 3.
        assertEquals(7, merged.getCloudVersion());
        assertEquals(new PointLong(1, 2, 3), merged.getReadingProgress());
        server.setReadingProgress(new PointLong(4, 0, 0));
        // With no reading point on the server, the local (1, 2, 3) stays. Once the server has (4,
        // 0, 0), that one wins.
        assertEquals(new PointLong(4, 0, 0), local.merge(server).getReadingProgress());

        // Pushed notes come back in the order of their places in the book.
        List<NoteAnnotation> notes = new ArrayList<>(Arrays.asList(added, kept, newer));
        Collections.sort(notes, new AnnotationStartComparator(null));
        // The notes are sorted by the middle coordinate of their start: newer at 1, kept at 5,
        // added at 9.
        assertEquals(Arrays.asList(newer, kept, added), notes);
    }
}
