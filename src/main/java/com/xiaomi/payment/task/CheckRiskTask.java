/*
 * Builds the request that submits the text-message code for a payment that the risk check held
 * back. BaseCheckRiskAndPayTask runs the request and parses its answer into its shared Result
 * type, so this class only chooses the address and copies two values from the caller's parameters.
 */
package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.data.MibiConstants;

/** Sends the code that the payer's phone got, as the proof the payment asked for. */
public class CheckRiskTask extends BaseCheckRiskAndPayTask<BaseCheckRiskAndPayTask.Result> {

    public CheckRiskTask(Context context, Session session) {
        super(context, session, BaseCheckRiskAndPayTask.Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameterSet) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession,
                MibiConstants.getUrl("p/risk/checkSmsCode"));
        // Both values come from the caller's parameter set as they are, and no check is made here.
        // If "processId" or "smsCode" is missing, whatever parameterSet.get returns for that key
        // is added.
        connection.getParameter().add("processId", parameterSet.get("processId"));
        connection.getParameter().add("smsCode", parameterSet.get("smsCode"));
        return connection;
    }
}
