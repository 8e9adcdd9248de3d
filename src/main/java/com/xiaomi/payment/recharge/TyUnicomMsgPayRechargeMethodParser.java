/*
 * Message-pay parser whose only change is to create TyUnicomMsgPayRechargeMethod instances.
 */
package com.xiaomi.payment.recharge;

public class TyUnicomMsgPayRechargeMethodParser  extends MsgPayRechargeMethodParser{

    @Override
    public RechargeMethod newRechargeMethod() {
        return new TyUnicomMsgPayRechargeMethod();
    }
}
