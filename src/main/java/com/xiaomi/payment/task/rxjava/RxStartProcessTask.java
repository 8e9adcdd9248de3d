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

/** Opens a payment process on the server; its id ties the steps of one payment together. */
public class RxStartProcessTask extends RxBasePaymentTask<RxStartProcessTask.Result> {

    public static class Result {
        public String mProcessId;
        /** Where the user has not agreed to the wallet's privacy terms: why, and how to ask. */
        public int mPrivacyDesCode;
        public String mInstallParam;
    }

    public RxStartProcessTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/startProcess"), parameter, "processType");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // Every later step is tied to this id, so an answer without processId fails the task.
            result.mProcessId = json.getString("processId");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }

    @Override
    protected void parseResultInError(JSONObject json, Result result) {
        // Read only on an error answer; on success these stay 0 and null. A missing value gives 0
        // or "".
        result.mPrivacyDesCode = json.optInt("desCode");
        result.mInstallParam = json.optString("installParam");
    }
}
