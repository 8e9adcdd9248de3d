/*
 * Starts a message-based recharge order for one of three channels and passes the order's outcome
 * to the view. onInit copies the process id, channel, prices and charge order id out of the
 * arguments. dispatchMSGOrder then picks an order model by channel, builds its parameters from the
 * same arguments and starts the order with the shared listener. The listener adds the process id,
 * both prices and the channel to any success result, then either opens a follow-up fragment for
 * result or reports success. Activity results go through handleResult to whichever model the last
 * dispatch created.
 */
package com.xiaomi.payment.channel.presenter;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.channel.model.APITelecomOrderModel;
import com.xiaomi.payment.channel.model.IMSGOrderListener;
import com.xiaomi.payment.channel.model.IMSGOrderModel;
import com.xiaomi.payment.channel.model.TyUnicomOrderModel;
import com.xiaomi.payment.channel.model.WoUnicomOrderModel;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.task.rxjava.RxWoUnicomMSGPayTask;
import com.xiaomi.payment.ui.contract.MessageOrderContract;

import junit.framework.Assert;

public class MessageOrderPresenter extends Presenter<MessageOrderContract.View>
        implements MessageOrderContract.Presenter {

    private IMSGOrderModel mModel;
    private String mProcessId;
    private Bundle mArguments;
    private long mGoodsPriceInMoney;
    private long mGoodsPriceInMibi;
    private String mChannel;
    private String mChargeOrderId;

    /**
     * Shared by every model this presenter creates, so all three channels report errors, progress
     * and success to the view the same way.
     */
    private IMSGOrderListener mOrderListener = new IMSGOrderListener() {
        @Override
        public void onError(int errorCode, String errorMessage, Throwable error) {
            getView().handleError(errorCode, errorMessage, error);
        }

        @Override
        public void onSuccess(Bundle result) {
            // A model may report success with no bundle; an empty one is made so the process id,
            // prices and channel can still be added and sent on.
            if (result == null) {
                result = new Bundle();
            }
            result.putString("processId", mProcessId);
            result.putLong("payment_denomination_mibi", mGoodsPriceInMibi);
            result.putLong("payment_denomination_money", mGoodsPriceInMoney);
            result.putString("channel", mChannel);
            // Whether the model put a "payment_class" entry in the result decides the next step:
            // with one, the enriched bundle goes to startMSGFragmentForResult; without one, the
            // flow ends with handleSuccess.
            Class cls = (Class) result.getSerializable("payment_class");
            if (cls != null) {
                getView().startMSGFragmentForResult(result);
            } else {
                getView().handleSuccess();
            }
        }

        @Override
        public void onProgress(int progress, boolean cancelable) {
            getView().handleProgress(progress, cancelable);
        }
    };

    public MessageOrderPresenter() {
        super(MessageOrderContract.View.class);
    }

    /**
     * The model is chosen by exact string match of mChannel against the three channel constants. A
     * null or unknown channel falls to the last branch and reports error code 6 with the generic
     * message. Each started branch replaces mModel, so handleResult talks to the model from the
     * most recent dispatch.
     */
    public void dispatchMSGOrder(Activity activity, final Fragment fragment) {
        if (TextUtils.equals(mChannel, RechargeManager.CHANNELS.WOUNICOMMSGPAY.getChannel())) {
            // The error is shown and the method returns, so no order is started.
            if (TextUtils.isEmpty(mChargeOrderId)) {
                getView().handleError(6, getContext().getResources().getString(R.string.mibi_msg_error), null);
                return;
            }
            RxWoUnicomMSGPayTask.Result result = mArguments
                    .getParcelable("payment_msg_pay_content");
            SortedParameter params = new SortedParameter();
            params.add("payment_msg_pay_content", result);
            mModel = new WoUnicomOrderModel(getSession());
            Assert.assertNotNull(mModel);
            mModel.doStartOrder(params, activity, mOrderListener);
        } else if(TextUtils.equals(mChannel, RechargeManager.CHANNELS.TYUNICOMMSGPAY.getChannel())) {
            // Unlike the other two branches, this one does not check chargeOrderId and forwards
            // only payId, which is null if the arguments lack it.
            String payId = mArguments.getString("payId");
            SortedParameter params = new SortedParameter();
            params.add("payId", payId);
            mModel = new TyUnicomOrderModel(getSession());
            Assert.assertNotNull(mModel);
            mModel.doStartOrder(params, activity, mOrderListener);
        } else if(TextUtils.equals(mChannel, RechargeManager.CHANNELS.APITELCOMMSGPAY.getChannel())) {
            // As in the first branch, the error stops the order from starting.
            if (TextUtils.isEmpty(mChargeOrderId)) {
                getView().handleError(6, getContext().getResources().getString(R.string.mibi_msg_error), null);
                return;
            }
            String messageContent = mArguments.getString("message_content");
            String senderNumber = mArguments.getString("sender_number");
            SortedParameter params = new SortedParameter();
            params.add("message_content", messageContent);
            params.add("sender_number", senderNumber);
            mModel = new APITelecomOrderModel(getSession());
            Assert.assertNotNull(mModel);
            mModel.doStartOrder(params, activity, mOrderListener);
        } else {
            getView().handleError(6, getContext().getResources().getString(R.string.mibi_msg_error), null);
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
        super.handleResult(requestCode, resultCode, data);
        getView().handleProgress(0, false);

        // This needs an earlier dispatchMSGOrder to have set mModel; otherwise the result is
        // not passed on.
        if (mModel != null) {
            mModel.doMSGOrderResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // The whole bundle is kept because dispatchMSGOrder reads channel-specific keys from it
        // later; missing price keys read as 0.
        mArguments = getArguments();
        mProcessId = mArguments.getString("processId");
        mChannel = mArguments.getString("channel");
        mGoodsPriceInMoney = mArguments.getLong("payment_denomination_money");
        mGoodsPriceInMibi = mArguments.getLong("payment_denomination_mibi");
        mChargeOrderId = mArguments.getString("chargeOrderId");
    }

}
