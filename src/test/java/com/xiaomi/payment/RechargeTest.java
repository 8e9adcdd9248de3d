/*
 * Drives the wallet's recharge screens and its automatic-deduct list end to end under Robolectric,
 * with a PaymentServer started and pointed at by the app before each test. Each test opens the
 * wallet from the launched app and walks from screen to screen by resolving the intent each
 * activity starts. It then checks what the screens show and how many requests of each path the
 * server counted. Waiting means sleeping on the test thread while idling the main looper, so that
 * the server's answers can reach the main thread. The channel screen's controller is kept in a
 * field so a test can pause and resume that screen as if the user came back to it.
 */
package com.xiaomi.payment;

import static com.xiaomi.payment.WalletTest.follow;
import static com.xiaomi.payment.WalletTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norlatix.common.data.Utils;
import com.xiaomi.payment.channel.WXPayEntryActivity;
import com.xiaomi.payment.entry.EntryManager;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.RechargeMethodEntryActivity;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.privacy.MainActivity;

/** The wallet's recharge and its automatic deducts, from the wallet's home, against the server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private PaymentServer server;
    /**
     * Set by recharge and used to pause and resume the channel, which a plain activity reference
     * cannot do.
     */
    private ActivityController<? extends Activity> channelController;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new PaymentServer();
        // Runs before every test, so every screen the test opens talks to this test's own server.
        server.use(context);
        // the first-use notice is confirmed
        Utils.setBooleanPref(context, "promptFragment", false);
    }

    @After
    public void tearDown() {
        // As an @After step it runs even when an assertion failed.
        server.stop();
    }

    /** As WalletTest.follow, with the activity's controller, to pause and resume it. */
    private static ActivityController<? extends Activity> controlled(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so a later peek or follow from
        // the same activity sees only what was started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
        // The package manager maps the intent to the class the manifest declares, so implicit
        // intents resolve as well as explicit ones.
        Class<? extends Activity> target = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, and the controller itself is
        // returned so callers can replay pause and resume.
        return Robolectric.buildActivity(target, intent).setup();
    }

    /** Waits for an activity to start from the given one, the server's answers coming in. */
    private static void awaitStart(Activity from) throws InterruptedException {
        // At most 200 rounds of 25 ms real sleep and 200 ms of looper time, about 5 s of wall
        // time; on timeout it returns quietly and the following follow or assertion fails instead.
        for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
    }

    private Activity openWallet() throws Exception {
        // Starts the app through PayTest's helper, not WalletTest's private one.
        MainActivity main = PayTest.startApp(context);
        EntryManager.getInstance().enterLocal("mibi.milicenter", main, null, -1);
        Activity wallet = follow(main);
        // Lets the wallet's first answers arrive before any of its views is read.
        settle();
        return wallet;
    }

    /** The home's recharge, up to the chosen way's screen (Alipay, WeChat, card, text message). */
    private Activity recharge(int way) throws Exception {
        Activity wallet = openWallet();
        wallet.findViewById(R.id.recharge).performClick();
        Activity types = follow(wallet);
        settle();
        GridView grid = types.findViewById(R.id.recharge_grid);
        // The home offers exactly four ways, so way must be 0 to 3; it serves as the grid child
        // index, the position and the id.
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(way), way, way);
        channelController = controlled(types);
        Activity channel = channelController.get();
        // Every way lands on this one activity class; the later tests tell the ways apart only by
        // what that activity then does.
        assertTrue(channel instanceof RechargeMethodEntryActivity);
        return channel;
    }

    private static void chooseFirstAndConfirm(Activity channel) throws Exception {
        GridView grid = channel.findViewById(R.id.denomination_grid);
        // Picks the first denomination offered, whatever its value.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        channel.findViewById(R.id.button_confirm).performClick();
        settle();
    }

    @Test
    public void alipayCancelledEndsWithoutAQuery() throws Exception {
        Activity channel = recharge(0);
        chooseFirstAndConfirm(channel);
        // One order request, then the channel finishes cancelled, starts nothing and never asks
        // the server for the outcome.
        assertEquals(1, server.count("p/recharge/alipay"));
        assertTrue(channel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(channel).getResultCode());
        assertNull(shadowOf(channel).getNextStartedActivity());
        assertEquals(0, server.count("p/queryRecharge"));
    }

    @Test
    public void weChatsCancelThroughItsEntryActivityEndsTheRecharge() throws Exception {
        Activity channel = recharge(1);
        chooseFirstAndConfirm(channel);
        assertEquals(1, server.count("p/recharge/weixin"));
        // After the order the screen stays open, waiting for the answer that comes through the
        // entry activity below.
        assertTrue(!channel.isFinishing());


        // WeChat answers the entry activity: the payer cancelled (-2)
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()
                .putExtra("wx_command_type", 5).putExtra("wx_err_code", -2).putExtra("wx_prepay_id", "prepay1"))
                .setup().get();
        // The entry activity finishes at once after passing the answer on.
        assertTrue(entry.isFinishing());
        // back on the recharge's screen
        channelController.pause().resume();
        // The channel finishes only after the pause and resume, not when the entry activity
        // finishes.
        assertTrue(channel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(channel).getResultCode());
        assertEquals(0, server.count("p/queryRecharge"));
    }

    @Test
    public void aPrepaidCardIsQueriedAndNotRechargedByDefault() throws Exception {
        // The third way is the prepaid card, which takes a card number and password instead of a
        // denomination.
        Activity channel = recharge(2);
        ((EditText) channel.findViewById(R.id.edit_card_num)).setText("123456789012345");
        ((EditText) channel.findViewById(R.id.edit_card_password)).setText("1234567890123456789");
        channel.findViewById(R.id.button_confirm).performClick();
        // Waits until the channel starts the query screen, rather than settling for a fixed time.
        awaitStart(channel);
        // The bodies are the assertion message, so a failure shows exactly what was sent.
        assertTrue(server.bodies.toString(), server.bodies.toString().contains("carrier=gy"));
        Activity query = follow(channel);
        awaitStart(query);
        // Exactly one outcome query before the result screen starts; the screen then shows the
        // failed recharge checked below.
        assertEquals(server.requests.toString(), 1, server.count("p/queryRecharge"));
        assertNotNull(server.requests.toString(), shadowOf(query).peekNextStartedActivity());
        Activity result = follow(query);
        assertEquals("The recharge failed", ((TextView) result.findViewById(R.id.title)).getText().toString());
        assertEquals("Not recharged", ((TextView) result.findViewById(R.id.error)).getText().toString());
    }

    @Test
    public void anUnsignedDeductIsNotSignedUp() throws Exception {
        // Replaces the home with a single business cell whose entry key is mibi.deduct, in a
        // three-column grid.
        server.home = new JSONObject().put("business", new JSONObject().put("gridColumn", 3).put("gridData",
                new JSONArray().put(new JSONObject().put("type", 0).put("data", PaymentServer.item("Auto pay", 1, "mibi.deduct")))));
        Activity wallet = openWallet();
        ((android.view.ViewGroup) wallet.findViewById(R.id.business)).getChildAt(0).performClick();
        Activity list = follow(wallet);
        settle();
        android.widget.ListView types = list.findViewById(android.R.id.list);
        // The list offers one deduct type.
        assertEquals(1, types.getAdapter().getCount());
        types.performItemClick(types.getChildAt(0), 0, 0);
        // Only peeked, because controlled takes this intent off the queue and receiveResult below
        // needs the same intent to route the result back.
        Intent started = shadowOf(list).peekNextStartedActivity();
        ActivityController<? extends Activity> deductController = controlled(list);
        Activity deduct = deductController.get();
        settle();
        // the sign-up page opened elsewhere; back here, the outcome is asked
        Intent page = shadowOf(deduct).getNextStartedActivity();
        // The sign-up page is started as an intent whose data is the server's /sign address.
        assertEquals(server.baseUrl() + "/sign", page.getDataString());
        deductController.pause().resume();
        assertTrue(deduct.isFinishing());
        // Robolectric does not pass results between activities built this way, so the deduct
        // screen's result is handed to the list by hand.
        shadowOf(list).receiveResult(started, shadowOf(deduct).getResultCode(), shadowOf(deduct).getResultIntent());
        settle();
        // The list asks the server once for the deduct's state before showing it as not signed up.
        assertEquals(1, server.count("p/deduct/query"));
        assertNotNull(WalletTest.find(list.getWindow().getDecorView(), "The automatic payment is not signed up"));
    }
}
