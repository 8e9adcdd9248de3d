/*
 * Polls the server for a recharge's status, using AutoQuerier to wait between queries.
 * startQueryProgress builds the querier once. The querier's callback mirrors each count-down on
 * the view, and when a count-down ends it calls doQuery. doQuery runs RxRechargeQueryTask for
 * mProcessId and hands the answer to onResult. A waiting status or a network failure goes to
 * queryAgain, which starts the next interval or shows the timeout once no interval is left. Any
 * other error, and any final status, opens the result screen.
 */
package com.xiaomi.payment.ui.fragment.query.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.rxjava.ExceptionDispatcher;
import com.norlatix.common.exception.rxjava.NetworkExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxRechargeQueryTask;
import com.xiaomi.payment.ui.fragment.query.AutoQuerier;
import com.xiaomi.payment.ui.fragment.query.contract.QueryContract;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Asks the server how a recharge went, once a count-down of each interval ends: a recharge that
 * went through or failed opens the result screen (status 1 or 2), a waiting one is asked again
 * until the intervals run out (the view's timeout); a network error is asked again the same way.
 */
public class RechargeQueryPresenter extends Presenter<QueryContract.View> implements QueryContract.Presenter {
    /**
     * Created on the first startQueryProgress call; queryAgain assumes it already exists.
     */
    private AutoQuerier mQuerier;
    private String mProcessId;
    /**
     * Amount read from memory storage and used when the server reports no fee of its own.
     */
    private long mRechargeMibi;

    /**
     * onStart and onProgressUpdate only update the count shown; onComplete is the only path that
     * sends a query.
     */
    private final AutoQuerier.AutoQuerierCallback mAutoQuerierCallback = new AutoQuerier.AutoQuerierCallback() {
        @Override
        public void onStart(long count) {
            getView().showCountBegin(count);
        }

        @Override
        public void onProgressUpdate(long count) {
            getView().showCountDown(count);
        }

        @Override
        public void onComplete() {
            getView().showCountEnd();
            doQuery();
        }
    };

    public RechargeQueryPresenter() {
        super(QueryContract.View.class);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        mProcessId = getArguments().getString("processId");
        // Read from the session's memory storage under the process id, with 0 when nothing was
        // stored there.
        mRechargeMibi = getSession().getMemoryStorage().getLong(mProcessId, "rechargeValue", 0);
    }

    @Override
    public void startQueryProgress(int[] intervals) {
        // Later calls are ignored, so a second start cannot run a second querier beside the first.
        if (mQuerier == null) {
            mQuerier = new AutoQuerier(intervals, mAutoQuerierCallback);
            mQuerier.queryNext();
        }
    }

    private void queryAgain(String message) {
        // Runs while intervals remain: it shows the status with the query count so far and starts
        // the next count-down. With none left, the view shows its timeout.
        if (mQuerier.hasNext()) {
            getView().showProgressStatus(mRechargeMibi, message, mQuerier.getQueryCount());
            mQuerier.queryNext();
        } else {
            getView().showTimeout();
        }
    }

    private void doQuery() {
        RxRechargeQueryTask task = new RxRechargeQueryTask(getContext(), getSession());
        task.setParams(new SortedParameter().add("processId", mProcessId));
        RxBaseErrorHandleTaskListener<RxRechargeQueryTask.Result> listener =
                new RxBaseErrorHandleTaskListener<RxRechargeQueryTask.Result>(getContext()) {
                    @Override
                    protected void handleSuccess(RxRechargeQueryTask.Result result) {
                        onResult(result);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        // A server or task error that is not a network failure ends polling and
                        // opens the result screen as failed (status 2), with the error code and
                        // message.
                        Bundle data = new Bundle();
                        data.putInt("status", 2);
                        data.putInt("payment_error", errorCode);
                        data.putString("payment_error_des", errorMessage);
                        getView().startResultFragment(data);
                    }
                };
        // Network failures do not end polling; they start another round through queryAgain with
        // the network error text, just as a waiting recharge does.
        listener.getDispatcher().register(new NetworkExceptionHandler(getContext()) {
            @Override
            public boolean handle(Throwable t, Bundle data, ExceptionDispatcher dispatcher) {
                queryAgain(getContext().getString(R.string.mibi_error_network_summary));
                return true;
            }
        });
        // The task runs on an io thread and results arrive on the main thread; progress is shown
        // on subscribe and hidden on unsubscribe.
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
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

    private void onResult(RxRechargeQueryTask.Result result) {
        Bundle data = new Bundle();
        // Only "TRADE_SUCCESS" counts as paid, and only "WAIT_BUYER_PAY" causes another query; any
        // other status, or a missing one, is treated as failed.
        if (TextUtils.equals(result.mChargeStatus, "TRADE_SUCCESS")) {
            data.putInt("status", 1);
            // For example, a server fee of 0 with a stored value of 500 reports 500, while a
            // server fee of 300 reports 300.
            data.putLong("payment_recharge_fee", result.mRechargeFee > 0 ? result.mRechargeFee : mRechargeMibi);
            data.putLong("balance", result.mBalance);
            getView().startResultFragment(data);
        } else if (TextUtils.equals(result.mChargeStatus, "WAIT_BUYER_PAY")) {
            queryAgain(getContext().getString(R.string.mibi_progress_warning_waiting));
        } else {
            data.putInt("status", 2);
            data.putString("payment_error_des", result.mErrorDesc);
            getView().startResultFragment(data);
        }
    }
}
