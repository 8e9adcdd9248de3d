/*
 * Sets up a Norlatix payment. doPaytoolStart saves the listener and the denomination, then runs
 * RxNorlatixTask off the main thread. NorlatixTaskListener gets the task result on the main thread
 * and passes the order info to startNorlatix. startNorlatix asks the listener for a Fragment and
 * launches the SDK's pay from it. The SDK's answer comes back through doPaytoolResult, which maps
 * it to success, cancel or error and then releases the SDK. mDoNorlatixListener and
 * mDenominationMibi are shared by every step, and savePaytoolInstance/restorePaytoolInstance keep
 * the denomination across instance-state saves.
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
import com.xiaomi.payment.task.rxjava.RxNorlatixTask;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fetches a Norlatix order from the server, hands it to the Norlatix SDK and reports the outcome through
 * the paytool listener. The listener is replaced on each start.
 */
public class NorlatixModel extends Model implements IPaytoolModel {
    /**
     * Built once in the constructor and reused on every start; setParams replaces its parameters
     * before each subscription.
     */
    private RxNorlatixTask mNorlatixTask;
    private IPaytoolTaskListener mDoNorlatixListener;
    /**
     * Captured in doPaytoolStart and reported by doPaytoolResult; kept through instance state only
     * when positive.
     */
    private long mDenominationMibi;

    public NorlatixModel(Session s) {
        super(s);

        if (mNorlatixTask == null) {
            mNorlatixTask = new RxNorlatixTask(getContext(), getSession());
        }
    }

    /**
     * Called from handleSuccess on the main thread. The SDK is not launched here directly: the
     * callback runs only when the listener supplies a Fragment, and the SDK is launched from that
     * fragment's activity.
     */
    private void startNorlatix(String orderInfo) {
        mDoNorlatixListener.start(new PaytoolContract.Function<Fragment>() {
            @Override
            public void call(Fragment fragment) {
                Assert.assertNotNull(fragment);
                AccountProvider provider = new AccountProvider(fragment.getActivity());
                Bundle args = new Bundle();
                args.putBoolean("skipSuccess", true);
                NorlatixFactory.get(fragment.getActivity(), provider).pay(fragment,
                        orderInfo,args);
            }
        });
    }

    @Override
    public void doPaytoolResult(int requestCode, int resultCode, Bundle data) {
        // Only request code 424 is handled; results with any other code are ignored and do not
        // release the SDK.
        if (requestCode == 424) {
            if (data != null) {
                // A missing "code" defaults to 2, which the branch below treats as a cancel, so a
                // non-null bundle without a code ends in onCancel, not onError.
                int error = data.getInt("code", 2);
                if (error == 0) {
                    // The same stored value is passed as both amounts, e.g. a denomination of 600
                    // gives onSuccess(600, 600).
                    mDoNorlatixListener.onSuccess(mDenominationMibi, mDenominationMibi * 1L);
                } else if (error == 2) {
                    mDoNorlatixListener
                            .onCancel();
                } else {
                    mDoNorlatixListener.onError(11,
                            getContext().getResources().getString(com.xiaomi.payment.platform.R.string.mibi_norlatix_error),null);
                    }
            } else {
                // A null result bundle is reported as the same error as an unknown code.
                mDoNorlatixListener.onError(11,
                        getContext().getResources().getString(com.xiaomi.payment.platform.R.string.mibi_norlatix_error),null);
            }
            // Runs after each of the three outcomes for request 424, including null data.
            NorlatixFactory.release();
        }
    }

    @Override
    public void doPaytoolStart(SortedParameter parameter, IPaytoolTaskListener listener) {
        Assert.assertNotNull(parameter);
        Assert.assertNotNull(listener);

        mDoNorlatixListener = listener;
        // Stored before the task runs so that a later doPaytoolResult can report it without the
        // parameters.
        mDenominationMibi = parameter.getLong("payment_denomination_mibi");
        if (parameter == null) {
            parameter = new SortedParameter();
        }

        mNorlatixTask.setParams(parameter);
        // A new listener is created on each start, and the expired-process handler is registered
        // before subscribing, so it is in place before any server error can be dispatched.
        NorlatixTaskListener tasklistener = new NorlatixTaskListener(getContext());
        tasklistener.getDispatcher().register(new ServerErrorCodeExceptionHandler(getContext()) {
            @Override
            protected boolean handleProcessExpiredError() {
                mDoNorlatixListener.onProcessExpired();
                return true;
            }
        });

        // In RxJava 1 the subscribeOn nearest the source decides where the task runs, so the task
        // runs on the io scheduler. The later main-thread subscribeOn only moves the subscribe
        // call itself, and observeOn delivers the result to tasklistener on the main thread.
        Observable.create(mNorlatixTask).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).
                subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(tasklistener);
    }

    /**
     * Nothing to free here; the SDK is released in doPaytoolResult instead.
     */
    @Override
    public void doRelease() {
    }

    /**
     * Forwards task errors to the paytool listener unchanged; a successful result starts the SDK
     * with the order info it carries.
     */
    private class NorlatixTaskListener extends RxBaseErrorHandleTaskListener
            <RxNorlatixTask.Result> {

        public NorlatixTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String errorMessage, Throwable t) {
            mDoNorlatixListener.onError(errorCode, errorMessage, t);
        }

        @Override
        protected void handleSuccess(RxNorlatixTask.Result params) {
            startNorlatix(params.mOrderInfo);
        }
    }

    @Override
    public void savePaytoolInstance(Bundle outState) {
        // A zero or negative denomination is not written, so a later restore leaves the field as
        // it is.
        if (mDenominationMibi > 0) {
            outState.putLong("payment_denomination_mibi", mDenominationMibi);
        }
    }

    @Override
    public void restorePaytoolInstance(Bundle savedInstanceState) {
        // A missing key reads as 0, which the check below ignores.
        long denominationMibi = savedInstanceState.getLong("payment_denomination_mibi", 0);
        if (denominationMibi > 0) {
            mDenominationMibi = denominationMibi;
        }
    }

    @Override
    public void setPaytoolTaskListener(IPaytoolTaskListener listener) {
        // Replaces the listener that later SDK results and task callbacks report to.
        this.mDoNorlatixListener = listener;
    }

    @Override
    public String[] getRequestPermission() {
        return null;
    }

    @Override
    public void restorePaytoolResult() {}
}
