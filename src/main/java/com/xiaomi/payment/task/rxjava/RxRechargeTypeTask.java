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
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.recharge.RechargeType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Asks which ways to recharge the server offers for a fee (of the channels this app has), and
 * which the payer used last.
 */
public class RxRechargeTypeTask extends RxBasePaymentTask<RxRechargeTypeTask.Result> {

    /**
     * Serializable as a whole only if every RechargeType in the list is too; otherwise writing it
     * fails with NotSerializableException.
     */
    public static class Result implements Serializable {
        public ArrayList<RechargeType> mRechargeTypes = new ArrayList<RechargeType>();
        /** The type the payer recharged by last, where the server knows it and it is offered. */
        public RechargeType mLastChargeType;
    }

    public RxRechargeTypeTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/rechargeType"), parameter,
                "processId", "chargeFee", "channels");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // A missing or non-array rechargeTypes fails the task. Each type is tied to this app's
            // recharge through RechargeManager.
            result.mRechargeTypes = RechargeManager.parseRechargeTypes(json.getJSONArray("rechargeTypes"),
                    RechargeManager.get()::getRecharge);
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        String last = json.optString("lastChargeType");
        // No break, so with two types of the same name the later one wins. With no match
        // mLastChargeType stays null.
        for (RechargeType type : result.mRechargeTypes) {
            if (type.mType.equals(last)) {
                result.mLastChargeType = type;
            }
        }
    }
}
