/*
 * Robolectric tests of the panel that a centre tap brings up while a text book's audio is read
 * along. The setup launches the main activity, then writes and opens a four-block book and waits
 * for its first page. It then puts the audio manager into the PlaybackBinder instance, registers a
 * one-minute track, maps the track onto the first page and starts it. Each test taps the page
 * centre and works the panel's buttons, and the teardown stops the audio.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.audio.playback.PlaybackBinder;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.pdf.layout.page.Range;
import app.reader.core.audio.model.PageItem;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.AudioSettingsMenu;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.res.AppResources;
import com.duokan.reader.DkApp;
import framework.page.FeatureHost;

/** The read-along audio's menu, shown by a centre tap over a text book opened on the main screen while its audio plays. */
@RunWith(RobolectricTestRunner.class)
public class ReadAlongMenuTest {
    private BookReaderView reader;
    private PlaybackBinder audio;
    /**
     * Range of the first laid-out page: the track is played against it, and the player must report
     * it as its current track.
     */
    private Range firstPage;

    @Before
    public void openBookAndPlayItsFirstPage() throws Exception {
        // A book opened while shared storage is unmounted is refused with a toast and gets no
        // reader, so this comes before openBook.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        StringBuilder text = new StringBuilder();
        // Each of the four blocks is a numbered line and then a line of 990 copies of one letter:
        // block 0 is "The quick fox number 0 jumps." and 990 a's, block 1 uses b's, and so on.
        for (int i = 0; i < 4; i++) {
            text.append("The quick fox number ").append(i).append(" jumps.\n").append(String.valueOf((char) ('a' + i)).repeat(990)).append('\n');
        }
        File file = new File(activity.getFilesDir(), "fox.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        reader = activity.getContentController().getReader();
        // Layout runs off the main thread, so the test polls until the first tile exists and is
        // ready before it reads the tile's range.
        ReaderTest.waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        firstPage = reader.getCurrentTile().getRange();

        // The audio service is looked up by a hidden name: the test hands it to the player (as AudioPlaybackTest does).
        audio = PlaybackBinder.getInstance();
        Field field = PlaybackBinder.class.getDeclaredField("audioManager");
        field.setAccessible(true);
        field.set(audio, DkApp.get().getSystemService(Context.AUDIO_SERVICE));
        // Robolectric's media player plays only data sources it has been told about; this one
        // lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/book/1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // One item links the file to the first page, so playing firstPage picks this file.
        audio.addItemGroup(new PageItem[]{new PageItem("/book/1.mp3", 0f, 30f, firstPage)}, 0, 1L);
        audio.play(firstPage, new Integer[]{0});
        // A second on, the player finds the page's part of the audio: the track read along.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Every test relies on this starting state: the audio is playing and tracking the first
        // page.
        assertTrue(audio.isPlaying());
        assertEquals(firstPage, audio.getCurrentTrack());
    }

    @After
    public void stopAudio() {
        // Stopping here keeps one test's playback from running into the next, since the binder
        // comes from getInstance and is not created for each test.
        audio.stop();
    }

    /**
     * ReaderTest.tap sends a down and an up at the centre of the pages frame and then idles the
     * main looper, so the panel is already shown when this returns.
     */
    private void centreTap() {
        View pages = reader.getPagesView().getPagesFrameView();
        ReaderTest.tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
    }

    /**
     * Looks up a view inside whichever panel is shown now; getShownPanel is dereferenced directly,
     * so a panel must be showing.
     */
    private View menuView(int id) {
        return reader.getShownPanel().getContentView().findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCentreTapWhileTheAudioPlaysShowsItsMenuWhosePauseStopsTheAudioAndHidesTheMenu() {
        centreTap();
        // While the audio plays, the centre tap shows the audio panel instead of the reading menu.
        assertFalse(reader.isMenuShowing());
        assertTrue(reader.getShownPanel() instanceof AudioSettingsMenu);
        menuView(AppResources.IdRes.reading__audio_settings_view__pause).performClick();
        assertFalse(audio.isPlaying());
        assertNull(reader.getShownPanel());
    }

    @Test
    public void theSynchronousButtonShowsAndSetsWhetherThePagesFollowTheAudio() {
        centreTap();
        View sync = menuView(AppResources.IdRes.reading__audio_settings_view__synchronous);
        // The button starts out selected because the reader follows the audio; each click flips
        // isSynchronous.
        assertTrue(sync.isSelected());
        sync.performClick();
        assertFalse(reader.isSynchronous());
        sync.performClick();
        assertTrue(reader.isSynchronous());
    }

    @Test
    public void rollbackHidesTheMenuThenShowsThePageBeingReadAlong() throws Exception {
        // Moving to page 1 leaves the page the audio is reading, which gives rollback a page to
        // return to.
        reader.nextPage();
        ReaderTest.waitFor(() -> reader.getCurrentPageIndex() == 1);
        centreTap();
        menuView(AppResources.IdRes.reading__audio_settings_view__rollback).performClick();
        assertNull(reader.getShownPanel());
        ReaderTest.waitFor(() -> reader.getCurrentPageIndex() == 0);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aPausedTrackStillGetsTheAudioMenuAndAStoppedOneTheReadingMenu() {
        // A suspended track still gets the audio panel; only after stop does the centre tap show
        // the reading menu with no panel.
        audio.suspend();
        centreTap();
        assertTrue(reader.getShownPanel() instanceof AudioSettingsMenu);
        // A tap beside the menu's bar hides it.
        reader.getShownPanel().getContentView().performClick();
        assertNull(reader.getShownPanel());

        audio.stop();
        centreTap();
        assertTrue(reader.isMenuShowing());
        assertNull(reader.getShownPanel());
    }
}
