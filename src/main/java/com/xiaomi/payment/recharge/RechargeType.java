package com.xiaomi.payment.recharge;

import java.io.Serializable;
import java.util.ArrayList;

/** One way to pay or recharge as the lists show it: its title, icon and the channels' methods. */
public class RechargeType implements Serializable {
    /** The type's name, as the server and the analytics know it. */
    public String mType;
    public String mTitle;
    public String mTitleHint;
    /** The icon's address; without one, the local icon, or -1 for the default. */
    public String mIcon;
    /**
     * A resource id; -1 is never a valid one, so it marks that no local icon is set.
     */
    public int mLocalIconRes = -1;
    /** The unit its amounts are in, shown beside them. */
    public String mCurrencyUnit;
    /**
     * Starts empty, never null, so parsers can add methods to it directly.
     */
    public ArrayList<RechargeMethod> mRechargeMethods = new ArrayList<RechargeMethod>();
}
