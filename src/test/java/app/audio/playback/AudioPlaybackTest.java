/*
 * Drives audio playback end to end under Robolectric: the book player (MediaPlaybackController),
 * chapter downloads, the throttled stream that feeds the proxy, and the read-along binder from
 * PlaybackService. Each player is a shared singleton, and the tests depend on call order. The
 * audio service is injected before playing. Shadow media info is registered before a source is
 * opened. The main looper is then idled so queued prepare and play steps run. Only the loopback
 * HTTP server is per test; tearDown stops it.
 */
package app.audio.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.analytics.event.EventTracker;
import app.api.book.AppConfig;
import app.book.model.AudioBooks;
import app.book.model.CloudChapterBook;
import app.pdf.layout.page.BookItem;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.TextRange;
import app.privacy.AppLaunch;
import app.privacy.PrivacyManager2;
import app.reader.common.util.SingletonHolder;
import app.reader.core.audio.model.PageItem;

/** The audio books' playback, started with the app: the player, its downloads and proxy, and read-along. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Stays null unless a test starts a loopback server, so tearDown checks it before stopping.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A zero delay stops at once without waiting for open exchanges, freeing the port and
            // the server's thread before the next test.
            server.stop(0);
        }
    }

    /** The players look the audio service up by a hidden name; the test hands them the service. */
    private static void handAudioService(Object player) throws Exception {
        // getDeclaredField only sees fields declared on the runtime class itself, so a player
        // whose field sits in a superclass would make this throw NoSuchFieldException.
        Field field = player.getClass().getDeclaredField("audioManager");
        field.setAccessible(true);
        field.set(player, DkApp.get().getSystemService(Context.AUDIO_SERVICE));
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock; delayed tasks such as
        // a timer's still wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only state changes, in the order they arrive, so tests can compare the whole sequence
     * or just the last one.
     */
    static class Recorder implements PlaybackListener {
        final List<PlayState> states = new ArrayList<>();

        public void onPlayProgress(int percent) { }

        public void onStateChanged(PlayState state) { states.add(state); }

        public void onChapterChanged(int chapterIndex) { }

        public void onDownloadProgress(int percent) { }

        public void onError(PlayerError error) { }

        public void onQueueEnd(PlaybackQueue queue) { }

        public void onConfirmRequired(Runnable play) { }

        PlayState last() {
            // Throws IndexOutOfBoundsException if no state has been heard yet.
            return states.get(states.size() - 1);
        }
    }

    /** A book whose first chapter is downloaded, played by the app's player. */
    private static Recorder playDownloadedChapter() throws Exception {
        AppLaunch.launchAndAgree();
        CloudChapterBook book = AudioBooks.create("70001", "", "http://localhost/1.mp3");
        // The chapter with id "1" counts as downloaded when this file exists in the book's chapter
        // folder; its 512 zero bytes are never decoded.
        File file = new File(book.getChapterFolder(), "1");
        // The folder may not exist yet, and FileOutputStream fails with FileNotFoundException on a
        // missing parent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[512]);
        }
        // The shadow player only opens sources it has media info for; here 600000 is the duration
        // in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        // Must come before playBook, since playing needs the audio service that the player cannot
        // find on its own here.
        handAudioService(controller);
        Recorder recorder = new Recorder();
        controller.setListener(recorder);
        controller.playBook(book);
        // Lets the queued prepare and start run, so the recorder already holds PLAYING when the
        // helper returns.
        idle();
        return recorder;
    }

    @Test
    public void aDownloadedChapterPlays() throws Exception {
        Recorder recorder = playDownloadedChapter();

        // An exact list, so any extra or repeated state fails the test, not just a wrong final
        // one.
        assertEquals(Arrays.asList(PlayState.PREPARING, PlayState.PREPARED, PlayState.PLAYING), recorder.states);
        assertTrue(MediaPlaybackController.getInstance().isPlaying());
        assertEquals("70001", MediaPlaybackController.getInstance().getCurrentBook().getBookKey());
    }

    /** The sleep timer pauses when it runs out; losing the audio focus pauses too. */
    @Test
    public void aSleepTimerOrFocusLossPauses() throws Exception {
        Recorder recorder = playDownloadedChapter();
        MediaPlaybackController controller = MediaPlaybackController.getInstance();

        // 60000 ms. After 59 s the timer has not fired and play continues; 2 more seconds reach 61
        // s, past the mark, and it pauses.
        controller.setSleepTimer(60000);
        ShadowLooper.idleMainLooper(59, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(PlayState.PLAYING, recorder.last());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(PlayState.PAUSE, recorder.last());

        // Resume first, so the focus loss below starts from PLAYING and its PAUSE is new.
        controller.play();
        idle();
        assertEquals(PlayState.PLAYING, recorder.last());
        // Called directly with the value the system would pass on a permanent focus loss.
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertEquals(PlayState.PAUSE, recorder.last());
        assertTrue(controller.isPaused());
    }

    /** Playing another chapter reports the listen of the one that played, at the position it had reached. */
    @Test
    @SuppressWarnings("unchecked")
    public void switchingChaptersReportsTheListenAtItsPosition() throws Exception {
        playDownloadedChapter();
        final List<String> notes = new ArrayList<>();
        // The holder is a static field, hence get(null) below.
        Field holder = EventTracker.class.getDeclaredField("instanceHolder");
        holder.setAccessible(true);
        // the tracker's store is named by a hidden string, so the test names one and keeps the notes
        ReaderEnv env = new ReaderEnv() {
            // The store goes in an "events" folder under the usual database directory, away from
            // the app's own data.
            public File getDatabaseDirectory() { return new File(super.getDatabaseDirectory(), "events"); }
        };
        SingletonHolder<EventTracker> tracker = (SingletonHolder<EventTracker>) holder.get(null);
        // Overriding recordText catches each note in the list instead of storing it.
        tracker.set(new EventTracker(env, AppConfig.get(), PrivacyManager2.getInstance()) {
            public void recordText(String note) { notes.add(note); }
        });
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        // Five seconds of playing put the position at 5, which the reported note must end with.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        try {
            // Playing a queue of the same book at index 0 is enough to end the current listen. The
            // finally clears the holder even if play throws, so the overriding tracker does not
            // stay installed.
            controller.play(new PlaybackQueue.PlaybackQueueBuilder().book(controller.getCurrentBook()).index(0).build());
        } finally {
            tracker.set(null);
        }

        assertEquals(1, notes.size());
        // The note itself is the failure message, so a mismatch shows what was recorded; the
        // middle field is left unchecked.
        assertTrue(notes.get(0), notes.get(0).startsWith("0:listen 70001 1 ") && notes.get(0).endsWith(" 5"));
    }

    /** A chapter's file comes from its url (here a server on this machine) to its path in the book's folder. */
    @Test
    public void aChapterFromALoopbackServerLandsAtItsPath() throws Exception {
        // 20000 bytes of the value 7, so both the saved length and the content can be compared.
        final byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2.mp3", exchange -> {
            // The length is sent up front, so the client knows the body size.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppLaunch.launchAndAgree();
        CloudChapterBook book = AudioBooks.create("70002", "",
                "http://localhost:" + server.getAddress().getPort() + "/2.mp3");
        AtomicReference<CloudChapterBook.DownloadState> state = new AtomicReference<>();
        // The next line reads the state at once, so this relies on the callback having run before
        // loadChapters returns for a book with a store url.
        book.loadChapters(Arrays.asList("1"), false, result -> state.set((CloudChapterBook.DownloadState) result));
        CloudChapterBook.ChapterFile chapter = state.get().files.get("1");
        assertFalse(chapter.isDownloaded());

        AtomicInteger served = new AtomicInteger();
        // The callback counts how many times the download reports back; exactly once is expected.
        DownloadManager.getInstance().enqueue(new DownloadRequestBuilder().setChapterInfo(chapter)
                .setCallback(served::incrementAndGet).build());
        // The download runs on its own thread, so this polls real time in 20 ms steps for up to 10
        // s instead of idling the looper.
        for (long end = System.currentTimeMillis() + 10000; !chapter.isDownloaded() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        assertTrue(chapter.isDownloaded());
        // The chapter's recorded size must match the 20000 bytes the server sent.
        assertEquals(body.length, chapter.info.size);
        assertArrayEquals(body, Files.readAllBytes(new File(chapter.getFilePath()).toPath()));
        assertEquals(1, served.get());
    }

    /** A chapter that the store gives no url gets the partner's program url; a program the partner lacks sets the status. */
    @Test
    public void chaptersWithoutAStoreUrlTakeThePartnersUrls() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer matches contexts by prefix, so every path under /programs/44/ arrives here.
        // Only chapter 1's editions path gets 200 and the JSON; any other path gets 404, with -1
        // meaning no body.
        server.createContext("/programs/44/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/programs/44/1/editions");
            byte[] body = "{\"editions\":[{\"url\":[\"http://localhost/p1.mp3\"]}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        AppLaunch.launchAndAgree();
        app.privacy.PrivacyManager2.getInstance().agree();
        // Points the app's requests at the loopback server, so the partner lookups reach the
        // handler above.
        app.api.book.AppConfig.get().setBaseUrl("http://localhost:" + server.getAddress().getPort());
        // No store url is given, and "44" is the program id that the handler's paths use.
        CloudChapterBook book = AudioBooks.create("70004", "44", "", "");

        AtomicReference<CloudChapterBook.DownloadState> state = new AtomicReference<>();
        book.loadChapters(Arrays.asList("1", "2"), false, result -> state.set((CloudChapterBook.DownloadState) result));
        // Here the result comes later, so each turn also idles the main looper to let results
        // posted there arrive.
        for (long end = System.currentTimeMillis() + 10000; state.get() == null && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }

        // Chapter 1 takes the first url of the first edition in the JSON; chapter 2 keeps its
        // empty url, and its 404 becomes the load's status.
        assertEquals("http://localhost/p1.mp3", state.get().files.get("1").info.url);
        assertEquals("", state.get().files.get("2").info.url);
        assertEquals(404, state.get().status);
    }

    /** The proxy's read waits for a chapter's bytes to come, until the download is cancelled. */
    @Test
    public void cancellingStopsTheProxysWait() throws Exception {
        AppLaunch.launchAndAgree();
        CloudChapterBook book = AudioBooks.create("70003", "", "http://localhost/3.mp3");
        AtomicReference<CloudChapterBook.DownloadState> state = new AtomicReference<>();
        book.loadChapters(Arrays.asList("1"), false, result -> state.set((CloudChapterBook.DownloadState) result));
        // No download is enqueued; the request only serves as the thing the stream waits on and
        // that cancel ends.
        final DownloadRequest request = new DownloadRequestBuilder().setChapterInfo(state.get().files.get("1")).build();
        // The underlying stream holds only 10 bytes, fewer than the 50 asked for below.
        final InputStream proxied = new ThrottledInputStream(request, 100, new ByteArrayInputStream(new byte[10]));
        // -2 means the read has not returned yet, and -3 that it threw; either would fail the
        // final check.
        final AtomicInteger read = new AtomicInteger(-2);
        Thread reader = new Thread(() -> {
            try {
                read.set(proxied.read(new byte[50], 0, 50));
            } catch (Exception e) {
                read.set(-3);
            }
        });
        reader.start();
        // After 600 ms the reader is still blocked, showing the read waits rather than returning
        // the 10 bytes at once.
        reader.join(600);
        assertTrue(reader.isAlive());

        // Once cancelled, the read must return within 3 s with the 10 bytes that were there.
        request.cancel();
        reader.join(3000);
        assertFalse(reader.isAlive());
        assertEquals(10, read.get());
    }

    /** Read-along: the manifest's service gives the app's binder, which plays the audio (at url) of a text span. */
    private static PlaybackBinder playReadAlong(String url, final List<PlayState> states) throws Exception {
        AppLaunch.launchAndAgree();
        // An explicit intent; resolveService returning non-null shows the manifest declares the
        // service.
        Intent intent = new Intent(DkApp.get(), PlaybackService.class);
        assertNotNull(DkApp.get().getPackageManager().resolveService(intent, 0));
        PlaybackBinder binder = (PlaybackBinder) Robolectric.buildService(PlaybackService.class, intent).create().get()
                .onBind(intent);
        // onBind hands out the shared binder instance, not a new one per bind.
        assertSame(PlaybackBinder.getInstance(), binder);
        handAudioService(binder);
        // A 60000 ms source for the shadow player; without it the source could not be opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/book/1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        binder.addListener(new PlaybackBinder.Callback() {
            public void onStateChanged(PlayState state) { states.add(state); }

            public void onTrackChanged(Range range) { }

            public void onGroupFinished(int group) { }
        });
        // One item covering text from (0,0,0) to (0,5,0), played from the given url, in group 0.
        binder.addItemGroup(new PageItem[]{new PageItem(url, 0f, 30f,
                new TextRange(new BookItem(0, 0, 0), new BookItem(0, 5, 0)))}, 0, 1L);

        // The span (0,1,0) to (0,2,0) lies inside the item's range, so that item's audio is what
        // plays.
        binder.play(new TextRange(new BookItem(0, 1, 0), new BookItem(0, 2, 0)), new Integer[]{0});
        return binder;
    }

    @Test
    public void readAlongGoesFromPreparingToPlaying() throws Exception {
        List<PlayState> states = new ArrayList<>();
        PlaybackBinder binder = playReadAlong("/book/1.mp3", states);
        // Preparation completes only when the looper runs. Unlike the book player, no PREPARED
        // state is heard here.
        idle();

        assertEquals(Arrays.asList(PlayState.PREPARING, PlayState.PLAYING), states);
        assertTrue(binder.isPlaying());
        binder.stop();
    }

    /** Read-along paused (its menu's pause) while its audio prepares stays paused once the audio is ready, until resumed. */
    @Test
    public void readAlongPausedWhilePreparingStaysPaused() throws Exception {
        List<PlayState> states = new ArrayList<>();
        PlaybackBinder binder = playReadAlong("/book/1.mp3", states);
        // Suspending before the looper runs means the pause lands while still PREPARING.
        binder.suspend();
        idle();

        assertEquals(Arrays.asList(PlayState.PREPARING, PlayState.PAUSE), states);
        // No idle is needed: resume starts the already-prepared audio at once.
        binder.resume();
        assertTrue(binder.isPlaying());
        binder.stop();
    }

    /** Read-along of audio that can't be opened goes back to idle. */
    @Test
    public void readAlongOfAnUnopenableSourceGoesIdle() throws Exception {
        // The shadow player throws this IOException when that source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/book/2.mp3"), new java.io.IOException());
        List<PlayState> states = new ArrayList<>();
        PlaybackBinder binder = playReadAlong("/book/2.mp3", states);

        // No idle is needed: the failure to open already brings the state back to IDLE inside
        // play.
        assertEquals(Arrays.asList(PlayState.PREPARING, PlayState.IDLE), states);
        assertFalse(binder.isPlaying());
        binder.stop();
    }
}
