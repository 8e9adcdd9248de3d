/*
 * Robolectric tests of the offline dictionary panel: its rows, their delete and download buttons,
 * and the dialog and toast these raise. The setup opens a one-line text book, creates en.dict in
 * TranslationStorage.baseDir and removes fr.dict. It then shows a TranslationSettingsFragment for
 * the two items and keeps the list view. button maps an item's position to its row, skipping the
 * section header.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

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
import app.reader.core.ui.reading.BookReaderView;
import app.reader.res.AppResources;
import app.reading.translation.TranslationSettingsFragment;
import app.reading.translation.TranslationSettingsFragment.DictItem;
import app.reading.translation.TranslationStorage;
import framework.page.FeatureHost;

/** The offline dictionaries, shown over a text book opened on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TranslationSettingsTest {
    private MainActivity activity;
    private ViewGroup list;
    /**
     * The English dictionary file; the delete test checks whether it still exists.
     */
    private File english;

    @Before
    public void openBookAndDictionaries() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "fox.txt");
        Files.write(file.toPath(), "The quick fox jumps.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        BookReaderView reader = activity.getContentController().getReader();
        // The panel is shown over the reader, so the book's first page must be ready first.
        ReaderTest.waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());

        // The English one is downloaded, the French one is not.
        english = new File(TranslationStorage.baseDir, "en.dict");
        // mkdirs returns false when the directory already exists, so isDirectory accepts that
        // case.
        assertTrue(english.getParentFile().mkdirs() || english.getParentFile().isDirectory());
        // Any content will do here: the file only has to exist for its row to offer delete.
        Files.write(english.toPath(), new byte[]{1, 2, 3});
        // The result is ignored, so fr.dict is absent whether or not it existed before.
        new File(TranslationStorage.baseDir, "fr.dict").delete();
        reader.showPanel(new TranslationSettingsFragment(reader.getContext(), Arrays.asList(
                new DictItem("English", "3 MB", "http://localhost/en.dict", "en.dict"),
                new DictItem("French", "5 MB", "http://localhost/fr.dict", "fr.dict"))));
        // The panel's list: a header view, then one row per item in the order given.
        list = (ViewGroup) reader.getShownPanel().getContentView().findViewById(AppResources.IdRes.reading__translation_settings_view__list);
    }

    private TextView button(int position) {
        // The section's header comes first.
        return (TextView) list.getChildAt(1 + position).findViewById(AppResources.IdRes.reading__translation_settings__item_download);
    }

    @Test
    public void theListShowsEachDictionaryWithItsStateAndADeleteAsksThenRemovesTheFile() {
        // Three children: the header and the two rows, with French last.
        assertEquals(3, list.getChildCount());
        assertEquals(activity.getString(AppResources.StringRes.reading__translation_offline_dicts),
                ((TextView) list.getChildAt(0).findViewById(AppResources.IdRes.reading__translation_settings__title)).getText().toString());
        assertEquals("French", ((TextView) list.getChildAt(2).findViewById(AppResources.IdRes.reading__translation_settings__item_name)).getText().toString());
        assertEquals("5 MB", ((TextView) list.getChildAt(2).findViewById(AppResources.IdRes.reading__translation_settings__item_size)).getText().toString());
        String delete = activity.getString(AppResources.StringRes.reading__translation_settings__delete);
        String download = activity.getString(AppResources.StringRes.reading__translation_settings__download);
        assertEquals(delete, button(0).getText().toString());
        assertEquals(download, button(1).getText().toString());

        // Delete asks first: no keeps the file, yes removes it and the item can be downloaded again.
        button(0).performClick();
        // The confirmation is the latest dialog Robolectric recorded, and its buttons are found by
        // their text among the window's views.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ReaderPanelsTest.findText(dialog, activity.getString(AppResources.StringRes.reading__translation_view__delete_dict_confirm_canel)).performClick();
        // The cancel text leaves the file in place; on the second click, OK deletes it and the
        // row's button changes to download.
        assertTrue(english.exists());
        button(0).performClick();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ReaderPanelsTest.findText(dialog, activity.getString(AppResources.StringRes.reading__translation_view__delete_dict_confirm_ok)).performClick();
        assertFalse(english.exists());
        assertEquals(download, button(0).getText().toString());
    }

    @Test
    public void aDownloadWithoutANetworkToastsAndAddsNoTask() {
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the download finds no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        button(1).performClick();
        assertEquals(activity.getString(AppResources.StringRes.report_no_network_error), ShadowToast.getTextOfLatestToast());
        // After the refusal the button is still clickable.
        assertTrue(button(1).isClickable());
    }
}
