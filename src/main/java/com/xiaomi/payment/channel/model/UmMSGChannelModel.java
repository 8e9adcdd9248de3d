/*
 * Takes SMS-billing order details from the server and passes them to the UpPay SDK. getMSGInfo
 * stores the activity and the listener, then runs RxUmMsgPayTask on the io scheduler and shows
 * progress while it runs. UmMSGpayTaskListener hides the progress on the main thread and, on
 * success, startUmPay turns the result into UpPay's parameter map and calls payRequest. UpPay
 * answers through mUpPayListener, which maps result code "0" to success and anything else to error
 * 11. mActivity and mUmMSGListener are shared by all of these later callbacks, so getMSGInfo must
 * run first.
 */
package com.xiaomi.payment.channel.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.umpay.huafubao.UpPay;
import com.umpay.huafubao.UpPayListener;
import com.xiaomi.payment.task.rxjava.RxUmMsgPayTask;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class UmMSGChannelModel extends Model implements IGetMSGInfoModel {
    private IGetMSGInfoListener mUmMSGListener;

    /**
     * Created once in the constructor; setParams gives it each call's parameters before
     * subscription.
     */
    private RxUmMsgPayTask mUmMsgPayTask;

    private Activity mActivity;

    /**
     * Replaced by a new instance on every startUmPay.
     */
    private UpPay mUpPay;

    private final String[] PERMISSION_REQUEST_LIST = {"android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    public UmMSGChannelModel(Session s) {
        super(s);

        if (mUmMsgPayTask == null) {
            mUmMsgPayTask = new RxUmMsgPayTask(getContext(), getSession());
        }
    }

    /**
     * Copies each result field under the key UpPay's request uses; a null field is stored as null,
     * which HashMap permits.
     */
    private Map<String, String> getOrderParams(RxUmMsgPayTask.Result result) {
        Map<String, String> orderParams = new HashMap<>();
        orderParams.put("merid", result.mMerchantId);
        orderParams.put("goodsid", result.mGoodsId);
        orderParams.put("goodsname", result.mGoodsName);
        orderParams.put("orderid", result.mOrderId);
        orderParams.put("orderdate", result.mOrderDate);
        orderParams.put("amount", result.mAmount);
        orderParams.put("merpriv", result.mMerPriv);
        orderParams.put("expand", result.mExpand);
        orderParams.put("goodsinfo", result.mGoodsInfo);
        orderParams.put("channelid", result.mChannelId);
        orderParams.put("appid", result.mAppId);
        orderParams.put("ordertime", result.mOrderTime);
        orderParams.put("upversion", result.mUpVersion);
        return orderParams;
    }

    private void startUmPay(RxUmMsgPayTask.Result result) {
        // The SDK is created with the shared callback field and initialised before payRequest is
        // called with the built map.
        mUpPay = new UpPay(mActivity, mUpPayListener);
        mUpPay.init(mActivity);
        Map<String, String> orderParams = getOrderParams(result);
        mUpPay.payRequest(orderParams, false, mActivity);
    }

    @Override
    public void getMSGInfo(SortedParameter parameter, Activity activity,
                           IGetMSGInfoListener listener) {
        Assert.assertNotNull(parameter);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(listener);

        this.mActivity = activity;
        this.mUmMSGListener = listener;
        mUmMsgPayTask.setParams(parameter);
        UmMSGpayTaskListener tasklistener = new UmMSGpayTaskListener(getContext());
        Observable.create(mUmMsgPayTask).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).
                doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        mUmMSGListener.onProgress(0, true);
                    }
                }).
                subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(tasklistener);
    }

    /**
     * Created with the instance, so it exists before the constructor body runs; getContext and
     * mUmMSGListener are read only when UpPay calls back.
     */
    private UpPayListener mUpPayListener = new UpPayListener() {
        @Override
        public boolean onError(int arg0, String arg1) {
            String error = getContext().getResources().getString(com.xiaomi.payment.platform.R.string.mibi_msg_error);
            mUmMSGListener.onError(11, error, null);
            return false;
        }

        @Override
        public void onResult(String code, String msg) {
            // Only the exact code "0" counts as success, and it reports showMSGOrder as false. Any
            // other code, including null, gives error 11 with an empty message.
            if (TextUtils.equals("0", code)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("showMSGOrder", false);
                mUmMSGListener.onSuccess(bundle);
            } else {
                mUmMSGListener.onError(11, "", null);
            }
        }
    };

    private class UmMSGpayTaskListener extends RxBaseErrorHandleTaskListener
            <RxUmMsgPayTask.Result> {

        public UmMSGpayTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String errorMessage, Throwable t) {
            // Clears the progress shown at subscription before the error is reported.
            mUmMSGListener.onProgress(0, false);
            mUmMSGListener.onError(errorCode, errorMessage, t);
        }

        @Override
        protected void handleSuccess(RxUmMsgPayTask.Result params) {
            // Progress is cleared before UpPay starts, so the SDK's own screen is not covered by
            // it.
            mUmMSGListener.onProgress(0, false);
            startUmPay(params);
        }
    }

}
