/*
 * Runs a recharge through an external payment tool chosen by the recharge method's channel, and
 * keeps that choice across saved state. getPaytoolModel maps the channel to a model, and
 * requestPaytoolPermission, handleResult and a restored onInit store it in mModel. dispatchPaytool
 * checks the amount against the method's limits, builds the parameters and starts that model with
 * the shared listener. The listener records the charged mibi in session memory storage under the
 * process id and forwards web starts, success, errors, cancel and expiry to the view. onSave
 * writes the process id and model state that onInit reads back.
 */
package com.xiaomi.payment.channel.presenter;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.decorator.AutoSave;
import com.xiaomi.payment.channel.contract.PaytoolContract;
import com.xiaomi.payment.channel.model.AlipayModel;
import com.xiaomi.payment.channel.model.IPaytoolModel;
import com.xiaomi.payment.channel.model.IPaytoolTaskListener;
import com.xiaomi.payment.channel.model.NorlatixFQModel;
import com.xiaomi.payment.channel.model.NorlatixModel;
import com.xiaomi.payment.channel.model.PaypalModel;
import com.xiaomi.payment.channel.model.WXpayModel;
import com.xiaomi.payment.recharge.PaytoolRechargeMethod;
import com.xiaomi.payment.recharge.RechargeManager;

import junit.framework.Assert;

public class PaytoolPresenter extends Presenter<PaytoolContract.View>
        implements PaytoolContract.Presenter {
    @AutoSave.AutoSavable
    private IPaytoolModel mModel;
    private String mProcessId;
    // 支付工具的充值方式，含渠道名
    private PaytoolRechargeMethod mPaytoolRechargeMethod;

    /**
     * 充值面额支持充值多少米币额度
     */
    private long mMinDenominationMibi;
    private long mMaxDenominationMibi;
    /**
     * Fraction of the mibi value that is charged; a value at or below 0 is replaced by 1.0 the
     * first time mibiToMoney runs.
     */
    private double mDiscountRate;

    private IPaytoolTaskListener mPaytoolListener = new IPaytoolTaskListener() {
        @Override
        public void onStartWebPaytool(Activity activity, Bundle args) {
            // The recharge method, its channel and its title are added to the model's bundle
            // before the view opens the web page with request code 0.
            args.putSerializable("payment_recharge_method", mPaytoolRechargeMethod);
            args.putString("channel", mPaytoolRechargeMethod.mChannel);
            args.putString("title", mPaytoolRechargeMethod.mTitle);
            getView().startChannelWebForResult(args, 0);
        }

        @Override
        public void onSuccess(long chargedMibi, long chargedMoney) {
            // Keyed by the process id, so later steps of the same process can read the charged
            // mibi as "rechargeValue"; chargedMoney is not stored.
            getSession().getMemoryStorage().put(mProcessId, "rechargeValue",
                    chargedMibi);

            getView().showPaytoolSuccess(chargedMibi);
        }

        @Override
        public void onError(int errorCode, String errorMessage, Throwable error) {
            getView().handleError(errorCode, errorMessage, error);
        }

        @Override
        public void onCancel() {
            getView().handleCancel();
        }

        @Override
        public void onProcessExpired() {
            getView().showProcessExpired();
        }

        @Override
        public void start(PaytoolContract.Function<Fragment> function) {
            getView().start(function);
        }
    };

    public PaytoolPresenter() {
        super(PaytoolContract.View.class);
    }

    /**
     * Returns mModel if set; otherwise it builds a new model for the channel without storing it,
     * and callers assign the result themselves. An unmatched channel gives null.
     */
    private IPaytoolModel getPaytoolModel() {
        if (mModel != null) {
            return mModel;
        }

        if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.ALIPAY.getChannel())) {
            return new AlipayModel(getSession());
        }

        if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.PAYPALPAY.getChannel())) {
            return new PaypalModel(getSession());
        }
        if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.NORLATIX.getChannel())) {
            return new NorlatixModel(getSession());
        }

        if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.MIPAYFQ.getChannel())) {
            return new NorlatixFQModel(getSession());
        }

        if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.WXPAY.getChannel())) {
            return new WXpayModel(getSession());
        }
        return null;
    }

    public void dispatchPaytool(long amountInMibi) {
        // Both limits are inclusive: with a range of 10 to 500, amounts of 10 and 500 pass, while
        // 9 and 501 show the warning and nothing is sent.
        if (amountInMibi < mMinDenominationMibi || amountInMibi > mMaxDenominationMibi) {
            //数额小于最小值或大于最大值，报错提示
            getView().showWarn();
            return;
        }
        SortedParameter params = new SortedParameter();
        params.add("processId", mProcessId);
        params.add("payment_recharge_method", mPaytoolRechargeMethod);
        params.add("payment_denomination_mibi", amountInMibi);
        // The fee sent equals the mibi amount; for example, 500 mibi gives a chargeFee of 500.
        long chargeFee = amountInMibi * 1;
        params.add("chargeFee", chargeFee);

        if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager.
                CHANNELS.ALIPAY.getChannel())) {
            // Alipay and PayPal get the isApk flag; Norlatix and its FQ variant get the channel name
            // instead.
            params.add("isApk", true);
        } else if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.PAYPALPAY.getChannel())) {
            params.add("isApk", true);
        } else if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.NORLATIX.getChannel())) {
            params.add("channel", mPaytoolRechargeMethod.mChannel);
        } else if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.MIPAYFQ.getChannel())) {
            params.add("channel", mPaytoolRechargeMethod.mChannel);
        }
        else if (TextUtils.equals(mPaytoolRechargeMethod.mChannel, RechargeManager
                .CHANNELS.WXPAY.getChannel())) {
            // 微信支付无需额外参数
        }
        // mModel must already be set here, by requestPaytoolPermission, handleResult or a restored
        // onInit; otherwise the assertion throws.
        Assert.assertNotNull(mModel);
        mModel.doPaytoolStart(params, mPaytoolListener);
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
        super.handleResult(requestCode, resultCode, data);
        // The listener is attached before the result is handed over, so the outcome reaches this
        // presenter whether the model was reused or just built.
        mModel = getPaytoolModel();
        mModel.setPaytoolTaskListener(mPaytoolListener);
        mModel.doPaytoolResult(requestCode, resultCode, data);
    }

    /**
     * The discount is truncated, so the price rounds up. At a rate of 0.75, 100 mibi gives 100 -
     * 25 = 75 and 10 mibi gives 10 - (long) 2.5 = 8. A rate at or below 0 is stored back as 1.0,
     * so the value comes back unchanged.
     */
    public long mibiToMoney(long valueMibi) {
        if (mDiscountRate <= 0) {
            mDiscountRate = 1.0;
        }
        return valueMibi - (long) (valueMibi * (1 - mDiscountRate));
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        mPaytoolRechargeMethod = (PaytoolRechargeMethod) getArguments().
                getSerializable("payment_recharge_method");

        // The process id is read only if onSave wrote one, since onSave skips an empty id. The
        // model is rebuilt from the channel and given its saved state and the listener.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("processId")) {
                mProcessId = savedInstanceState.getString("processId");
            }

            mModel = getPaytoolModel();
            if (mModel != null) {
                mModel.restorePaytoolInstance(savedInstanceState);
                mModel.setPaytoolTaskListener(mPaytoolListener);
            }
        } else {
            mProcessId = getArguments().
                    getString("processId");
        }

        mDiscountRate = mPaytoolRechargeMethod.mDiscountRate;
        mMinDenominationMibi = mPaytoolRechargeMethod.mMinMibiValue;
        mMaxDenominationMibi = mPaytoolRechargeMethod.mMaxMibiValue;
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        if (mModel != null) {
            mModel.doRelease();
        }
    }

    @Override
    protected void onSave(Bundle outData) {
        super.onSave(outData);

        if (!TextUtils.isEmpty(mProcessId)) {
            outData.putString("processId", mProcessId);
        }

        if (mModel != null) {
            mModel.savePaytoolInstance(outData);
        }
    }

    /**
     * Side effect: stores the resolved model in mModel, which lets dispatchPaytool run afterwards.
     * Returns null when no model matches the channel.
     */
    public String[] requestPaytoolPermission() {
        mModel = getPaytoolModel();
        if (mModel != null) {
            return mModel.getRequestPermission();
        }
        return null;
    }

    public void restorePaytoolResult() {
        if (mModel != null) {
            mModel.restorePaytoolResult();
        }
    }
}
