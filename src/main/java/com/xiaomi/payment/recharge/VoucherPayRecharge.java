/*
 * Describes the VOUCHER channel, which is offered on every device. It opens the voucher fragment
 * for both primary and secondary entry and does not let the user skip choosing a denomination. Its
 * config is read by a new voucher parser on each call.
 */
package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.channel.VoucherFragment;

public class VoucherPayRecharge implements Recharge{

    @Override
    public String getChannel() {
        return "VOUCHER";
    }

    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public Class<? extends BaseFragment> getEntryFragment(boolean isSecondary) {
        return VoucherFragment.class;
    }

    @Override
    public boolean canSkipDenomChosen() {
        // thrid recharge should always choose denomination config
        return false;
    }

    @Override
    public RechargeMethodParser getParser() {
        return new VoucherPayRechargeMethodParser();
    }
}
