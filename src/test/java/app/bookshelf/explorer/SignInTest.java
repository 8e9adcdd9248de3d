/*
 * Tests the daily sign-in through SignInManager, SignInRewardInfo and the shelf header's sign-in
 * button. One test expects the click on the header's button to throw from inside
 * SignInStatusController's constructor. The others check the count of days that can be made up,
 * when a reward ad is offered, and a full sign-in against a local HTTP server whose reply must
 * reach both the listener and SignInData. An @After step clears the registry field of
 * AccountManager after every test.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.AppConfig;
import app.api.book.PageItem;
import app.book.model.SignInManager;
import app.client.reader.domain.account.state.SignInData;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import app.privacy.AppLaunch;
import app.reader.core.auth.SessionToken;
import app.reader.res.R;

/** The daily sign-in: from the shelf header to its page, the days that can be made up, and its rewards. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void signOut() throws Exception {
        // The field is private, so it is reached through reflection. If it is renamed,
        // getDeclaredField throws NoSuchFieldException and the teardown of every test fails.
        Field registry = AccountManager.class.getDeclaredField("registry");
        registry.setAccessible(true);
        registry.set(AccountManager.getInstance(), null);
    }

    @Test
    public void theHeadersSignInBuildsTheSignInPageWhichItsHiddenTitleColourStops() {
        Activity activity = AppLaunch.launchAndAgree().get();
        // Stores a session through the SyncContext service, so isLogin is true before the header
        // is used.
        AccountManager.getInstance().getService(SyncContext.class).execute(new SessionToken("u1", "t1"));
        assertTrue(AccountManager.getInstance().isLogin());
        PullDownView header = ShelfHeaderTest.header(activity);
        try {
            header.findViewById(R.id.bookshelf__bookshelf_pull_down_view__sign_in_button).performClick();
            fail("the page was made");
        } catch (RuntimeException e) {
            // Color.parseColor of the hidden title colour, in the page's constructor
            boolean inPage = false;
            for (StackTraceElement frame : e.getStackTrace()) {
                // Passes only when some frame is SignInStatusController's constructor, so an
                // exception thrown earlier, before the page is built, fails the test.
                inPage |= frame.getClassName().equals(SignInStatusController.class.getName()) && frame.getMethodName().equals("<init>");
            }
            assertTrue(inPage);
        }
    }

    @Test
    public void onlyTheDaysMissedBeforeTodayCanBeMadeUp() {
        SignInManager manager = SignInManager.getInstance();
        // Days are counted from 1. Today 4 looks at entries 0 to 2 (signed, missed, missed) and
        // gives 2. Today 6 looks at entries 0 to 4 and gives 3. Today 1 has no earlier day and
        // gives 0.
        boolean[] days = {true, false, false, true, false, false, false};
        assertEquals(2, manager.getRedeemableCount(days, 4));
        assertEquals(3, manager.getRedeemableCount(days, 6));
        assertEquals(0, manager.getRedeemableCount(days, 1));
    }

    @Test
    public void anAdRewardIsOfferedOnlyForAnAppOrAVideoWithALinkAndAValueAndOnce() {
        // With the four-argument form, a third argument of 1 or 2 is accepted and 3 is not. An
        // empty second argument or a fourth argument of 0 is refused, and setClaimed(true)
        // withdraws an offer that was available.
        SignInRewardInfo video = new SignInRewardInfo(null, "{\"url\":1}", 1, 10);
        assertTrue(video.isAdAvailable());
        video.setClaimed(true);
        assertFalse(video.isAdAvailable());
        assertTrue(new SignInRewardInfo(null, "{}", 2, 5).isAdAvailable());
        assertFalse(new SignInRewardInfo(null, "{}", 3, 5).isAdAvailable());
        assertFalse(new SignInRewardInfo(null, "", 1, 5).isAdAvailable());
        assertFalse(new SignInRewardInfo(null, "{}", 1, 0).isAdAvailable());
        // The one-argument form offers no ad.
        assertFalse(new SignInRewardInfo(null).isAdAvailable());
    }

    @Test
    public void aSignInKeepsTheServersWeekAndTellsTheRewards() throws Exception {
        AppLaunch.launchAndAgree().get();
        // Port 0 lets the system pick a free loopback port, which is read back below through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/task/sign_in/sign", exchange -> {
            byte[] body = "{\"days\":[true,false,true],\"day\":3,\"lottery\":false,\"rewards\":[{\"name\":\"coins\",\"value\":20}]}"
                    .getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the body, so the client reads exactly this
            // JSON.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final List<PageItem> told = new ArrayList<>();
        // One-element arrays and the final list let the anonymous listener write results that the
        // test can read after the listener returns.
        final int[] day = {0};
        SignInManager.SignInStateListener listener = new SignInManager.SignInStateListener() {
            @Override
            public void onSignInStateChanged(boolean signedIn) {
            }

            @Override
            public void onSignInResultDirect(boolean[] signedDays, int currentDay, List<PageItem> rewards,
                                             boolean lotteryAvailable, boolean isBimonthlyReward, boolean isResigned) {
                told.addAll(rewards);
                day[0] = currentDay;
            }
        };
        try {
            AppConfig.getInstance().setBaseUrl("http://localhost:" + server.getAddress().getPort());
            SignInManager.getInstance().addSignInListener(listener);
            SignInManager.getInstance().signIn();
            // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each
            // round so that callbacks posted to it run. It stops as soon as rewards arrive.
            for (int i = 0; i < 500 && told.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Runs even when polling throws, so the listener does not stay on the shared manager
            // and the port is freed.
            SignInManager.getInstance().removeSignInListener(listener);
            server.stop(0);
        }
        assertEquals(1, told.size());
        assertEquals("coins", told.get(0).name());
        // The reward's value comes back as the string "20", though the JSON holds the number 20.
        assertEquals("20", told.get(0).value());
        assertEquals(3, day[0]);
        assertEquals(3, SignInData.getInstance().getCurrentDay());
        // The server's days [true, false, true] are stored as given, so index 2 (day 3) is signed
        // and index 1 is not.
        assertTrue(SignInData.getInstance().getSignedDays()[2]);
        assertFalse(SignInData.getInstance().getSignedDays()[1]);
    }
}
