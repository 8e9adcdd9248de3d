/*
 * Exercises the pay manager singleton and its channels. Every callback is recorded as a prefixed
 * string in one shared list, so each test can compare the exact order of outcomes. Most tests
 * start the app with consent through AppLaunch and then poll until the manager has a channel.
 * Others call a channel's pay2 directly with a channel-level callback. The last test drives the
 * real payment activities against a local payment server, using helpers that build each started
 * activity and hand each finished activity's result back to its starter.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.duokan.reader.DkApp;
import com.elrerel.sdk.account.AccountProviderHolder;
import com.xiaomi.payment.PaymentServer;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.book.PayCallbackListener;
import app.privacy.AppLaunch;
import app.reader.core.domain.pay.VerifyResult;
import app.reader.wxapi.WXPayEntryActivity;

/** The pay manager from the app's start: its handlers before and after consent, and the channels. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * A thread-safe list, so entries added from any thread the channels use are seen by the test.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Each of the four manager outcomes adds its own prefix; a null message is concatenated as the
     * word null, e.g. "pay null".
     */
    private final PayCallbackListener listener = new PayCallbackListener() {
        @Override
        public void onPay(PayParams params, String result, Mode mode) {
            heard.add("pay " + result);
        }

        @Override
        public void onPayFailed(PayParams params, String message) {
            heard.add("failed " + message);
        }

        @Override
        public void onPayError(PayParams params, String message, PayError error) {
            heard.add("error " + message);
        }

        @Override
        public void onPayVerified(PayParams params, VerifyResult result) {
            heard.add("verified " + result);
        }
    };

    /**
     * Used where a test calls a channel's pay2 directly, bypassing the manager and its listener.
     */
    private final PayChannelCallback channelAnswers = new PayChannelCallback() {
        @Override
        public void onSuccess(PayChannel channel, PayParams params, String data) {
            heard.add("success " + data);
        }

        @Override
        public void onFailure(PayChannel channel, PayParams params, String message) {
            heard.add("failure " + message);
        }
    };

    /**
     * Each round sleeps 20 ms of real time, so work off the main thread can progress, then
     * advances the paused main looper by 100 ms. For example, settle(20) gives about 400 ms real
     * and 2 s of looper time.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Activity startAgreed() throws InterruptedException {
        Activity main = AppLaunch.launchAndAgree().get();
        // Polls at most 100 rounds, about 2 s of real time, for consent to install the channel. It
        // returns either way and leaves the failure to the caller's assertions.
        for (int i = 0; i < 100 && PayManager.getInstance().getChannel() == null; i++) {
            settle(1);
        }
        return main;
    }

    @Test
    public void beforeConsentNothingIsPaidAfterItTheChannelsTakeOver() throws Exception {
        PayManager manager = PayManager.getInstance();
        // Before consent no channel exists, so pay answers at once with an empty result instead of
        // starting a channel.
        assertNull(manager.getChannel());
        manager.pay(null, "", new PayParams("", "order"), "", listener);
        assertEquals(List.of("pay "), heard);

        startAgreed();
        assertTrue(manager.getChannel() instanceof NorlaTixChannel);
        assertTrue(manager.getWeChatCallback() instanceof WxPayChannel);
    }

    @Test
    public void alipayCancelledOnlyReachesTheStoreCheckAndNoActivityFailsToConnect() throws Exception {
        // nothing on screen to pay in: the payment cannot start
        new AlipayChannel().pay2(new PayParams("", "order"), channelAnswers);
        // Twenty rounds give the channel's background attempt time to report its failure.
        settle(20);
        assertEquals("failure Could not reach Alipay", heard.get(0));

        heard.clear();
        startAgreed();
        // the answer's status is read with a hidden pattern: any answer goes on to the store's check
        PayManager.getInstance().pay(null, "", new PayParams("", "order"), "", listener);
        settle(20);
        // The whole answer string reaches onPay unchanged as the result.
        assertEquals(List.of("pay resultStatus={6001};memo={cancelled};result={}"), heard);
    }

    @Test
    public void weChatFailsABadOrderAndAnAnswerOfMinusTwo() throws Exception {
        startAgreed();
        WxPayChannel wx = (WxPayChannel) PayManager.getInstance().getWeChatCallback();
        wx.pay2(new PayParams("", "not json"), channelAnswers);
        // A body that is not JSON fails at once, with an empty message and without any looper
        // idling.
        assertEquals(List.of("failure "), heard);

        // an order's fields are read under hidden keys, so WeChat is never asked; its answer still comes in
        heard.clear();
        wx.pay2(new PayParams("", "{\"appid\":\"wx1\",\"prepayid\":\"p1\"}"), channelAnswers);
        Intent answer = new Intent().putExtra("wx_command_type", 5).putExtra("wx_err_code", -2)
                .putExtra("wx_prepay_id", "p1");
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        // Across the pay2 call and the two deliveries of the same -2 answer, exactly two failures
        // are recorded, the second with the message Payment failed.
        assertEquals(List.of("failure ", "failure Payment failed"), heard);
    }

    @Test
    public void theWalletChannelReadsTheCodes() throws Exception {
        startAgreed();
        PayManager manager = PayManager.getInstance();
        manager.pay(null, null, new PayParams("", "order"), "", listener);
        Bundle result = new Bundle();
        result.putString("", "paid");
        // Each pay is followed by one result. As asserted below, request code 424 with RESULT_OK
        // passes the bundle's string to onPay, and code 425 gives the generic failure. Code 424
        // with result 7 reports a null result, and with result 2 it fails with that number in the
        // message.
        manager.onActivityResult(424, Activity.RESULT_OK, new Intent().putExtra("", result));
        manager.pay(null, null, new PayParams("", "order"), "", listener);
        manager.onActivityResult(425, 0, null);
        manager.pay(null, null, new PayParams("", "order"), "", listener);
        manager.onActivityResult(424, 7, null);
        manager.pay(null, null, new PayParams("", "order"), "", listener);
        manager.onActivityResult(424, 2, null);
        // an answer with no payment under way is dropped
        manager.onActivityResult(424, Activity.RESULT_OK, null);
        assertEquals(List.of("pay paid", "failed Payment failed", "pay null", "failed Wallet payment failed (2)"), heard);
    }

    /** Builds the activity that the one given starts, as the system would. */
    private static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        // Polls up to 200 rounds until the activity has started another. The intent is then
        // resolved through the package manager to find the class to build.
        for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            settle(1);
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
        // setup runs create, start and resume, so the built activity is in the same state as a
        // launched one.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
    }

    /** Hands the result that a finished activity set to the one that started it. */
    private static void answer(Activity to, Activity from) {
        // The finished activity's own intent identifies the pending request, so the starter's
        // onActivityResult receives the code and data that activity set.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWalletsAnswerReachesTheOrdersCallback() throws Exception {
        PaymentServer server = new PaymentServer();
        try {
            // The server is attached to the application before the app is launched.
            server.use(DkApp.get());
            Activity main = startAgreed();
            AccountProviderHolder.put(server);
            PayManager manager = PayManager.getInstance();

            // the payment screen left with back: not paid
            manager.pay(null, null, new PayParams("", "order"), "", listener);
            ActivityController<? extends Activity> payment = follow(main);
            assertTrue(payment.get() instanceof PaymentActivity);
            // Leaving the payment screen with back sets a result that the manager reports as the
            // generic failure.
            payment.get().onBackPressed();
            answer(main, payment.get());
            assertEquals(List.of("failed Payment failed"), heard);
            // Destroys the first payment activity before the second run builds a new one.
            payment.pause().stop().destroy();

            // the payer has enough and the server, by the test's call, pays the order
            heard.clear();
            server.payBalance = 2000;
            server.authed = true;
            server.orderPaid = true;
            manager.pay(null, null, new PayParams("", "order"), "", listener);
            payment = follow(main);
            // The payment screen starts the order screen in turn. Its pay button appears only once
            // loading ends, hence the polling.
            Activity order = follow(payment.get()).get();
            for (int i = 0; i < 200 && order.findViewById(R.id.button_pay) == null; i++) {
                settle(1);
            }
            order.findViewById(R.id.button_pay).performClick();
            // the paid result closes the order screen by itself, and the payment screen with it
            for (int i = 0; i < 300 && !order.isFinishing(); i++) {
                settle(1);
            }
            // Results go back in reverse order of starting: first from the order screen to the
            // payment screen, then from the payment screen to the main activity.
            answer(payment.get(), order);
            answer(main, payment.get());
            // The server saw exactly one pay request, and the listener received a successful pay
            // with a null result.
            assertEquals(1, server.count("p/pay"));
            assertEquals(List.of("pay null"), heard);
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
