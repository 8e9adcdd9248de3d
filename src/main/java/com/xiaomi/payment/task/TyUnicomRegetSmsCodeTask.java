/*
 * Builds the request that has the carrier send a recharge code to a phone number. It forwards the
 * four fields the carrier flow needs, and BasePaymentTask runs the request and fills the empty
 * Result subclass.
 */
package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.data.MibiConstants;

/** Asks the carrier to send the code of a recharge by text message to the phone number. */
public class TyUnicomRegetSmsCodeTask extends BasePaymentTask<Void, TyUnicomRegetSmsCodeTask.Result> {

    public static class Result extends BasePaymentTask.Result {
    }

    public TyUnicomRegetSmsCodeTask(Context context, Session session) {
        super(context, session, TyUnicomRegetSmsCodeTask.Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameterSet) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession, MibiConstants.getUrl("p/recharge/tyunicom/getSmsCode"));
        // Each key is copied unchanged from the caller's set, so the caller must supply all four.
        // A missing key is added as whatever parameterSet.get returns for it.
        for (String key : new String[]{"processId", "payId", "chargeFee", "mobileNo"}) {
            connection.getParameter().add(key, parameterSet.get(key));
        }
        return connection;
    }
}
