package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.api.book.AudioDetail;
import app.books.main.ui.pdf.chapter.ChapterListBuilder;
import app.book.model.AbstractBookState;
import app.book.model.PageRange;
import app.book.model.PageResult;
import app.privacy.AppLaunch;
import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.ChapterInfo;
import app.reader.core.store.api.FictionDetail;
import app.reader.res.AppResources;
import framework.page.PageHost;

/** A store book's chapter page: its state over the reader's pages, its errors and its paywall. */
@RunWith(RobolectricTestRunner.class)
public class ChapterStateTest {

    /** The reader of a store serial (as the shelf adds it from the store's detail). */
    private static EpubRenderer serialReader(Activity activity, String uuid) {
        // One chapter, id "101", priced 15, in a book priced 30 that is on sale. addBook turns
        // this detail into a serial.
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new BookInfo();
        detail.mFictionInfo.mBookUuid = uuid;
        detail.mFictionInfo.mPrice = 30;
        detail.mFictionInfo.mOnSale = true;
        ChapterInfo chapter = new ChapterInfo();
        chapter.mChapterId = "101";
        chapter.mPrice = 15;
        detail.mChapterInfo = new ChapterInfo[]{chapter};
        AbstractBookState serial = (AbstractBookState) PageRange.getInstance().addBook(new AudioDetail(detail));
        return new EpubRenderer(new PageHost(activity), serial, null);
    }

    /**
     * The serial's own document stops at the chapter cache's hidden file name, so the reader is
     * handed a text book's document for its page layout.
     */
    private static EpubRenderer reader(Activity activity, String uuid) throws Exception {
        EpubRenderer reader = serialReader(activity, uuid);
        File file = new File(activity.getFilesDir(), uuid + ".txt");
        Files.write(file.toPath(), "text".getBytes());
        // The serial's own document is replaced by the text file's document, so the pages can be
        // laid out.
        reader.document = (app.pdf.layout.page.PageRange) PageRange.getInstance().loadBook(file).openDocument(null, reader);
        return reader;
    }

    private static String tip(ChapterStateView state) {
        return ((TextView) state.findViewById(AppResources.IdRes.reading__chapter_error_view__tip)).getText().toString();
    }

    @Test
    public void anUnboughtChapterShowsItsPaywallOverTheReadersPages() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        EpubRenderer reader = reader(activity, "92001");
        ChapterStateView state = reader.getChapterStateView();
        // The state view lies over the reader's pages as a child of their frame.
        assertSame(reader.getPagesView().getPagesFrameView(), state.getParent());
        assertSame(reader, state.settings);
        // No page yet: the placeholder.
        state.setModel(null);
        // With no page, the status code is 0: the placeholder.
        assertEquals(0, state.getState().statusCode);

        // The store's offer for the chapter (its keys are hidden: no tip of its own) shows the paywall.
        state.getPendingResult().setValue(new JSONObject());
        state.setState(new PageResult(8));
        View tip = state.findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__tip);
        assertNotNull(tip);
        assertEquals(View.VISIBLE, ((View) tip.getParent()).getVisibility());
        // The tip is indented by two characters, as a page's paragraph.
        assertEquals("\u3000\u3000Buy to read on", ((TextView) tip).getText().toString());
        View action = state.findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__login_or_buy);
        // The sign-in-or-buy action stays hidden.
        assertEquals(View.GONE, action.getVisibility());
    }

    @Test
    public void thePaywallsBuyOpensThePurchaseDialogAndBuyingEndsUnpaid() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        EpubRenderer reader = serialReader(activity, "92004");
        // What the paywall's buy button calls (the button shows for a carrier's book: none comes into this app).
        ((ReaderController) reader.getChapterStateView().settings).buyChapter(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(AppResources.IdRes.store__fiction_purchase_view__purchase).performClick();
        // Tapping purchase closes the dialog; the latest dialog is then the waiting one.
        assertFalse(dialog.isShowing());
        Dialog wait = ShadowDialog.getLatestDialog();
        // Waits up to 400 rounds of a 20 ms sleep and 100 ms of looper clock for the waiting
        // dialog to close.
        for (int i = 0; i < 400 && wait.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The store's detail is refused: nothing is ordered or paid, the chapter stays unbought.
        assertFalse(wait.isShowing());
        // No chapter has become readable.
        assertTrue(reader.getPageInfo().getReadableChapters().isEmpty());
    }

    @Test
    public void aChaptersErrorsShowTheirMessageWithRetry() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ChapterStateView state = reader(activity, "92002").getChapterStateView();
        // The reader's error 1001 (a serial chapter's page) is shifted to 11001: the sign-in has expired.
        state.setState(new PageResult(11001));
        assertEquals("Your sign-in has expired: sign in again", tip(state));
        View error = (View) state.findViewById(AppResources.IdRes.reading__chapter_error_view__retry).getParent();
        assertEquals(View.VISIBLE, error.getVisibility());
        // Status 10: not on Wi-Fi.
        state.setState(new PageResult(10));
        assertEquals("Not on Wi-Fi: the chapter is not downloaded", tip(state));
        state.setState(new PageResult(12003));
        // For 12003 the message shows the final 3.
        assertEquals("Server error: 3", tip(state));
        // No offer from the store (it failed): the network error.
        state.getPendingResult().setValue(null);
        state.setState(new PageResult(8));
        assertEquals("Network error: tap to try again", tip(state));
    }

    @Test
    public void thePaywallsPanelIsBuiltFromTheStoresItemsAndAnUnknownTypeIsText() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ChapterStateView state = reader(activity, "92003").getChapterStateView();
        // The items' keys are hidden: each item's one value (under "") is its type.
        JSONArray items = new JSONArray("[{\"\": \"button\"}, {\"\": \"checkbox\"}, {\"\": \"text\"}, {\"\": \"poll\"}]");
        LinearLayout panel = new LinearLayout(activity);
        String last = new ChapterListBuilder(state.getContext(), state).buildChapterList(items, panel, 0xff666666, "92003", 0);
        assertEquals(4, panel.getChildCount());
        assertEquals(Button.class, panel.getChildAt(0).getClass());
        assertEquals(CheckBox.class, panel.getChildAt(1).getClass());
        assertEquals(TextView.class, panel.getChildAt(2).getClass());
        assertEquals(TextView.class, panel.getChildAt(3).getClass());
        // The unknown type is built as a clickable TextView.
        assertTrue(panel.getChildAt(3).isClickable());
        // The builder returns the type of the last item it built.
        assertEquals("poll", last);
    }
}
