/*
 * Message-pay parser whose only change is to create UmMsgPayRechargeMethod instances.
 */
package com.xiaomi.payment.recharge;

public class UmMsgPayRechargeMethodParser extends MsgPayRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new UmMsgPayRechargeMethod();
    }
}
