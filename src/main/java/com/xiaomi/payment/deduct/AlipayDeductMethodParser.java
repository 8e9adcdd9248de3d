/*
 * Parser for Alipay deduction methods; its newRechargeMethod returns a new NorlatixDeductMethod on
 * each call.
 */
package com.xiaomi.payment.deduct;

import com.xiaomi.payment.recharge.BaseRechargeMethodParser;
import com.xiaomi.payment.recharge.RechargeMethod;

public class AlipayDeductMethodParser extends BaseRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new NorlatixDeductMethod();
    }
}
