/*
 * Runs the order check for a payment made with an account and turns a passing check into a Bundle
 * that names the fragment and activity to show next. checkOrder saves the process id, pay channel
 * and three use-flags, then runs the check task on an IO thread and delivers its callbacks on the
 * main thread. A clean result first uploads the gift-card choices, and only when that upload
 * succeeds does payForOrder build the Bundle. If money is still owed, payForOrder fetches recharge
 * types before it reports success. Every outcome reaches the caller through the listener that
 * checkOrder saved.
 */
package com.xiaomi.payment.pay.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.data.Utils;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.pay.PaymentOrderInfoFragment;
import com.xiaomi.payment.pay.autoPay.AutoPayFragment;
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.task.rxjava.RxCheckPaymentTask;
import com.xiaomi.payment.task.rxjava.RxRechargeTypeTask;
import com.xiaomi.payment.ui.PadFixedWidthActivity;
import com.xiaomi.payment.ui.PhonePaymentCommonActivity;
import com.xiaomi.payment.ui.model.RechargeTypeModel;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountOrderCheckModel extends Model implements IOrderCheckModel {

    private RxCheckPaymentTask mRxCheckPaymentTask;
    private OnCheckAuthListener mOnCheckAuthListener;
    private RechargeTypeModel mPayTypeModel;

    private String mProcessId;
    private String mOrderChannel;

    /**
     * Set by checkOrder and read later by the async callbacks, so they always hold the values from
     * the most recent checkOrder call; each defaults to true when the parameter is absent.
     */
    private boolean mUseBalance;
    private boolean mUseGiftcard;
    private boolean mUsePartnerGiftcard;

    public AccountOrderCheckModel(Session session) {
        super(session);
        if (mRxCheckPaymentTask == null) {
            mRxCheckPaymentTask = new RxCheckPaymentTask(getContext(), getSession());
        }
    }

    /**
     * Sums only the sources the user chose and subtracts them from the order price. Example: price
     * 1000, balance 300, gift card 200, partner card 100, all chosen, gives 1000 - 600 = 400; with
     * the gift card not chosen it gives 1000 - 400 = 600.
     */
    private static long getRechargePrice(boolean useBalance, boolean useGiftcard, boolean useThirdPartyGiftcard, RxCheckPaymentTask.Result result) {
        long paidPrice = 0;
        if (useBalance) {
            paidPrice += result.mBalance;
        }
        if (useGiftcard) {
            paidPrice += result.mGiftcardValue;
        }
        if (useThirdPartyGiftcard) {
            paidPrice += result.mPartnerGiftcardValue;
        }
        // Clamped so that sources worth more than the price give 0, meaning nothing to recharge,
        // and never a negative fee.
        return Math.max(result.mOrderPrice - paidPrice, 0);
    }

    /**
     * A non-empty pay channel marks an auto-pay order; null and "" both count as a manual order.
     */
    private boolean isAutoPay() {
        return !TextUtils.isEmpty(mOrderChannel);
    }

    private void payForOrder(final RxCheckPaymentTask.Result result) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("payment_check_order_result", result);
        bundle.putString("processId", mProcessId);
        bundle.putString("payment_pay_channel", mOrderChannel);
        // The fragment follows the auto-pay flag and the host activity follows the device type, so
        // the receiver of the Bundle can open the right screen without checking again.
        bundle.putSerializable("fragment", isAutoPay() ? AutoPayFragment.class : PaymentOrderInfoFragment.class);
        bundle.putSerializable("activity", Utils.isPad() ? PadFixedWidthActivity.class : PhonePaymentCommonActivity.class);
        bundle.putLong("price", result.mOrderPrice);

        long rechargePrice = 0;

        // Auto-pay counts only the sources the user chose, while a manual order counts the whole
        // balance the check result reports.
        if (isAutoPay()) {
            bundle.putLong("orderFee", result.mOrderPrice);

            rechargePrice = getRechargePrice(mUseBalance, mUseGiftcard, mUsePartnerGiftcard, result);
        } else {
            // This difference is not clamped and can be negative when the balance covers the
            // price; the > 0 test below then treats it as nothing to recharge.
            rechargePrice = result.mOrderPrice - result.getTotalBalance();
        }

        // When money is still owed, the recharge types must be fetched before success is reported,
        // because the Bundle has to carry them as "pay_type_result".
        if (rechargePrice > 0) {
            bundle.putLong("payment_recharge_fee", rechargePrice);
            final SortedParameter parameter = new SortedParameter();
            parameter.add("processId", mProcessId);
            parameter.add("chargeFee", rechargePrice);
            parameter.add("channels", RechargeManager.getChannels(getContext()));
            mPayTypeModel = new RechargeTypeModel(getSession());
            // The onSuccess parameter hides the outer check result; it is the recharge-type result
            // that goes into the same final bundle built above.
            mPayTypeModel.getRechargeType(parameter, new RechargeTypeModel.OnRechargeTypeListener() {
                @Override
                public void onError(int errorCode, String description, Throwable throwable) {
                    mOnCheckAuthListener.onError(errorCode, description, new Bundle());
                }

                @Override
                public void onSuccess(RxRechargeTypeTask.Result result) {
                    bundle.putSerializable("pay_type_result", result);
                    mOnCheckAuthListener.onOrderCheckSuccess(bundle);
                }
            });
        } else {
            mOnCheckAuthListener.onOrderCheckSuccess(bundle);
        }
    }

    @Override
    public void checkOrder(SortedParameter parameter, OnCheckAuthListener listener) {
        // junit Assert throws an AssertionFailedError here, so a null argument stops the call
        // before any state changes.
        Assert.assertNotNull(parameter);
        Assert.assertNotNull(listener);
        mOnCheckAuthListener = listener;

        mProcessId = parameter.getString("processId");
        mOrderChannel = parameter.getString("payment_pay_channel");

        mUseBalance = parameter.getBoolean("useBalance", true);
        mUseGiftcard = parameter.getBoolean("useGiftcard", true);
        mUsePartnerGiftcard = parameter.getBoolean("choosePartnerGiftcard", true);

        // Parameters are handed to the shared task as a whole; the fields above only copy the
        // values the later callbacks need.
        mRxCheckPaymentTask.setParams(parameter);
        CheckPaymentTaskListener checkAuthTaskListener = new CheckPaymentTaskListener(getContext());
        // The handler is registered before subscribing so that server codes 1986 and 1991 reach
        // the caller as result codes 7 and 13 with the payment result attached.
        checkAuthTaskListener.getDispatcher().register(new CheckPaymentServerErrorCodeExceptionHandler(getContext()));

        // subscribeOn puts the check work on an IO thread, and observeOn moves handleSuccess and
        // handleError back to the main thread, where Bundle and listener calls happen.
        Observable.create(mRxCheckPaymentTask).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(checkAuthTaskListener);
    }

    private class CheckPaymentTaskListener extends RxBaseErrorHandleTaskListener<RxCheckPaymentTask.Result> {

        public CheckPaymentTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String description, Throwable throwable) {
            mOnCheckAuthListener.onError(errorCode, description, new Bundle());
        }

        @Override
        protected void handleSuccess(final RxCheckPaymentTask.Result result) {
            // A non-null mResult means the server finished the payment with an outcome other than
            // "go ahead and pay", so it is sent on as an error with that outcome in the data.
            if (result.mResult != null) {
                Bundle data = new Bundle();
                data.putString("payment_payment_result", result.mResult);
                mOnCheckAuthListener.onError(result.mResultErrorCode, result.mResultErrorDesc, data);
            } else {
                // The gift-card choices are uploaded before paying, so payForOrder runs only after
                // the server has the same choices used in the recharge math.
                UploadOrderGiftcardModel uploadOrderGiftcardModel = new UploadOrderGiftcardModel(getSession());
                SortedParameter parameter = new SortedParameter();
                parameter.add("processId", mProcessId);
                parameter.add("useGiftcard", mUseGiftcard);
                parameter.add("choosePartnerGiftcard", mUsePartnerGiftcard);

                uploadOrderGiftcardModel.upload(parameter, new UploadOrderGiftcardModel.OnUploadOrderGiftcardListener() {
                    @Override
                    public void onProgress() {
                    }

                    @Override
                    public void onUploadGiftcardError(int errorCode, String description) {
                        mOnCheckAuthListener.onError(errorCode, description, new Bundle());
                    }

                    @Override
                    public void onUploadGiftcardSuccess() {
                        payForOrder(result);
                    }
                });
            }
        }
    }

    private class CheckPaymentServerErrorCodeExceptionHandler extends ServerErrorCodeExceptionHandler {

        public CheckPaymentServerErrorCodeExceptionHandler(Context context) {
            super(context);
        }

        @Override
        protected boolean handleServerErrorCodeError(int errorCode, String desc, Object o) {
            // Only codes 1986 and 1991 are handled here; any other code returns false and is left
            // to the rest of the error handling.
            int resultCode = -1;
            // map server error codes to result codes for the listener
            switch (errorCode) {
                case 1986:
                    resultCode = 7;
                    break;
                case 1991:
                    resultCode = 13;
                    break;
                default:
                    return false;
            }

            Bundle bundle = null;
            // The object is taken to be the check task's result, so its mResult can travel with
            // the error.
            RxCheckPaymentTask.Result result = (RxCheckPaymentTask.Result) o;
            if (result.mResult != null) {
                bundle = new Bundle();
                bundle.putString("payment_payment_result", result.mResult);
            }
            // The bundle stays null when the result has no mResult, unlike the other error paths,
            // which pass an empty Bundle.
            mOnCheckAuthListener.onError(resultCode, desc, bundle);
            return true;
        }
    }
}
