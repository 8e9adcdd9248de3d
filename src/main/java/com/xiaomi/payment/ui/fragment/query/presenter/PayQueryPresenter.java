/*
 * Tracks a payment for one process id by querying its status, polling while the charge is still
 * waiting or a network error occurs, and routing the outcome to success, failure or timeout
 * screens. onInit must run first, because it reads the process id, the expected price from the
 * session's memory storage and whether a result page is wanted. startQueryProgress builds the
 * AutoQuerier, whose callback drives the view countdown and calls doQuery when each delay ends.
 * Responses go through PayQueryTaskListener and network exceptions through
 * QueryNetworkExcptionTaskListener; both the waiting and retry paths expect mQuerier to exist
 * already.
 */
package com.xiaomi.payment.ui.fragment.query.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.MemoryStorage;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.rxjava.ExceptionDispatcher;
import com.norlatix.common.exception.rxjava.NetworkExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxQueryAndPayTask;
import com.xiaomi.payment.ui.fragment.query.AutoQuerier;
import com.xiaomi.payment.ui.fragment.query.contract.QueryContract;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class PayQueryPresenter extends Presenter<QueryContract.View> implements QueryContract.Presenter {
    /**
     * Chooses how terminal states end: true opens the result fragment, false returns the result
     * bundle to the caller.
     */
    private boolean mNeedResultPage;

    private RxQueryAndPayTask mQueryTask;
    private AutoQuerier mQuerier;
    private String mProcessId;
    /**
     * Expected price from memory storage, shown on the progress page when a response carries no
     * positive recharge fee.
     */
    private long mPayMibi;

    /**
     * Mirrors each querier event on the view: the countdown starts with the first delay, updates
     * with each next delay, and on completion ends and triggers a fresh query.
     */
    private AutoQuerier.AutoQuerierCallback mAutoQuerierCallback = new AutoQuerier.AutoQuerierCallback() {
        @Override
        public void onStart(long firstDelay) {
            getView().showCountBegin(firstDelay);
        }

        @Override
        public void onProgressUpdate(long nextDelay) {
            // handle progress
            getView().showCountDown(nextDelay);
        }

        @Override
        public void onComplete() {
            getView().showCountEnd();
            doQuery();
        }
    };

    public PayQueryPresenter() {
        super(QueryContract.View.class);
    }

    /**
     * Builds the failure bundle with the reason and description. Example: a response whose
     * recharge succeeded yields resultCode 1003, while a task error passes null and yields 1001.
     */
    private void gotoFailStatus(int reason, String errDes, RxQueryAndPayTask.Result result) {
        Bundle params = new Bundle();
        params.putInt("payment_error", reason);
        params.putString("payment_error_des", errDes);
        if (result != null && result.mRechargeSuccess) {
            params.putInt("resultCode", 1003);
        } else {
            params.putInt("resultCode", 1001);
        }
        getView().showFailed(params);
    }

    private void gotoProgressStatus(long price, String warning, int queryCount) {
        // goto progress page
        getView().showProgressStatus(price, warning, queryCount);
    }

    /**
     * showSuccess receives the bundle holding status, banner url and banner data. The same bundle
     * then gets the result text and resultCode 1004 before it is forwarded to the result page or
     * returned with code 1100.
     */
    private void gotoSuccessStatus(RxQueryAndPayTask.Result result) {
        Bundle params = new Bundle();
        params.putInt("status", 1);
        params.putString("bannerPicUrl", result.mImageUrl);
        params.putSerializable("paySuccessBannerData", result.mEntryData);
        getView().showSuccess(params);
        params.putString("result", result.mResult);
        params.putInt("resultCode", 1004);
        if (mNeedResultPage) {
            getView().startResultFragment(params);
        } else {
            getView().returnResult(1100, params);
        }
    }

    /**
     * Timeout outcome with status 3, an empty result and resultCode 1002; it is returned with code
     * 3 when no result page is wanted, and it is reached both from a closed trade and from an
     * exhausted wait.
     */
    private void gotoTimeoutFailedStatus() {
        getView().showTimeout();
        Bundle params = new Bundle();
        params.putInt("status", 3);
        params.putString("result", "");
        params.putInt("resultCode", 1002);
        if (mNeedResultPage) {
            getView().startResultFragment(params);
        } else {
            getView().returnResult(3, params);
        }
    }

    /**
     * A closed trade ends on the timeout path and its result is not read.
     */
    private void onTradeClosed(RxQueryAndPayTask.Result result) {
        gotoTimeoutFailedStatus();
    }

    private void onTradeFailed(RxQueryAndPayTask.Result result) {
        gotoFailStatus(1, result.mErrorDesc, result);
    }

    /**
     * Network errors land here. While the querier has entries left, the progress page shows the
     * error text and the next query is scheduled; once it is exhausted, the failure page gets the
     * last errcode and description.
     */
    private void onTradeRetry(int reason, String errDes) {
        if (mQuerier.hasNext()) {
            // if has next, we will retry
            getView().showProgressStatus(mPayMibi, errDes, mQuerier.getQueryCount());
            mQuerier.queryNext();
        } else {
            // if not has next, goto fail page
            gotoFailStatus(reason, errDes, new RxQueryAndPayTask.Result());
        }
    }

    /**
     * TRADE_SUCCESS only means the charge went through, and mPayStatus decides the payment
     * outcome. Example: 1986 maps to reason 7 with the already-bought text, and any code not
     * listed falls to reason 1 with the common text.
     */
    private void onTradeSuccess(RxQueryAndPayTask.Result result) {
        if (result.mPayStatus == 200) {
            // goto success status
            gotoSuccessStatus(result);
        } else if (result.mPayStatus == 1985) {
            gotoFailStatus(1,
                    getContext().getResources().getString(R.string.mibi_error_expired_summary), result);
        } else if (result.mPayStatus == 2001) {
            gotoFailStatus(0,
                    getContext().getResources().getString(R.string.mibi_error_mili_summary), result);
        } else if (result.mPayStatus == 1986) {
            gotoFailStatus(7,
                    getContext().getResources().getString(R.string.mibi_error_has_bought_summary), result);
        } else if (result.mPayStatus == 1990) {
            gotoFailStatus(8,
                    getContext().getResources().getString(R.string.mibi_error_user_id_mismatch_summary), result);
        } else if (result.mPayStatus == 1991) {
            gotoFailStatus(13,
                    getContext().getResources().getString(R.string.mibi_error_illegal_order_summary), result);
        } else if (result.mPayStatus == 1993) {
            gotoFailStatus(9,
                    getContext().getResources().getString(R.string.mibi_error_frozen_summary), result);
        } else {
            gotoFailStatus(1,
                    getContext().getResources().getString(R.string.mibi_error_common_summary), result);
        }
    }

    private void onTradeWait(RxQueryAndPayTask.Result result) {
        // Example: a recharge fee of 500 is shown as the waiting price, while a fee of 0 or less
        // falls back to the stored mPayMibi.
        long priceForWaiting = result.mRechargeFee > 0 ? result.mRechargeFee : mPayMibi;
        // Running out of entries while still waiting ends as a timeout rather than a failure.
        if (mQuerier.hasNext()) {
            // may update the price
            gotoProgressStatus(priceForWaiting,
                    getContext().getResources().getString(R.string.mibi_progress_warning_waiting), mQuerier.getQueryCount());
            mQuerier.queryNext();
        } else {
            gotoTimeoutFailedStatus();
        }
    }

    public void doQuery() {
        SortedParameter params = new SortedParameter();
        params.add("processId", mProcessId);
        params.add("mibi", mPayMibi);
        mQueryTask.setParams(params);
        PayQueryTaskListener listener = new PayQueryTaskListener(getContext());
        // A fresh listener is built for each query, and each gets its own network exception
        // handler registered so network failures go to onTradeRetry.
        listener.getDispatcher().register(new QueryNetworkExcptionTaskListener(getContext()));

        Observable.create(mQueryTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(1, true);
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(1, false);
                    }
                })
                .subscribe(listener);
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        MemoryStorage storage = getSession().getMemoryStorage();
        Bundle args = getArguments();
        mProcessId = args.getString("processId");
        // The price is keyed by process id; a missing entry gives 0, which the check below rejects
        // by throwing.
        mPayMibi = storage.getLong(mProcessId, "price", 0);
        // Defaults to true when the argument is absent.
        mNeedResultPage = args.getBoolean("needResultPage", true);
        if (mPayMibi <= 0) {
            throw new IllegalArgumentException("mPayMibi should be greater than 0");
        }
        // Creating the task only when it is absent keeps the existing instance if onInit runs
        // again.
        if (mQueryTask == null) {
            mQueryTask = new RxQueryAndPayTask(getContext(), getSession());
        }
    }

    /**
     * Only the first call builds the querier and schedules its first query; later calls are
     * ignored, even when they pass different intervals.
     */
    public void startQueryProgress(int[] intervals) {
        if (mQuerier == null) {
            mQuerier = new AutoQuerier(intervals, mAutoQuerierCallback);
            mQuerier.queryNext();
        }
    }

    private class PayQueryTaskListener extends RxBaseErrorHandleTaskListener<RxQueryAndPayTask.Result> {

        public PayQueryTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String errorDesc, Throwable e) {
            gotoFailStatus(errorCode, errorDesc, null);
        }

        @Override
        protected void handleSuccess(RxQueryAndPayTask.Result result) {
            // Any other charge status is ignored, so no view call is made and no further query is
            // scheduled.
            if (TextUtils.equals(result.mChargeStatus, "TRADE_SUCCESS")) {
                onTradeSuccess(result);
            } else if (TextUtils.equals(result.mChargeStatus, "WAIT_BUYER_PAY")) {
                onTradeWait(result);
            } else if (TextUtils.equals(result.mChargeStatus, "TRADE_CLOSED")) {
                onTradeClosed(result);
            } else if (TextUtils.equals(result.mChargeStatus, "TRADE_FAIL")) {
                onTradeFailed(result);
            }
        }
    }

    private class QueryNetworkExcptionTaskListener extends NetworkExceptionHandler {

        public QueryNetworkExcptionTaskListener(Context context) {
            super(context);
        }

        @Override
        public boolean handle(Throwable t, Bundle data, ExceptionDispatcher dispatcher) {
            // Reads errcode and errDesc from the exception data and retries, returning true for
            // every throwable.
            onTradeRetry(data.getInt("errcode"), data.getString("errDesc"));
            return true;
        }
    }
}
