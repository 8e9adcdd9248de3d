package com.xiaomi.payment.deduct;

import com.xiaomi.payment.recharge.RechargeMethod;

/**
 * Norlatix deduct method
 */
public class NorlatixDeductMethod extends RechargeMethod {
    /**
     * Differs from NorlatixDeduct's channel string, which has no underscore.
     */
    public static final String CHANNEL = "NORLATIX_DEDUCT";
}
