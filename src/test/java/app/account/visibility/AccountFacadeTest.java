/*
 * Tests the account facade from AccountHelper under Robolectric, before consent and after it.
 * Before consent it reports no login and no account, starts no activity and fails a payment at
 * once. After consent the provider holder holds an AccountTokenProvider. With consent given and
 * the test's PaymentServer put into AccountProviderHolder, the tests follow the started activities
 * into the wallet, its bills and gift cards, and feed payment results back to an
 * IXmsfPaymentListener. setUp and tearDown clear the facade's static instance field and start and
 * stop the server, so no test sees another's facade.
 */
package app.account.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrerel.sdk.account.AccountProviderHolder;
import com.xiaomi.payment.PaymentServer;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.privacy.MainActivity;
import app.privacy.PrivacyManager2;
import miuipub.payment.IXmsfPaymentListener;

/** The system account facade before and after consent, and the wallet's ways in through it. */
@RunWith(RobolectricTestRunner.class)
public class AccountFacadeTest {
    /**
     * The Robolectric application; the facade, the launch intent and the server all use it.
     */
    private Context context;
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Sets AccountManagerFacade's static field named instance to null by reflection, so no
        // facade object from an earlier test is left in it.
        Field instance = AccountManagerFacade.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Bound to the application here and stopped in tearDown; the payment tests put it into
        // AccountProviderHolder as the account server.
        server = new PaymentServer();
        server.use(context);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears the field again after the test, so the next test class does not find this test's
        // facade either.
        Field instance = AccountManagerFacade.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Each of the 40 rounds sleeps 25 ms of real time for background threads, then runs the paused
     * main looper 500 ms ahead. That is about 1 s of real time and 20 s of looper time in all.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null.
     * contentEquals compares with any CharSequence, so styled text matches too.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // A view that is not a ViewGroup fails the condition at once, so a leaf gets no loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds MainActivity from the package's own launch intent, so it starts as the manifest
     * declares. It clicks the consent dialog's "Agree" only when agree is set and the dialog is
     * showing, then idles the looper so the click's posted work runs. With agree false the dialog
     * is left as it is.
     */
    private MainActivity launch(boolean agree) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (agree && consent != null && consent.isShowing()) {
            find(consent.getWindow().getDecorView(), "Agree").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /**
     * Takes the next started intent off the activity's queue, so each started screen can be
     * followed only once. It resolves the intent through the package manager to a class name and
     * builds that activity through create, start and resume. The test fails if nothing was
     * started.
     */
    static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Records each callback as a line of text. onSuccess gives "paid <id> <result>" and onFailed
     * gives "failed <id> <code>", so a failure with an empty id and code 0 reads "failed  0", with
     * two spaces.
     */
    private static final class Answers implements IXmsfPaymentListener {
        final List<String> said = new ArrayList<>();

        @Override
        public void onSuccess(String paymentId, Bundle result) {
            said.add("paid " + paymentId + " " + result.getString("result"));
        }

        @Override
        public void onFailed(String paymentId, int code, String message, Bundle result) {
            said.add("failed " + paymentId + " " + code);
        }
    }

    @Test
    public void beforeConsentNothingIsSeenNorPaidAndConsentSwitchesToTheSystemAccounts() throws Exception {
        // Declines before the launch, and launch(false) leaves the consent as declined.
        PrivacyManager2.getInstance().decline();
        MainActivity main = launch(false);
        AccountManagerFacade facade = AccountHelper.getInstance(context);
        final List<Boolean> states = new ArrayList<>();
        // The callback runs before checkLoginState returns, so the list holds [false] without a
        // settle.
        facade.checkLoginState(states::add);
        assertEquals(List.of(false), states);
        assertFalse(facade.hasAccount());
        facade.openPaymentCenter(main);
        assertNull(shadowOf(main).getNextStartedActivity());
        Answers answers = new Answers();
        // "o1" is passed, yet the recorded answer carries an empty id and code 0, and no screen is
        // started.
        facade.requestPayment(main, "o1", "{}", null, answers);
        assertEquals(List.of("failed  0"), answers.said);
        assertNull(shadowOf(main).getNextStartedActivity());

        // consent: the facade now asks the system's account store, empty so far
        PrivacyManager2.getInstance().agree();
        // Gives the work that agree starts time to finish before the provider holder is checked.
        settle();
        assertTrue(AccountProviderHolder.get() instanceof AccountTokenProvider);
        facade.checkLoginState(states::add);
        settle();
        // The second check adds true, yet the account store holds no token for "mibi" because it
        // is still empty.
        assertEquals(List.of(false, true), states);
        assertNull(AccountProviderHolder.get().getAccountToken(context, "mibi"));
    }

    @Test
    public void thePaymentCentreOpensTheWalletWhoseBillsAndGiftCardsOpen() throws Exception {
        MainActivity main = launch(true);
        AccountManagerFacade facade = AccountHelper.getInstance(context);
        // the wallet's account server is the test's
        AccountProviderHolder.put(server);
        facade.openPaymentCenter(main);
        // The wallet is started from main. The later clicks start their screens from the wallet,
        // so each follow then takes the wallet's queue.
        Activity wallet = follow(main);
        settle();
        wallet.findViewById(R.id.bill_record_label).performClick();
        Activity bills = follow(wallet);
        settle();
        // The server's data gives 2 bill entries here and 3 gift card pages below.
        assertEquals(2, ((ListView) bills.findViewById(android.R.id.list)).getAdapter().getCount());
        wallet.findViewById(R.id.giftcard_view).performClick();
        Activity cards = follow(wallet);
        settle();
        assertEquals(3, ((ViewGroup) cards.findViewById(R.id.giftcard_pager)).getChildCount());
    }

    @Test
    public void aPaymentRequestStartsThePaymentScreenAndReadsItsAnswer() throws Exception {
        MainActivity main = launch(true);
        AccountManagerFacade facade = AccountHelper.getInstance(context);
        AccountProviderHolder.put(server);
        Answers answers = new Answers();
        facade.requestPayment(main, "o1", "{\"orderId\":\"o1\"}", null, answers);
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, so follow(main) below can still build the payment screen
        // from it. The order JSON reaches it unchanged as the "payment_pay_order" extra, under
        // request code 424.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(424, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertEquals("{\"orderId\":\"o1\"}", started.getStringExtra("payment_pay_order"));

        // the wallet's screen, left with back before paying: not paid
        Activity payment = follow(main);
        settle();
        payment.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The payment screen's own result code and intent go back to main as if it had finished,
        // and the listener records code 4 for "o1".
        shadowOf(main).receiveResult(started, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed o1 4"), answers.said);

        // a paid order: the wallet answers RESULT_OK with its result
        facade.requestPayment(main, "o2", "{\"orderId\":\"o2\"}", null, answers);
        shadowOf(Looper.getMainLooper()).idle();
        // This intent is taken off the queue but no screen is built for it; the test itself
        // answers RESULT_OK with a "payment_result" bundle, and the listener reports that bundle's
        // "result" string.
        Intent second = shadowOf(main).getNextStartedActivity();
        Bundle result = new Bundle();
        result.putString("result", "paid-order");
        shadowOf(main).receiveResult(second, Activity.RESULT_OK, new Intent().putExtra("payment_result", result));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed o1 4", "paid o2 paid-order"), answers.said);
        // No fragment is left on main after both answers.
        assertSame(0, main.getFragmentManager().getFragments().size());
    }
}
