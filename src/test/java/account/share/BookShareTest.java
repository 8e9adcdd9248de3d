/*
 * Robolectric tests of sharing store books. Helpers find the personal centre's web view by
 * searching the view tree for a web view whose script bridge has a shareBooks method. They keep
 * that view in a static field, from which settle and lastAnswer read the last script it evaluated.
 * One test calls shareBooks by reflection with JSON arguments and checks the failure answers.
 * Another builds the Weibo dialog for two books, waits for its picture and cancels it. The last
 * sends a book list by e-mail from a share page.
 */
package account.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.reader.domain.account.oauth.SinaAccount;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.store.api.Book;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** Sharing store books: from the personal centre's script, and the Weibo dialog of the books. */
@RunWith(RobolectricTestRunner.class)
public class BookShareTest {

    /** The store's requests run off the main thread and are refused (after their retries): waits for the answer. */
    private static void settle(String callback) throws InterruptedException {
        // Stops once the last evaluated script starts with the callback name and an opening
        // parenthesis, such as "cb(". It tries at most 400 times, each a 25 ms sleep plus 500 ms
        // of looper time. If the answer never comes the loop just ends and the following assertion
        // fails. centre must already be set by personalCentre.
        for (int i = 0; i < 400 && !String.valueOf(shadowOf(centre).getLastEvaluatedJavascript()).startsWith(callback + "("); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The personal tab's centre page and its script bridge. */
    private static Object personalCentre(Activity activity) {
        // Clicks the view that shows the personal tab's label, then idles the looper so that the
        // tab's views exist before they are searched.
        MainController.HomePage home = ((MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class)).getHome();
        ShareTest.find(home.getContentView(), activity.getString(R.string.main__home__personal)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sets the static field that settle and lastAnswer read.
        centre = centreView(home.getContentView());
        return shadowOf(centre).getJavascriptInterface(app.store.search.WebPage.JS_BRIDGE);
    }

    /**
     * Static, so it holds whatever the last call to personalCentre found; a test must call
     * personalCentre before settle or lastAnswer.
     */
    private static android.webkit.WebView centre;

    private static String lastAnswer(Activity activity) {
        return shadowOf(centre).getLastEvaluatedJavascript();
    }

    /** The web view whose script bridge shares books. */
    private static android.webkit.WebView centreView(View view) {
        // A web view counts only if its bridge has a method named shareBooks; any other web view
        // is passed over and the search goes on.
        if (view instanceof android.webkit.WebView) {
            Object bridge = shadowOf((android.webkit.WebView) view).getJavascriptInterface(app.store.search.WebPage.JS_BRIDGE);
            for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals("shareBooks")) {
                    return (android.webkit.WebView) view;
                }
            }
        }
        // Depth-first over the children in order, returning the first match; for a view that is
        // not a ViewGroup the condition fails at once and null is returned.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = centreView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void booksSharedFromThePersonalCentreFailWhereTheStoreRefusesToFindThem() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        Object bridge = personalCentre(activity);
        java.lang.reflect.Method shareBooks = bridge.getClass().getMethod("shareBooks", String.class);
        // Lets the reflective call go through even when the bridge's class is not public.
        shareBooks.setAccessible(true);

        // by id: the share lacks its title and picture, so the books' details are asked for first
        shareBooks.invoke(bridge, new JSONObject().put("callbackId", "cb").put("bookIds", new JSONArray().put("b1")).toString());
        settle("cb");
        // The expected answer calls the callback id with 2 and the quoted message text, for
        // example cb(2,"…"), where JSONObject.quote adds the quotes and escapes.
        assertEquals("cb(2," + JSONObject.quote(activity.getString(R.string.get_share_book_detail_fail)) + ")", lastAnswer(activity));

        // by hash: the books are found first
        shareBooks.invoke(bridge, new JSONObject().put("callbackId", "cb2").put("useLoader", true)
                .put("bookIds", new JSONArray().put("h1")).toString());
        settle("cb2");
        assertEquals("cb2(2," + JSONObject.quote(activity.getString(R.string.share_failed)) + ")", lastAnswer(activity));
    }

    /**
     * Builds a store book with a title, a single author and an intro derived from the title, for
     * example "About Sea".
     */
    private static Book book(String title, String author) {
        Book book = new Book();
        book.mTitle = title;
        book.mAuthors = new String[] {author};
        book.mIntro = "About " + title;
        return book;
    }

    @Test
    public void theWeiboDialogOfBooksNamesThemAndDrawsTheirPictureForThePost() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // Stores a Weibo access token for the account before the dialog is built.
        SinaAccount.getInstance().setAccessToken(activity, "", "token", "reader");
        List<String> heard = new ArrayList<>();
        List<Book> books = List.of(book("Sea", "Ann"), book("Sky", "Bob"));
        ShareBookDialog dialog = new ShareBookDialog(activity, "http://localhost/b", books, new TextSelection.ShareResultListener() {
            @Override
            public void onSucceed(String result) {
                heard.add("ok");
            }

            @Override
            public void onFailed(String reason) {
                heard.add("failed");
            }

            @Override
            public void onCancelled(String cancelled) {
                heard.add("cancelled");
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The title string is formatted with the first book's title and the number of books, here
        // "Sea" and 2.
        assertEquals(activity.getString(R.string.share__book_to_weibo_multi_title, "Sea", 2),
                ((TextView) dialog.findViewById(R.id.share__share_book_to_weibo_dialog_view__book_name)).getText().toString());
        // Only the first book's author is shown.
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.share__share_book_to_weibo_dialog_view__book_author)).getText().toString());

        // the post's picture: the two books drawn (the send's network check reads a hidden service name)
        List<android.graphics.Bitmap> pictures = new ArrayList<>();
        dialog.loadBitmap(new BitmapCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(android.graphics.Bitmap bitmap, boolean needRecycle) {
                pictures.add(bitmap);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // no cover has come yet: the picture waits for them, redrawn each second for five seconds at most
        assertTrue(pictures.isEmpty());
        // At most 10 rounds, each a real 1 s sleep plus 1 s of looper time, so the delayed redraws
        // can run; it stops as soon as a picture arrives.
        for (int i = 0; i < 10 && pictures.isEmpty(); i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, pictures.size());
        // The picture is exactly 1080 pixels wide.
        assertEquals(1080, pictures.get(0).getWidth());

        // Cancelling must report onCancelled only, so heard ends up with the single entry
        // "cancelled".
        dialog.findViewById(R.id.account__third_share_view__cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancelled"), heard);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes if the latest dialog is this one, or if the latest dialog is some other dialog
        // that is no longer showing.
        assertTrue(latest == dialog || !latest.isShowing());
    }

    @Test
    public void aListOfBooksGoesByEmailFromTheOutputSheetWhichClosesThePage() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        app.reader.core.store.api.BookSummary sea = new app.reader.core.store.api.BookSummary(book("Sea", "Ann"));
        // The share page gets one book summary plus three strings; only the last two appear in the
        // mail's subject, as "Ann - Books for the beach".
        ShareDialog3 page = new ShareDialog3(main.getPageHost(), List.of(sea), "Summer", "Ann", "Books for the beach");
        main.pushPage(page);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());

        ShareTest.find(sheet.getWindow().getDecorView(), activity.getString(R.string.personal__output_entrance_view__email)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity is a chooser, and the mail intent is carried inside it as
        // EXTRA_INTENT.
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("Ann - Books for the beach", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        // The text is the subject, a blank line and then the book titles.
        assertEquals("Ann - Books for the beach\n\nSea", mail.getStringExtra(android.content.Intent.EXTRA_TEXT));
        // Choosing e-mail must both close the sheet and detach the page.
        assertTrue(!sheet.isShowing() && !page.isAttached());
    }
}
