package com.xiaomi.payment.pay.noAccount;

import android.content.Context;

import com.xiaomi.payment.recharge.RechargeManager;

/** Paying without an account: only the outside pay tools take such an order. */
public class NoAccountPayManager {
    /**
     * Only these three outside tools; the other channels of RechargeManager are never offered
     * without an account.
     */
    private static final RechargeManager.CHANNELS[] CHANNELS = {
            RechargeManager.CHANNELS.ALIPAY, RechargeManager.CHANNELS.WXPAY, RechargeManager.CHANNELS.PAYPALPAY};

    /** The channels this device can pay such an order by, as the server is told them. */
    public static String getChannels(Context context) {
        StringBuilder channels = new StringBuilder();
        for (RechargeManager.CHANNELS channel : CHANNELS) {
            if (channel.getRecharge().available(context)) {
                // Comma-separated, with no comma at either end; where no channel is available, the
                // result is empty.
                channels.append(channels.length() > 0 ? "," : "").append(channel.getChannel());
            }
        }
        return channels.toString();
    }
}
