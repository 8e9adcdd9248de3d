/*
 * Starts a recharge and later reads its answer, in two separate steps. doPaytoolStart runs
 * WXpayTask on an io thread; on the main thread, startWXpay builds the IWXAPI from the parsed
 * PayReq, sends the request and keeps its prepay id in mPrepayId. The answer does not come back
 * through doPaytoolResult. When the screen returns, restorePaytoolResult looks up mPrepayId in the
 * static sWXPayResult map and turns the code into a listener call. savePaytoolInstance and
 * restorePaytoolInstance carry the denomination and the prepay id across a recreated screen, and
 * setPaytoolTaskListener lets the new screen take over the listener.
 */
package com.xiaomi.payment.channel.model;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxPaytoolTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Recharges through the WeChat app: the server makes the order and signs the request ("payInfo"),
 * the WeChat app pays it and answers WXPayEntryActivity, which leaves the answer's code under the
 * request's prepay id; back on the screen, 0 is paid, -2 cancelled, any other code failed.
 */
public class WXpayModel extends Model implements IPaytoolModel {
    /** The WeChat app's answers by prepay id, as WXPayEntryActivity got them. */
    public static final ConcurrentHashMap<String, Integer> sWXPayResult = new ConcurrentHashMap<String, Integer>();

    /**
     * Gets every outcome: an error, success, cancel or expiry. doPaytoolStart sets it, and
     * setPaytoolTaskListener replaces it, so an answer read after recreation reaches the current
     * screen.
     */
    private IPaytoolTaskListener mListener;
    /**
     * Taken from the start parameters, and reported as both chargedMibi and chargedMoney on
     * success, because the answer carries no amount of its own.
     */
    private long mDenominationMibi;
    /**
     * Not null only while a sent request awaits its answer. Null makes restorePaytoolResult do
     * nothing.
     */
    private String mPrepayId;

    /**
     * Adds the signed request that startWXpay hands to IWXAPI.
     */
    public static class Result extends RxPaytoolTask.Result {
        public PayReq mPayReq;
    }

    private static class WXpayTask extends RxPaytoolTask<WXpayModel.Result> {
        WXpayTask(Context context, Session session) {
            super(context, session, WXpayModel.Result.class);
        }

        @Override
        protected String getConnectUrl() {
            return MibiConstants.getUrl("p/recharge/weixin");
        }

        @Override
        protected void parseResultInSuccess(JSONObject object, WXpayModel.Result result) throws PaymentException {
            // The base parse runs first. Then each of the seven payInfo fields is required: one
            // that is missing throws a JSONException, which is rethrown as ResultException, so the
            // task fails instead of leaving mPayReq null.
            super.parseResultInSuccess(object, result);
            try {
                JSONObject info = object.getJSONObject("payInfo");
                PayReq req = new PayReq();
                req.appId = info.getString("appid");
                req.partnerId = info.getString("partnerid");
                req.prepayId = info.getString("prepayid");
                req.nonceStr = info.getString("noncestr");
                req.timeStamp = info.getString("timestamp");
                req.packageValue = info.getString("package");
                req.sign = info.getString("sign");
                result.mPayReq = req;
            } catch (JSONException e) {
                throw new ResultException(e);
            }
        }
    }

    public WXpayModel(Session session) {
        super(session);
    }

    @Override
    public void doPaytoolStart(SortedParameter parameter, IPaytoolTaskListener listener) {
        mListener = listener;
        mDenominationMibi = parameter.getLong("payment_denomination_mibi");
        WXpayTask task = new WXpayTask(getContext(), getSession());
        task.setParams(parameter);
        RxBaseErrorHandleTaskListener<Result> taskListener = new RxBaseErrorHandleTaskListener<Result>(getContext()) {
            @Override
            protected void handleSuccess(Result result) {
                startWXpay(result.mPayReq);
            }

            @Override
            protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                mListener.onError(errorCode, errorMessage, throwable);
            }
        };
        // A process-expired server error goes to onProcessExpired rather than handleError.
        // Returning true marks it as handled.
        taskListener.getDispatcher().register(new ServerErrorCodeExceptionHandler(getContext()) {
            @Override
            protected boolean handleProcessExpiredError() {
                mListener.onProcessExpired();
                return true;
            }
        });
        // The request runs on an io thread and both callbacks run on the main thread, so
        // startWXpay and every listener call happen there.
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(taskListener);
    }

    private void startWXpay(PayReq req) {
        // the entry activity reads the app id to take the answer
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("appid", req.appId).apply();
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), req.appId, false);
        api.registerApp(req.appId);
        // Set before sendReq so that an answer stored while the other app is in front can be
        // matched. If sending fails, it is cleared again, so no stale answer is read later.
        mPrepayId = req.prepayId;
        if (!api.sendReq(req)) {
            mPrepayId = null;
            mListener.onError(11, getContext().getString(R.string.mibi_paytool_error_msp,
                    getContext().getString(R.string.mibi_paytool_weixin)), null);
        }
    }

    @Override
    public void restorePaytoolResult() {
        // remove consumes the answer, so it is reported only once. For example, if -2 is stored
        // under the kept prepay id, it is removed, mPrepayId becomes null and onCancel runs. A
        // second call then finds null and returns.
        Integer code = mPrepayId == null ? null : sWXPayResult.remove(mPrepayId);
        if (code == null) {
            return;
        }
        mPrepayId = null;
        if (code == 0) {
            mListener.onSuccess(mDenominationMibi, mDenominationMibi);
        } else if (code == -2) {
            mListener.onCancel();
        } else {
            mListener.onError(11, getContext().getString(R.string.mibi_paytool_error_msp,
                    getContext().getString(R.string.mibi_paytool_weixin)), null);
        }
    }

    /**
     * Nothing to do here: the answer arrives through sWXPayResult instead.
     */
    @Override
    public void doPaytoolResult(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public void doRelease() {
    }

    @Override
    public void savePaytoolInstance(Bundle outState) {
        outState.putLong("payment_denomination_mibi", mDenominationMibi);
        outState.putString("prepayId", mPrepayId);
    }

    @Override
    public void restorePaytoolInstance(Bundle savedInstanceState) {
        // A missing key keeps the current denomination. A missing prepay id becomes null, which
        // means no answer is awaited.
        mDenominationMibi = savedInstanceState.getLong("payment_denomination_mibi", mDenominationMibi);
        mPrepayId = savedInstanceState.getString("prepayId");
    }

    @Override
    public void setPaytoolTaskListener(IPaytoolTaskListener listener) {
        mListener = listener;
    }

    @Override
    public String[] getRequestPermission() {
        // Null means the tool needs no permissions.
        return null;
    }
}
