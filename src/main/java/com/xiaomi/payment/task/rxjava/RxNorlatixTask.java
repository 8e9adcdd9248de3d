/*
 * Creates a recharge order for the SDK flow of this endpoint and returns the order string as the
 * server sends it. Only the three listed keys are forwarded.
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

/** Makes a recharge order for the wallet app's SDK: the order's text that the SDK pays. */
public class RxNorlatixTask extends RxBasePaymentTask<RxNorlatixTask.Result> {

    public static class Result {
        public String mOrderInfo;
    }

    public RxNorlatixTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        // "processId", "chargeFee" and "channel" are taken from the caller's set, and no payId is
        // sent, unlike the message-pay order.
        return createConnection(MibiConstants.getUrl("p/recharge/norlatix"), parameter,
                "processId", "chargeFee", "channel");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // A missing "orderInfo" fails the task as a ResultException, so callers never see a
            // null order string on success.
            result.mOrderInfo = json.getString("orderInfo");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
