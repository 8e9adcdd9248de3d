/*
 * Builds the request that asks for a verification code for the payer of a process. BasePaymentTask
 * runs it and returns the plain base Result, so success or an error code is all a caller gets
 * back.
 */
package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.data.MibiConstants;

/** Asks the server to send the payer's phone a code that proves the payer. */
public class VerifyRegetSmsCodeTask extends BasePaymentTask<Void, BasePaymentTask.Result> {

    public VerifyRegetSmsCodeTask(Context context, Session session) {
        super(context, session, BasePaymentTask.Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameterSet) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession, MibiConstants.getUrl("p/risk/getSmsCode"));
        // A one-element array keeps the same copy loop as the sibling tasks, so more keys can be
        // added to the list later.
        for (String key : new String[]{"processId"}) {
            connection.getParameter().add(key, parameterSet.get(key));
        }
        return connection;
    }
}
