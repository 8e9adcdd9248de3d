/*
 * Steers an SMS order to its next screen. doStartOrder stores the payId and the price, then
 * start() reads the SIM phone number. With a number it goes straight to the SMS-code step; without
 * one it first asks for a phone number. A number entered there comes back through doMSGOrderResult
 * with request 0 and leads to the SMS-code step. Request 1 with RESULT_OK reports completion with
 * an empty bundle. Each step is reported through onSuccess, with the next fragment class under
 * "payment_class".
 */
package com.xiaomi.payment.channel.model;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.channel.TyUnicomSMSCodeFragment;
import com.xiaomi.payment.ui.fragment.GetPhoneNumberFragment;

import junit.framework.Assert;

public class TyUnicomOrderModel extends Model implements IMSGOrderModel {

    /**
     * Set in doStartOrder and used by every later step, including results that arrive after the
     * order starts.
     */
    private IMSGOrderListener mTyListener;
    private String mPayId;
    private long mGoodsPriceInMoney;

    public TyUnicomOrderModel(Session s) {
        super(s);
    }

    /**
     * Throws IllegalArgumentException if payId or phoneNum is empty or the price is exactly 0,
     * e.g. a price of 0 fails even with a valid phone number. The price is only checked and is not
     * put in the bundle.
     */
    private void gotoCheckSMSCode(String payId, long priceInMoney, String phoneNum) {
        if (TextUtils.isEmpty(payId) ||
                priceInMoney == 0 ||
                TextUtils.isEmpty(phoneNum)) {
            throw new IllegalArgumentException("phoneNum is empty or " +
                    "denominationMoney(payId) is not right");
        }
        Bundle bundle = new Bundle();
        bundle.putString("payId", payId);
        bundle.putString("payment_phone_num", phoneNum);
        bundle.putSerializable("payment_class", TyUnicomSMSCodeFragment.class);
        this.mTyListener.onSuccess(bundle);
    }

    private void gotoGetPhoneNum() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("payment_class", GetPhoneNumberFragment.class);
        this.mTyListener.onSuccess(bundle);
    }

    private void start() {
        // When the SIM gives no number, the user is asked for one instead.
        String phoneNum = Utils.getSimPhoneNumber(getContext());
        if (!TextUtils.isEmpty(phoneNum)) {
            gotoCheckSMSCode(mPayId, mGoodsPriceInMoney, phoneNum);
        } else {
            gotoGetPhoneNum();
        }

    }

    @Override
    public void doMSGOrderResult(int requestCode, int resultCode, Bundle result) {
        // Request 0 with RESULT_OK carries the phone number; if it is missing, gotoCheckSMSCode
        // throws. Any other pair of codes produces no callback.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String phoneNum = result.getString("payment_phone_num");
            gotoCheckSMSCode(mPayId, mGoodsPriceInMoney, phoneNum);
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mTyListener.onSuccess(new Bundle());
        }
    }

    @Override
    public void doStartOrder(SortedParameter parameter, Activity activity, IMSGOrderListener listener) {
        Assert.assertNotNull(parameter);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(listener);

        mTyListener = listener;

        // Kept in fields because doMSGOrderResult needs them after start() has returned.
        mPayId = parameter.getString("payId");
        mGoodsPriceInMoney = parameter.getLong("payment_denomination_money");

        start();
    }
}
