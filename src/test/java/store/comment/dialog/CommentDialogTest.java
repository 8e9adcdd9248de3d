/*
 * storePageBridge launches the app and pushes the comment launcher's store page built by
 * PageLauncher.createPage. It keeps the activity and page in static fields and returns the page's
 * script bridge, read through Robolectric's WebView shadow. The first test calls publishComment on
 * that bridge and works the JsonCommentDialog it shows. The other two build a PublishCommentDialog
 * on the stored activity and collect what it hands back through drafts::add. Buttons are found by
 * their labels, and each tap is followed by an idle main looper so that clicks and toasts finish
 * before the checks.
 */
package store.comment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.main.res.R;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.store.search.WebPage;
import framework.page.FeatureHost;

/** Writing a review: a store page's script asks for the comment dialog, which hands the draft back. */
@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest {

    /**
     * Same depth-first text search as in the other tests: the first TextView with exactly these
     * characters, or null.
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

    /**
     * The first WebView in pre-order, or null when the tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by storePageBridge and read after it, so each test calls it first; being static, each
     * call replaces the previous test's values.
     */
    private static Activity activity;
    private static WebPage page;

    /** The comment launcher's store page on the main screen, and its script bridge. */
    private static Object storePageBridge() {
        activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        page = (WebPage) PageLauncher.createPage(main.getPageHost(), 1, "b1");
        main.pushPage(page);
        idle();
        // The object the page registered on its WebView under WebPage.JS_BRIDGE; Robolectric's
        // shadow returns null if none was added.
        return shadowOf(webView(page.getContentView())).getJavascriptInterface(WebPage.JS_BRIDGE);
    }

    private static void tap(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        idle();
    }

    @Test
    public void aStorePageAsksForAReviewWhichNeedsAScoreAndGoesBackSubmitted() throws Exception {
        WebPage.JavascriptImpl bridge = (WebPage.JavascriptImpl) storePageBridge();
        // cancelText and submitText become the dialog's button labels, which is how tap later
        // finds "Close" and "Send".
        bridge.publishComment("{\"callbackId\":\"onReview\",\"hasRating\":true,\"hasTitle\":true,"
                + "\"headerTitle\":\"Review\",\"cancelText\":\"Close\",\"submitText\":\"Send\",\"content\":\"Good\"}");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof JsonCommentDialog && dialog.isShowing());
        WebView web = webView(page.getContentView());

        tap(dialog, "Send");
        // Send with no score set shows the rating_null toast and leaves the dialog open.
        assertEquals(activity.getString(R.string.store_comment__publish_comment_view__rating_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((ScoreBar) dialog.findViewById(R.id.store_comment__publish_comment_view__rating)).setScore(4);
        tap(dialog, "Send");
        assertFalse(dialog.isShowing());
        // the draft's JSON keys are hidden strings: all fields go under "", the last (the text) stays
        assertEquals("onReview(0,{\"\":\"Good\"})", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void closingTheDraftDialogReturnsTheDraftUnsubmittedAndTheTextIsCutAtTheLimit() throws Exception {
        storePageBridge();
        List<CommentDraft> drafts = new ArrayList<>();
        // The second argument comes back as the draft's score (3), and 5 is the content limit, as
        // the cut text below shows.
        PublishCommentDialog dialog = new PublishCommentDialog(activity, 3, "", "", "", "", true, true, "Review",
                "Close", "Send", 5, "Too long", drafts::add);
        dialog.show();
        idle();
        EditText content = (EditText) dialog.findViewById(R.id.store_comment__publish_comment_view__content);
        // the charset is a hidden string: the limit counts characters
        content.setText("abcdefgh");
        // Eight characters in, five kept: "abcdefgh" becomes "abcde" at the limit of 5.
        assertEquals("abcde", content.getText().toString());
        // The reminder counts what is left: 5 allowed minus 5 typed gives 0.
        assertEquals(activity.getString(R.string.store_comment__publish_comment_view__content_word_count_left, 0),
                ((TextView) dialog.findViewById(R.id.store_comment__publish_comment_view__length_reminder)).getText().toString());

        // Close still hands on exactly one draft, with the cut content.
        tap(dialog, "Close");
        assertEquals(1, drafts.size());
        assertFalse(drafts.get(0).anonymous);
        assertEquals(3, drafts.get(0).score);
        assertEquals("abcde", drafts.get(0).content);
    }

    @Test
    public void submittingTheDraftDialogHandsTheDraftOnceAndWithoutATitleAskedTheTitleRowHides() throws Exception {
        storePageBridge();
        List<CommentDraft> drafts = new ArrayList<>();
        // "Fine book" in the fifth argument comes back as the draft's content, and with a limit of
        // 0 the length reminder is hidden below.
        PublishCommentDialog dialog = new PublishCommentDialog(activity, 5, "", "", "Fine book", "", false, true, "Review",
                "Close", "Send", 0, "", drafts::add);
        dialog.show();
        idle();
        assertEquals(View.GONE, dialog.findViewById(R.id.store_comment__publish_comment_view__title_container).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.store_comment__publish_comment_view__length_reminder).getVisibility());
        tap(dialog, "Send");
        assertEquals(1, drafts.size());
        assertTrue(drafts.get(0).anonymous);
        assertEquals("Fine book", drafts.get(0).content);
        // Robolectric clears toasts between tests, so null means this submit showed none.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
