package com.xiaomi.payment.recharge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** A pay-by-text-message method: its rate (money for wallet units) and the amounts it offers. */
public class MsgPayRechargeMethod extends RechargeMethod {

    /** One amount: its pay id at the carrier, the wallet units it gives, the fee it charges. */
    public static class MessagePayDominationInfo implements Serializable {
        public String mPayId;
        public long mMibiAmount;
        public long mChargeFee;
    }

    /**
     * The rate is kept as two ints, mMoney for mMibi, rather than as a fraction.
     */
    public int mMibi;
    public int mMoney;
    /**
     * Long keys: look up with a Long, since an int boxes to Integer and finds nothing.
     */
    public HashMap<Long, String> mPayIdMap = new HashMap<Long, String>();
    public ArrayList<Long> mDenominationMibiList = new ArrayList<Long>();
    public ArrayList<MessagePayDominationInfo> mInfos = new ArrayList<MessagePayDominationInfo>();
}
