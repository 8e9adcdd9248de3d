/*
 * sign and openSignPage are package-level helpers that the NORLATIX and WXPAY models reuse. sign
 * runs SignTask on an io thread and hands "signInfo" to a callback on the main thread, or sends
 * the error to the deduct listener. openSignPage does its work inside callForFragment, so it runs
 * only when the listener provides a fragment. The "deductStart" flag it stores in the session's
 * memory storage, under the process id, is what tells a later check that a sign-up was started.
 */
package com.xiaomi.payment.deduct.model;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.deduct.DeductManager;
import com.xiaomi.payment.deduct.contract.DoDeductContract;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Signs the Alipay deduct: the server gives the address of Alipay's signing page, which opens in
 * the app that takes it; the deduct is marked started, so that coming back asks how it went.
 */
public class AlipayDeductModel extends DeductModel {

    /** Asks the server for what signs the channel's deduct ("signInfo"). */
    public static class SignTask extends RxBasePaymentTask<SignTask.Result> {
        /**
         * For the page-based channels, this is the address of the signing page. For NORLATIX, it
         * is the data handed to its SDK.
         */
        public static class Result {
            public String mSignInfo;
        }

        public SignTask(Context context, Session session) {
            super(context, session, Result.class);
        }

        @Override
        protected Connection getConnection(SortedParameter parameter) {
            // The request carries the process id and channel that sign sets.
            return createConnection(MibiConstants.getUrl("p/deduct/sign"), parameter, "processId", "deductChannel");
        }

        @Override
        protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
            try {
                // A missing "signInfo" becomes a ResultException, so the task fails instead of
                // giving a null address.
                result.mSignInfo = json.getString("signInfo");
            } catch (JSONException e) {
                throw new ResultException(e);
            }
        }
    }

    /** Runs the sign task for the channel; the sign info goes to start, an error to the listener. */
    static void sign(DeductModel model, String channel, final rx.functions.Action1<String> start) {
        SignTask task = new SignTask(model.getContext(), model.getSession());
        task.setParams(new SortedParameter().add("processId", model.getProcessId()).add("deductChannel", channel));
        // Taken once, before the task runs, so the error goes to the listener that was set when
        // sign was called.
        final DeductModel.IDeductListener listener = model.getDeductListener();
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RxBaseErrorHandleTaskListener<SignTask.Result>(model.getContext()) {
                    @Override
                    protected void handleSuccess(SignTask.Result result) {
                        start.call(result.mSignInfo);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        // Only the code and message are passed on; the throwable is dropped.
                        listener.handleDeductError(errorCode, errorMessage);
                    }
                });
    }

    /** Opens the signing page and marks the deduct started. */
    static void openSignPage(final DeductModel model, final String url) {
        model.getDeductListener().callForFragment(new DoDeductContract.Function<Fragment>() {
            @Override
            public void call(Fragment fragment) {
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // Set only after startActivity returns without throwing, so a page that fails
                    // to open never marks the deduct as started.
                    model.getSession().getMemoryStorage().put(model.getProcessId(), "deductStart", true);
                } catch (ActivityNotFoundException e) {
                    // Happens when no installed app can view the address. The error uses code 11
                    // and the exception's message.
                    model.getDeductListener().handleDeductError(11, e.getMessage());
                }
            }
        });
    }

    public AlipayDeductModel(Session session, String processId) {
        super(session, processId);
    }

    @Override
    public void startDeduct() {
        // The callback receives the sign info, and this channel treats it as the page address.
        sign(this, DeductManager.CHANNELS.ALIPAY.getChannel(), new rx.functions.Action1<String>() {
            @Override
            public void call(String url) {
                openSignPage(AlipayDeductModel.this, url);
            }
        });
    }
}
