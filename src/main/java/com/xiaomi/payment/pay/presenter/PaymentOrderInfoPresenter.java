/*
 * Holds the order price and the amounts of each payment source from the check result, and decides
 * how to pay. startCheckAuth checks auth for the process; when that passes, startPay adds up the
 * chosen sources (gift card, partner gift card, balance and an optional discount gift card). If
 * the total covers the price it pays directly; otherwise it uploads the gift card choice and sends
 * the view to recharge the shortfall. onInit must run first, because it reads the process id, the
 * check-payment result and the recharge-type result from the arguments. Auth outcomes, payment
 * errors and success are all reported to the view.
 */
package com.xiaomi.payment.pay.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.MemoryStorage;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.decorator.AutoSave;
import com.xiaomi.payment.pay.contract.PaymentOrderInfoContract;
import com.xiaomi.payment.pay.model.CheckAuthModel;
import com.xiaomi.payment.pay.model.DoPayModel;
import com.xiaomi.payment.pay.model.UploadOrderGiftcardModel;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.task.rxjava.RxCheckPaymentTask;
import com.xiaomi.payment.task.rxjava.RxRechargeTypeTask;

import java.util.ArrayList;

import junit.framework.Assert;

public class PaymentOrderInfoPresenter extends Presenter<PaymentOrderInfoContract.View> implements
        PaymentOrderInfoContract.Presenter {

    @AutoSave.AutoSavable
    private String mProcessId;

    /**
     * Null when pay_type_result is absent from the arguments; goRechargeAndPay throws in that
     * case.
     */
    private RxRechargeTypeTask.Result mPayTypeInfo;
    private RxCheckPaymentTask.Result mOrderInfo;
    private CheckAuthModel mCheckAuthModel;
    /**
     * These amounts are copied once from the check result and compared directly with each other,
     * so they share one unit.
     */
    private long mOrderPrice;
    private long mBalance;
    private long mGiftcardValue; // 小米礼品卡可用额度
    private long mPartnerGiftcardValue;
    private DoPayModel mDoPayModel;
    private UploadOrderGiftcardModel mOrderGiftcardModel;

    /**
     * Indexed by selectedDiscountGiftcardIndex, where -1 means no discount card is chosen.
     */
    private ArrayList<RxCheckPaymentTask.Result.DiscountGiftCard> mDiscountGiftCards;

    public PaymentOrderInfoPresenter() {
        super(PaymentOrderInfoContract.View.class);
    }

    @Override
    public void onInit(Bundle arguments) {
        super.onInit(arguments);
        mCheckAuthModel = new CheckAuthModel(getSession());
        handleArguments();
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        Assert.assertNotNull(arguments);
        mProcessId = arguments.getString("processId");

        // The arguments must hold a check-payment result, since its fields are read on the next
        // lines.
        mOrderInfo = (RxCheckPaymentTask.Result) arguments
                .getSerializable("payment_check_order_result");
        mOrderPrice = mOrderInfo.mOrderPrice;
        mBalance = mOrderInfo.mBalance;
        mGiftcardValue = mOrderInfo.mGiftcardValue;
        mPartnerGiftcardValue = mOrderInfo.mPartnerGiftcardValue;

        mDiscountGiftCards = mOrderInfo.mDiscountGiftCards;

        mPayTypeInfo = (RxRechargeTypeTask.Result) arguments
                .getSerializable("pay_type_result");
    }


    /**
     * The choices are final so the auth listener can pass them on to startPay unchanged.
     */
    public void startCheckAuth(final boolean payWithMibiGiftcard, final boolean payWithPartnerGiftcard,
                               final int selectedDiscountGiftcardIndex, final boolean payWithBalance) {
        SortedParameter sortedParameter = new SortedParameter();
        sortedParameter.add("processId", mProcessId);
        // Only the process id is sent; the payment choices are used only after auth succeeds.
        mCheckAuthModel.checkAuth(sortedParameter, new CheckAuthModel.OnCheckAuthListener() {
            @Override
            public void onPasswordCheck() {
                getView().goPasswordCheck();
            }

            @Override
            public void onBindPhoneCheck(Bundle bundle) {
                getView().goBindPhoneDialog(bundle);
            }

            @Override
            public void onSMSCodeCheck(Bundle bundle) {
                getView().goSMSCodeCheck(bundle);
            }

            @Override
            public void onAccountFrozen() {
                getView().showAccountFrozen();
            }

            @Override
            public void onAuthCheckSuccess() {
                // Success is the only outcome that leads on to payment, using the same choices as
                // the call.
                startPay(payWithMibiGiftcard, payWithPartnerGiftcard, selectedDiscountGiftcardIndex, payWithBalance);
            }

            @Override
            public void onProcessExpired() {
                getView().showProcessExpired();
            }

            @Override
            public void onAuthCheckError(int errorCode, String errorMessage, Throwable e) {
                getView().handleError(errorCode, errorMessage, e);
            }
        });
    }

    private boolean isBalanceEnough(boolean payWithMibiGiftcard, boolean payWithPartnerGiftcard,
                                    int selectedDiscountGiftcardIndex, boolean payWithBalance) {
        // Equality counts as enough: with a price of 1000 and a total of 1000 the order is paid
        // without a recharge.
        return getTotalBalanceAvailable(payWithMibiGiftcard, payWithPartnerGiftcard, selectedDiscountGiftcardIndex, payWithBalance) >= mOrderPrice;
    }

    public void startPay(boolean payWithMibiGiftcard, boolean payWithPartnerGiftcard,
                         int selectedDiscountGiftcardIndex, boolean payWithBalance) {
        SortedParameter sortedParameter = new SortedParameter();
        sortedParameter.add("processId", mProcessId);
        sortedParameter.add("useGiftcard", payWithMibiGiftcard);
        sortedParameter.add("usePartnerGiftcard", payWithPartnerGiftcard);
        // The discount id is 0 when there are no discount cards or the index is negative.
        if (isDiscountGiftCardAvaliable() && selectedDiscountGiftcardIndex >= 0) {
            sortedParameter.add("discountGiftcardId", mDiscountGiftCards.get(selectedDiscountGiftcardIndex).mGiftCardId);
        } else {
            sortedParameter.add("discountGiftcardId", 0);
        }

        // Both branches send the same parameters; only the path differs.
        if (isBalanceEnough(payWithMibiGiftcard, payWithPartnerGiftcard, selectedDiscountGiftcardIndex, payWithBalance)) {
            doPay(sortedParameter);
        } else {
            doRechargeAndPay(sortedParameter, payWithMibiGiftcard, payWithPartnerGiftcard, selectedDiscountGiftcardIndex, payWithBalance);
        }
    }

    private void doPay(SortedParameter sortedParameter) {
        mDoPayModel = new DoPayModel(getSession());
        // The order price goes to the model together with the parameters.
        mDoPayModel.doPay(mOrderPrice, sortedParameter, new DoPayModel.IDoPayListener() {
            @Override
            public void onDoPayError(int errorCode, String errorMessage, String data) {
                Bundle bundle = markError(errorCode, errorMessage, data);
                getView().handlePaymentError(errorCode, errorMessage, bundle);

            }

            @Override
            public void onDoPaySuccess(Bundle bundle) {
                getView().goPaySuccess(bundle);
            }

            @Override
            public void onPayProgress() {
            }
        });
    }

    /**
     * Packs the error code and message for the view and adds the raw data under "result" only when
     * it is non-empty.
     */
    private Bundle markError(int errorCode, String errorMessage, String data) {
        Bundle bundle = new Bundle();
        bundle.putInt("payment_error", errorCode);
        bundle.putString("payment_error_des", errorMessage);
        if (!TextUtils.isEmpty(data)) {
            bundle.putString("result", data);
        }
        return bundle;
    }

    /**
     * 可用小米支付余额，（礼品卡，余额）
     */
    public long getTotalBalanceAvailable(boolean useGiftCard, boolean usePartnerGiftcard, int selectedDiscountGiftcardIndex, boolean useBalance) {
        // Example: gift card 300 and balance 500 selected, partner card off, and discount card 0
        // worth 100 gives 300 + 500 + 100 = 900.
        long balance = 0;
        if (useGiftCard) {
            balance += mGiftcardValue;
        }

        if (usePartnerGiftcard) {
            balance += mPartnerGiftcardValue;
        }

        if (useBalance) {
            balance += mBalance;
        }

        // Only -1 is skipped, so any other index must be valid for mDiscountGiftCards.
        if (selectedDiscountGiftcardIndex != -1) {
            balance = balance + mDiscountGiftCards.get(selectedDiscountGiftcardIndex).mGiftCardValue;
        }
        return balance;
    }

    /**
     * Returns the price minus the available total: with a price of 1000 and a total of 900 it
     * gives 100. A total above the price makes it negative, but goRechargeAndPay reaches it only
     * after isBalanceEnough was false, so there it is positive.
     */
    public long getRechargePrice(boolean payWithMibiGiftcard, boolean payWithPartnerGiftcard, int selectedDiscountGiftcardIndex, boolean payWithBalance) {
        long availableBalance = getTotalBalanceAvailable(payWithMibiGiftcard, payWithPartnerGiftcard, selectedDiscountGiftcardIndex, payWithBalance);
        return mOrderPrice - availableBalance;
    }

    private void doRechargeAndPay(final SortedParameter sortedParameter, final boolean payWithMibiGiftcard, final boolean payWithPartnerGiftcard, final int selectedDiscountGiftcardIndex, final boolean payWithBalance) {
        // Uploads the same parameters (process id, gift card flags and discount id) before the
        // recharge begins, and recharges only if the upload succeeds.
        mOrderGiftcardModel = new UploadOrderGiftcardModel(getSession());

        mOrderGiftcardModel.upload(sortedParameter, new UploadOrderGiftcardModel.OnUploadOrderGiftcardListener() {
            @Override
            public void onProgress() {
            }

            @Override
            public void onUploadGiftcardError(int errorCode, String errorDesc) {
                getView().handlePaymentError(errorCode, errorDesc, null);
            }

            @Override
            public void onUploadGiftcardSuccess() {
                goRechargeAndPay(payWithMibiGiftcard, payWithPartnerGiftcard, selectedDiscountGiftcardIndex, payWithBalance);
            }
        });
    }

    private void goRechargeAndPay(boolean payWithMibiGiftcard, boolean payWithPartnerGiftcard, int selectedDiscountGiftcardIndex, boolean payWithBalance) {
        if (mPayTypeInfo == null) {
            // should not happen
            throw new IllegalArgumentException("mPayTypeInfo should not be null when in goRechargeAndPay()!");
        }
        // Uses the last recharge type if there is one, and otherwise the first listed type.
        RechargeType rechargeType = mPayTypeInfo.mLastChargeType;
        if (rechargeType == null) {
            rechargeType = mPayTypeInfo.mRechargeTypes.get(0);
        }
        long price = getRechargePrice(payWithMibiGiftcard, payWithPartnerGiftcard, selectedDiscountGiftcardIndex, payWithBalance);
        MemoryStorage memoryStorage = getSession().getMemoryStorage();
        // The pay flag and the shortfall are stored in the session memory storage, keyed by the
        // process id.
        memoryStorage.put(mProcessId, "payment_is_pay", true);
        memoryStorage.put(mProcessId, "price", price);
        // The process id and chosen type are added to the bundle returned by getArguments, and
        // that bundle is passed on to the view.
        Bundle bundle = getArguments();
        bundle.putString("processId", mProcessId);
        bundle.putSerializable("pay_type_chosen", rechargeType);
        getView().goRechargeAndPay(bundle);
    }

    private boolean isDiscountGiftCardAvaliable() {
        // True only for a non-null, non-empty list; startPay uses this to decide whether it may
        // index into it.
        return mDiscountGiftCards != null && mDiscountGiftCards.size() > 0;
    }

}
