/*
 * Finds the shelf's PullDownView in a launched main activity and checks four things: its read-time
 * figure, the click that opens the reading-time page, its account-listener registration, and the
 * title a guest sees. The header and shown helpers are package-visible for other tests.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.login.core.AccountManager;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.domain.stats.ReadTimeTracker;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** The shelf tab's header (PullDownView): the time read, which opens the reading-time page. */
@RunWith(RobolectricTestRunner.class)
public class ShelfHeaderTest {

    /**
     * Returns the first PullDownView under the shelf page's content view, found with the helper in
     * ImportBooksTest.
     */
    static PullDownView header(Activity activity) {
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        return ImportBooksTest.all(shelf.getContentView(), PullDownView.class).get(0);
    }

    /**
     * Counts views in the whole window that match the text. With FIND_VIEWS_WITH_TEXT, a TextView
     * matches when its text contains the string, ignoring case.
     */
    static int shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    public void anHourReadShowsAsOneHourAndTheReadTimeOpensTheReadingTimePage() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "timed.txt");
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        // The tracker may already hold some time, so expected values add the hour to this starting
        // total.
        long before = ReadTimeTracker.getInstance().getTotalSeconds();
        ReadTimeTracker.getInstance().recordReading(book, 0, 3600);

        PullDownView header = header(activity);
        header.refreshReadTime();
        TextView time = (TextView) header.findViewById(R.id.bookshelf__bookshelf_pull_down_view__read_time);
        TextView unit = (TextView) header.findViewById(R.id.bookshelf__bookshelf_pull_down_view__read_unit);
        // Time shows in whole hours by integer division. From a total of 0, (0 + 3600) / 3600 = 1,
        // with the hour unit string.
        assertEquals(String.valueOf((before + 3600) / 3600), time.getText().toString());
        assertEquals(activity.getString(R.string.bookshelf__sign_in_view__hour), unit.getText().toString());

        header.findViewById(R.id.bookshelf__bookshelf_pull_down_view__read_time_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reading-time page's title appears once, and its total line uses the same hour count.
        assertEquals(1, shown(activity, activity.getString(R.string.bookshelf__reading_time_view__title)));
        assertTrue(shown(activity, activity.getString(R.string.bookshelf__reading_time_view__total, (before + 3600) / 3600)) == 1);
    }

    @Test
    public void aRefreshAddsNoSecondAccountListenerAndTheDetachedHeaderHearsNone() throws Exception {
        PullDownView header = header(AppLaunch.launchAndAgree().get());
        // Reads the AccountManager's private listener list by reflection to count registrations.
        java.lang.reflect.Field field = AccountManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(AccountManager.getInstance());
        int before = listeners.size();
        // Refreshing must not register the header a second time.
        header.refreshReadTime();
        assertEquals(before, listeners.size());
        ((ViewGroup) header.getParent()).removeView(header);
        assertEquals(before - 1, listeners.size());
    }

    @Test
    public void aGuestsHeaderShowsNoSignature() {
        Activity activity = AppLaunch.launchAndAgree().get();
        TextView title = (TextView) header(activity).findViewById(R.id.bookshelf__bookshelf_pull_down_view__event_title);
        // With no account signed in, the title shows the "signed" string resource.
        assertEquals(activity.getString(R.string.bookshelf__sign_in_view__signed), title.getText().toString());
    }
}
