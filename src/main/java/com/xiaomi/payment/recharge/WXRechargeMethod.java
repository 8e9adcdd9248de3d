/*
 * Pay-tool recharge method for WXPAY; it adds no fields to its parent.
 */
package com.xiaomi.payment.recharge;

public class WXRechargeMethod extends PaytoolRechargeMethod {
}
