/*
 * Describes the SFTCARDPAY prepaid-card channel, which is offered on every device. Both primary
 * and secondary entry open the prepaid card type fragment, so isSecondary has no effect. The
 * denomination step is never skipped. Each getParser call builds a new prepaid-card parser.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.PrepaidCardTypeFragment;

public class SftCardPayRecharge implements Recharge{
    @Override
    public String getChannel() {
        return "SFTCARDPAY";
    }

    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean isSecondary) {
        return PrepaidCardTypeFragment.class;
    }

    @Override
    public boolean canSkipDenomChosen() {
        // thrid recharge should always choose denomination config
        return false;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new PrepaidCardRechargeMethodParser();
    }
}
