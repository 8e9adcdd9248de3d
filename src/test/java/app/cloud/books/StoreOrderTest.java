/*
 * Exercises the store purchase path after the app's launch and consent: fetching and creating
 * orders through StoreOrderManager, the verification StoreOrderVerifier runs after a channel
 * answers, OrderSummary's total and checkout, and a payment-method row's check state. Callbacks
 * append tagged strings to the shared heard list, which each test compares with its expected
 * sequence. Tests that need an account call signIn, which runs the merge confirmation and clicks
 * its cancel button. The @After hook logs out and nulls AccountManager's registry field by
 * reflection, so each test starts as a guest. settle pumps the main looper between real sleeps so
 * that background work and posted callbacks can finish.
 */
package app.cloud.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.reader.api.book.PageHandle;
import com.duokan.reader.DkApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import account.login.MergeConfirmFlow;
import app.api.book.BookPurchase;
import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;
import app.api.book.PaymentOrder;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import app.pay.PayChannel;
import app.pay.PayManager;
import app.pay.PayParams;
import app.privacy.AppLaunch;
import app.reader.core.auth.SessionToken;
import app.reader.core.domain.pay.VerifyResult;
import app.reader.core.domain.store.BookPriceInfo;
import app.reader.core.ui.widget.SelectableItem;
import app.reader.res.R;
import app.store.payment.OrderSummary;
import app.store.payment.PaymentMethodItemView;

/** Buying a book from the app's start: orders, the store's check, the order summary and the pay method's row. */
@RunWith(RobolectricTestRunner.class)
public class StoreOrderTest {
    /**
     * CopyOnWriteArrayList because callbacks may append from a worker thread while the test thread
     * reads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** Leaves the next tests a guest, as they start. */
    @After
    public void signOut() throws Exception {
        AccountManager.getInstance().logout(null);
        // The private registry is cleared through reflection after logout, so state held there
        // does not carry into the next test.
        Field registry = AccountManager.class.getDeclaredField("registry");
        registry.setAccessible(true);
        registry.set(AccountManager.getInstance(), null);
    }

    private static void settle() throws InterruptedException {
        // Each round is 20 ms of real sleep plus 100 ms of looper time. Forty rounds give about
        // 0.8 s real and 4 s of scheduled main-thread time.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Activity startAgreed() throws InterruptedException {
        Activity main = AppLaunch.launchAndAgree().get();
        // Waits up to 100 settle rounds for PayManager to expose a channel, since the checkout
        // test compares against it.
        for (int i = 0; i < 100 && PayManager.getInstance().getChannel() == null; i++) {
            settle();
        }
        return main;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string, or null if
     * none does. Callers click the result directly, so they rely on the text being present.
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

    /** Signs in with the system's account as the merge flow does when the user keeps it unmerged. */
    private static void signIn(Activity main) {
        SyncContext xiaomi = AccountManager.getInstance().getService(SyncContext.class);
        // Hands the service a session token for user u1 before the merge flow runs against it.
        xiaomi.execute(new SessionToken("u1", "t1"));
        new MergeConfirmFlow(main, xiaomi, new Account2.StatusCallback() {
            @Override
            public void onSuccess(Account2 account) {
            }

            @Override
            public void onFailure(Account2 account, String reason) {
            }
        }).onDecide(false);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.account__merge__cancel)).performClick();
        assertTrue(AccountManager.getInstance().isLogin());
    }

    /**
     * Records "ordered <uuid>" or "error <message>", so a test can compare the full error text.
     */
    private final StoreOrderManager.CreateOrderCallback orderAnswers = new StoreOrderManager.CreateOrderCallback() {
        @Override
        public void onError(String message) {
            heard.add("error " + message);
        }

        @Override
        public void onSuccess(OrderItem item) {
            heard.add("ordered " + item.getBookUuid());
        }
    };

    /**
     * Records only how many orders a page held, not their content.
     */
    private final OrderQueryCallback queryAnswers = new OrderQueryCallback() {
        @Override
        public void onError(String message) {
            heard.add("error");
        }

        @Override
        public void onSuccess(OrderItem[] items, boolean hasMore) {
            heard.add("orders " + items.length);
        }
    };

    @Test
    public void signedOutTheOrdersFailThroughTheirCallback() throws Exception {
        startAgreed();
        // Forced as a guest: the fetch waits on the sign-in prompt, and giving that up delivers
        // the error.
        StoreOrderManager.getInstance().fetchOrders(true, 0, 10, queryAnswers);
        AppLaunch.giveUpSignIn();
        assertEquals(List.of("error"), heard);
    }

    @Test
    public void signedOutTheOrdersThatAreNotForcedFailAtOnceWithoutTheChooser() throws Exception {
        startAgreed();
        StoreOrderManager.getInstance().fetchOrders(false, 0, 10, queryAnswers);
        // Not forced: the error is already recorded with no looper idling, so it arrived
        // synchronously.
        assertEquals(List.of("error"), heard);
        // The top dialog is still not the chooser, so no sign-in was offered.
        assertFalse(ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ChooseLoginDialog"));
    }

    @Test
    public void buyingABookEndsUnpaidWhenTheStoreRefusesTheOrder() throws Exception {
        Activity main = startAgreed();
        signIn(main);
        // Book b1 with prices 600 and 800. The create call reports through onError with the
        // network-error text asserted below.
        StoreOrderManager.getInstance().createOrder(new BookPurchase(
                new BookPurchase.Book("b1", "A book", 600, 800, false, "", "", ""), 0), orderAnswers);
        settle();
        assertEquals(List.of("error Could not create the order: network error"), heard);
        // No activity was started, so a refused order never reaches a payment screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aChannelsSuccessOnlyStartsTheStoresCheck() throws Exception {
        Activity main = startAgreed();
        signIn(main);
        // A minimal order: only the uuid and payment envelope are set, and the price info is
        // empty.
        PaymentOrder order = new PaymentOrder();
        order.mOrderUuid = "o1";
        order.mPaymentEnvelop = "order";
        // the channel is named under a hidden name: Alipay, whose stand-in answers "cancelled"
        new StoreOrderVerifier().verify(new PayOrderBase(order, new BookPriceInfo()), "", new PayCallbackListener() {
            @Override
            public void onPayFailed(PayParams params, String message) {
                heard.add("failed");
            }

            @Override
            public void onPayError(PayParams params, String message, PayError error) {
                heard.add("error " + error);
            }

            @Override
            public void onPayVerified(PayParams params, VerifyResult result) {
                heard.add("verified " + result);
            }
        });
        settle();
        // The channel's answer does not end the purchase by itself. The store's check follows, and
        // its failure arrives as onPayError with NETWORK rather than onPayVerified.
        assertEquals(List.of("error NETWORK"), heard);
    }

    @Test
    public void theSummarySubtractsTheDiscountsThatApplyAndGivesTheChannel() throws Exception {
        startAgreed();
        BookPriceInfo first = new BookPriceInfo();
        first.mNewPrice = 800;
        BookPriceInfo second = new BookPriceInfo();
        second.mNewPrice = 700;
        // Each PageHandle here is a discount: an amount off and the price it needs.
        List<PageHandle> discounts = List.of(new PageHandle(300, 1000), new PageHandle(500, 5000));
        OrderSummary summary = new OrderSummary(DkApp.get(), discounts, first, second);
        Field total = OrderSummary.class.getDeclaredField("totalPrice");
        total.setAccessible(true);
        // 800 + 700 = 1500. The 300-off discount (needs 1000) applies and the 500-off one (needs
        // 5000) does not, so the total is 1500 - 300 = 1200.
        assertEquals(1200, total.getInt(summary));
        // A 900 discount with no threshold on a 700 price gives 0, not a negative total.
        assertEquals(0, total.getInt(new OrderSummary(DkApp.get(), List.of(new PageHandle(900, 0)), second)));

        final List<PayChannel> given = new ArrayList<>();
        // checkout hands the chosen channel to the consumer; here it is the channel startAgreed
        // waited for.
        summary.checkout(null, given::add);
        assertEquals(List.of(PayManager.getInstance().getChannel()), given);
    }

    @Test
    public void thePayMethodsRowChecksAndUnchecks() {
        // Inflated without a parent and without an app launch. The row starts unchecked.
        PaymentMethodItemView row = (PaymentMethodItemView) LayoutInflater.from(DkApp.get())
                .inflate(R.layout.store__payment_method_item_view, null);
        final List<Boolean> changes = new ArrayList<>();
        row.setOnCheckedChangeListener(new SelectableItem.CheckedListener() {
            @Override
            public void onSelectionChanged(SelectableItem item, boolean checked) {
                changes.add(checked);
            }
        });
        assertFalse(row.isChecked());
        row.toggle();
        assertTrue(row.isChecked());
        row.setChecked(false);
        assertFalse(row.isChecked());
        // Both toggle and setChecked notify the listener, once per change, in order.
        assertEquals(List.of(true, false), changes);
    }
}
