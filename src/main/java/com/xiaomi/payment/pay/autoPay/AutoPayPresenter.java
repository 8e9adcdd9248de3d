/*
 * Drives the automatic-payment flow for a view. onInit creates the auth model and reads the
 * process id, recharge fee, order fee, available pay types and channel from the arguments. start()
 * then shows the pay type list when the channel is "MORE" and runs the auth check otherwise. Auth
 * success leads to startPay. A zero recharge fee pays the order directly, and a positive fee
 * stores the fee in session memory and hands off to the recharge-and-pay screen. Each outcome is
 * reported through a call on the view.
 */
package com.xiaomi.payment.pay.autoPay;

import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.MemoryStorage;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.decorator.AutoSave;
import com.xiaomi.payment.pay.data.AutoPayUtils;
import com.xiaomi.payment.pay.model.CheckAuthModel;
import com.xiaomi.payment.pay.model.DoPayModel;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.task.rxjava.RxRechargeTypeTask;

import junit.framework.Assert;

public class AutoPayPresenter extends Presenter<AutoPayContract.View> implements
        AutoPayContract.Presenter {
    @AutoSave.AutoSavable
    private String mProcessId;

    /**
     * Becomes "MORE" in handleArguments when the requested channel matches none of the offered
     * types.
     */
    private String mPayChannel;

    /**
     * 充值金额
     */
    private long mRechargePrice;

    /**
     * 订单价格
     */
    private long mOrderPrice;
    
    /**
     * Set by setPayTypeChosen or resolved in handleArguments. getPayTypeChosed prefers it over
     * every fallback.
     */
    @AutoSave.AutoSavable
    private RechargeType mPayTypeChosen;

    /**
     * 可支付方式信息
     */
    private RxRechargeTypeTask.Result mPayTypeInfo;

    private CheckAuthModel mCheckAuthModel;
    private DoPayModel mDoPayModel;

    public AutoPayPresenter() {
        super(AutoPayContract.View.class);
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // Must exist before start() can reach startCheckAuth. handleArguments runs after it and
        // fills the fields the later calls use.
        mCheckAuthModel = new CheckAuthModel(getSession());
        handleArguments();
    }

    public void setPayTypeChosen(RechargeType payType) {
        mPayTypeChosen = payType;
    }

    public void start() {
        // TextUtils.equals accepts null, so a missing channel takes the auth-check path.
        if (TextUtils.equals("MORE", mPayChannel)) {
            startPayTypeList();
        } else {
            startCheckAuth();
        }
    }

    public void startPayTypeList() {
        Bundle args = new Bundle();
        // The list screen gets every available type plus the one to preselect, resolved by
        // getPayTypeChosed's priority order.
        args.putSerializable("payListData", mPayTypeInfo.mRechargeTypes);
        args.putSerializable("payTypeChoosed", getPayTypeChosed());
        getView().goPayTypeList(args);
    }

    public void startCheckAuth() {
        SortedParameter parameters = new SortedParameter();
        parameters.add("processId", mProcessId);

        // Each auth outcome maps to one view action, and only onAuthCheckSuccess moves on to
        // startPay.
        mCheckAuthModel.checkAuth(parameters, new CheckAuthModel.OnCheckAuthListener() {
            @Override
            public void onAuthCheckSuccess() {
                startPay();
            }

            @Override
            public void onAuthCheckError(int errorCode, String errorDes, Throwable e) {
                getView().handleError(errorCode, errorDes, e);
            }

            @Override
            public void onPasswordCheck() {
                getView().goPasswordCheck();
            }

            @Override
            public void onBindPhoneCheck(Bundle args) {
                getView().goBindPhoneDialog(args);
            }

            @Override
            public void onSMSCodeCheck(Bundle args) {
                getView().goSMSCodeCheck(args);
            }

            @Override
            public void onProcessExpired() {
                getView().showProcessExpired();
            }

            @Override
            public void onAccountFrozen() {
                getView().showAccountFrozen();
            }
        });
    }

    public void startPay() {
        SortedParameter parameters = new SortedParameter();
        parameters.add("processId", mProcessId);
        // These fixed options enable gift cards with discount id 0. Only the direct doPay path
        // sends them; doRechargeAndPay does not use them.
        parameters.add("useGiftcard", true);
        parameters.add("usePartnerGiftcard", true);
        parameters.add("discountGiftcardId", 0);

        // For example, fee 0 pays the order price directly, fee 500 goes to recharge-and-pay, and
        // fee -1 is reported to the view as error -1.
        if (mRechargePrice == 0) {
            doPay(parameters);
        } else if (mRechargePrice > 0) {
            doRechargeAndPay();
        } else {
            getView().handlePaymentError(-1,
                    "recharge price should not be letter than 0", null);
        }
    }

    private void doPay(SortedParameter httpParams) {
        // A new model is built on each call, replacing any earlier one.
        mDoPayModel = new DoPayModel(getSession());
        mDoPayModel.doPay(mOrderPrice, httpParams, new DoPayModel.IDoPayListener() {

            @Override
            public void onPayProgress() {
                // you can do something here if pay is still in progress
            }

            @Override
            public void onDoPaySuccess(Bundle result) {
                getView().goPaySuccess(result);
            }

            @Override
            public void onDoPayError(int errorCode, String errorDes, String payResult) {
                Bundle result = markError(errorCode, errorDes, payResult);
                getView().handlePaymentError(errorCode, errorDes, result);
            }
        });
    }

    private void doRechargeAndPay() {
        MemoryStorage storage = getSession().getMemoryStorage();
        // RechargeAndPayTransitFragment reads the "price" entry back under this process id to
        // learn the recharge amount.
        storage.put(mProcessId, "payment_is_pay", true);
        storage.put(mProcessId, "price", mRechargePrice);

        // The presenter's own argument bundle is extended, so the recharge screen also sees the
        // original payment arguments.
        Bundle args = getArguments();
        args.putString("processId", mProcessId);
        args.putSerializable("pay_type_chosen", getPayTypeChosed());

        getView().goRechargeAndPay(args);
    }

    private void handleArguments() {
        Bundle args = getArguments();
        // Throws AssertionFailedError if the presenter was started without arguments.
        Assert.assertNotNull(args);
        mProcessId = args.getString("processId");
        // Both fees default to 0 when absent, so a missing recharge fee leads startPay to the
        // direct payment path.
        mRechargePrice = args.getLong("payment_recharge_fee", 0);
        mOrderPrice = args.getLong("orderFee", 0);
        mPayTypeInfo = (RxRechargeTypeTask.Result) args
                .getSerializable("pay_type_result");
        mPayChannel = args.getString("payment_pay_channel");
        // For example, channel "X" with no matching type leaves mPayTypeChosen null and switches
        // the channel to "MORE", so start() shows the list. Without pay type info the channel is
        // kept as given.
        if (!TextUtils.isEmpty(mPayChannel) && mPayTypeInfo != null) {
            mPayTypeChosen = AutoPayUtils.getRechargeType(mPayTypeInfo.mRechargeTypes, mPayChannel);
            if (mPayTypeChosen == null) {
                mPayChannel = "MORE";
            }
        }
    }

    private RechargeType getPayTypeChosed() {
        if (mPayTypeInfo == null) {
            throw new IllegalArgumentException(
                    "mPayTypeInfo should not be null when in goRechargeAndPay()!");
        }
        /**
         * 这里优先级是：
         * mPayTypeChosed(用户选择的付款方式) > lastChargeType(上一次的充值方式)>
         * list 里的第一个
         */
        RechargeType payType = mPayTypeChosen;
        if (payType == null) {
            payType = mPayTypeInfo.mLastChargeType;
            if (payType == null) {
                payType = mPayTypeInfo.mRechargeTypes.get(0);
            }
        }
        return payType;
    }

    private Bundle markError(int errorCode, String errorDes, String payResult) {
        Bundle args = new Bundle();
        args.putInt("payment_error", errorCode);
        args.putString("payment_error_des", errorDes);
        // The raw pay result is added only when non-empty, so receivers must allow the "result"
        // key to be missing.
        if (!TextUtils.isEmpty(payResult)) {
            args.putString("result", payResult);
        }
        return args;
    }
}
