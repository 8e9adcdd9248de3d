/*
 * Builds the recharge request for pay-tool tasks against the URL a subclass returns from
 * getConnectUrl. It then fills a Result with the charge order id and payment URL from the JSON
 * reply. RxPaypalTask extends Result and runs this parse before reading its own extra field.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;
import android.text.TextUtils;

import com.norlatix.common.account.FakeAccountLoader;
import com.norlatix.common.data.Client;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RxPaytoolTask<R extends RxPaytoolTask.Result> extends RxBasePaymentTask<R> {
    /**
     * Called each time getConnection runs, so the returned URL can depend on the current session.
     */
    protected abstract String getConnectUrl();

    public static class Result {
        public String mChargeOrderId;

        public String mUrl;
    }

    public RxPaytoolTask(Context context, Session session, Class<R> clz) {
        super(context, session, clz);
    }

    @Override
    protected Connection getConnection(SortedParameter arguments) {
        // Both values come from the caller's arguments, and chargeFee is read even when it ends up
        // unused.
        String processId = arguments.getString("processId");
        long chargeFee = arguments.getLong("chargeFee");

        Connection conn = ConnectionFactory.createConnection(mContext, mSession, getConnectUrl());

        SortedParameter param = conn.getParameter();
        param.add("processId", processId);
        // Sessions with a FakeAccountLoader send the device imei in place of chargeFee, so the
        // request carries only one of the two.
        if ((mSession.getAccountLoader() instanceof FakeAccountLoader)) {
            param.add("imei", Client.getTelephonyInfo().getImei());
        } else {
            param.add("chargeFee", chargeFee);
        }

        return conn;
    }

    @Override
    protected void parseResultInSuccess(JSONObject object, R result) throws PaymentException {
        String chargeOrderId = null;
        String url = null;
        try {
            chargeOrderId = object.getString("chargeOrderId");
            url = object.getString("url");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        // Both fields must be non-empty. A missing key or an empty value becomes a
        // ResultException, and in either case the result fields are left unassigned.
        if (TextUtils.isEmpty(chargeOrderId) || TextUtils.isEmpty(url)) {
            throw new ResultException("result has error");
        }

        result.mChargeOrderId = chargeOrderId;
        result.mUrl = url;
    }
}
