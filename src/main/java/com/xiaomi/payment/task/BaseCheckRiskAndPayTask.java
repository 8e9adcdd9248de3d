package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.data.Session;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A request that checks the payer's proof: an answer 1985 or 7002 asks for more (the password, a
 * phone to bind at the address it names), 7003 is a wrong code.
 */
public abstract class BaseCheckRiskAndPayTask<R extends BaseCheckRiskAndPayTask.Result> extends BasePaymentTask<Void, R> {

    public static class Result extends BasePaymentTask.Result implements Serializable {
        public String mBindPhoneUrl;
    }

    public BaseCheckRiskAndPayTask(Context context, Session session, Class<R> resultClass) {
        super(context, session, resultClass);
    }

    @Override
    protected void parseResultInError(JSONObject json, R result) {
        // Read on every error answer, whatever its code; optString leaves empty text, not null,
        // where the answer has no address.
        result.mBindPhoneUrl = json.optString("bindPhoneUrl");
    }
}
