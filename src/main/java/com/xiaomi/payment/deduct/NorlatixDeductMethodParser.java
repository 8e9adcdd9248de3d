package com.xiaomi.payment.deduct;

import com.xiaomi.payment.recharge.BaseRechargeMethodParser;
import com.xiaomi.payment.recharge.RechargeMethod;

/**
 * Parses the Norlatix deduct channel into NorlatixDeductMethod instances.
 */
public class NorlatixDeductMethodParser extends BaseRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new NorlatixDeductMethod();
    }
}
