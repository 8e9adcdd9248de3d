package com.xiaomi.payment.recharge;

import java.io.Serializable;
import java.util.ArrayList;

/** A prepaid card's method: the carriers whose cards it takes, in their order. */
public class PrepaidCardRechargeMethod extends RechargeMethod {

    /** A length of card number that goes with a length of password. */
    public static class CardPwdLen implements Serializable {
        public int mCardLen;
        public int mPwdLen;
    }

    public static class CarrierInfo implements Serializable, Comparable<CarrierInfo> {
        public String mName;
        public String mTitle;
        public int mOrder;
        public boolean mIsDefault;
        public ArrayList<Long> mMoneyValues = new ArrayList<Long>();
        public ArrayList<CardPwdLen> mCardPwdLens = new ArrayList<CardPwdLen>();

        /**
         * Carriers sort by mOrder, lowest first. Equal orders compare as equal, so
         * Collections.sort, being stable, keeps their list order.
         */
        @Override
        public int compareTo(CarrierInfo other) {
            return Integer.compare(mOrder, other.mOrder);
        }
    }

    public ArrayList<CarrierInfo> mCarrierInfos = new ArrayList<CarrierInfo>();
}
