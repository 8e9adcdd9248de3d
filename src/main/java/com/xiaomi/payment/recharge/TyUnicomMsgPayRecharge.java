/*
 * Describes the TYUNICOMMSGPAY message-payment channel, which is offered on every device. It
 * starts at the message channel fragment whatever the isSecondary flag says. It never skips the
 * denomination step. Each getParser call returns a fresh parser that yields
 * TyUnicomMsgPayRechargeMethod objects.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.MessageChannelFragment;

public class TyUnicomMsgPayRecharge implements Recharge {
    /**
     * Per-instance constant that getChannel returns as the channel key.
     */
    private final String CHANNEL = "TYUNICOMMSGPAY";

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
        return MessageChannelFragment.class;
    }

    @Override
    public boolean canSkipDenomChosen() {
        // thrid recharge should always choose denomination config
        return false;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new TyUnicomMsgPayRechargeMethodParser();
    }
}
