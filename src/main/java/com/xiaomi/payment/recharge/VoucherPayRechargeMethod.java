package com.xiaomi.payment.recharge;

/** A voucher's method: the shortest and the longest code it takes. */
public class VoucherPayRechargeMethod extends RechargeMethod {
    /**
     * Lengths of the voucher code in characters, not amounts.
     */
    public long mMinLen;
    public long mMaxLen;
}
