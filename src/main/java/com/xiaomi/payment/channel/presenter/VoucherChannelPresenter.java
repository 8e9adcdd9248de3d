/*
 * Redeems a voucher code for the current process and reports progress and the outcome to the view.
 * onInit stores the process id from the arguments, and startVoucher sends it with the code through
 * an RxJava task.
 */
package com.xiaomi.payment.channel.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.task.rxjava.RxVoucherTask;
import com.xiaomi.payment.ui.contract.VoucherContract;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class VoucherChannelPresenter extends Presenter<VoucherContract.View>
        implements VoucherContract.Presenter {
    private String mProcessId;
    private RxVoucherTask mVoucherTask;

    public VoucherChannelPresenter() {
        super(VoucherContract.View.class);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        Bundle args = getArguments();
        mProcessId = args.getString("processId");
    }

    public void startVoucher(String voucherCode) {
        // A null code fails the junit assertion before any task is created; an empty code is still
        // sent.
        Assert.assertNotNull(voucherCode);
        SortedParameter params = new SortedParameter();
        params.add("processId", mProcessId);
        params.add("voucherCode", voucherCode);

        mVoucherTask = new RxVoucherTask(getContext(), getSession());
        mVoucherTask.setParams(params);
        // The task runs on the io scheduler. The later subscribeOn(mainThread) puts the
        // doOnSubscribe progress call on the main thread, and observeOn delivers results there.
        Observable.create(mVoucherTask).observeOn(AndroidSchedulers.mainThread())
                 .subscribeOn(Schedulers.io())
                 .doOnSubscribe(new Action0() {
                     @Override
                     public void call() {
                         getView().handleProgress(1, true);
                     }
                 })
                 .subscribeOn(AndroidSchedulers.mainThread())
                 .subscribe(new RxBaseErrorHandleTaskListener<RxVoucherTask.Result>(getContext()) {
                     @Override
                     protected void handleError(int code, String message, Throwable e) {
                         getView().handleError(code, message, e);
                     }

                     @Override
                     protected void handleSuccess(RxVoucherTask.Result result) {
                         // Success is shown only when the result carries a charge order id, and it
                         // uses the mibi amount from the result. With an empty id, the view gets
                         // neither success nor error from this call.
                         if (!TextUtils.isEmpty(result.mChargeOrderId)) {
                             getView().handleSuccess(result.mDenominationMibi);
                         }
                    }
                 });
    }
}
