/*
 * Polls whether a channel's deduct agreement is in place for a process and returns the server's
 * status code. Callers that see the waiting status can ask again.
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

/** Asks whether the deduct of a channel is signed: 0 failed, 1 signed, 2 still waiting. */
public class RxDeductQueryTask extends RxBasePaymentTask<RxDeductQueryTask.Result> {

    public static class Result {
        public int mStatus;
    }

    public RxDeductQueryTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/deduct/query"), parameter, "processId", "deductChannel");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // The status field is required. A missing status becomes a ResultException, not a
            // default of 0, which would wrongly read as failed.
            result.mStatus = json.getInt("status");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
