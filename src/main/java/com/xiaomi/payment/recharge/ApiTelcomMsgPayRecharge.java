/*
 * Describes the APITELCOMMSGPAY message channel. It opens the message channel fragment on every
 * entry path, uses its own parser, requires a denomination to be chosen and is always available.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.MessageChannelFragment;

/**
 * ApiTelcom message recharge module.
 */
public class ApiTelcomMsgPayRecharge implements Recharge {
    private final String CHANNEL = "APITELCOMMSGPAY";

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean fromChannel) {
        // The fromChannel flag has no effect for this channel.
        return MessageChannelFragment.class;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new ApiTelcomMsgPayRechargeMethodParser();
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
