/*
 * Builds a request that reports a payer action to the analytics endpoint. BasePaymentTask runs it,
 * and its result carries no fields beyond the base Result, so nothing is read back from the
 * answer.
 */
package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.data.MibiConstants;

/** Tells the server what the payer did (the event and its pay type); nothing waits for it. */
public class UploadAnalyticsTask extends BasePaymentTask<Void, BasePaymentTask.Result> {

    public UploadAnalyticsTask(Context context, Session session) {
        super(context, session, BasePaymentTask.Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameterSet) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession, MibiConstants.getUrl("p/analytics"));
        // Only these two keys are sent, and any other entries in parameterSet are ignored.
        // Reporting more detail means adding a key here.
        for (String key : new String[]{"eventType", "payType"}) {
            connection.getParameter().add(key, parameterSet.get(key));
        }
        return connection;
    }
}
