/*
 * Robolectric tests of sharing through the personal centre's script bridge. A book or a text first
 * opens a dialog of platforms, and picking Weibo makes a ShareContent sub-page build its platform
 * dialog with the share text and book name filled in. setUp resets the privacy manager's singleton
 * so each test initialises it anew. personalCentre launches MainActivity, agrees to the launch
 * dialog, switches to the personal tab and takes the bridge from its web view. thirdShareDialog
 * then finds the platform dialog among the centre's sub-pages. The tests cover the text built from
 * title and authors, the sign-in failure toast once a connectivity service is found, and a
 * cancelled choice.
 */
package app.reader.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.share.ShareContent;
import account.share.ThirdShareDialog;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.privacy.PrivacyManager2;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;

/** Sharing a text or a store book to a platform: the choice of platforms, then the platform's dialog. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The private static instance is cleared by reflection, so init builds a new manager for
        // this test's application.
        java.lang.reflect.Field instance = PrivacyManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PrivacyManager2.init(com.duokan.reader.DkApp.get());
    }

    /**
     * Searches depth first for a TextView whose text equals the given string exactly. It returns
     * the first match in child order, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private PersonalPage personal;
    private MainActivity main;

    /** Launches, agrees, opens the personal tab and gives its centre's script bridge. */
    private PersonalCenterPage.PersonalCenterJsInterface personalCentre() {
        // The app is started from its own launch intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The dialog shown at launch must be agreed to before the home page is used.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainController.HomePage home = ((MainController) main.queryFeature(ReaderFeature.class)).getHome();
        find(home.getContentView(), context.getString(R.string.main__home__personal)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        personal = (PersonalPage) home.getCurrentPage();
        // The bridge is the object the centre's web view registered under WebPage.JS_BRIDGE.
        return (PersonalCenterPage.PersonalCenterJsInterface) shadowOf(personal.centerPage.getWebView())
                .getJavascriptInterface(app.store.search.WebPage.JS_BRIDGE);
    }

    /** The platform's dialog that the share opened. */
    private ThirdShareDialog thirdShareDialog() {
        // Only a ShareContent sub-page whose dialog is set counts. Null means no platform dialog
        // was built.
        for (framework.page.BasePage sub : personal.centerPage.getSubControllers()) {
            if (sub instanceof ShareContent && ((ShareContent) sub).getDialog() != null) {
                return ((ShareContent) sub).getDialog();
            }
        }
        return null;
    }

    /** Picks Weibo: its dialog sends at once, and the network check asks for a service by a hidden name, gets none and stops. */
    private void pickWeibo(Dialog choice) {
        View weibo = find(choice.getWindow().getDecorView(), context.getString(R.string.share_name_sina));
        // The option's label sits in a row, so the row is clicked. The throw is asserted, and the
        // test then goes on to check the dialogs left behind.
        assertThrows(NullPointerException.class, () -> ((View) weibo.getParent()).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog shareBook(String authors) throws Exception {
        // The bridge takes the book as a JSON string. authors is given as JSON array text, so a
        // test can pass one author or none.
        personalCentre().shareBook(new JSONObject().put("bookId", "b1").put("title", "Walden")
                .put("authors", new JSONArray(authors)).put("description", "A year by a pond").toString());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aStoreBookFromThePersonalCentreGoesToWeiboWhoseSendStopsWithoutANetwork() throws Exception {
        Dialog choice = shareBook("[\"H. D. Thoreau\"]");
        assertTrue(choice.isShowing());
        pickWeibo(choice);
        assertFalse(choice.isShowing());
        Dialog third = thirdShareDialog();
        assertNotNull(third);
        // The platform dialog was built and filled in but is not showing.
        assertFalse(third.isShowing());
        // With one author, the text is the quoted title followed by "by" and the author's name.
        assertEquals("I am reading \"Walden\" by H. D. Thoreau",
                ((EditText) third.findViewById(R.id.account__third_share_view__share_text)).getText().toString());
        assertEquals("Walden", ((TextView) third.findViewById(R.id.account__third_share_book_view__book_name)).getText().toString());
    }

    @Test
    public void aSendToWeiboWithoutItsTokenAsksForTheSignInWhichFailsWithoutWeibosApp() throws Exception {
        Dialog choice = shareBook("[\"H. D. Thoreau\"]");
        // the network check finds the connectivity service under its hidden name
        ShadowContextImpl base = Shadow.extract(main.getBaseContext());
        base.setSystemService("", main.getSystemService(Context.CONNECTIVITY_SERVICE));
        ((View) find(choice.getWindow().getDecorView(), context.getString(R.string.share_name_sina)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed sign-in surfaces only as the account_failed toast.
        assertEquals(context.getString(R.string.account_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBookWithoutAuthorsIsSharedByItsTitleAlone() throws Exception {
        pickWeibo(shareBook("[]"));
        assertEquals("I am reading \"Walden\"", ((EditText) thirdShareDialog()
                .findViewById(R.id.account__third_share_view__share_text)).getText().toString());
    }

    @Test
    public void cancellingTheChoiceSharesNothing() throws Exception {
        personalCentre().shareText(new JSONObject().put("content", "A line worth reading").toString());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        // Cancel closes the choice dialog, no later dialog replaces it, and no sub-page holds a
        // platform dialog.
        choice.findViewById(R.id.account__share_choice_view__cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(choice.isShowing());
        assertEquals(choice, ShadowDialog.getLatestDialog());
        assertNull(thirdShareDialog());
    }
}
