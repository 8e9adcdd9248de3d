/*
 * Recharge channel for Alipay deduction, identified by "ALIPAYDEDUCT". It reports itself as always
 * available, lets callers skip choosing a denomination, offers no entry fragment and supplies an
 * AlipayDeductMethodParser for its method data.
 */
package com.xiaomi.payment.deduct;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.recharge.Recharge;
import com.xiaomi.payment.recharge.RechargeMethodParser;

public class AlipayDeduct implements Recharge {

    private final String CHANNEL = "ALIPAYDEDUCT";

    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new AlipayDeductMethodParser();
    }

    /**
     * The AlipayDeduct doesn't need choose denomination, so it always returns true.
     */
    @Override
    public boolean canSkipDenomChosen() {
        return true;
    }

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean trackInReadyOrder) {
        // Returns null whatever trackInReadyOrder is, so no entry fragment is given.
        return null;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }
}
