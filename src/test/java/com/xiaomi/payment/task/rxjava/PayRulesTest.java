/*
 * Checks the parsing and result rules behind paying and recharging under Robolectric, with
 * PaymentApp initialized and a Session on a fake account loader before each test. Each test builds
 * one piece: the recharge-method parser, a paytool task, the model's paytool result handling, the
 * text-message send task or the auto querier. It feeds that piece prepared JSON, bundles or
 * arguments and asserts on the result fields or on a list of callback events. The text-message and
 * querier tests also idle the main looper, because their answers and timers run there.
 */
package com.xiaomi.payment.task.rxjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;

import com.norlatix.common.account.FakeAccountLoader;
import com.norlatix.common.data.Session;
import com.norlatix.common.exception.ResultException;
import com.xiaomi.payment.PaymentApp;
import com.xiaomi.payment.channel.contract.PaytoolContract;
import com.xiaomi.payment.channel.model.IPaytoolTaskListener;
import com.xiaomi.payment.channel.model.NorlatixModel;
import com.xiaomi.payment.recharge.WXRechargeMethod;
import com.xiaomi.payment.recharge.WXRechargeMethodParser;
import com.xiaomi.payment.ui.fragment.query.AutoQuerier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules that paying and recharging rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    private Application app;
    private Session session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PaymentApp.init(app);
        // A fake account loader gives the tasks and the model a session without signing in.
        session = new Session(new FakeAccountLoader());
    }

    @Test
    public void weChatsMethodCopiesItsLimitsAndAMissingWarnValueIsZero() throws Exception {
        WXRechargeMethod method = (WXRechargeMethod) new WXRechargeMethodParser().parse("WXPAY", new JSONObject(
                "{\"title\":\"WeChat\",\"data\":{\"minValue\":100,\"maxValue\":5000,\"values\":[100,500]}}"));
        assertEquals("WXPAY", method.mChannel);
        assertEquals("WeChat", method.mTitle);
        // A missing warnValue becomes 0 rather than an error.
        assertEquals(0, method.mWarnValue);
        assertEquals(100, method.mMinMibiValue);
        assertEquals(5000, method.mMaxMibiValue);
        // Money and mibi values are one and the same list object, so they cannot differ.
        assertSame(method.mMoneyValues, method.mMibiValues);
        assertEquals(2, method.mMibiValues.size());
        try {
            // Without maxValue the parser throws JSONException; minValue alone is not enough.
            new WXRechargeMethodParser().parse("WXPAY", new JSONObject("{\"data\":{\"minValue\":100,\"values\":[]}}"));
            fail("a method without its maximum");
        } catch (org.json.JSONException expected) {
        }
    }

    @Test
    public void aPaytoolOrderNeedsBothItsIdAndItsAddress() throws Exception {
        RxPaypalTask task = new RxPaypalTask(app, session);
        // Each answer lacks one part: no id, an empty id, no url. Each must raise ResultException,
        // so an empty id counts as missing.
        for (String answer : new String[]{"{\"url\":\"u\",\"returnUrlPath\":\"r\"}",
                "{\"chargeOrderId\":\"\",\"url\":\"u\",\"returnUrlPath\":\"r\"}",
                "{\"chargeOrderId\":\"c\",\"returnUrlPath\":\"r\"}"}) {
            try {
                task.parseResultInSuccess(new JSONObject(answer), new RxPaypalTask.Result());
                fail(answer);
            } catch (ResultException expected) {
            }
        }
        RxPaypalTask.Result result = new RxPaypalTask.Result();
        // With all three present, each is copied to the result as given.
        task.parseResultInSuccess(new JSONObject("{\"chargeOrderId\":\"c\",\"url\":\"u\",\"returnUrlPath\":\"r\"}"), result);
        assertEquals("c", result.mChargeOrderId);
        assertEquals("u", result.mUrl);
        assertEquals("r", result.mReturnUrlPath);
    }

    @Test
    public void theWalletAppsAnswerCountsOnlyForRequest424() {
        final List<String> heard = new ArrayList<String>();
        NorlatixModel model = new NorlatixModel(session);
        // The listener only records success, error and cancel, in the order heard.
        model.setPaytoolTaskListener(new IPaytoolTaskListener() {
            public void onStartWebPaytool(Activity activity, Bundle args) {
            }

            public void onSuccess(long chargedMibi, long chargedMoney) {
                heard.add("paid " + chargedMibi);
            }

            public void onError(int errorCode, String errorMessage, Throwable error) {
                heard.add("error " + errorCode);
            }

            public void onCancel() {
                heard.add("cancel");
            }

            public void onProcessExpired() {
            }

            public void start(PaytoolContract.Function<Fragment> function) {
            }
        });
        Bundle paid = new Bundle();
        paid.putInt("code", 0);
        model.doPaytoolResult(0, Activity.RESULT_OK, paid);
        // Request code 0 is ignored: with the same paid bundle, nothing is heard.
        assertTrue(heard.isEmpty());
        model.doPaytoolResult(424, Activity.RESULT_OK, paid);
        model.doPaytoolResult(424, Activity.RESULT_CANCELED, new Bundle());
        Bundle failed = new Bundle();
        failed.putInt("code", 5);
        model.doPaytoolResult(424, Activity.RESULT_OK, failed);
        // For 424 in turn: RESULT_OK with code 0 gives "paid 0", RESULT_CANCELED gives "cancel",
        // code 5 gives "error 11", and a null bundle also gives "error 11" rather than a crash.
        model.doPaytoolResult(424, Activity.RESULT_OK, null);
        assertEquals("[paid 0, cancel, error 11, error 11]", heard.toString());
    }

    @Test
    public void aTextMessageIsNotSentWithoutItsPartsOrASimCard() throws Exception {
        RxSendSMSTask.Result result = new RxSendSMSTask.Result();
        // One Result is reused; each doLoad overwrites mResultCode. An empty first string gives
        // 104.
        new RxSendSMSTask<RxSendSMSTask.Result>(app, "", "PAY", "a", RxSendSMSTask.Result.class).doLoad(result);
        assertEquals(104, result.mResultCode);
        // An empty third string gives 105.
        new RxSendSMSTask<RxSendSMSTask.Result>(app, "10001", "PAY", "", RxSendSMSTask.Result.class).doLoad(result);
        assertEquals(105, result.mResultCode);
        // With every string given, the plain application context yields 101, the case without a
        // SIM card.
        new RxSendSMSTask<RxSendSMSTask.Result>(app, "10001", "PAY", "a", RxSendSMSTask.Result.class).doLoad(result);
        assertEquals(101, result.mResultCode);
    }

    @Test
    public void aTextMessageSentAnswersWithItsSentBroadcastsCode() throws Exception {
        // a phone with its SIM card in
        final android.telephony.TelephonyManager withSim = new android.telephony.TelephonyManager(app) {
            // The overridden telephony reports a card, unlike the plain context above.
            @Override
            public boolean hasIccCard() {
                return true;
            }
        };
        final android.content.ContextWrapper phone = new android.content.ContextWrapper(app) {
            @Override
            public android.content.Context getApplicationContext() {
                // Returning the wrapper keeps the overridden telephony in use even where the task
                // asks for the application context.
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return name.equals(TELEPHONY_SERVICE) ? withSim : super.getSystemService(name);
            }
        };
        final RxSendSMSTask.Result result = new RxSendSMSTask.Result();
        // doLoad blocks until the sent broadcast answers, so it runs on its own thread while the
        // test plays the system.
        Thread sender = new Thread(() -> {
            try {
                new RxSendSMSTask<RxSendSMSTask.Result>(phone, "10001", "PAY", "a", RxSendSMSTask.Result.class).doLoad(result);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // Polls about 5 s, 500 times every 10 ms, for the message to reach the shadow SmsManager.
        for (int i = 0; i < 500 && sms.getLastSentTextMessageParams() == null; i++) {
            Thread.sleep(10);
        }
        // the radio was off: the system answers the sent intent with code 2
        sms.getLastSentTextMessageParams().getSentIntent().send(app, 2, null);
        // The sent broadcast is delivered on the main looper, so the looper is idled while waiting
        // for the sender to end.
        for (int i = 0; i < 500 && sender.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(sender.isAlive());
        // The task reports 102 for that sent code.
        assertEquals(102, result.mResultCode);
    }

    @Test
    public void theAutoQuerierStopsAtItsCount() {
        final List<String> heard = new ArrayList<String>();
        // Two entries, 0 and 2; each queryNext starts with the next entry as its count.
        AutoQuerier querier = new AutoQuerier(new int[]{0, 2}, new AutoQuerier.AutoQuerierCallback() {
            public void onStart(long count) {
                heard.add("start " + count);
            }

            public void onProgressUpdate(long count) {
                heard.add("left " + count);
            }

            public void onComplete() {
                heard.add("query");
            }
        });
        assertTrue(querier.queryNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first entry, 0, went straight to its query after one second of looper time; the
        // second starts at 2.
        assertTrue(querier.queryNext());
        // Within 3 s the second counts down once, reports 1 left, then queries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(querier.hasNext());
        // With both entries used, queryNext returns false and calls nothing.
        assertFalse(querier.queryNext());
        assertEquals(2, querier.getQueryCount());
        assertEquals("[start 0, query, start 2, left 1, query]", heard.toString());
    }
}
