/*
 * Runs a PayPal payment as a web flow. doPaytoolStart saves the listener and the denomination and
 * runs RxPaypalTask on the io scheduler. When the task succeeds, startPaypal packs the returned
 * url and return path with the denomination. It then asks the listener for a Fragment and tells
 * the listener to open the web paytool from that fragment's activity. The outcome returns through
 * doPaytoolResult under request code 0, and the amounts it reports are read from the returned
 * bundle, not from the stored field.
 */
package com.xiaomi.payment.channel.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.channel.contract.PaytoolContract;
import com.xiaomi.payment.task.rxjava.RxPaypalTask;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PaypalModel extends Model implements IPaytoolModel {

    /**
     * Read from the start parameters; copied into the web-flow arguments and kept through instance
     * state when positive.
     */
    private long mDenominationMibi;

    private IPaytoolTaskListener mDoPaypalListener;

    private RxPaypalTask mPaypalTask;

    public PaypalModel(Session session) {
        super(session);

        if (mPaypalTask == null) {
            mPaypalTask = new RxPaypalTask(getContext(), getSession());
        }
    }

    @Override
    public void doPaytoolResult(int requestCode, int resultCode, Bundle data) {
        // Only request code 0 is handled. RESULT_OK reads both amounts from the returned bundle,
        // each defaulting to 0 when absent. Any other result code, cancel included, becomes error
        // 11 with a message formatted with "Paypal".
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                long denominationMibi = data.getLong("payment_denomination_mibi", 0);
                long denominationMoney = data.getLong("payment_denomination_money", 0);
                mDoPaypalListener.onSuccess(denominationMibi, denominationMoney);
            } else {
                mDoPaypalListener.onError(
                        11,
                        getContext().getString(com.xiaomi.payment.platform.R.string.mibi_paytool_error_msp, "Paypal"),null);
            }
        }
    }

    @Override
    public void doPaytoolStart(SortedParameter parameter, IPaytoolTaskListener listener) {
        Assert.assertNotNull(parameter);
        Assert.assertNotNull(listener);

        mDoPaypalListener = listener;
        mDenominationMibi = parameter.getLong("payment_denomination_mibi");
        // Parameters are set before subscribing so the task uses this start's values.
        mPaypalTask.setParams(parameter);
        PaypalTaskListener tasklistener = new PaypalTaskListener(getContext());
        // Registered before subscribing, so an expired-process server error goes to
        // onProcessExpired.
        tasklistener.getDispatcher().register(new ServerErrorCodeExceptionHandler(getContext()) {
            @Override
            protected boolean handleProcessExpiredError() {
                mDoPaypalListener.onProcessExpired();
                return true;
            }
        });

        // The task runs on io because the first subscribeOn wins in RxJava 1; results are observed
        // on the main thread.
        Observable.create(mPaypalTask).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).
                subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(tasklistener);

    }

    /**
     * Holds no resources that need freeing.
     */
    @Override
    public void doRelease() {
    }

    @Override
    public void savePaytoolInstance(Bundle outState) {
        if (mDenominationMibi > 0) {
            outState.putLong("payment_denomination_mibi", mDenominationMibi);
        }
    }

    @Override
    public void restorePaytoolInstance(Bundle savedInstanceState) {
        long denominationMibi = savedInstanceState.getLong("payment_denomination_mibi", 0);
        if (denominationMibi > 0) {
            mDenominationMibi = denominationMibi;
        }
    }

    @Override
    public void setPaytoolTaskListener(IPaytoolTaskListener listener) {
        this.mDoPaypalListener = listener;
    }

    @Override
    public String[] getRequestPermission() {
       // An empty array: no runtime permissions are requested for this paytool.
       return new String[0];
    }

    /**
     * Routes task errors to the paytool listener and a successful result into startPaypal.
     */
    private class PaypalTaskListener extends RxBaseErrorHandleTaskListener<RxPaypalTask.Result> {

        public PaypalTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String errorMessage, Throwable t) {
            mDoPaypalListener.onError(errorCode, errorMessage, t);
        }

        @Override
        protected void handleSuccess(RxPaypalTask.Result params) {
            startPaypal(params);
        }
    }

    @Override
    public void restorePaytoolResult() {
        // do nothing
    }

    /**
     * The args are built at once but used only when the listener later calls back with a Fragment.
     * For example, a denomination of 1000 puts 1000 under both the mibi and money keys.
     */
    private void startPaypal(RxPaypalTask.Result result) {
        final Bundle args = new Bundle();
        args.putString("url", result.mUrl);
        args.putString("returnUrlPath", result.mReturnUrlPath);
        args.putLong("payment_denomination_mibi", mDenominationMibi);
        args.putLong("payment_denomination_money",
                mDenominationMibi * 1L);
        mDoPaypalListener.start(new PaytoolContract.Function<Fragment>() {
            @Override
            public void call(Fragment fragment) {
                Assert.assertNotNull(fragment);
                // Hands the prepared args back to the listener to open the web flow; its result
                // comes back through doPaytoolResult.
                mDoPaypalListener.onStartWebPaytool(fragment.getActivity(), args);
            }
        });
    }
}
