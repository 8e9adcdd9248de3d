package com.xiaomi.payment.recharge;

import java.util.ArrayList;

/**
 * The method of a channel that pays through an outside tool (an app or a web page): the limits
 * and the amounts offered, in money and in wallet units (cents each).
 */
public class PaytoolRechargeMethod extends RechargeMethod {
    /**
     * The money fields and the wallet-unit fields below mirror each other, limit for limit.
     */
    public long mMinMoneyValue;
    public long mMaxMoneyValue;
    public long mWarnValue;
    public ArrayList<Long> mMoneyValues = new ArrayList<Long>();
    public long mMinMibiValue;
    public long mMaxMibiValue;
    public long mWarnMibiValue;
    public ArrayList<Long> mMibiValues = new ArrayList<Long>();
}
