/*
 * Recharge entry for the "WXPAYDEDUCT" channel, available on every device. It never lets the
 * denomination choice be skipped and returns null as its entry fragment. Each getParser call
 * builds a new WxpayDeductMethodParaser.
 */
package com.xiaomi.payment.deduct;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.recharge.Recharge;
import com.xiaomi.payment.recharge.RechargeMethodParser;

public class WxpayDeduct implements Recharge {
    private final String CHANNEL = "WXPAYDEDUCT";
    @Override
    public boolean available(Context context) {
        // Offered on every device, unlike the Norlatix deduct channel.
        return true;
    }

    @Override
    public boolean canSkipDenomChosen() {
        return false;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean useActivity) {
        return null;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new WxpayDeductMethodParaser();
    }
}
