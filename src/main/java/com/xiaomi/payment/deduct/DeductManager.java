package com.xiaomi.payment.deduct;

import android.content.Context;

import com.xiaomi.payment.recharge.Recharge;

/** The channels that the payer can sign automatic deducts with, by the server's channel name. */
public class DeductManager {

    public enum CHANNELS {
        /**
         * This order is the order of getChannels and of the search in getDeduct. Each deduct is a
         * single instance shared by all callers.
         */
        NORLATIX(new NorlatixDeduct()),
        ALIPAY(new AlipayDeduct()),
        WXPAY(new WxpayDeduct());

        private final Recharge mDeduct;

        CHANNELS(Recharge deduct) {
            mDeduct = deduct;
        }

        public String getChannel() {
            return mDeduct.getChannel();
        }

        public Recharge getDeduct() {
            return mDeduct;
        }
    }

    private static final DeductManager sInstance = new DeductManager();

    public static DeductManager get() {
        return sInstance;
    }

    /** The channel's deduct, or null for a channel this app doesn't have. */
    public Recharge getDeduct(String channel) {
        for (CHANNELS item : CHANNELS.values()) {
            // A null or unknown channel never matches, so the method returns null.
            if (item.getChannel().equals(channel)) {
                return item.getDeduct();
            }
        }
        return null;
    }

    /** The channels this device can sign deducts by, as the server is told them. */
    public static String getChannels(Context context) {
        StringBuilder channels = new StringBuilder();
        for (CHANNELS item : CHANNELS.values()) {
            if (item.getDeduct().available(context)) {
                // Comma-joined with no spaces, e.g. "a,b"; the result is empty when no deduct is
                // available.
                channels.append(channels.length() > 0 ? "," : "").append(item.getChannel());
            }
        }
        return channels.toString();
    }
}
