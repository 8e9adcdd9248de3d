/*
 * Sends an order, or the address of its QR code, to the update-domain address; nothing from the
 * answer is kept.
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

/** Asks the server to serve this order's payment (the order, or the address of its QR code). */
public class RxUpdateDomainTask extends RxBasePaymentTask<RxUpdateDomainTask.Result> {

    /**
     * This class has no fields, so a caller learns only whether the task succeeded or failed.
     */
    public static class Result {
    }

    public RxUpdateDomainTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        // Both keys are named so that the caller may put either one in the parameter.
        return createConnection(MibiConstants.getUrl("p/updateDomain"), parameter,
                "payment_pay_order", "payment_pay_order_qr_url");
    }
}
