/*
 * Overrides newRechargeMethod of BaseRechargeMethodParser so that each call yields a new
 * WxpayDeductMethod.
 */
package com.xiaomi.payment.deduct;

import com.xiaomi.payment.recharge.BaseRechargeMethodParser;
import com.xiaomi.payment.recharge.RechargeMethod;

public class WxpayDeductMethodParaser extends BaseRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new WxpayDeductMethod();
    }
}
