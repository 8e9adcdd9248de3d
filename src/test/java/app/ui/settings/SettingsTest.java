package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.duokan.reader.ReaderEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.main.reader.common.config.personal.Settings;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** The settings list and its pages, from the main screen that the start shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainController main(Activity activity) {
        return (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
    }

    /** The settings list on the started main screen, as the personal tab's entry pushes it. */
    private static Activity openSettings() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        main.pushPage(new PersonalSettingsView(main.getPageHost()));
        idle();
        return activity;
    }

    private static View shown(Activity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private static void tap(Activity activity, int id) {
        shown(activity, id).performClick();
        idle();
    }

    @Test
    public void theSettingsListOpensEachPage() {
        Activity activity = openSettings();
        int[][] rows = {
                {R.id.personal__personal_settings_view__accounts, R.id.account_yingxiang},
                {R.id.personal__personal_settings_view__personalise, R.id.personal__personalise_ad},
                {R.id.personal__personal_settings_view__storage, R.id.personal__book_storage_view__content},
                {R.id.personal__personal_settings_view__about, R.id.general__about_view__current_version},
        };
        for (int[] row : rows) {
            assertNull(shown(activity, row[1]));
            tap(activity, row[0]);
            assertNotNull(shown(activity, row[1]));
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void eachPersonaliseToggleFlipsItsOwnSetting() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__personalise);
        assertTrue(shown(activity, R.id.personal__personalise_ad).isSelected());

        tap(activity, R.id.personal__personalise_ad);
        assertFalse(Settings.getInstance().isAdEnabled());
        assertTrue(Settings.getInstance().isRecommendEnabled());
        assertFalse(shown(activity, R.id.personal__personalise_ad).isSelected());

        tap(activity, R.id.personal__personalise_recommend);
        tap(activity, R.id.personal__personalise_ad);
        assertTrue(Settings.getInstance().isAdEnabled());
        assertFalse(Settings.getInstance().isRecommendEnabled());
        assertFalse(shown(activity, R.id.personal__personalise_recommend).isSelected());
    }

    @Test
    public void aStoragePickIsSavedAndSelectedWhenThePageOpensAgain() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__storage);
        ViewGroup rows = (ViewGroup) shown(activity, R.id.personal__book_storage_view__content);
        assertEquals(2, rows.getChildCount());
        // before any pick the phone's own storage is selected
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.personal__storage_item_view__select).getVisibility());
        assertNull(ReaderEnv.get().getSecondaryStorageDirectory());

        StorageSettingsPage.StorageItem second = (StorageSettingsPage.StorageItem) rows.getChildAt(1).getTag();
        rows.getChildAt(1).performClick();
        idle();
        assertEquals(second.path, ReaderEnv.get().getSecondaryStorageDirectory().getAbsolutePath());
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.personal__storage_item_view__select).getVisibility());

        activity.onBackPressed();
        idle();
        tap(activity, R.id.personal__personal_settings_view__storage);
        ViewGroup again = (ViewGroup) shown(activity, R.id.personal__book_storage_view__content);
        assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.personal__storage_item_view__select).getVisibility());
    }

    @Test
    public void aboutShowsTheUpdateOnlyWhenANewerVersionIsKnown() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__about);
        assertEquals(View.VISIBLE, shown(activity, R.id.general__about_view__already_latest).getVisibility());
        assertEquals(View.GONE, shown(activity, R.id.general__about_view__update).getVisibility());
        activity.onBackPressed();
        idle();

        ReaderEnv.get().setPrefInt(ReaderEnv.PrivatePref.GLOBAL, "new_version_code", ReaderEnv.get().getVersionCode() + 1);
        tap(activity, R.id.personal__personal_settings_view__about);
        assertEquals(View.GONE, shown(activity, R.id.general__about_view__already_latest).getVisibility());
        assertEquals(View.VISIBLE, shown(activity, R.id.general__about_view__update).getVisibility());
    }

    @Test
    public void aShelfStyleIsKeptOnlyWhenTheUserTakesIt() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        main.pushPage(new BookshelfStyleView(main.getPageHost()));
        idle();
        assertEquals(ReaderEnv.BookShelfType.Tradition, ReaderEnv.get().getBookShelfType());

        tap(activity, R.id.personal__bookshelf_style_view__second);
        tap(activity, R.id.personal__bookshelf_style_view__first);
        assertEquals(ReaderEnv.BookShelfType.Tradition, ReaderEnv.get().getBookShelfType());

        View take = shown(activity, R.id.personal__bookshelf_style_view__receive);
        tap(activity, R.id.personal__bookshelf_style_view__receive);
        assertEquals(ReaderEnv.BookShelfType.List, ReaderEnv.get().getBookShelfType());
        assertFalse(take.isClickable());
    }

    @Test
    public void theStyleMenuKeepsAPickAtOnceAndFlipsTheReadingProgress() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        main.showPopup(new BookshelfStyleView.Popup(main.getPageHost()));
        idle();
        View progress = shown(activity, R.id.personal__bookshelf_popup_style_view__show_read_progress);
        assertTrue(progress.isSelected());

        tap(activity, R.id.personal__bookshelf_popup_style_view__simple);
        assertEquals(ReaderEnv.BookShelfType.Simple, ReaderEnv.get().getBookShelfType());

        tap(activity, R.id.personal__bookshelf_popup_style_view__show_read_progress);
        assertEquals(ReaderEnv.BookshelfItemStyle.SIMPLE, ReaderEnv.get().getBookshelfItemStyle());
        assertFalse(progress.isSelected());
        tap(activity, R.id.personal__bookshelf_popup_style_view__show_read_progress);
        assertEquals(ReaderEnv.BookshelfItemStyle.TRADITIONAL, ReaderEnv.get().getBookshelfItemStyle());
    }
}
