/*
 * Message-pay recharge method for UMMSGPAY; it adds no fields to its parent.
 */
package com.xiaomi.payment.recharge;

public class UmMsgPayRechargeMethod extends MsgPayRechargeMethod {
}
