/*
 * Runs the payment flow end to end under Robolectric against a PaymentServer on the loopback
 * address: the app's launcher activity starts (the consent dialog is agreed to if it shows), it
 * starts PaymentActivity for request 424 with an order, and the test follows each started activity
 * up to the order screen. Robolectric starts no activity by itself, so every hop, and every result
 * sent back, is passed along explicitly. Each test picks its branch through the server's fields
 * (balance, authed, orderPaid) or through answers queued for a path. A new server is started for
 * each test and stopped after it.
 */
package com.xiaomi.payment;

import static com.xiaomi.payment.WalletTest.find;
import static com.xiaomi.payment.WalletTest.follow;
import static com.xiaomi.payment.WalletTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlatix.common.ui.TranslucentActivity;
import com.xiaomi.payment.channel.PaytoolTransitFragment;
import com.xiaomi.payment.pay.PaymentCheckPasswordFragment;
import com.xiaomi.payment.pay.PaymentOrderInfoFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.PaymentActivity;
import com.xiaomi.payment.ui.PhonePaymentCommonActivity;
import com.xiaomi.payment.ui.fragment.query.PayResultFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.privacy.MainActivity;

/**
 * Paying an order as the account service's payment request starts it: PaymentActivity for result
 * 424, with the order, against the payment server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private PaymentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new PaymentServer();
        server.use(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MainActivity startApp(Context context) {
        // The launch intent of the app's own package, which here resolves to MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The consent dialog may not show at all; when it does, the button labelled "Agree" is
        // clicked and the looper run so the consent takes effect.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            find(consent.getWindow().getDecorView(), "Agree").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /** The step that shows on top of a host. */
    static Fragment top(Activity activity) {
        // The manager's list runs from the oldest fragment to the newest, so the last visible one
        // is taken as the top; null if none is visible.
        Fragment top = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                top = fragment;
            }
        }
        return top;
    }

    /** The payment as the payment request starts it, up to the screen that pays the order. */
    private Activity[] pay() throws Exception {
        MainActivity main = startApp(context);
        // The same request code and order extra that a payment request from the account service
        // uses.
        main.startActivityForResult(new Intent(main, PaymentActivity.class)
                .putExtra("payment_pay_order", "{\"orderId\":\"o1\"}"), 424);
        Activity payment = follow(main);
        settle();
        Activity order = follow(payment);
        settle();
        assertTrue(order instanceof PhonePaymentCommonActivity);
        assertTrue(top(order) instanceof PaymentOrderInfoFragment);
        return new Activity[]{main, payment, order};
    }

    private static void clickPay(Activity activity) throws Exception {
        // The pay button shares one id on the order screen and the password step, so one helper
        // serves both.
        top(activity).getView().findViewById(R.id.button_pay).performClick();
        settle();
    }

    @Test
    public void enoughBalancePaysAfterThePasswordAndOnlyAPaidOrderShowsTheResult() throws Exception {
        // A balance of 2000 covers the default fee of 1000, which the screen shows as "10 yuan"
        // (1000 / 100).
        server.payBalance = 2000;
        Activity[] flow = pay();
        Activity order = flow[2];
        assertEquals("10 yuan", ((TextView) order.findViewById(R.id.order_price)).getText().toString());

        // The server is not yet authed, so paying asks for the password before anything is
        // charged.
        clickPay(order);
        Fragment password = top(order);
        assertTrue(password instanceof PaymentCheckPasswordFragment);
        ((EditText) password.getView().findViewById(R.id.password_edit)).setText("guess");
        clickPay(order);
        TextView error = password.getView().findViewById(R.id.error_info);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Wrong password", error.getText().toString());

        // the right password proves the payer; the order is not paid by default
        ((EditText) password.getView().findViewById(R.id.password_edit)).setText("secret");
        // The right password passes the check and p/pay is called once; orderPaid is still false,
        // so the answer 2001 "Not paid" sends the flow back to the order info with "2001 : Not
        // paid".
        clickPay(order);
        Fragment info = top(order);
        assertTrue(info instanceof PaymentOrderInfoFragment);
        assertEquals("2001 : Not paid", ((TextView) info.getView().findViewById(R.id.error_info)).getText().toString());
        assertEquals(1, server.count("p/pay"));

        // Now p/pay answers "paid-order", so the next click leads to the result step.
        server.orderPaid = true;
        top(order).getView().findViewById(R.id.button_pay).performClick();
        // less than the five seconds after which the result closes by itself
        for (int i = 0; i < 40 && !(top(order) instanceof PayResultFragment); i++) {
            // Each round sleeps for real so the server's thread can answer, then moves the looper
            // 50 ms on; at most 40 rounds, 2 s of looper time.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Fragment result = top(order);
        assertTrue(result instanceof PayResultFragment);
        assertNotNull(find(result.getView(), "Paid 10 yuan"));

        // closing the result closes the payment as paid, to the caller of PaymentActivity
        result.getView().findViewById(R.id.corner_button_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(order.isFinishing());
        Activity payment = flow[1];
        // Hands the order host's result to PaymentActivity by hand; it then finishes with
        // RESULT_OK and the server's "paid-order" in payment_result.
        shadowOf(payment).receiveResult(order.getIntent(), shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertEquals("paid-order", shadowOf(payment).getResultIntent().getBundleExtra("payment_result").getString("result"));
    }

    @Test
    public void aShortBalanceStartsTheChosenChannelsEntry() throws Exception {
        // Authed with a zero balance: no password step and no p/pay, only the channel entry for
        // the shortfall.
        server.authed = true;
        Activity order = pay()[2];
        clickPay(order);
        assertEquals(0, server.count("p/pay"));
        Intent channel = shadowOf(order).getNextStartedActivity();
        assertEquals(TranslucentActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(PaytoolTransitFragment.class.getName(), channel.getStringExtra("fragment"));
        // the first offered way (Alipay) recharges the shortfall: the whole order here
        assertEquals(1000, channel.getBundleExtra("payment_fragment_arguments").getLong("payment_denomination_mibi"));
    }

    @Test
    public void theExpiredProcessDialogKeepsItsButtonWhenTheScreenTurns() throws Exception {
        // Only the first checkAuth gets 8000; the pay click then shows the process-expired dialog.
        server.queue("p/checkAuth", "{\"errcode\":8000}");
        MainActivity main = startApp(context);
        main.startActivityForResult(new Intent(main, PaymentActivity.class)
                .putExtra("payment_pay_order", "{\"orderId\":\"o1\"}"), 424);
        Activity payment = follow(main);
        settle();
        // Builds the order host from the intent PaymentActivity started, as a controller so it can
        // be recreated.
        Intent intent = shadowOf(payment).getNextStartedActivity();
        ActivityController<PhonePaymentCommonActivity> order =
                Robolectric.buildActivity(PhonePaymentCommonActivity.class, intent).setup();
        settle();
        clickPay(order.get());

        // Recreating the activity stands for the screen turning; the dialog must come back with
        // its button.
        order.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.mibi_process_expired), shadowOf(expired).getMessage().toString());
        // a shown button takes the dialog away, which cannot be cancelled otherwise
        View ok = expired.getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ok.isShown());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(expired.isShowing());
    }

    @Test
    public void aServerErrorStaysOnTheCheckAndBackLeavesWithIt() throws Exception {
        // The check of the order fails once with 1991, so PaymentActivity starts nothing and shows
        // the error text.
        server.queue("p/checkPayment", "{\"errcode\":1991,\"errDesc\":\"Bad order\"}");
        MainActivity main = startApp(context);
        main.startActivityForResult(new Intent(main, PaymentActivity.class).putExtra("payment_pay_order", "{}"), 424);
        Activity payment = follow(main);
        settle();
        assertNull(shadowOf(payment).getNextStartedActivity());
        assertEquals("Bad order", ((TextView) payment.findViewById(R.id.progress_error)).getText().toString());
        // Backing out cancels, and payment_result carries error code 13.
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertEquals(13, shadowOf(payment).getResultIntent().getBundleExtra("payment_result").getInt("payment_error"));
    }
}
