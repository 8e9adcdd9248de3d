/*
 * Exercises several small shelf widgets under Robolectric, one test per widget: format-to-drawable
 * lookups, the download and upload prompt that appears only on a mobile network, the edit-mode
 * state of the action button, single-choice checking in a shared group, and the back handling of a
 * drop-down popup shown through the main controller. Dialog clicks, cancels and popup dismissals
 * reach their listeners through the main looper. So those tests idle the looper before they
 * assert.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.book.model.BookType;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.reader.ui.widget.ChoiceDialog;
import app.reader.ui.widget.PageContent;
import app.reader.util.CommonUtils;
import com.duokan.reader.ui.general.CheckableItem;
import framework.page.FeatureHost;

/** The shelf's widgets that the settings pages use: format art, the data-plan prompt, the action button, the drop-down menu, a single-choice group. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerWidgetsTest {
    /**
     * The application context is enough for lookups and views that need no window; the dialog and
     * popup tests build or launch a real Activity instead.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachFormatHasItsArtAndAnUnknownOneTheUnsupportedIcon() {
        // PDF and EPUB each map to their own drawable. SBK and ABK are expected to fall back to
        // the unsupported-book icon for both the icon and the cover lookup.
        assertEquals(R.drawable.general__shared__pdf_icon, BookFormatResources.getIconRes(BookType.PDF));
        assertEquals(R.drawable.general__shared__cover_epub, BookFormatResources.getCoverRes(BookType.EPUB));
        assertEquals(R.drawable.general__shared__unsupported_book_icon, BookFormatResources.getIconRes(BookType.SBK));
        assertEquals(R.drawable.general__shared__unsupported_book_icon, BookFormatResources.getCoverRes(BookType.ABK));
    }

    /**
     * Makes the shadowed connectivity service report a connected, available active network of the
     * given ConnectivityManager type, with subtype 0. The prompt code then sees either Wi-Fi or a
     * mobile data plan.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void aDownloadAsksOnlyOnADataPlan() {
        // Each callback is recorded as "confirmed style", so the order and content of the calls
        // can be compared as plain strings.
        final List<String> heard = new ArrayList<>();
        ChoiceDialog.ChoiceListener listener = new ChoiceDialog.ChoiceListener() {
            @Override
            public void onChoice(boolean confirmed, ChoiceDialog.Style policy) {
                heard.add(confirmed + " " + policy);
            }
        };
        // On Wi-Fi no dialog appears: the listener is called at once with true and the Default
        // style, even with the application context.
        network(ConnectivityManager.TYPE_WIFI);
        DataPlanPrompts.showDownloadPrompt(context, 2048, listener);
        assertEquals(Arrays.asList("true Default"), heard);

        network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network the prompt shows a dialog, which needs an Activity rather than the
        // application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataPlanPrompts.showDownloadPrompt(activity, 2048, listener);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message fills the data-plan string resource with the size formatted by
        // CommonUtils.formatFileSize(2048).
        assertEquals(context.getString(R.string.bookshelf__book__download_prompt_at_data_plan, CommonUtils.formatFileSize(2048)),
                shadowOf(prompt).getMessage().toString());
        // Confirming the dialog reports true with the Transfer style, which is the second recorded
        // entry.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("true Default", "true Transfer"), heard);

        // Cancelling the upload prompt, rather than pressing a button, reports false with Default.
        // It is entry 2 because two calls were already recorded.
        DataPlanPrompts.showUploadPrompt(activity, 0, listener);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false Default", heard.get(2));
    }

    @Test
    public void inEditModeTheButtonShowsItsCheckBoxInsteadOfItsLabel() {
        BookActionView action = new BookActionView(context, null);
        // Edit state with the flag true shows the check box checked and hides the label as
        // INVISIBLE, so its space is kept. The whole view is also disabled.
        action.setActionPaused(BookActionType.ActionState.EDIT, true);
        CheckBox check = (CheckBox) action.findViewById(R.id.bookshelf__book_action_view__edit);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue(check.isChecked());
        assertEquals(View.INVISIBLE, action.findViewById(R.id.bookshelf__book_action_view_v4__text).getVisibility());
        assertFalse(action.isEnabled());
    }

    @Test
    public void checkingAnItemOfASingleChoiceGroupUnchecksTheOneCheckedBefore() {
        // Both items join the same group. Checking the second one must clear the first, so at most
        // one item stays checked.
        PageContent<String> group = new PageContent<>();
        CheckableItem<String> first = new CheckableItem<>("first", group);
        CheckableItem<String> second = new CheckableItem<>("second", group);
        first.setChecked(true);
        second.setChecked(true);
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
    }

    @Test
    public void theMenuTakesBackOnlyOnceShownThenFadesAndCloses() {
        // launchAndAgree returns an activity past the consent step, and the popup needs the
        // MainController's page host.
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        MenuDownPopup menu = new MenuDownPopup(main.getPageHost());
        final List<String> closed = new ArrayList<>();
        menu.setDismissCallback(new Runnable() {
            @Override
            public void run() {
                closed.add("closed");
            }
        });
        main.showPopup(menu);
        // Idling lets the popup attach before back is tested.
        shadowOf(Looper.getMainLooper()).idle();

        // hidden: back is taken and nothing closes
        assertTrue(menu.requestBack());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isAttached());

        // Once the menu is visible, back still returns true but now starts closing. idleFor one
        // second lets the fade finish, so the popup detaches and the dismiss callback runs exactly
        // once.
        menu.setMenuVisible(true);
        assertTrue(menu.requestBack());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(menu.isAttached());
        assertEquals(Arrays.asList("closed"), closed);
    }
}
