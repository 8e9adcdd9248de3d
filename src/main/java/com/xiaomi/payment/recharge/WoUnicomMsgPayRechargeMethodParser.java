/*
 * Makes a plain MsgPayRechargeMethod for the text-message parser to fill.
 */
package com.xiaomi.payment.recharge;

public class WoUnicomMsgPayRechargeMethodParser extends MsgPayRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new MsgPayRechargeMethod();
    }
}
