/*
 * RechargeMethod subtype carrying the channel constant "WXPAY_DEDUCT".
 */
package com.xiaomi.payment.deduct;

import com.xiaomi.payment.recharge.RechargeMethod;

/**
 * Wxpay deduct method
 */
public class WxpayDeductMethod extends RechargeMethod {
    public final static String CHANNEL = "WXPAY_DEDUCT";
}
