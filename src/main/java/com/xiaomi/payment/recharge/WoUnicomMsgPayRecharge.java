/*
 * Describes the WOUNICOMMSGPAY message-payment channel. Unlike the other channels here, whether it
 * is offered depends on the platform version of the device. When it is offered, both entry paths
 * open the message channel fragment. The denomination step is always required. Each getParser call
 * returns a new WoUnicomMsgPayRechargeMethodParser.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;
import android.os.Build;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.MessageChannelFragment;

public class WoUnicomMsgPayRecharge implements Recharge {
    private final String CHANNEL = "WOUNICOMMSGPAY";

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    /**
     * The Context argument is not used; for example, a device on API 23 gets true and one on API
     * 24 or later gets false.
     */
    @Override
    public boolean available(Context context) {
        // only offered below Android N (API 24)
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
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
        return new WoUnicomMsgPayRechargeMethodParser();
    }
}
