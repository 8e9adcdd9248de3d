/*
 * Describes the NORLATIX top-up channel: its name, the fragment it opens, the parser for its
 * method description and its flags. It is always available and lets the denomination step be
 * skipped.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.PaytoolFragment;
import com.xiaomi.payment.channel.PaytoolTransitFragment;

/**
 * NorlaTix recharge module.
 */
public class NorlatixRecharge implements Recharge {

    private final String CHANNEL = "NORLATIX";

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean fromChannel) {
        // Arriving from a channel goes through the transit fragment; otherwise the pay-tool
        // fragment opens directly.
        if (fromChannel) {
            return PaytoolTransitFragment.class;
        } else {
            return PaytoolFragment.class;
        }
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new NorlatixRechargeMethodParser();
    }

    @Override
    public boolean canSkipDenomChosen() {
        return true;
    }

    @Override
    public boolean available(Context context) {
        return true;
    }
}
