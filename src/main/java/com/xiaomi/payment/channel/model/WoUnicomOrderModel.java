/*
 * Starts an SMS-billed payment through the Unicom PayAPI SDK and reports its outcome to a
 * listener. doStartOrder stores the activity and listener, initialises the SDK, reads the order
 * details serialized in the request and hands them to openSDK. openSDK converts the amount from
 * fen to yuan and calls pay with the shared callback. The callback turns the SDK status into
 * onSuccess or onError on the stored listener, so doStartOrder must run before any result can
 * arrive.
 */
package com.xiaomi.payment.channel.model;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.unicom.channel.PayAPI;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxWoUnicomMSGPayTask;

public class WoUnicomOrderModel extends Model implements IMSGOrderModel {

    private Activity mActivity;
    private IMSGOrderListener mWoUnicomListener;
    private RxWoUnicomMSGPayTask mMSGPayTask;
    /**
     * Statuses other than 1, 2 or 3 fall to the default branch and the listener is never notified.
     */
    private PayAPI.UnipayPayResultListener mCallBack = new PayAPI.UnipayPayResultListener() {
        public void PayResult(String args1, int args2, String args3) {
            // Unipay status: 1 = success, 2 and 3 = failure
            switch (args2) {
                case 1: {
                    mWoUnicomListener.onSuccess(new Bundle());
                    break;
                }
                case 2:
                case 3: {
                    String errorMsg = getContext().getResources().getString(R.string.mibi_msg_error);
                    // Failures reach the listener as code 11 with the localized generic message
                    // and no extra data.
                    mWoUnicomListener.onError(11, errorMsg, null);
                    Log.d("WoUnicomOrderModel", "Unipay PayResult args1, arg2:" + args2 + ";" + args3 + ";");
                    break;
                }
                default:
                    break;
            }
        }
    };

    public WoUnicomOrderModel(Session session) {
        super(session);
        if (mMSGPayTask == null) {
            mMSGPayTask = new RxWoUnicomMSGPayTask(getContext(), getSession());
        }
    }

    private final String fenToYuan(String fen) {
        String yuan = "";
        if (!TextUtils.isEmpty(fen) && TextUtils.isDigitsOnly(fen)) {
            // For example "150" gives 1.5, returned as "1.5"; empty input or any non-digit
            // character, such as a minus sign, returns an empty string.
            double money = Double.parseDouble(fen) / 100;
            yuan = String.valueOf(money);
        }

        return yuan;
    }

    private void openSDK(RxWoUnicomMSGPayTask.Result result) {
        String yuanMoney = fenToYuan(result.mMoney);

        PayAPI.getInstances().pay(mActivity, result.mAppId, result.mCPId, result.mChannelId, result.mGameName,
                result.mCompany, result.mSoftCode, result.mProps, yuanMoney, result.mOrderId, mCallBack);
    }

    @Override
    public void doStartOrder(SortedParameter orderRequest, Activity activity, IMSGOrderListener listener) {
        mActivity = activity;
        mWoUnicomListener = listener;
        // The SDK is initialised here, before pay is called in openSDK.
        PayAPI.getInstances().initSDK(mActivity);
        RxWoUnicomMSGPayTask.Result result = (RxWoUnicomMSGPayTask.Result) orderRequest.getSerializable("payment_msg_pay_content");
        openSDK(result);
    }

    @Override
    public void doMSGOrderResult(int requestCode, int resultCode, Bundle result) {

    }
}
