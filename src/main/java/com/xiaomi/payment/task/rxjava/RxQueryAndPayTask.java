/*
 * Polls the state of one payment process's recharge and payment by process id and mibi value, and
 * unpacks the answer into Result. Only the charge status is required; each other field falls back
 * to a default, and an optional banner entry is parsed into EntryData.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONException;
import org.json.JSONObject;
import com.xiaomi.payment.data.EntryData;

/**
 * Asks how the recharge and payment of a process went: the recharge's status (TRADE_SUCCESS,
 * WAIT_BUYER_PAY, TRADE_CLOSED, TRADE_FAIL) and, once it succeeded, the payment's code.
 */
public class RxQueryAndPayTask extends RxBasePaymentTask<RxQueryAndPayTask.Result> {

    public static class Result {
        public String mChargeStatus;
        public int mPayStatus;
        public boolean mRechargeSuccess;
        public long mRechargeFee;
        public String mResult;
        public String mImageUrl;
        public EntryData mEntryData;
        public String mErrorDesc;
    }

    public RxQueryAndPayTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/queryAndPay"), parameter, "processId", "mibi");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // chargeStatus is the one required field: getString throws when it is missing, and
            // that JSONException becomes a ResultException that fails the whole parse.
            result.mChargeStatus = json.getString("chargeStatus");
            // The remaining fields use opt readers, so a missing field gives 0, false or an empty
            // string rather than an error; a payStatus of 0 cannot be told apart from an absent
            // one.
            result.mPayStatus = json.optInt("payStatus");
            result.mRechargeSuccess = json.optBoolean("rechargeSuccess");
            result.mRechargeFee = json.optLong("rechargeFee");
            result.mResult = json.optString("result");
            result.mImageUrl = json.optString("bannerPicUrl");
            result.mErrorDesc = json.optString("payDesc");
            // mEntryData stays null when bannerEntry is absent or is not an object.
            JSONObject entry = json.optJSONObject("bannerEntry");
            if (entry != null) {
                result.mEntryData = new EntryData();
                result.mEntryData.parseEntryData(entry);
            }
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
