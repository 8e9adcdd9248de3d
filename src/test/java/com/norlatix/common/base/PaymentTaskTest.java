/*
 * Drives BillRecordDeleteTask against a local PaymentServer: each run queues one canned answer for
 * "bill/delete", runs the task with a bill id and returns the Result the task filled in. setUp
 * must start the server and write its address into the wallet's preferences before the task is
 * built, and tearDown shuts the server down again. The tests check how an errcode becomes a
 * verdict through an adapter subclass, that an answer with no errcode is rejected, that an expired
 * token is renewed and retried only once, and that nothing is sent while offline.
 */
package com.norlatix.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norlatix.common.account.UserAccountLoader;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.NotConnectedException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.ServiceTokenExpiredException;
import com.xiaomi.payment.PaymentApp;
import com.xiaomi.payment.PaymentServer;
import com.xiaomi.payment.task.BillRecordDeleteTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How a payment task reads the server's answer, through the bill delete task. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTaskTest {
    private PaymentServer server;
    private Context context;
    private BillRecordDeleteTask task;

    /** Hears the adapter's verdict. */
    private static class Verdicts extends BasePaymentTaskAdapter<BillRecordDeleteTask, Void, BasePaymentTask.Result> {
        /**
         * Each verdict in arrival order: "success", or the adapter's error code, a space and its
         * message.
         */
        final List<String> heard = new ArrayList<String>();

        Verdicts(Context context, BillRecordDeleteTask task) {
            super(context, new TaskManager(), task);
        }

        @Override
        protected void handleSuccess(BasePaymentTask.Result result) {
            heard.add("success");
        }

        @Override
        protected void handleError(String errorMessage, int errorCode, BasePaymentTask.Result result) {
            // Records, for example, "13 1569 : order expired": the adapter passes its own code 13
            // and builds the message from the server's code and errDesc.
            heard.add(errorCode + " " + errorMessage);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PaymentApp.init(RuntimeEnvironment.getApplication());
        server = new PaymentServer();
        server.use(context);
        // Built after server.use, so the task talks to this test's server.
        task = new BillRecordDeleteTask(context, new Session(new UserAccountLoader()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BasePaymentTask.Result run(String answer) throws Exception {
        // A queued answer is served once, ahead of the server's usual answer, so the usual delete
        // of b1 never runs here.
        server.queue("bill/delete", answer);
        BasePaymentTask.Result result = new BasePaymentTask.Result();
        task.run(new SortedParameter().add("billRecordId", "b1"), result);
        return result;
    }

    @Test
    public void onlyCode200IsSuccessAndOtherCodesAreErrors() throws Exception {
        Verdicts verdicts = new Verdicts(context, task);
        verdicts.onTaskComplete(run("{\"errcode\":200}"));
        // Code 1569 lands in mErrorCode while mError stays null; only the adapter turns it into an
        // error.
        BasePaymentTask.Result expired = run("{\"errcode\":1569,\"errDesc\":\"order expired\"}");
        assertEquals(1569, expired.mErrorCode);
        assertNull(expired.mError);
        verdicts.onTaskComplete(expired);
        // With no errDesc the adapter falls back to "Server error" and code 6.
        verdicts.onTaskComplete(run("{\"errcode\":777}"));

        assertEquals("[success, 13 1569 : order expired, 6 777 : Server error]", verdicts.heard.toString());
    }

    @Test(expected = ResultException.class)
    public void anAnswerWithoutCodeIsNotRead() throws Exception {
        // The answer has no errcode, so the task throws instead of filling the Result.
        run("{\"result\":\"ok\"}");
    }

    @Test
    public void anExpiredTokenRenewsTheAccountAndRetriesOnce() throws Exception {
        // The first try gets 1984; the task renews the token once, retries and gets the 200 from
        // run, which makes two requests.
        server.queue("bill/delete", "{\"errcode\":1984}");
        assertEquals(200, run("{\"errcode\":200}").mErrorCode);
        assertEquals(1, server.renewals.get());
        assertEquals(2, server.count("bill/delete"));

        // Two 1984 answers in a row: one more renewal (2) and one retry (4 requests in all), after
        // which the task gives up with ServiceTokenExpiredException.
        server.queue("bill/delete", "{\"errcode\":1984}");
        try {
            run("{\"errcode\":1984}");
            fail();
        } catch (ServiceTokenExpiredException e) {
            assertEquals(2, server.renewals.get());
            assertEquals(4, server.count("bill/delete"));
        }
    }

    @Test
    public void offlineNothingIsSent() throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // No active network, so the task throws NotConnectedException before any request reaches
        // the server.
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            run("{\"errcode\":200}");
            fail();
        } catch (NotConnectedException e) {
            assertTrue(server.requests.isEmpty());
        }
    }
}
