/*
 * Runs an Alipay recharge in two steps. First an AlipayTask asks the server for the order string.
 * Then startAlipay borrows the screen's fragment through the listener to run the SDK's PayTask,
 * and handleAnswer turns the answer into success, cancel or error. The listener and the amount are
 * kept in fields between the steps, and the amount can be saved to and restored from a Bundle.
 * Server errors go to the listener's onError, except a process-expired error, which goes to
 * onProcessExpired.
 */
package com.xiaomi.payment.channel.model;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;
import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.channel.contract.PaytoolContract;
import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxPaytoolTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Recharges through the Alipay app: the server makes the order ("url" is the order as Alipay takes
 * it), the Alipay SDK pays it and answers "resultStatus={...}": 9000 paid, 6001 cancelled by the
 * payer, anything else failed.
 */
public class AlipayModel extends Model implements IPaytoolModel {
    /**
     * Captures the digits between the braces after "resultStatus="; the captured group may be
     * empty.
     */
    private static final Pattern STATUS = Pattern.compile("resultStatus=\\{(\\d*)\\}");

    private IPaytoolTaskListener mListener;
    /**
     * Read from the parameters at start, and passed twice to onSuccess when the payment goes
     * through.
     */
    private long mDenominationMibi;

    private static class AlipayTask extends RxPaytoolTask<RxPaytoolTask.Result> {
        AlipayTask(Context context, Session session) {
            super(context, session, RxPaytoolTask.Result.class);
        }

        @Override
        protected String getConnectUrl() {
            return MibiConstants.getUrl("p/recharge/alipay");
        }
    }

    public AlipayModel(Session session) {
        super(session);
    }

    @Override
    public void doPaytoolStart(SortedParameter parameter, IPaytoolTaskListener listener) {
        // Kept for the later steps, which call back through it.
        mListener = listener;
        mDenominationMibi = parameter.getLong("payment_denomination_mibi");
        AlipayTask task = new AlipayTask(getContext(), getSession());
        task.setParams(parameter);
        RxBaseErrorHandleTaskListener<RxPaytoolTask.Result> taskListener =
                new RxBaseErrorHandleTaskListener<RxPaytoolTask.Result>(getContext()) {
                    @Override
                    protected void handleSuccess(RxPaytoolTask.Result result) {
                        startAlipay(result.mUrl);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        mListener.onError(errorCode, errorMessage, throwable);
                    }
                };
        // A process-expired server error goes to onProcessExpired.
        taskListener.getDispatcher().register(new ServerErrorCodeExceptionHandler(getContext()) {
            @Override
            protected boolean handleProcessExpiredError() {
                mListener.onProcessExpired();
                return true;
            }
        });
        // The server request runs on an io thread, and its answer comes back on the main thread.
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(taskListener);
    }

    private void startAlipay(final String orderInfo) {
        // PayTask needs an activity, which the model does not hold, so the work is handed to the
        // screen's fragment through the listener.
        mListener.start(new PaytoolContract.Function<Fragment>() {
            @Override
            public void call(final Fragment fragment) {
                final PayTask payTask = new PayTask(fragment.getActivity());
                // pay blocks until Alipay answers, so it runs on an io thread; the answer is
                // handled on the main thread.
                Observable.fromCallable(() -> payTask.pay(orderInfo, true))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(AlipayModel.this::handleAnswer);
            }
        });
    }

    private void handleAnswer(String answer) {
        // A null answer is read as empty, which gives no match and so leads to the error path.
        Matcher matcher = STATUS.matcher(answer == null ? "" : answer);
        // For example, "resultStatus={6001};memo={}" gives 6001 and a cancel, while
        // "resultStatus={}" gives an empty status and the error path.
        String status = matcher.find() ? matcher.group(1) : "";
        if ("9000".equals(status)) {
            mListener.onSuccess(mDenominationMibi, mDenominationMibi);
        } else if ("6001".equals(status)) {
            mListener.onCancel();
        } else {
            // Any other status, including one that is not found, reports error code 11 with a
            // message naming Alipay.
            mListener.onError(11, getContext().getString(R.string.mibi_paytool_error_msp,
                    getContext().getString(R.string.mibi_paytool_alipay)), null);
        }
    }

    @Override
    public void doPaytoolResult(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public void doRelease() {
    }

    @Override
    public void savePaytoolInstance(Bundle outState) {
        // Only a positive amount is saved, so a model that was never started writes nothing.
        if (mDenominationMibi > 0) {
            outState.putLong("payment_denomination_mibi", mDenominationMibi);
        }
    }

    @Override
    public void restorePaytoolInstance(Bundle savedInstanceState) {
        // When the key is missing, the current amount is kept.
        mDenominationMibi = savedInstanceState.getLong("payment_denomination_mibi", mDenominationMibi);
    }

    @Override
    public void setPaytoolTaskListener(IPaytoolTaskListener listener) {
        mListener = listener;
    }

    @Override
    public String[] getRequestPermission() {
        return null;
    }

    @Override
    public void restorePaytoolResult() {
    }
}
