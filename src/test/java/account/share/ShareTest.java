/*
 * Exercises the sharing controllers that a web page can start: LoadTask with a base64 picture, and
 * ShareChooserDialog without one. setUp resets the PrivacyManager2 singleton by reflection and
 * initialises it again. launchAndAgree starts MainActivity and accepts the consent dialog, and
 * open pushes a WebPage and activates the share controller under it. Heard records each callback
 * as a string, so a test can compare the exact sequence of results with localized texts. The tests
 * check the chooser intent the activity starts, the failure path for bad base64, and the cancel of
 * the Weibo dialog.
 */
package account.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.privacy.MainActivity;
import app.privacy.MainController;
import app.privacy.PrivacyManager2;
import app.reader.core.ui.ReaderFeature;
import app.store.search.WebPage;
import framework.page.FeatureHost;

/** Sharing a picture that a web page hands over (LoadTask) through the system's share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The static instance field is cleared by reflection before init, so the following init
        // call starts from an empty field rather than a manager left by an earlier test.
        java.lang.reflect.Field instance = PrivacyManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PrivacyManager2.init(com.duokan.reader.DkApp.get());
    }

    /**
     * Depth-first search by exact text: a matching TextView is returned before its children are
     * searched, then children in index order; null when none matches.
     */
    static View find(View view, String text) {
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

    private ActivityController<MainActivity> launchAndAgree() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Each callback appends its kind plus its argument. A test can then assert which callback ran,
     * with what message, and in what order.
     */
    private static final class Heard implements TextSelection.ShareResultListener {
        final List<String> said = new ArrayList<>();

        @Override
        public void onSucceed(String result) {
            said.add("ok " + result);
        }

        @Override
        public void onFailed(String reason) {
            said.add("failed " + reason);
        }

        @Override
        public void onCancelled(String cancelled) {
            said.add("cancelled " + cancelled);
        }
    }

    /** As a web page's script asks for it: the share runs under the page that shows. */
    private static WebPage open(MainController main, TextSelection share) {
        // The share controller is added as a sub-controller of the pushed page and then activated,
        // so it runs as part of that page.
        WebPage page = WebPage.create(main.getPageHost());
        main.pushPage(page);
        page.addSubController(share);
        page.activate(share);
        return page;
    }

    private static String png() {
        // A 4×4 ARGB bitmap is compressed to PNG at quality 100 and encoded as base64 without line
        // breaks, giving LoadTask a small picture that decodes.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void aBase64PictureGoesToTheShareSheetAndComingBackTellsTheCaller() throws Exception {
        ActivityController<MainActivity> controller = launchAndAgree();
        MainActivity activity = controller.get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        Heard heard = new Heard();
        // The fourth argument is the base64 picture and the fifth the share text; Heard receives
        // the outcome.
        open(main, new LoadTask(main.getPageHost(), "", null, png(), "A line worth reading", heard));
        shadowOf(Looper.getMainLooper()).idle();

        // The share sheet is an ACTION_CHOOSER intent that wraps the real send intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A line worth reading", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is written to a non-empty file whose URI travels as EXTRA_STREAM. No
        // callback has run yet, because the share finishes only when the activity comes back.
        assertTrue(new java.io.File(picture.getPath()).length() > 0);
        assertTrue(heard.said.isEmpty());

        // back from the other app: shared
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning to the activity through pause and resume is what the caller hears as a
        // successful share: exactly one success with the share_succeed text.
        assertEquals(List.of("ok " + context.getString(app.reader.res.R.string.share_succeed)), heard.said);
    }

    @Test
    public void aPictureThatIsNotBase64FailsWithoutSharing() {
        MainActivity activity = launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        Heard heard = new Heard();
        // The picture text has characters outside the base64 alphabet. Decoding fails, onFailed
        // gets the gen_bitmap_fail text, and no activity is started.
        open(main, new LoadTask(main.getPageHost(), "", null, "not*base64!", "text", heard));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed " + context.getString(app.reader.res.R.string.gen_bitmap_fail)), heard.said);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theChooserWithoutAPictureOpensTheWeiboDialogWhoseCancelTellsTheCaller() {
        MainActivity activity = launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        Heard heard = new Heard();
        // With an empty picture argument, the chooser opens ShareToWeiboDialog with the share text
        // filled in as the reason.
        open(main, new ShareChooserDialog(main.getPageHost(), "", "", "", "A book to read", "", heard));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog weibo = ShadowDialog.getLatestDialog();
        assertTrue(weibo instanceof ShareToWeiboDialog);
        assertEquals("A book to read", ((TextView) weibo.findViewById(
                app.reader.res.R.id.share__share_book_to_weibo_dialog_view__share_reason_edit)).getText().toString());

        // The dialog's cancel button reports onCancelled with the share_cancel text.
        weibo.findViewById(app.reader.res.R.id.account__third_share_view__cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancelled " + context.getString(app.reader.res.R.string.share_cancel)), heard.said);
    }
}
