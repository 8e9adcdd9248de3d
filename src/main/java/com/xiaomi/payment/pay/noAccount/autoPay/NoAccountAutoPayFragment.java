package com.xiaomi.payment.pay.noAccount.autoPay;

import android.os.Bundle;

import com.xiaomi.payment.pay.data.AutoPayUtils;
import com.xiaomi.payment.pay.noAccount.NoAccountPaymentOrderFragment;
import com.xiaomi.payment.recharge.RechargeType;

/**
 * An order without an account paid by the channel its caller named, at once; where that channel
 * is not offered, the ways to pay are listed.
 */
public class NoAccountAutoPayFragment extends NoAccountPaymentOrderFragment {

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        RechargeType type = AutoPayUtils.getRechargeType(mPayTypes.mRechargeTypes,
                getArguments().getString("payment_pay_channel"));
        // Only on a first creation and where the named channel is offered; otherwise the list
        // stays for the payer to choose from.
        if (savedInstanceState == null && type != null) {
            payBy(type);
        }
    }
}
