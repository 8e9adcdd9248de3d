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

/**
 * A request that checks the payer first: where the server wants more proof it answers 1985 (the
 * password), 7001 (a text-message code, sent to the phone it names) or 7002 (a phone to bind, at
 * the address it names).
 */
public abstract class RxBaseCheckAuthAndPayTask<R extends RxBaseCheckAuthAndPayTask.Result> extends RxBasePaymentTask<R> {

    public static class Result implements java.io.Serializable {
        /**
         * The phone that a 7001 code was sent to.
         */
        public String mPhoneNum;
        public String mBindPhoneUrl;
    }

    public RxBaseCheckAuthAndPayTask(Context context, Session session, Class<R> resultClass) {
        super(context, session, resultClass);
    }

    @Override
    protected void parseResultInError(JSONObject json, R result) {
        // Read on every error answer, whatever its code. A field that the code doesn't carry is
        // left as empty text, not null.
        result.mPhoneNum = json.optString("phone");
        result.mBindPhoneUrl = json.optString("bindPhoneUrl");
    }
}
