/*
 * Recharge method type for Alipay deduction that adds nothing to RechargeMethod.
 */
package com.xiaomi.payment.deduct;

import com.xiaomi.payment.recharge.RechargeMethod;

public class AlipayDeductMethod extends RechargeMethod {

}
