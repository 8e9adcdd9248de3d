/*
 * Sends the session's privacy-consent values to the record address and keeps nothing from the
 * answer, so Result has no fields.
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
import com.norlatix.common.data.PrivacyManager;
import com.xiaomi.payment.PaymentApp;

/** Records on the server where the user met the privacy terms (see PrivacyManager.makePrivacyParam). */
public class RxPrivacyUploadTask extends RxBasePaymentTask<RxPrivacyUploadTask.Result> {

    public static class Result {
    }

    public RxPrivacyUploadTask(Session session) {
        // The Context comes from PaymentApp.getApp() rather than from the caller, so only the
        // session is passed in.
        super(PaymentApp.getApp(), session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        // The request's values are built by PrivacyManager from mSession, not taken from the
        // parameter handed to getConnection; marketType and page are the keys named for them.
        SortedParameter privacy = PrivacyManager.getPrivacyParam(mSession);
        return createConnection(MibiConstants.getUrl("privacy/record"), privacy, "marketType", "page");
    }
}
