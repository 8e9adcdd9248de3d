/*
 * This text-message parser makes a plain MsgPayRechargeMethod as its new method.
 */
package com.xiaomi.payment.recharge;

public class ApiTelcomMsgPayRechargeMethodParser extends MsgPayRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new MsgPayRechargeMethod();
    }
}
