/*
 * Serializable holder for one recharge channel's display text, discount and hint entry; parsers
 * fill these public fields, which start null.
 */
package com.xiaomi.payment.recharge;

import com.xiaomi.payment.data.EntryData;

import java.io.Serializable;

public class RechargeMethod implements Serializable {
    public String mChannel = null;
    public String mName = null;
    public String mTitle = null;
    public String mContentHint = null;
    public double mDiscountRate;
    public String mDiscountDesc = null;
    public EntryData mContentHintEntryData = null;
}
