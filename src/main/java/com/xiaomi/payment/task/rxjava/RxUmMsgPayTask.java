/*
 * Turns the order object of a message-payment answer into the separate string fields that the
 * umpay SDK takes. The parent's parse runs first, and the order is then read from
 * result.mOrderInfoJson and split into required and optional fields.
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

/** The order that the carrier's pay SDK (umpay) takes, in its fields. */
public class RxUmMsgPayTask extends RxMessagePayTask<RxUmMsgPayTask.Result> {

    public static class Result extends RxMessagePayTask.Result {
        public String mMerchantId;
        public String mGoodsId;
        public String mGoodsName;
        public String mOrderId;
        public String mOrderDate;
        public String mAmount;
        public String mMerPriv;
        public String mExpand;
        public String mGoodsInfo;
        public String mChannelId;
        public String mAppId;
        public String mOrderTime;
        public String mUpVersion;
    }

    public RxUmMsgPayTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        // This must stay before the read of mOrderInfoJson below, because the order object is
        // taken from result only after the parent's parse has run.
        super.parseResultInSuccess(json, result);
        JSONObject order = result.mOrderInfoJson;
        try {
            // Merchant id, goods id, order id, order date and amount are required: any one missing
            // throws, becomes a ResultException, and leaves all the optional fields unset.
            result.mMerchantId = order.getString("merid");
            result.mGoodsId = order.getString("goodsid");
            result.mOrderId = order.getString("orderid");
            result.mOrderDate = order.getString("orderdate");
            result.mAmount = order.getString("amount");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        // The remaining fields are optional and become empty strings when absent, so the SDK is
        // handed empty values rather than nulls.
        result.mGoodsName = order.optString("goodsname");
        result.mMerPriv = order.optString("merpriv");
        result.mExpand = order.optString("expand");
        result.mGoodsInfo = order.optString("goodsinfo");
        result.mChannelId = order.optString("channelid");
        result.mAppId = order.optString("appid");
        result.mOrderTime = order.optString("ordertime");
        result.mUpVersion = order.optString("upversion");
    }
}
