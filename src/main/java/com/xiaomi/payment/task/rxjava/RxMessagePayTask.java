/*
 * Creates a text-message recharge order and keeps the raw "orderInfo" object for subclasses to
 * read. The type parameter lets a subclass widen Result while this class fills the shared fields.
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

import java.io.Serializable;

/**
 * Makes a recharge order that a carrier charges by text message; the answer holds the order as
 * the carrier's SDK takes it ("orderInfo"), which subclasses read into their fields.
 */
public class RxMessagePayTask<R extends RxMessagePayTask.Result> extends RxBasePaymentTask<R> {

    public static class Result implements Serializable {
        public String mChargeOrderId;
        /**
         * Because the field is transient, a Result passed through serialization arrives with this
         * field null. Anything needed later must be copied into fields that are serialized.
         */
        public transient JSONObject mOrderInfoJson;
    }

    public RxMessagePayTask(Context context, Session session, Class<R> resultClass) {
        super(context, session, resultClass);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/recharge/msgpay"), parameter,
                "processId", "chargeFee", "channel", "payId");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, R result) throws PaymentException {
        try {
            result.mChargeOrderId = json.optString("chargeOrderId");
            // "orderInfo" must be a JSON object, and a missing one fails the order. The order id
            // is optional.
            result.mOrderInfoJson = json.getJSONObject("orderInfo");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
