/*
 * Runs a two-step payment: RxNorlatixFQTask produces order info, and the payment page opened with
 * that info returns its outcome through doPaytoolResult. doPaytoolStart stores the listener and
 * the mibi denomination, then subscribes NorlatixFQTaskListener, whose success path calls
 * startFQNorlatix. That method hands a function to the listener's start method, which supplies a
 * Fragment and launches the SDK's pay call. doPaytoolResult turns the page's "code" extra into
 * success, cancel or error. The denomination is shared between start and result, and it is saved
 * and restored with instance state so that a result arriving after recreation still reports the
 * amount.
 */
package com.xiaomi.payment.channel.model;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.norlatix.sdk.NorlatixFactory;
import com.xiaomi.payment.channel.contract.PaytoolContract;
import com.xiaomi.payment.mipay.AccountProvider;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxNorlatixFQTask;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NorlatixFQModel extends Model implements IPaytoolModel {
    /**
     * Set by doPaytoolStart or setPaytoolTaskListener; every outcome, including a process-expired
     * error, is reported to it.
     */
    private IPaytoolTaskListener mDoNorlatixListener;
    private RxNorlatixFQTask mNorlatixFQTask;

    /**
     * The amount reported on success; 0 means unset, and savePaytoolInstance skips it in that
     * case.
     */
    private long mDenominationMibi;

    public NorlatixFQModel(Session session) {
        super(session);

        // The field is always null while the constructor runs, so one task is created per model
        // and reused by every start.
        if (mNorlatixFQTask == null) {
            mNorlatixFQTask = new RxNorlatixFQTask(getContext(), getSession());
        }
    }

    @Override
    public void doPaytoolStart(SortedParameter params, IPaytoolTaskListener listener) {
        Assert.assertNotNull(params);
        Assert.assertNotNull(listener);

        mDoNorlatixListener = listener;
        mDenominationMibi = params.getLong("payment_denomination_mibi");

        if (params == null) {
            params = new SortedParameter();
        }

        mNorlatixFQTask.setParams(params);
        NorlatixFQTaskListener taskListener = new NorlatixFQTaskListener(getContext());
        // Routes the server's process-expired error to onProcessExpired, and returning true
        // reports that error as handled.
        taskListener.getDispatcher().register(new ServerErrorCodeExceptionHandler(getContext()) {
            @Override
            protected boolean handleProcessExpiredError() {
                mDoNorlatixListener.onProcessExpired();
                return true;
            }
        });

        // The task runs on IO because the subscribeOn nearest the source takes effect, and
        // handleSuccess and handleError run on the main thread.
        Observable.create(mNorlatixFQTask).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(taskListener);
    }

    @Override
    public void doPaytoolResult(int requestCode, int resultType, Bundle intent) {
        // 424 is the request code of the Norlatix payment page
        if (requestCode == 424) {

            if (intent != null) {
                // A bundle without "code" defaults to 2, so it counts as a cancel.
                int errorCode = intent.getInt("code", 2);
                if (errorCode == 0) {
                    // Both amounts passed are the stored denomination, so 600 gives onSuccess(600,
                    // 600).
                    mDoNorlatixListener.onSuccess(mDenominationMibi, 1L * mDenominationMibi);
                } else if (errorCode == 2) {
                    mDoNorlatixListener.onCancel();
                } else {
                    String message = getContext().getResources().getString(R.string.mibi_norlatix_error);
                    mDoNorlatixListener.onError(11, message, null);
                }
            } else {
                String message = getContext().getResources().getString(R.string.mibi_norlatix_error);
                mDoNorlatixListener.onError(11, message, null);
            }

            // The Norlatix instance is released for every result with request code 424, whether
            // success, cancel or error.
            NorlatixFactory.release();
        }
    }

    @Override
    public void doRelease() {
    }

    @Override
    public void savePaytoolInstance(Bundle outState) {
        // Only positive values are written, so the default 0 in restorePaytoolInstance means
        // nothing was saved.
        if (mDenominationMibi > 0) {
            outState.putLong("payment_denomination_mibi", mDenominationMibi);
        }
    }

    @Override
    public void restorePaytoolInstance(Bundle savedInstanceState) {
        long denomMibi = savedInstanceState.getLong("payment_denomination_mibi", 0);
        // A missing or non-positive saved value leaves the current denomination unchanged.
        if (denomMibi > 0) {
            mDenominationMibi = denomMibi;
        }
    }

    @Override
    public void restorePaytoolResult() {
    }

    @Override
    public String[] getRequestPermission() {
        // Callers receive null rather than an empty array.
        return null;
    }

    @Override
    public void setPaytoolTaskListener(final IPaytoolTaskListener listener) {
        mDoNorlatixListener = listener;
    }

    /**
     * The page is not opened here: the callback goes to the listener's start, which supplies the
     * fragment, and an AccountProvider built from that fragment's activity is passed to
     * NorlatixFactory.get.
     */
    private void startFQNorlatix(final String orderInfo) {
        mDoNorlatixListener.start(new PaytoolContract.Function<Fragment>() {
            @Override
            public void call(Fragment fragment) {
                Assert.assertNotNull(fragment);

                AccountProvider accountInterface = new AccountProvider(fragment.getActivity());

                Bundle client = new Bundle();
                // skipSuccess asks the Norlatix page not to show its own success screen, since the
                // outcome is reported through doPaytoolResult.
                client.putBoolean("skipSuccess", true);

                NorlatixFactory.get(fragment.getActivity(), accountInterface).pay(fragment,
                        orderInfo,
                        client);
            }
        });
    }

    private class NorlatixFQTaskListener extends RxBaseErrorHandleTaskListener<RxNorlatixFQTask.Result> {

        public NorlatixFQTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String description, Throwable throwable) {
            // Task errors are forwarded unchanged, and no payment page is opened.
            mDoNorlatixListener.onError(errorCode, description, throwable);
        }

        @Override
        protected void handleSuccess(RxNorlatixFQTask.Result result) {
            startFQNorlatix(result.mOrderInfo);
        }
    }
}
