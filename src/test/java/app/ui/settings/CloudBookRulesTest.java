/*
 * Checks BookActionType's states for an upload as DownloadManager stops, fails and restarts it. It
 * also checks BookFetcher's answers for two cloud files: one whose id is the path of a book loaded
 * on the shelf, and one whose path no file has. One listener records both results in call order,
 * so the order of the fetches fixes the expected list. The last lines check the action state for a
 * shelf book, for a null book and for a connecting CloudItem row.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.BookItem;
import app.book.model.ItemResult;
import app.book.model.PageRange;
import app.bookshelf.explorer.ActionInfo;
import app.bookshelf.explorer.BookActionType;
import app.bookshelf.explorer.BookActionType.ActionState;
import app.cache.store.Book;
import app.cache.store.DownloadTask;
import app.cache.store.ErrorInfo;
import app.core.reader.data.bookshelf.BookFetcher;
import app.core.reader.data.bookshelf.DownloadManager;
import app.reader.ui.widget.ChoiceDialog;

/** The cloud tab's rules: what an upload and a cloud file's book offer, and how a cloud file's book is fetched. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps a JSON book whose id is the given path; the first fetch passes a real shelf file's
     * path, the second a path no file has.
     */
    private static ItemResult cloudFile(String path, String name) throws Exception {
        return new ItemResult(new Book(new JSONObject().put("id", path).put("name", name)));
    }

    @Test
    public void anUploadIsStoppedWhileItGoesAndTakenUpAgainWhenStoppedOrFailed() {
        DownloadTask task = new DownloadTask("uploads", "a", "A", "/sdcard/a.txt", "", "a.txt", 0);
        // Adding the task is what puts it in the uploading state that infoFor reads straight
        // after.
        DownloadManager.get().add(task);
        assertEquals(ActionState.UPLOADING, BookActionType.infoFor(context, task).state);
        DownloadManager.get().cancel(task);
        ActionInfo paused = BookActionType.infoFor(context, task);
        // State and message are paired in one list so a single assertion checks both.
        assertEquals(Arrays.asList(ActionState.UPLOAD_PAUSED, "Upload paused"), Arrays.asList(paused.state, paused.message));
        // An error info, even one built from an empty JSON object, turns the stopped upload into a
        // failed one.
        task.setErrorInfo(new ErrorInfo(new JSONObject()));
        ActionInfo failed = BookActionType.infoFor(context, task);
        assertEquals(Arrays.asList(ActionState.UPLOAD_FAILED, "Upload failed"), Arrays.asList(failed.state, failed.message));
        // A restart takes the failed task back to UPLOADING, the same state as when it was first
        // added.
        DownloadManager.get().restartUpload(task, ChoiceDialog.Style.Default);
        assertEquals(ActionState.UPLOADING, BookActionType.infoFor(context, task).state);
    }

    @Test
    public void aCloudFileWhoseFileTheShelfHasIsItsBookElseAGuestIsAskedToSignIn() throws Exception {
        // A one-line text file in the app's files dir, so the shelf can load it as a real book.
        File local = new File(context.getFilesDir(), "here.txt");
        Files.write(local.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        BookItem onShelf = PageRange.getInstance().loadBook(local);
        // No looper is idled between the fetches and the assertion, so both callbacks must fire
        // during fetch, in call order.
        final List<Object> heard = new ArrayList<>();
        BookFetcher.ResultListener listener = new BookFetcher.ResultListener() {
            @Override
            public void onSuccess(BookItem book) {
                heard.add(book);
            }

            @Override
            public void onError(String message) {
                heard.add(message);
            }
        };
        BookFetcher fetcher = new BookFetcher(context, PageRange.getInstance());
        fetcher.fetch(cloudFile(local.getPath(), "here.txt"), listener);
        ItemResult elsewhere = cloudFile("/cloud/there.epub", "there.epub");
        fetcher.fetch(elsewhere, listener);
        assertEquals(Arrays.asList(onShelf, "Sign in to bring the book from your cloud"), heard);

        assertEquals(ActionState.READ, BookActionType.infoFor(context, onShelf).state);
        // A null book item maps to DOWNLOAD, the state offered when the shelf holds no book.
        assertEquals(ActionState.DOWNLOAD, BookActionType.infoFor(context, (BookItem) null).state);
        // Built with null as its second argument; setConnecting(true) alone is what turns kind()
        // into CONNECTING_SERVER.
        CloudItem row = new CloudItem(elsewhere, null);
        row.setConnecting(true);
        assertEquals(CloudItem.CloudKind.CONNECTING_SERVER, row.kind());
    }
}
