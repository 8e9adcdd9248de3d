/*
 * Requests a PayPal recharge from the server. On top of the charge order id and URL that the base
 * class reads, it also pulls a return URL path from the reply.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;
import android.text.TextUtils;

import com.norlatix.common.account.FakeAccountLoader;
import com.norlatix.common.data.Session;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class RxPaypalTask extends RxPaytoolTask<RxPaypalTask.Result> {

    public static class Result extends RxPaytoolTask.Result {
        public String mReturnUrlPath;
    }

    public RxPaypalTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected String getConnectUrl() {
        // Sessions using a FakeAccountLoader go to the na endpoint. This matches the base class,
        // which sends an imei instead of chargeFee for such sessions.
        if (mSession.getAccountLoader() instanceof FakeAccountLoader) {
            return MibiConstants.getUrl("p/na/recharge/paypalWap");
        }
        return MibiConstants.getUrl("p/recharge/paypalWap");
    }

    @Override
    protected void parseResultInSuccess(JSONObject object, RxPaypalTask.Result result) throws PaymentException {
        // Base parsing runs first, so a missing chargeOrderId or url fails before returnUrlPath is
        // looked at.
        super.parseResultInSuccess(object, result);
        String returnUrlPath = null;
        try {
            returnUrlPath = object.getString("returnUrlPath");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        // A present but empty returnUrlPath is rejected just like a missing one.
        if (TextUtils.isEmpty(returnUrlPath)) {
            throw new ResultException("result has error");
        }
        result.mReturnUrlPath = returnUrlPath;
    }
}
