/*
 * Tests the wallet's home and the screens reached from it, under Robolectric against a
 * PaymentServer built for each test: bills, gift cards, discounts, the first-use notice, a tablet
 * layout and task notifications. It also holds helpers that RechargeTest imports. settle lets the
 * server's answers land on the main thread, find locates a shown text view by its text, and follow
 * opens whatever activity an activity just started. A typical test opens the wallet through the
 * entry manager and settles. It then clicks, follows the started intents and checks both the views
 * and the server's request counts or bodies.
 */
package com.xiaomi.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlatix.common.component.UnevenGrid;
import com.xiaomi.payment.entry.EntryManager;
import com.xiaomi.payment.hybrid.MibiHybridActivity;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.receiver.TaskReceiver;
import com.xiaomi.payment.ui.component.AdaptiveBalanceRelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.privacy.MainActivity;

/** The wallet, opened as the app opens it, against the payment server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private PaymentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new PaymentServer();
        // A fresh server per test, so request counts and bills start from the server's defaults
        // each time.
        server.use(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the server's answers to reach the main thread. */
    static void settle() throws InterruptedException {
        // Always runs all 60 rounds with no early exit: 1.5 s of real sleep and 30 s of looper
        // time in all, slow but long enough for answers that arrive late.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(25);
            // idleFor moves the looper clock forward, so messages posted with delays of up to 500
            // ms per round also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string and
     * that is shown; hidden matches are skipped and null means no match.
     */
    static View find(View view, String text) {
        // contentEquals compares character by character, so text held as spans or other
        // CharSequence types matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private MainActivity startApp() {
        // The launcher intent from the manifest, so MainActivity starts as it would from the
        // launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // consent to the web, where the app still asks for it
        Dialog consent = ShadowDialog.getLatestDialog();
        // The dialog is only answered when it is up; otherwise main is returned as it is.
        if (consent != null && consent.isShowing()) {
            find(consent.getWindow().getDecorView(), "Agree").performClick();
            // Runs the click's handlers before the test goes on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /** Builds the activity that the intent that an activity started goes to, as the system would. */
    static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a clear assertion when nothing was started, rather than a
        // NullPointerException in resolveActivity.
        assertNotNull(intent);
        ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> target = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup takes the new activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    /** The app opens the wallet by its action, as the wallet entry sends it. */
    private Activity openWallet() throws Exception {
        MainActivity main = startApp();
        EntryManager.getInstance().enterLocal("mibi.milicenter", main, null, -1);
        Activity wallet = follow(main);
        settle();
        return wallet;
    }

    private static String balance(Activity wallet) {
        // The balance lives in its own layout class, so its text is read through getBalanceText
        // rather than a TextView.
        return ((AdaptiveBalanceRelativeLayout) wallet.findViewById(R.id.balance_value)).getBalanceText().toString();
    }

    @Test
    public void theWalletShowsTheBalanceAndTheHomeFromTheServer() throws Exception {
        Activity wallet = openWallet();

        // The server's default balance shows as zero with two decimals.
        assertEquals("0.00", balance(wallet));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.balance_value).getVisibility());
        assertNotNull(find(wallet.getWindow().getDecorView(), "Bills"));
        UnevenGrid business = wallet.findViewById(R.id.business);
        // The default home has two business cells and one guide entry.
        assertEquals(2, business.getChildCount());
        assertEquals(1, ((GridView) wallet.findViewById(R.id.guide)).getAdapter().getCount());
        // The first request body is the message; opening the wallet must query the balance exactly
        // once.
        assertTrue(server.bodies.get(0), server.count("balance/query") == 1);

        // a cell of the grid opens its entry: here the bills, in the host of the steps
        business.getChildAt(0).performClick();
        // Cells open a host activity and name the fragment to show in its "fragment" extra.
        assertEquals("com.xiaomi.payment.ui.fragment.BillRecordFragment",
                shadowOf(wallet).getNextStartedActivity().getStringExtra("fragment"));
    }

    @Test
    public void aServerErrorShowsTheHeaderErrorAndRetryReloads() throws Exception {
        // The balance query now fails; the header shows the code and the server's message joined
        // by " : ".
        server.balanceErrorCode = 500;
        Activity wallet = openWallet();

        TextView error = wallet.findViewById(R.id.head_error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("500 : balance is down", error.getText().toString());
        // Recharge stays disabled while the balance has not loaded.
        assertFalse(wallet.findViewById(R.id.recharge).isEnabled());

        server.balanceErrorCode = 200;
        // Clicking the error text reloads; the count of 2 is the failed load plus this retry.
        error.performClick();
        settle();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("0.00", balance(wallet));
        assertTrue(wallet.findViewById(R.id.recharge).isEnabled());
        assertEquals(2, server.count("balance/query"));
    }

    @Test
    public void billRecordsListOpenTheDetailAndDelete() throws Exception {
        Activity wallet = openWallet();
        wallet.findViewById(R.id.bill_record_label).performClick();
        Activity bills = follow(wallet);
        settle();

        ListView list = bills.findViewById(android.R.id.list);
        // The server's default list has two bills.
        assertEquals(2, list.getAdapter().getCount());
        // Lays out the list so getChildAt returns rows.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.getChildAt(0);
        assertEquals("Recharge by card", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The row shows the fee signed and in whole units, while the detail below shows it with
        // two decimals.
        assertEquals("+10 yuan", ((TextView) first.findViewById(R.id.bill_fee)).getText().toString());

        // the detail opens in the same host
        list.performItemClick(first, 0, 0);
        settle();
        // The detail replaces the list's fragment in the same activity, so it is read from the
        // fragment manager's content.
        View detail = bills.getFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("Recharge order", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("10.00 yuan", ((TextView) detail.findViewById(R.id.mibi_value)).getText().toString());
        // Back pops the detail, and the same list is used again below.
        bills.onBackPressed();
        settle();

        // deleting: the row's menu, then the confirmation
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The row's menu is the latest dialog; its first item starts the delete.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the second bill's title.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Book: Poems"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // The delete request carries the bill's id and type as query parameters, and the bill
        // leaves both the adapter and the server's list.
        assertTrue(server.bodies.toString(), server.bodies.contains("bill/delete?billRecordId=b2&billRecordType=trade"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, server.bills.length());
    }

    @Test
    public void giftCardsShowThreeTabsAndTheEmptyView() throws Exception {
        Activity wallet = openWallet();
        wallet.findViewById(R.id.giftcard_view).performClick();
        Activity cards = follow(wallet);
        settle();

        // Each of the three tabs queries the server once on opening.
        assertEquals(3, server.count("giftcard/query"));
        ViewGroup pager = cards.findViewById(R.id.giftcard_pager);
        assertEquals(3, pager.getChildCount());
        View available = pager.getChildAt(0);
        ListView list = available.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The available tab has a card, so its empty view stays hidden.
        assertEquals(View.GONE, available.findViewById(R.id.none_giftcard).getVisibility());

        View unavailable = pager.getChildAt(1);
        // The unavailable tab has none and shows the empty view with its own message.
        assertEquals(View.VISIBLE, unavailable.findViewById(R.id.none_giftcard).getVisibility());
        assertEquals("No unavailable gift cards",
                ((TextView) unavailable.findViewById(R.id.giftcard_empty_dsc)).getText().toString());

        // a header turns the pager to its tab
        TextView used = cards.findViewById(R.id.used_text);
        used.performClick();
        // The used header turns the pager to its third page, index 2, and takes the selected
        // color.
        assertEquals(2, ((android.support.v4.view.ViewPager) pager).getCurrentItem());
        assertEquals(context.getColor(R.color.mibi_text_color_giftcard_header_selected), used.getCurrentTextColor());
    }

    @Test
    public void theDiscountsOpenTheirWebPageOrTheActivitiesPage() throws Exception {
        MainActivity main = startApp();
        // Initializes the payment module on the app before the discounts entry is used, since this
        // test does not open the wallet.
        PaymentApp.init(main.getApplication());
        Bundle args = new Bundle();
        args.putString("webUrl", server.baseUrl() + "/web/spring");
        // With a webUrl in the arguments, the entry starts the hybrid activity at that address.
        EntryManager.getInstance().enterLocal("mibi.discounts", main, args, 5);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(MibiHybridActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/web/spring", page.getStringExtra("url"));

        // Without arguments, the entry opens the server's /web/activity page instead.
        EntryManager.getInstance().enterLocal("mibi.discounts", main, null, 5);
        assertEquals(server.baseUrl() + "/web/activity",
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void theFirstUsePromptShowsUntilConfirmedOnce() throws Exception {
        Activity wallet = openWallet();
        wallet.findViewById(R.id.recharge).performClick();
        Activity prompt = follow(wallet);
        shadowOf(Looper.getMainLooper()).idle();
        Button button = prompt.findViewById(R.id.button_count);
        // The confirm button starts disabled, and back is ignored, so the notice cannot be passed
        // early.
        assertFalse(button.isEnabled());
        prompt.onBackPressed();
        assertFalse(prompt.isFinishing());

        // Four seconds of looper time are enough for the button to become enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(button.isEnabled());
        button.performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());

        // confirmed once: the recharge no longer stops at the notice, it opens the ways to recharge
        wallet.findViewById(R.id.recharge).performClick();
        // The second click skips the notice and goes straight to the recharge ways.
        assertEquals("com.xiaomi.payment.ui.fragment.RechargeTypeFragment",
                shadowOf(wallet).getNextStartedActivity().getStringExtra("fragment"));
    }

    @Test
    public void aPadsBannerSpansEveryColumn() throws Exception {
        // A three-column home: a banner declared two columns wide and one row high, then a plain
        // bills cell.
        server.home = new JSONObject().put("business", new JSONObject().put("gridColumn", 3).put("gridData", new JSONArray()
                .put(new JSONObject().put("type", 1).put("widthCount", 2).put("heightCount", 1)
                        .put("data", new JSONArray().put(PaymentServer.item("Spring", 1, "mibi.discounts"))))
                .put(new JSONObject().put("type", 0).put("data", PaymentServer.item("Bills", 1, "mibi.billRecord")))));
        // Set before the wallet opens so it is built in its tablet layout.
        miuipub.os.Build.IS_TABLET = true;
        try {
            Activity wallet = openWallet();
            UnevenGrid business = wallet.findViewById(R.id.business);
            shadowOf(Looper.getMainLooper()).idle();
            // Inner width is the grid's width less its left and right padding.
            int inner = business.getWidth() - business.getPaddingLeft() - business.getPaddingRight();
            // the columns share the width, so the spans can lose a pixel each to rounding
            assertEquals(inner, business.getChildAt(0).getWidth(), 4);
            // The plain cell stays within a single column.
            assertTrue(business.getChildAt(1).getWidth() < inner / 3);
        } finally {
            // Reset in finally so later tests in the same JVM see a phone even if this one fails.
            miuipub.os.Build.IS_TABLET = false;
        }
    }

    @Test
    public void aNotificationOfAFinishedTaskGoesAway() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posts a notification with the tag "pay" and id 0.
        manager.notify("pay", 0, new android.app.Notification.Builder(context, "payment")
                .setSmallIcon(android.R.drawable.stat_notify_more).build());
        Intent click = new Intent(context, TaskReceiver.class)
                .putExtra("payment_taskId", 4242).putExtra("payment_notify_tag", "pay");
        // The receiver is called directly rather than through a broadcast; the intent names the
        // task and the notification's tag.
        new TaskReceiver().onReceive(context, click);
        // The tagged notification is gone and no other is left.
        assertEquals(0, shadowOf(manager).size());
    }
}
