package com.xiaomi.payment.recharge;

/** Adds no fields to the paytool method; the channel gets its own method type. */
public class PaypalRechargeMethod extends PaytoolRechargeMethod {
}
