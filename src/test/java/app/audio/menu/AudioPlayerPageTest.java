/*
 * Robolectric tests of the audio player page and its helpers. Each test launches the app and
 * creates audio books through AudioBooks.create. It then opens them through PageLauncher.openPage
 * with 9, through the shelf, or by calling the callbacks directly. Several openings are expected
 * to throw StringIndexOutOfBoundsException part way, and the tests check the state reached before
 * the throw. AudioPlayerPage.sAudioController holds the open page and is reset after each test.
 */
package app.audio.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.BookInfo;
import app.audio.playback.MediaPlaybackController;
import app.book.model.AudioBooks;
import app.book.model.CloudChapterBook;
import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.store.payment.PageLauncher;
import framework.page.FeatureHost;

/** The audio book's player page, opened from the started app through the store's page launcher. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPageTest {
    @After
    public void tearDown() {
        // Clears the static page so that a page from one test is not reused by the next.
        AudioPlayerPage.sAudioController = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app with consent given and returns its MainController, found as the
     * ReaderFeature.
     */
    private static MainController launch() {
        Activity activity = AppLaunch.launchAndAgree().get();
        return (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
    }

    @Test
    public void anAudioBookOpensThePlayerAsAPopupUntilTheHiddenColourAndAnEmptyUrlOpensNothing() {
        MainController main = launch();
        PageLauncher.openPage(main.getPageHost(), 9, "", null);
        assertNull(AudioPlayerPage.sAudioController);

        // Book 81001 gets two chapter URLs.
        AudioBooks.create("81001", "", "http://localhost/1.mp3", "http://localhost/2.mp3");
        // the page is shown and opens the shelf's book: its header takes the book, then the shelf
        // button's colour is parsed from a hidden string, which stops the opening there
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> PageLauncher.openPage(main.getPageHost(), 9, "81001", null));
        // The page is already stored in the static field and attached before the exception is
        // thrown.
        AudioPlayerPage page = AudioPlayerPage.sAudioController;
        assertNotNull(page);
        assertTrue(page.isAttached());
        assertEquals("An audio book",
                ((TextView) page.findViewById(IdRes.audio__audio_player_view__title)).getText().toString());
        // the same book again is the same page
        assertSame(page, AudioPlayerPage.open(main.getPageHost(), "81001", null));
    }

    @Test
    public void thePageOpenedAgainAfterClosingWhileNotPlayingListensToThePlayerAgain() throws Exception {
        MainController main = launch();
        AudioBooks.create("81006", "", "http://localhost/1.mp3");
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> PageLauncher.openPage(main.getPageHost(), 9, "81006", null));
        AudioPlayerPage page = AudioPlayerPage.sAudioController;
        // Reads the controller singleton's private listener field by reflection to see whether a
        // page is registered with the player.
        Field listener = MediaPlaybackController.class.getDeclaredField("listener");
        listener.setAccessible(true);
        assertNotNull(listener.get(MediaPlaybackController.getInstance()));

        // taken away while nothing plays, up to its media session, which a hidden tag leaves unmade here
        assertThrows(NullPointerException.class, () -> page.getParent().removeSubController(page));
        assertFalse(page.isAttached());
        // The page's listener was cleared before the exception.
        assertNull(listener.get(MediaPlaybackController.getInstance()));
        // A second removal is expected to return normally.
        page.getParent().removeSubController(page);

        assertThrows(StringIndexOutOfBoundsException.class,
                () -> PageLauncher.openPage(main.getPageHost(), 9, "81006", null));
        // Opening the same book again reuses the same page instance, attaches it again and
        // registers its listener again.
        assertSame(page, AudioPlayerPage.sAudioController);
        assertTrue(page.isAttached());
        assertNotNull(listener.get(MediaPlaybackController.getInstance()));
    }

    @Test
    public void anAudioBookFromTheShelfOpensInThePlayerNotTheReader() {
        MainController main = launch();
        CloudChapterBook book = AudioBooks.create("81004", "", "http://localhost/1.mp3");
        // up to the same hidden colour as from the store
        assertThrows(StringIndexOutOfBoundsException.class, () -> main.openBook(book));
        assertTrue(AudioPlayerPage.sAudioController.isAttached());
        // The home page stays attached, so the player is opened over it.
        assertTrue(main.getHome().isAttached());
    }

    @Test
    public void thePlayersTitleAndItsChapterMenuNameTheChapter() {
        MainController main = launch();
        CloudChapterBook book = AudioBooks.create("81005", "", "http://localhost/1.mp3");
        AudioPlayerPage page = new AudioPlayerPage(main.getPageHost());
        // the opened book fills the header up to the shelf button's hidden colour
        assertThrows(StringIndexOutOfBoundsException.class, () -> new BookOpenCallback(page, book).onSucceeded());
        assertEquals("Chapter 1", page.mTitleView.getText().toString());

        ChapterMenuAdapter adapter = new ChapterMenuAdapter(page, book);
        // reload is called before getView so that the adapter has the book's chapters.
        adapter.reload();
        View row = LayoutInflater.from(page.getContext()).inflate(LayoutIds.audio__audio_player_view__menu_item_view, null);
        // the row is named, then its colour is a hidden one too
        assertThrows(StringIndexOutOfBoundsException.class, () -> adapter.getView(0, row, null));
        assertEquals("Chapter 1", ((TextView) row.findViewById(IdRes.audio__audio_player_view__menu_item_view__chapter_name)).getText().toString());
    }

    @Test
    public void aChapterIsPlayableWhenFreeOrBoughtAloneOrWithTheWholeBook() {
        launch();
        CloudChapterBook book = AudioBooks.create("81002", "", "http://localhost/1.mp3", "http://localhost/2.mp3");
        // getOrDefault(true) returning false shows the state is set to false for chapter 0; index
        // 5 is beyond the two chapters and is left unset.
        assertFalse(book.chapterPurchaseState(0).getOrDefault(true));
        assertFalse(book.chapterPurchaseState(5).isSet());

        BookInfo bought = new BookInfo();
        bought.mBookUuid = "81002";
        bought.mPaidChapterId = new String[]{"2"};
        // The reference is stored under the BookInfo's uuid, 81002; paid chapter id "2" makes
        // chapter index 1 bought, while index 0 stays unpaid.
        BookRegistry.getInstance().add(new PageRef(bought));
        assertFalse(book.chapterPurchaseState(0).getOrDefault(true));
        assertTrue(book.chapterPurchaseState(1).getOrDefault(false));
        assertFalse(book.isEntirePaid());

        // The BookInfo is changed after it was added, and the book's answers follow the change
        // without the reference being added again.
        bought.mEntire = true;
        assertTrue(book.isEntirePaid());
        assertTrue(book.chapterPurchaseState(0).getOrDefault(false));
    }

    @Test
    public void thePurchaseButtonLeavesAnUnboughtChapterUnpaid() {
        MainController main = launch();
        CloudChapterBook book = AudioBooks.create("81003", "", "http://localhost/1.mp3");
        AudioPlayerPage page = new AudioPlayerPage(main.getPageHost());

        // the consent is given: buying asks the store for the first unbought chapter's offer, which is refused
        new PurchaseClickListener(page, book).onClick(null);
        idle();
        // After the refused offer, no purchase controller is left on the page and chapter 0 is
        // still unpaid.
        assertNull(page.mAbkPurchaseController);
        assertFalse(book.chapterPurchaseState(0).getOrDefault(true));
    }
}
