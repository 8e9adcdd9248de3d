/*
 * Asks the server whether the payer of a process may go ahead. Parsing is inherited from
 * RxBaseCheckAuthAndPayTask, which on an error answer keeps the phone number and the bind address
 * for the next step.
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

/** Asks whether the payer of the process may pay as things stand (see RxBaseCheckAuthAndPayTask). */
public class RxCheckAuthTask extends RxBaseCheckAuthAndPayTask<RxBaseCheckAuthAndPayTask.Result> {

    public RxCheckAuthTask(Context context, Session session) {
        super(context, session, RxBaseCheckAuthAndPayTask.Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        // Only "processId" and "fullAuth" are taken from the parameter set, through the base
        // class's createConnection.
        return createConnection(MibiConstants.getUrl("p/checkAuth"), parameter, "processId", "fullAuth");
    }
}
