/*
 * Recharge entry for the "MIPAYDEDUCT" channel. It is offered only when Utils.isPad() is false and
 * never lets the denomination choice be skipped. It has no entry fragment, and each getParser call
 * returns a new NorlatixDeductMethodParser.
 */
package com.xiaomi.payment.deduct;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.recharge.Recharge;
import com.xiaomi.payment.recharge.RechargeMethodParser;

/**
 * Norlatix Deduct
 */
public class NorlatixDeduct implements Recharge {
    /**
     * Differs from NorlatixDeductMethod.CHANNEL, which uses an underscore.
     */
    private final String CHANNEL = "MIPAYDEDUCT";

    @Override
    public boolean available(Context context) {
        return !Utils.isPad();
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
        // Returns null for both values of useActivity.
        return null;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new NorlatixDeductMethodParser();
    }
}
