/*
 * Submits a prepaid card recharge and reports progress and the result to the view. onInit reads
 * the process id, the channel from the recharge method, the carrier and both denominations from
 * the arguments. startPrepaidCard puts them, together with the card number and password, into the
 * task parameters and runs the task through RxJava.
 */
package com.xiaomi.payment.channel.presenter;

import android.os.Bundle;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.recharge.PrepaidCardRechargeMethod;
import com.xiaomi.payment.task.rxjava.RxPrepaidTask;
import com.xiaomi.payment.ui.contract.PrepaidCardChannelContract;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class PrepaidCardChannelPresenter extends Presenter<PrepaidCardChannelContract.View>
        implements PrepaidCardChannelContract.Presenter {
    private RxPrepaidTask mPrepaidTask;
    private String mProcessId;
    // 充值渠道名
    private String mRechargeChannel;
    private String mCarrierName;
    /**
     * Boxed from Bundle.getLong with a default of 0, so never null after onInit. The money value
     * is sent as chargeFee and the mibi value is reported on success.
     */
    private Long mDenominationMibi;
    private Long mDenominationMoney;

    public PrepaidCardChannelPresenter() {
        super(PrepaidCardChannelContract.View.class);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        Bundle args = getArguments();
        mProcessId = args.getString("processId");
        PrepaidCardRechargeMethod rechargeMethod =
                (PrepaidCardRechargeMethod)getArguments().getSerializable(
                        "payment_recharge_method");
        mRechargeChannel = rechargeMethod.mChannel;
        mCarrierName = args.getString("carrier");
        mDenominationMibi = args.getLong("payment_denomination_mibi", 0);
        mDenominationMoney = args.getLong("payment_denomination_money", 0);
    }

    public void startPrepaidCard(String cardNum, String cardPasswd) {
        // Both card fields must be non-null; the junit assertion throws otherwise, before any
        // request is built.
        Assert.assertNotNull(cardNum);
        Assert.assertNotNull(cardPasswd);
        SortedParameter params = new SortedParameter();
        params.add("processId", mProcessId);
        params.add("channel", mRechargeChannel);
        params.add("carrier", mCarrierName);
        params.add("cardnum1", cardNum);
        params.add("cardnum2", cardPasswd);
        params.add("chargeFee", mDenominationMoney);

        mPrepaidTask = new RxPrepaidTask(getContext(), getSession());
        mPrepaidTask.setParams(params);

        // The task runs on the io scheduler set by the nearer subscribeOn. The later
        // subscribeOn(mainThread) runs the doOnSubscribe progress call on the main thread, and
        // observeOn delivers the result there too.
        Observable.create(mPrepaidTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(1, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxBaseErrorHandleTaskListener<RxPrepaidTask.Result>(getContext()) {
                    @Override
                    protected void handleError(int code, String message, Throwable e) {
                        getView().handleError(code, message, e);
                    }

                    @Override
                    protected void handleSuccess(RxPrepaidTask.Result result) {
                        // The view gets the mibi denomination from the arguments, not a value from
                        // the task result.
                        getView().handleSuccess(mDenominationMibi);
                    }
                });
    }
}
