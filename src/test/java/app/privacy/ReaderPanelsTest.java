/*
 * Drives the reader's menu panels end to end on Robolectric. Each test starts from the state
 * openBookAndMenu builds: a four-part text book opened through ReaderFeature, with its menu shown
 * by a centre tap. The test then clicks a menu button by id and checks the panel that
 * reader.getShownPanel returns, along with the reader state that panel changes. Controls inside
 * dialogs and panels are found by their visible label through findText. The text-to-speech tests
 * fake an installed engine with installVoice and finish its start-up by hand through the shadow's
 * init listener, and the main looper is idled or waited on wherever a result is posted rather than
 * applied at once.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.AnimationType;
import app.reader.core.store.api.BookInfo2;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.GiftPanel;
import app.reader.core.ui.reading.ReadingPrefsView;
import app.reader.core.ui.reading.ReadingTheme;
import app.reader.core.ui.reading.ThemeSwatchView;
import app.reader.core.ui.reading.TtsMenuView;
import app.reader.core.ui.reading.TtsPlaybackService;
import app.reader.core.ui.reading.SendErrorView;
import app.reader.res.AppResources;
import app.store.payment.ChangeLogController;
import app.reader.ui.widget.LoadState;
import framework.page.FeatureHost;

/** The reader's panels, each opened from the menu of a text book opened on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPanelsTest {
    private MainActivity activity;
    private BookReaderView reader;

    /**
     * Runs before every test and leaves the menu showing, which menuButton needs;
     * AppLaunch.launchAndAgree yields the activity that is cast to MainActivity.
     */
    @Before
    public void openBookAndMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = (MainActivity) AppLaunch.launchAndAgree().get();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Each pass writes a header line and a line of 990 letters; for i = 2 that is "The
            // quick fox number 2 jumps." followed by 990 'c's, so "fox" occurs once per part, and
            // the search test relies on the four parts landing on four pages, with page 2 starting
            // at that header.
            text.append("The quick fox number ").append(i).append(" jumps.\n").append(String.valueOf((char) ('a' + i)).repeat(990)).append('\n');
        }
        File file = new File(activity.getFilesDir(), "fox.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        reader = activity.getContentController().getReader();
        // Holds until the current tile exists and reports ready, since the tests read tile text
        // and tap the pages.
        ReaderTest.waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        View pages = reader.getPagesView().getPagesFrameView();
        // A tap at the centre of the pages frame brings up the menu; the assert makes every test
        // start with it showing.
        ReaderTest.tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        assertTrue(reader.isMenuShowing());
    }

    /**
     * Looks buttons up in the menu's content view, so it finds them only while the menu is shown;
     * an id that is not there gives null and the following click throws.
     */
    private View menuButton(int id) {
        return reader.getMenu().getContentView().findViewById(id);
    }

    @Test
    public void thePreferencesPanelSetsThePageAnimationThatTheReaderThenUses() {
        menuButton(AppResources.IdRes.reading__panel_buttons__prefs).performClick();
        assertTrue(reader.getShownPanel() instanceof ReadingPrefsView);
        View panel = reader.getShownPanel().getContentView();
        // Opening the animations row shows a dialog; its decor view is searched for the option
        // whose text matches the localized label, so option order does not matter.
        panel.findViewById(AppResources.IdRes.reading__reading_prefs_view__animations).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findText(sheet, activity.getString(AppResources.StringRes.reading__reading_prefs_view__anim_3d)).performClick();
        // The choice applies at once: the reader's getTouchHandler reports the type, the page
        // listener turns animation on, and the panel's name row shows the same label.
        assertEquals(AnimationType.THREE_DIMEN, reader.getTouchHandler());
        assertTrue(reader.getPageListener().isAnimated());
        assertEquals(activity.getString(AppResources.StringRes.reading__reading_prefs_view__anim_3d),
                ((TextView) panel.findViewById(AppResources.IdRes.reading__reading_prefs_view__anim_name)).getText().toString());

        // A second pass picks "none" and checks the reverse, with animation off, so the setting is
        // shown to work both ways.
        panel.findViewById(AppResources.IdRes.reading__reading_prefs_view__animations).performClick();
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findText(sheet, activity.getString(AppResources.StringRes.reading__reading_prefs_view__anim_none)).performClick();
        assertEquals(AnimationType.NONE, reader.getTouchHandler());
        assertFalse(reader.getPageListener().isAnimated());
    }

    @Test
    public void aThemePickedInTheThemePanelColoursTheReadersPages() {
        menuButton(AppResources.IdRes.reading__panel_buttons__theme).performClick();
        View panel = reader.getShownPanel().getContentView();
        android.view.ViewGroup firstBar = (android.view.ViewGroup) panel.findViewById(AppResources.IdRes.reading__reading_options_view__theme_bar_1);
        // Before any pick, swatch 1 of the first bar carries the selected state.
        assertTrue(firstBar.getChildAt(1).isSelected());
        // The third swatch of the first bar is the second theme.
        firstBar.getChildAt(2).performClick();
        // Picking swatch 2 sets getPageRenderer to THEME2 and moves the selected state from swatch
        // 1 to swatch 2.
        assertEquals(ReadingTheme.THEME2, reader.getPageRenderer());
        assertTrue(firstBar.getChildAt(2).isSelected());
        assertFalse(firstBar.getChildAt(1).isSelected());
        // The colour the animator gives for THEME2 must match both the pages frame's background
        // and the swatch's drawable; both are cast to ColorDrawable, so any other drawable type
        // fails the test with a cast error.
        int color = reader.getAnimator().getThemeColor(ReadingTheme.THEME2);
        assertEquals(color, ((android.graphics.drawable.ColorDrawable) reader.getPagesView().getPagesFrameView().getBackground()).getColor());
        assertEquals(color, ((android.graphics.drawable.ColorDrawable) ((ThemeSwatchView) firstBar.getChildAt(2)).getSwatch()).getColor());
    }

    @Test
    public void aFontPickedInTheFontPanelIsTheReadersChineseFont() throws Exception {
        File fonts = new File(activity.getFilesDir(), "fonts");
        // mkdirs returns true only when it creates the folder, so the test needs the fonts folder
        // to be absent at the start.
        assertTrue(fonts.mkdirs());
        File kai = new File(fonts, "\u6977\u4f53.ttf");
        // The file holds only four bytes; the panel lists it by its file name, as the next checks
        // show.
        Files.write(kai.toPath(), new byte[]{0, 1, 0, 0});
        menuButton(AppResources.IdRes.reading__panel_buttons__font).performClick();
        View panel = reader.getShownPanel().getContentView();
        android.view.ViewGroup list = (android.view.ViewGroup) panel.findViewById(AppResources.IdRes.reading__custom_font_list_view__list);
        // One font file gives one row, labelled with the file name without its .ttf extension, and
        // the system font row starts out selected.
        assertEquals(1, list.getChildCount());
        View item = list.getChildAt(0);
        assertEquals("\u6977\u4f53", ((TextView) item.findViewById(AppResources.IdRes.reading__custom_font_view__font_name)).getText().toString());
        View systemFont = panel.findViewById(AppResources.IdRes.reading__custom_font_list_view__default_panel);
        assertTrue(systemFont.findViewById(AppResources.IdRes.reading__custom_font_view__as_default).isSelected());

        // Tapping the row stores the font as a file URI in two places: the animator, and the
        // "chinese_font" key of the "reading_prefs" preferences, where mode 0 is MODE_PRIVATE. The
        // selection then moves from the system row to this row.
        item.performClick();
        String uri = android.net.Uri.fromFile(kai).toString();
        assertEquals(uri, reader.getAnimator().getChineseFont());
        assertEquals(uri, activity.getSharedPreferences("reading_prefs", 0).getString("chinese_font", null));
        assertTrue(item.findViewById(AppResources.IdRes.reading__custom_font_view__as_default).isSelected());
        assertFalse(systemFont.findViewById(AppResources.IdRes.reading__custom_font_view__as_default).isSelected());
    }

    @Test
    public void aSearchListsTheBooksHitsAndATapOnOneTurnsToItsPage() throws Exception {
        // Waits until paging has counted four pages, one per part, before searching.
        ReaderTest.waitFor(() -> reader.getPageCount() == 4);
        menuButton(AppResources.IdRes.reading__panel_buttons__search).performClick();
        View panel = reader.getShownPanel().getContentView();
        ((EditText) panel.findViewById(AppResources.IdRes.reading__search_text_view__input)).setText("fox");
        final LoadState hits = (LoadState) panel.findViewById(AppResources.IdRes.reading__search_text_view__result_list);
        // Holds until four hits exist and row 3 has a view, so every row the test reads is bound;
        // hit 2 belongs to the third part, and its snippet contains "fox number 2".
        ReaderTest.waitFor(() -> hits.getItemCount() == 4 && hits.getItemView(3) != null);
        TextView third = (TextView) hits.getItemView(2).findViewById(AppResources.IdRes.reading__search_result_item__snippet);
        assertTrue(third.getText().toString().contains("fox number 2"));

        // Tapping a hit closes the panel at once, but the page turn completes later, so the wait
        // checks for page index 2 and a ready tile starting with that part's header.
        hits.getItemView(2).performClick();
        assertNull(reader.getShownPanel());
        ReaderTest.waitFor(() -> reader.getCurrentPageIndex() == 2 && reader.getCurrentTile().isReady()
                && reader.getCurrentTile().getText().toString().startsWith("The quick fox number 2"));
    }

    /** A text-to-speech engine is installed, with a voice for simplified Chinese. */
    private void installVoice() {
        // Registers a system-flagged service that answers the standard text-to-speech service
        // intent, so the package manager reports an engine, and tells the shadow engine that
        // simplified Chinese is available.
        android.content.pm.ResolveInfo engine = new android.content.pm.ResolveInfo();
        engine.serviceInfo = new android.content.pm.ServiceInfo();
        engine.serviceInfo.packageName = "org.example.tts";
        engine.serviceInfo.name = "org.example.tts.Engine";
        engine.serviceInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        engine.serviceInfo.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.SIMPLIFIED_CHINESE);
    }

    @Test
    public void readingAloudSpeaksThePageThroughTheSystemsVoiceWhileThePlaybackServiceRuns() {
        installVoice();
        // Starting read-aloud closes the menu; idling the main looper runs the posted work, so the
        // TextToSpeech instance exists.
        menuButton(AppResources.IdRes.reading__panel_buttons__tts).performClick();
        assertFalse(reader.isMenuShowing());
        shadowOf(Looper.getMainLooper()).idle();
        android.speech.tts.TextToSpeech voice = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's service is bound: it answers that it is ready.
        shadowOf(voice).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // After a successful init and another idle, the last text spoken is the whole text of the
        // current tile.
        assertEquals(reader.getCurrentTile().getText().toString(), shadowOf(voice).getLastSpokenText());
        // startedOrStopped drains the application's record of started services, so this check
        // consumes those intents.
        org.robolectric.shadows.ShadowApplication app = shadowOf((android.app.Application) activity.getApplicationContext());
        assertTrue(startedOrStopped(app, true));
        // The voice has read the page to its end: reading stops, and the service with it.
        assertFalse(reader.getTtsManager().isSpeaking());
        assertTrue(startedOrStopped(app, false));
    }

    @Test
    public void readingAloudEndsWhenTheSystemsVoiceFailsToStart() {
        installVoice();
        menuButton(AppResources.IdRes.reading__panel_buttons__tts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading counts as speaking before the engine has answered; an ERROR from init must end
        // it once the looper runs.
        assertTrue(reader.getTtsManager().isSpeaking());
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(android.speech.tts.TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.getTtsManager().isSpeaking());
    }

    @Test
    public void aCentreTapWhileReadingAloudShowsTheReadAloudMenuWhichPausesSetsSpeedAndTimerAndStops() {
        installVoice();
        menuButton(AppResources.IdRes.reading__panel_buttons__tts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertTrue(reader.getTtsManager().isSpeaking());
        View pages = reader.getPagesView().getPagesFrameView();
        // While reading aloud, the same centre tap that opened the menu shows TtsMenuView instead
        // and pauses speech.
        ReaderTest.tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        assertFalse(reader.isMenuShowing());
        assertTrue(reader.getShownPanel() instanceof TtsMenuView);
        assertTrue(reader.getTtsManager().isPaused());
        View menu = reader.getShownPanel().getContentView();
        assertEquals("System voice", ((TextView) menu.findViewById(AppResources.IdRes.reading__tts_menu_view__default)).getText().toString());
        // Speeds run from 0.6 to 2 over the bar (the usual 1 is at 114 of 400); the timer: off, then 15 minutes a step.
        android.widget.SeekBar speed = menu.findViewById(AppResources.IdRes.reading__tts_menu_view__speed_bar);
        assertEquals(114, speed.getProgress());
        speed.setProgress(400);
        // setProgress does not call onStopTrackingTouch, so the test calls it to stand for the end
        // of a drag; the manager's speed changes only then, and progress 400 gives a speed of 2.0.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(2.0f, reader.getTtsManager().getSpeed(), 0.001f);
        android.widget.SeekBar timer = menu.findViewById(AppResources.IdRes.reading__tts_menu_view__timer_bar);
        assertEquals(0, timer.getProgress());
        timer.setProgress(100);
        shadowOf(timer).getOnSeekBarChangeListener().onStopTrackingTouch(timer);
        // Timer progress 100 gives 15 × 60 × 1000 = 900,000 ms; progress 0 turns the timer off at
        // 0 ms.
        assertEquals(15 * 60 * 1000, reader.getTtsManager().getTimerMillis());
        timer.setProgress(0);
        shadowOf(timer).getOnSeekBarChangeListener().onStopTrackingTouch(timer);
        assertEquals(0, reader.getTtsManager().getTimerMillis());
        // Other voices are picked in the system's voice settings.
        menu.findViewById(AppResources.IdRes.reading__tts_menu_view__other).performClick();
        // The click starts an activity with the system's TTS_SETTINGS action, read back from the
        // shadow's record of started activities.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // A tap beside the menu takes it away and the voice goes on; stop ends the reading.
        menu.performClick();
        assertNull(reader.getShownPanel());
        assertFalse(reader.getTtsManager().isPaused());
        // Tapping again reopens TtsMenuView because reading goes on; its stop button closes the
        // panel and ends speaking.
        ReaderTest.tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        reader.getShownPanel().getContentView().findViewById(AppResources.IdRes.reading__tts_menu_view__stop).performClick();
        assertNull(reader.getShownPanel());
        assertFalse(reader.getTtsManager().isSpeaking());
    }

    /**
     * Walks the queue of started services (started = true) or stopped services, removing each
     * intent it reads, and returns true at the first whose component class is TtsPlaybackService.
     * Intents without a component are skipped, and an empty queue gives false. Because intents are
     * consumed, a second call sees only those recorded later.
     */
    private static boolean startedOrStopped(org.robolectric.shadows.ShadowApplication app, boolean started) {
        for (android.content.Intent intent = started ? app.getNextStartedService() : app.getNextStoppedService(); intent != null;
                intent = started ? app.getNextStartedService() : app.getNextStoppedService()) {
            if (intent.getComponent() != null && TtsPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theErrorReportToastsOnEmptyTextAndSendsTextToTheFeedbackService() throws Exception {
        // The error-report button closes the menu and shows SendErrorView; the send button is
        // found by its label.
        menuButton(AppResources.IdRes.reading__panel_buttons__error).performClick();
        assertFalse(reader.isMenuShowing());
        assertTrue(reader.getShownPanel() instanceof SendErrorView);
        View panel = reader.getShownPanel().getContentView();
        EditText input = (EditText) panel.findViewById(AppResources.IdRes.reading__send_error_view__text);
        View sendButton = findText(panel, activity.getString(AppResources.StringRes.general__shared__send));

        // With empty text, send only shows the toast and stays enabled.
        sendButton.performClick();
        assertEquals(activity.getString(AppResources.StringRes.reading__send_error_view__toast), ShadowToast.getTextOfLatestToast());
        assertTrue(sendButton.isEnabled());

        input.setText("teh fox");
        sendButton.performClick();
        // With text, send disables the button while the report is in flight.
        assertFalse(sendButton.isEnabled());
        // The report reaches the feedback service, whose request is refused here: its error shows.
        String error = activity.getString(app.main.res.R.string.general__shared__network_error);
        // waitFor polls until the network-error toast appears, after which the button is enabled
        // again.
        ReaderTest.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sendButton.isEnabled());
    }

    @Test
    public void theMenuOffersTheChangeLogOfABookWhoseStoreInfoHasOne() throws Exception {
        View changeLog = menuButton(AppResources.IdRes.reading__gift_panel__change_log);
        // A book of the device's own: no store info, no change log.
        assertEquals(View.GONE, changeLog.getVisibility());
        // The menu's panel is a GiftPanel, and showBookInfo with store info decides whether the
        // change-log button shows.
        GiftPanel panel = (GiftPanel) reader.getMenu().getPanel();
        BookInfo2 info = new BookInfo2();
        info.mBookUuid = "b7";
        panel.showBookInfo(info);
        // A uuid alone is not enough: the button stays hidden until mHasChangeLog is true.
        assertEquals(View.GONE, changeLog.getVisibility());
        info.mHasChangeLog = true;
        panel.showBookInfo(info);
        assertEquals(View.VISIBLE, changeLog.getVisibility());
        // The click hides the menu and shows ChangeLogController as the reader's panel.
        changeLog.performClick();
        assertFalse(reader.isMenuShowing());
        // The change log shows over the reader's pages; its fetch is refused and it says so.
        assertTrue(reader.getShownPanel() instanceof ChangeLogController);
        View root = activity.getWindow().getDecorView();
        String error = activity.getString(AppResources.StringRes.general__shared__network_error);
        // Polls up to 400 times until the network-error text appears anywhere in the window. Each
        // pass sleeps 20 ms of real time and advances the main looper 200 ms, so the wait is at
        // most 8 s of real sleep and 80 s of looper time.
        for (int i = 0; i < 400 && findText(root, error) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        // findText ignores visibility, so isShown checks that the error and the change-log title
        // are really on screen; if the loop ran out, findText returns null and the call throws.
        assertTrue(findText(root, error).isShown());
        assertTrue(findText(root, activity.getString(AppResources.StringRes.store__change_log_view__title)).isShown());
    }

    /**
     * Searches depth first, pre-order, for the first TextView whose text equals the given text
     * exactly, trying a ViewGroup's children in index order; null means no match. Unlike the
     * search in TextSelectionTest, it does not check visibility and is not private.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
