/*
 * Queries the signed-in user's wallet summary and maps the JSON answer onto Result. The request
 * sends no parameters of its own. On success the base class hands the answer to
 * parseResultInSuccess, which needs only "balance" and defaults the other three fields.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for the wallet's head: the balance, the gift cards' value and count, a frozen account. */
public class RxBalanceTask extends RxBasePaymentTask<RxBalanceTask.Result> {

    public static class Result {
        // in cents
        public long mBalance;
        public long mGiftcardValue;
        public int mGiftcardCount;
        public boolean mFrozen;
    }

    public RxBalanceTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return ConnectionFactory.createConnection(mContext, mSession, MibiConstants.getUrl("balance/query"));
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // The balance field is required. If it is missing or not a number, getLong throws, and
            // the whole answer fails as a ResultException.
            result.mBalance = json.getLong("balance");
            // Optional fields fall back to 0, 0 and false when absent, so a wallet with no gift
            // cards still parses.
            result.mGiftcardValue = json.optLong("giftcardValue");
            result.mGiftcardCount = json.optInt("giftcardCount");
            result.mFrozen = json.optBoolean("frozen");
        } catch (JSONException e) {
            // Wrapping the JSON error keeps failures inside the PaymentException type that the
            // method declares.
            throw new ResultException(e);
        }
    }
}
