/*
 * Runs the check of a pay order as a chain of asynchronous steps. startCheck first updates the
 * domain with the order or QR URL read in onInit; when that succeeds it starts a process and
 * stores the process id, then checks the order with that id. onInit must run before startCheck,
 * because it builds both models and fills the fields those steps read. The order check picks the
 * no-account or the account model from the argument flags. A successful check that carries a
 * check-payment result also starts a background privacy upload whose outcome is ignored, while
 * errors from the domain update, process start and order check go to the view.
 */
package com.xiaomi.payment.pay.presenter;

import android.os.Bundle;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.PrivacyManager;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.decorator.AutoSave;
import com.xiaomi.payment.pay.contract.CheckPayOrderContract;
import com.xiaomi.payment.pay.model.AccountOrderCheckModel;
import com.xiaomi.payment.pay.model.IOrderCheckModel;
import com.xiaomi.payment.pay.model.NoAccountOrderCheckModel;
import com.xiaomi.payment.pay.noAccount.NoAccountPayManager;
import com.xiaomi.payment.task.rxjava.RxCheckPaymentTask;
import com.xiaomi.payment.task.rxjava.RxPrivacyUploadTask;
import com.xiaomi.payment.task.rxjava.RxStartProcessTask;
import com.xiaomi.payment.task.rxjava.RxUpdateDomainTask;
import com.xiaomi.payment.ui.fragment.commonModel.UpdateDomainModel;
import com.xiaomi.payment.ui.model.StartProcessModel;

import java.io.Serializable;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CheckPayOrderPresenter extends Presenter<CheckPayOrderContract.View> implements
        CheckPayOrderContract.Presenter {

    private IOrderCheckModel mOrderCheckModel;
    /**
     * Stays null until the process start succeeds; the order check sends it and also hands it to
     * the view along with the result.
     */
    @AutoSave.AutoSavable
    private String mProcessId;
    /**
     * Filled from Bundle.getBoolean, which returns a primitive, so after onInit it is never null
     * and unboxes without a null check.
     */
    private Boolean mIsQr;
    private Boolean mIsNoAccount;
    @AutoSave.AutoSavable
    private String mOrderChannel;

    /**
     * Only one of mQrUrl and mOrder is set in onInit, depending on mIsQr; the other stays null but
     * is still added to the domain update parameters.
     */
    private String mQrUrl;
    private String mOrder;
    private boolean mUseBalance;
    private boolean mUseGiftcard;
    private boolean mUsePartnerGiftcard;

    private UpdateDomainModel mUpdateDomainModel;
    private StartProcessModel mStartProcessModel;

    public CheckPayOrderPresenter() {
        super(CheckPayOrderContract.View.class);
    }

    /**
     * Writes privacy parameters for the given market type and the payment-page tag into the
     * session, then runs the upload task on an io thread with results observed on the main thread;
     * every callback is empty, so a failed upload never affects the check flow.
     */
    private void startPrivacyUpload(String serverMarketType) {
        PrivacyManager.makePrivacyParam(getSession(), serverMarketType, "PAYMENTPAGE");
        Observable.create(new RxPrivacyUploadTask(getSession()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    private void startProcess() {
        mStartProcessModel.startProcess(new StartProcessModel.OnProcessStartListener() {
            @Override
            public void onSuccess(RxStartProcessTask.Result result) {
                // The id must be stored before startCheckOrder, which reads this field instead of
                // taking the result as an argument.
                mProcessId = result.mProcessId;
                startCheckOrder();
            }

            @Override
            public void onError(int errorCode, String errorMessage, Throwable e) {
                getView().handleError(errorCode, errorMessage, e);
            }

            @Override
            public void onNoPrivacyRight(int desCode, String installParam) {
                // The chain stops here: the order check does not run, and the view decides what to
                // do with the warning.
                getView().showPrivacyWarning(desCode, installParam);
            }
        });
    }

    private void startUpdateDomain() {
        SortedParameter sortedParameter = new SortedParameter();
        sortedParameter.add("payment_pay_order", mOrder);
        sortedParameter.add("payment_pay_order_qr_url", mQrUrl);
        mUpdateDomainModel.startUpdate(sortedParameter, new UpdateDomainModel.OnUpdateDomainListener() {
            @Override
            public void onError(int errorCode, String errorMessage, Throwable e) {
                getView().handleError(errorCode, errorMessage, e);
            }

            @Override
            public void onSuccess(RxUpdateDomainTask.Result result) {
                // The process is started only after the domain update succeeds.
                startProcess();
            }
        });
    }

    @Override
    public void onInit(Bundle arguments) {
        super.onInit(arguments);
        mUpdateDomainModel = new UpdateDomainModel(getSession());
        mStartProcessModel = new StartProcessModel(getSession());
        Bundle bundle = getArguments();
        // Defaults when a key is absent: QR and no-account are false, the channel is empty, and
        // the three use flags below are true.
        mIsQr = bundle.getBoolean("payment_is_qr", false);
        mIsNoAccount = bundle.getBoolean("payment_is_no_account", false);
        mOrderChannel = bundle.getString("payment_pay_channel", "");
        mUseBalance = bundle.getBoolean("useBalance", true);
        mUseGiftcard = bundle.getBoolean("useGiftcard", true);
        mUsePartnerGiftcard = bundle.getBoolean("usePartnerGiftcard", true);
        // For example, with payment_is_qr true the order is taken from "url" into mQrUrl and
        // mOrder stays null.
        if (mIsQr) {
            mQrUrl = bundle.getString("url");
        } else {
            mOrder = bundle.getString("payment_pay_order");
        }

    }

    public void startCheck() {
        startUpdateDomain();
    }

    /**
     * Builds a new model on every call, so calling it again replaces the previous model and
     * listener.
     */
    public void startCheckOrder() {
        // 1. init the parameters
        SortedParameter params = new SortedParameter();
        params.add("processId", mProcessId);
        params.add("payment_pay_channel", mOrderChannel);
        params.add("useBalance", mUseBalance);
        params.add("useGiftcard", mUseGiftcard);
        params.add("choosePartnerGiftcard", mUsePartnerGiftcard);

        // The no-account branch adds the channels from NoAccountPayManager and the order, but not
        // the QR flag or URL; the account branch adds the QR flag, order and URL.
        if (mIsNoAccount) {
            params.add("channels",
                    NoAccountPayManager.getChannels(getContext()));
            params.add("order", mOrder);
            mOrderCheckModel = new NoAccountOrderCheckModel(getSession());
        } else {
            params.add("processId", mProcessId);
            params.add("payment_is_qr", mIsQr);
            params.add("order", mOrder);
            params.add("url", mQrUrl);
            mOrderCheckModel = new AccountOrderCheckModel(getSession());
        }

        mOrderCheckModel.checkOrder(params, new IOrderCheckModel.OnCheckAuthListener() {

            @Override
            public void onOrderCheckSuccess(Bundle bundle) {
                Serializable serializable = bundle.getSerializable("payment_check_order_result");
                // The privacy upload runs only when the bundle holds a check-payment result, but
                // the view is told of success in either case and does not wait for the upload.
                if (serializable != null && serializable instanceof RxCheckPaymentTask.Result) {
                    RxCheckPaymentTask.Result result = (RxCheckPaymentTask.Result) serializable;
                    startPrivacyUpload(result.mServerMarketType);
                }
                getView().handleCheckSuccess(mProcessId, bundle);
            }

            @Override
            public void onError(int errorCode, String errorMessage, Bundle result) {
                getView().handleCheckError(errorCode, errorMessage, result);
            }
        });
    }

}
