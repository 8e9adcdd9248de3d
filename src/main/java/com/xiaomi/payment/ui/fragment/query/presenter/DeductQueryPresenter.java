/*
 * Checks a deduct request's status for the process id and channel passed in the arguments, and
 * repeats the check while the server reports it is still waiting. onInit stores both values,
 * builds the query task and runs the first query at once. Each response reaches
 * DeductQueryTaskListener on the main thread. A waiting status hands control to a lazily built
 * AutoQuerier, whose onComplete callback runs the next query, until hasNext returns false and the
 * generic query error is shown.
 */
package com.xiaomi.payment.ui.fragment.query.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.deduct.DeductManager;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxDeductQueryTask;
import com.xiaomi.payment.ui.fragment.query.AutoQuerier;
import com.xiaomi.payment.ui.fragment.query.contract.DeductQueryContract;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * <p>
 * Description: Presenter for query deduct status.
 * </p>
 */
public class DeductQueryPresenter extends Presenter<DeductQueryContract.View>
        implements DeductQueryContract.Presenter {
    /**
     * Schedule handed to AutoQuerier for the waiting case; its seven entries are passed through
     * unchanged and the presenter never reads them itself.
     */
    private static final int[] QUERY_INTERVAL = new int[]{0, 1, 1, 2, 3, 5, 7};

    private RxDeductQueryTask mQueryTask;
    /**
     * Created on the first waiting response and then kept, so later waiting responses continue the
     * same schedule instead of starting it over.
     */
    private AutoQuerier mQuerier;

    private String mProcessId;
    private String mDeductChannel;

    /**
     * Only onComplete matters here, because it starts the next query; start and progress events
     * are ignored, so the view shows no countdown.
     */
    private AutoQuerier.AutoQuerierCallback mAutoQuerierCallback = new AutoQuerier.AutoQuerierCallback() {
        @Override
        public void onStart(long firstDelay) {
        }

        @Override
        public void onProgressUpdate(long nextDelay) {
        }

        @Override
        public void onComplete() {
            queryDedcut();
        }
    };

    public DeductQueryPresenter() {
        super(DeductQueryContract.View.class);
    }

    /**
     * Sends one status query with the stored process id and channel, running the task on an io
     * thread and calling the listener on the main thread. Both fields are set in onInit, so a call
     * before it throws, and a missing argument key also leaves a field null and makes the first
     * query throw.
     */
    private void queryDedcut() {
        if (mProcessId == null || mDeductChannel == null) {
            throw new IllegalArgumentException("mProcessId or mDeductChannel should not be null here");
        }

        SortedParameter params = new SortedParameter();
        params.add("processId", mProcessId);
        params.add("deductChannel", mDeductChannel);
        // The single task instance is reused, so each query overwrites the parameters set by the
        // previous one.
        mQueryTask.setParams(params);
        DeductQueryTaskListener listener = new DeductQueryTaskListener(getContext());
        Observable.create(mQueryTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(listener);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        Bundle args = getArguments();
        mProcessId = args.getString("processId");
        mDeductChannel = args.getString("deductChannel");
        mQueryTask = new RxDeductQueryTask(getContext(), getSession());
        // The first query goes out immediately; polling only begins if it answers with status 2.
        queryDedcut();
    }

    private class DeductQueryTaskListener extends RxBaseErrorHandleTaskListener<RxDeductQueryTask.Result> {
        public DeductQueryTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int reason, String errDesc, Throwable e) {
            // Task errors show the description text directly, with no retry.
            getView().showError(errDesc);
        }

        @Override
        protected void handleSuccess(RxDeductQueryTask.Result result) {
            // status: 0 failed, 1 success, 2 still waiting
            switch (result.mStatus) {
                case 0:
                    getView().showError(getContext().getResources()
                            .getString(R.string.mibi_deduct_query_error));
                    break;
                case 1:
                    Bundle data = new Bundle();
                    // A channel that matches neither NORLATIX nor ALIPAY still succeeds, just without
                    // a "deductName" entry.
                    if (TextUtils.equals(mDeductChannel, DeductManager.CHANNELS.NORLATIX.getChannel())) {
                        data.putString("deductName", getContext().getResources()
                                .getString(R.string.mibi_paytool_norlatix));
                    } else if (TextUtils.equals(mDeductChannel, DeductManager.CHANNELS.ALIPAY.getChannel())) {
                        data.putString("deductName", getContext().getResources()
                                .getString(R.string.mibi_paytool_alipay));
                    }
                    data.putBoolean("isDeduct", true);
                    getView().showSuccess(data);
                    break;
                case 2:
                    // Example: the first status 2 builds the querier and asks it for the next
                    // query; each later status 2 asks the same querier again until hasNext returns
                    // false, which ends in the generic query error.
                    if (mQuerier == null) {
                        mQuerier = new AutoQuerier(QUERY_INTERVAL, mAutoQuerierCallback);
                    }
                    if (mQuerier.hasNext()) {
                        mQuerier.queryNext();
                    } else {
                        getView().showError(getContext().getResources()
                                .getString(R.string.mibi_deduct_query_error));
                    }
                    break;
            }
        }
    }
}
