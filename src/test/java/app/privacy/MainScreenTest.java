/*
 * Tests the main screen after consent: the home in the page host, the back stack of pushed pages,
 * and swipe to dismiss. It also covers web pages opened by navigation, the store tabs, a web
 * page's script callback, the spring back of a scroll container and the action sheet. Static
 * helpers start the app and agree, drain the main looper, search view trees and look up the reader
 * feature. Each test first resets the privacy manager, so every start asks for consent again and
 * startAgreed finds the dialog.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.duokan.reader.DkApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.api.book.AppConfig;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.core.ui.scroll.ScrollContainer;
import app.reader.ui.widget.ActionSheet;
import app.store.payment.PagedTabController;
import app.store.payment.PaymentTabFirst;
import app.store.payment.PaymentTabSecond;
import app.store.payment.PaymentTabThird;
import app.store.payment.WebTabController;
import app.store.search.WebPage;
import app.core.ui.scroll.DisplayUtils;
import app.reader.core.shared.ui.SwipeBackPage;
import app.reader.core.ui.ReaderFeature;
import framework.page.BasePage;
import framework.page.FeatureHost;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void freshPrivacyState() {
        PrivacyManager2.instance = null;
        PrivacyManager2.init(DkApp.get());
    }

    /** Launches the app as a launcher would and agrees to the consent dialog. */
    static MainActivity startAgreed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // After a fresh start the latest dialog is the consent dialog, so its Agree button opens
        // the main screen.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Agree").performClick();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Matches by type alone when text is null. Otherwise the view must also be a TextView with
        // exactly that text, which lets a Button match by its label. The search is depth-first and
        // returns the first match in child order.
        if (type.isInstance(view) && (text == null || (view instanceof TextView && text.contentEquals(((TextView) view).getText())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every view of the type, the root included, in depth-first order; the list is empty
     * if none match.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static ReaderFeature reader(Activity activity) {
        return FeatureHost.from(activity).queryFeature(ReaderFeature.class);
    }

    /**
     * A swipe-back page with an empty frame as its content, so tests can push and dismiss it
     * without real content.
     */
    private static BasePage page(MainController main) {
        BasePage page = new SwipeBackPage(main.getPageHost());
        page.setContentView(new FrameLayout(main.getPageHost()));
        return page;
    }

    private static void swipe(View view, float dp) {
        // The distance is converted from dp to pixels and split into ten equal moves. For example,
        // 100 dp at density 2 is 200 px, 20 px per move, ending at x = 210.
        float step = DisplayUtils.dp(view.getContext(), dp) / 10f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves are 10 ms apart with y fixed at 100, so the gesture is purely horizontal.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 10 + i * step, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 10 + 10 * step, 100, 0));
        // A second of looper time lets any dismiss or settle animation finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void afterConsentTheHomeShowsAndTheReaderFeatureIsFound() throws Exception {
        MainActivity activity = startAgreed();
        ViewGroup pageHost = activity.findViewById(app.reader.res.R.id.main__page_host);
        // Exactly one child after consent: the home.
        assertEquals(1, pageHost.getChildCount());
        ReaderFeature reader = reader(activity);
        assertTrue(reader instanceof MainController);
        MainController main = (MainController) reader;
        assertTrue(main.getHome().isActive());
        // The Store tab label shows that the home's tabs were built.
        assertNotNull(find(pageHost, TextView.class, "Store"));
    }

    @Test
    public void backDetachesAPushedPageThenLeavesTheApp() throws Exception {
        MainActivity activity = startAgreed();
        MainController main = (MainController) reader(activity);
        BasePage page = page(main);
        main.pushPage(page);
        // Pushing makes the new page active and the home inactive.
        assertTrue(page.isActive());
        assertFalse(main.getHome().isActive());

        activity.onBackPressed();
        idle();
        // The extra second lets the page's exit finish before detaching is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(page.isAttached());
        assertTrue(main.getHome().isActive());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With only the home left, back finishes the activity without any idling.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLongSwipeDismissesTheTopPageAShortOneDoesNot() throws Exception {
        MainActivity activity = startAgreed();
        MainController main = (MainController) reader(activity);
        BasePage page = page(main);
        main.pushPage(page);
        idle();
        // The page content sits in a frame made by the host. That frame receives the swipe and
        // must have been laid out with a width.
        View frame = (View) page.getContentView().getParent();
        assertTrue(frame.getWidth() > 0);

        swipe(frame, 10);
        // A 10 dp swipe leaves the page in place while 100 dp dismisses it, so the dismiss
        // distance lies between the two.
        assertTrue(page.isAttached());
        assertTrue(page.isActive());

        swipe(frame, 100);
        assertFalse(page.isAttached());
        assertTrue(main.getHome().isActive());
    }

    @Test
    public void navigatePushesAWebPageAndOpenBookSetsABookDocument() throws Exception {
        MainActivity activity = startAgreed();
        ReaderFeature reader = reader(activity);
        reader.navigate("http://localhost/page", null, false, null);
        MainController main = (MainController) reader;
        assertFalse(main.getHome().isActive());
        WebView opened = null;
        // The host may hold several web views, so the opened one is the one whose last loaded URL
        // is the navigated address.
        for (WebView web : all(activity.findViewById(app.reader.res.R.id.main__page_host), WebView.class)) {
            if ("http://localhost/page".equals(shadowOf(web).getLastLoadedUrl())) {
                opened = web;
            }
        }
        assertNotNull(opened);
        assertTrue(opened.isShown());
        View back = null;
        // Searches the web page's own views for a shown Back label; if several match, the last one
        // found is used.
        for (TextView button : all((View) opened.getParent(), TextView.class)) {
            if ("Back".contentEquals(button.getText()) && button.isShown()) {
                back = button;
            }
        }
        back.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After Back and a second of looper time the web view is off the window and the home is
        // active again.
        assertFalse(opened.isAttachedToWindow());
        assertTrue(main.getHome().isActive());

        BookItem book = PageRange.getInstance().loadBook(new File(activity.getFilesDir(), "book.txt"));
        reader.openBook(book);
        // openBook installs a book document for that exact book item, while the reader feature
        // stays the same object.
        assertTrue(activity.getContentController() instanceof BookDocument);
        assertSame(book, activity.getContentController().getBook());
        assertSame(reader, reader(activity));
    }

    @Test
    public void aStoreTabSwitchActivatesTheNewTabDeactivatesTheOldAndShowsItsSearchHint() throws Exception {
        MainActivity activity = startAgreed();
        MainController main = (MainController) reader(activity);
        main.getHome().setCurrentTab(1); // the store, after the shelf
        PagedTabController store = (PagedTabController) main.getHome().getCurrentPage();
        WebTabController first = store.getCurrentController();
        assertTrue(first instanceof PaymentTabFirst);
        assertTrue(first.isActive());
        // With the store tab current, the home reports that it is syncing.
        assertTrue(main.getHome().isSyncing());

        ((ViewGroup) store.getTabView()).getChildAt(2).performClick();
        WebTabController third = store.getCurrentController();
        assertTrue(third instanceof PaymentTabThird);
        assertTrue(third.isActive());
        assertFalse(first.isActive());
        // The activated tab has loaded its configured URL into its web view, and the search hint
        // follows the current tab.
        assertEquals(AppConfig.get().getThirdUrl(), shadowOf(find(third.getContentView(), WebView.class, null)).getLastLoadedUrl());
        assertEquals("Search books in the store", ((TextView) store.getSearchBarView()).getHint().toString());

        ((ViewGroup) store.getTabView()).getChildAt(1).performClick();
        assertTrue(store.getCurrentController() instanceof PaymentTabSecond);
        // Switching again deactivates the previously active tab as well.
        assertFalse(third.isActive());
        assertEquals("Search fiction in the store", ((TextView) store.getSearchBarView()).getHint().toString());
    }

    @Test
    public void aWebPageAnswersItsScriptThroughTheCallbackItNamed() throws Exception {
        MainActivity activity = startAgreed();
        MainController main = (MainController) reader(activity);
        WebPage page = WebPage.create(main.getPageHost());
        main.pushPage(page);
        // Gives the callback name, a number, a JSON payload and a string; the page runs them as
        // one script function call.
        page.web_notifyWeb("onStats", 0, new JSONObject().put("books", 3), "done");
        idle();
        // Arguments are joined by commas: the number as is, the object as JSON text and the string
        // in double quotes.
        assertEquals("onStats(0,{\"books\":3},\"done\")", shadowOf(page.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void aScrollContainerPulledPastItsTopSpringsBack() throws Exception {
        MainActivity activity = startAgreed();
        MainController main = (MainController) reader(activity);
        BasePage page = new BasePage(main.getPageHost());
        ScrollContainer container = new ScrollContainer(main.getPageHost());
        View content = new View(main.getPageHost());
        // Content 5000 px tall gives the container room to scroll, while the test pulls down from
        // the top.
        container.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5000));
        page.setContentView(container);
        main.pushPage(page);
        idle();

        long down = SystemClock.uptimeMillis();
        // Ten moves of 20 px drag down 200 px, from y 100 to y 300, while the content is already
        // at the top.
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 100, 100 + i * 20, 0));
        }
        // past the top the content stretches: the viewport over it is squeezed
        assertEquals(0, container.getScrollY());
        assertTrue(container.getViewportBounds().height() < container.getHeight());
        container.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 100, 300, 0));
        // the spring back posts itself until it ends: a frame at a time
        for (int frame = 0; frame < 200 && container.getScrollState() != ScrollContainer.ScrollState.IDLE; frame++) {
            SystemClock.sleep(16);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(0, container.getScrollY());
        // At rest the viewport again spans the container's full height.
        assertEquals(container.getHeight(), container.getViewportBounds().height());
        assertEquals(ScrollContainer.ScrollState.IDLE, container.getScrollState());
    }

    @Test
    public void anActionSheetPickReachesItsListener() throws Exception {
        MainActivity activity = startAgreed();
        final int[] picked = {-1};
        ActionSheet sheet = new ActionSheet(activity);
        sheet.addItem("Camera");
        sheet.addItem("Gallery");
        // The listener gets the item's index in the order added: Camera 0, Gallery 1.
        sheet.setOnSelectListener(index -> picked[0] = index);
        sheet.show();
        find(sheet.getWindow().getDecorView(), TextView.class, "Gallery").performClick();
        idle();
        assertEquals(1, picked[0]);
        // Picking an item also dismisses the sheet.
        assertFalse(sheet.isShowing());
    }
}
