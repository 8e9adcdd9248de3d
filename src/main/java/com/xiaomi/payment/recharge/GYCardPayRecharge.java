/*
 * Describes the GYCARDPAY prepaid-card channel. It always opens the prepaid card type fragment,
 * parses its method with the prepaid card parser, requires a denomination to be chosen and is
 * always available.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.PrepaidCardTypeFragment;

/**
 * GYCard recharge module.
 */
public class GYCardPayRecharge implements Recharge {

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean fromChannel) {
        return PrepaidCardTypeFragment.class;
    }

    @Override
    public String getChannel() {
        return "GYCARDPAY";
    }

    @Override
    public RechargeMethodParser getParser() {
        // A new parser instance is created on each call.
        return new PrepaidCardRechargeMethodParser();
    }

    @Override
    public boolean canSkipDenomChosen() {
        return false;
    }

    @Override
    public boolean available(Context context) {
        return true;
    }

}
