/*
 * Describes the WXPAY channel, which is offered on every device. Unlike the card, voucher and
 * message channels, the entry fragment depends on isSecondary. This is also a channel that lets
 * the user skip choosing a denomination. A new WXRechargeMethodParser is built on each getParser
 * call.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.PaytoolFragment;
import com.xiaomi.payment.channel.PaytoolTransitFragment;

public class WXRecharge implements Recharge{
    private final String CHANNEL = "WXPAY";

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean isSecondary) {
        // Secondary entry goes through the transit fragment; primary entry opens the pay tool
        // fragment directly.
        if (isSecondary) {
            return PaytoolTransitFragment.class;
        } else {
            return PaytoolFragment.class;
        }
    }

    @Override
    public boolean canSkipDenomChosen() {
        // direct recharge can support not choose denomination
        return true;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new WXRechargeMethodParser();
    }
}
