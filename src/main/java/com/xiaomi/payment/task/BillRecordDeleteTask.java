/*
 * Sends bill/delete with the type and id copied from the given parameters. The result is the base
 * result, so this task adds no fields to read.
 */
package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.data.MibiConstants;

/** Deletes one bill record, named by its type and id in the parameters. */
public class BillRecordDeleteTask extends BasePaymentTask<Void, BasePaymentTask.Result> {

    public BillRecordDeleteTask(Context context, Session session) {
        super(context, session, BasePaymentTask.Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameterSet) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession,
                MibiConstants.getUrl("bill/delete"));
        // Only these two keys are taken from parameterSet; any other keys in it are not sent.
        connection.getParameter()
                .add("billRecordType", parameterSet.getString("billRecordType"))
                .add("billRecordId", parameterSet.getString("billRecordId"));
        return connection;
    }
}
