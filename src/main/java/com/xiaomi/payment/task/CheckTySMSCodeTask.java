/*
 * Builds the request that checks a text-message recharge code against the carrier flow of a
 * process. BasePaymentTask runs the request and fills the empty Result subclass, so a caller
 * learns only whether the call succeeded or which error code came back.
 */
package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.data.MibiConstants;

/** Sends the text-message code that the carrier sent for a recharge by text message; 7003 is a wrong code. */
public class CheckTySMSCodeTask extends BasePaymentTask<Void, CheckTySMSCodeTask.Result> {

    public static class Result extends BasePaymentTask.Result {
    }

    public CheckTySMSCodeTask(Context context, Session session) {
        super(context, session, CheckTySMSCodeTask.Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameterSet) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession, MibiConstants.getUrl("p/recharge/tyunicom/checkSmsCode"));
        // The loop copies each named key from the caller's set into the request under the same
        // name. Adding a new field to send means adding its key to this array.
        for (String key : new String[]{"processId", "smsCode"}) {
            connection.getParameter().add(key, parameterSet.get(key));
        }
        return connection;
    }
}
