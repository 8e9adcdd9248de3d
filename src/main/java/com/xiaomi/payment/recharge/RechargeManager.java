package com.xiaomi.payment.recharge;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The recharge channels this app offers, by the server's channel name, and the reading of the
 * server's recharge types into them.
 */
public class RechargeManager {

    /**
     * The order here is the order in which getChannels reports the channels.
     */
    public enum CHANNELS {
        ALIPAY(new AlipayRecharge()),
        WXPAY(new WXRecharge()),
        NORLATIX(new NorlatixRecharge()),
        MIPAYFQ(new NorlatixFQRecharge()),
        PAYPALPAY(new PaypalRecharge()),
        APITELCOMMSGPAY(new ApiTelcomMsgPayRecharge()),
        TYUNICOMMSGPAY(new TyUnicomMsgPayRecharge()),
        UMMSGPAY(new UmMsgPayRecharge()),
        WOUNICOMMSGPAY(new WoUnicomMsgPayRecharge()),
        GYCARDPAY(new GYCardPayRecharge()),
        HEECARDPAY(new HeeCardPayRecharge()),
        SFTCARDPAY(new SftCardPayRecharge()),
        SZFCARDPAY(new SzfCardPayRecharge()),
        VOUCHER(new VoucherPayRecharge());

        /**
         * Each constant holds one recharge for the app's whole run, shared by every caller.
         */
        private final Recharge mRecharge;

        CHANNELS(Recharge recharge) {
            mRecharge = recharge;
        }

        public String getChannel() {
            return mRecharge.getChannel();
        }

        public Recharge getRecharge() {
            return mRecharge;
        }
    }

    private static final RechargeManager sInstance = new RechargeManager();

    public static RechargeManager get() {
        return sInstance;
    }

    /** The channel's recharge, or null for a channel this app doesn't have. */
    public Recharge getRecharge(String channel) {
        for (CHANNELS item : CHANNELS.values()) {
            // The first constant whose recharge has that name wins; a null channel matches none.
            if (item.getChannel().equals(channel)) {
                return item.getRecharge();
            }
        }
        return null;
    }

    /** The channels this device can recharge by, as the server is told them: "ALIPAY,WXPAY,...". */
    public static String getChannels(Context context) {
        StringBuilder channels = new StringBuilder();
        for (CHANNELS item : CHANNELS.values()) {
            if (item.getRecharge().available(context)) {
                if (channels.length() > 0) {
                    channels.append(',');
                }
                channels.append(item.getChannel());
            }
        }
        return channels.toString();
    }

    /**
     * Reads a recharge type: its title, icon and unit, and the methods of the channels this app
     * has ("channels": {name: method}). A type left without a method is null.
     */
    public RechargeType parseRechargeType(JSONObject object) throws JSONException {
        // Only the channels this app has are read; any others in the answer are skipped.
        return parseRechargeType(object, this::getRecharge);
    }

    /** Finds a channel's recharge by its name. */
    public interface Channels {
        Recharge getRecharge(String channel);
    }

    /** Reads a type whose channels the given list has (the recharges' or the deducts'). */
    public static RechargeType parseRechargeType(JSONObject object, Channels known) throws JSONException {
        RechargeType type = new RechargeType();
        // "type" and "channels" are required (getString and getJSONObject throw where they are
        // missing); the other fields default to an empty string.
        type.mType = object.getString("type");
        type.mTitle = object.optString("title");
        type.mTitleHint = object.optString("titleHint");
        type.mIcon = object.optString("icon");
        type.mCurrencyUnit = object.optString("currencyUnit");
        JSONObject channels = object.getJSONObject("channels");
        // names() is null for an empty object; the loop then reads nothing, and the type comes out
        // null.
        JSONArray names = channels.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String channel = names.getString(i);
            Recharge recharge = known.getRecharge(channel);
            if (recharge != null) {
                type.mRechargeMethods.add(recharge.getParser().parse(channel, channels.getJSONObject(channel)));
            }
        }
        // Null rather than an empty type, so callers never offer a way that has nothing to pay by.
        return type.mRechargeMethods.isEmpty() ? null : type;
    }

    /** The types of the array that this app can offer, in their order. */
    public static ArrayList<RechargeType> parseRechargeTypes(JSONArray array, Channels known) throws JSONException {
        ArrayList<RechargeType> types = new ArrayList<RechargeType>();
        for (int i = 0; i < array.length(); i++) {
            RechargeType type = parseRechargeType(array.getJSONObject(i), known);
            // Types with no known channel are dropped; the others keep the array's order.
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }
}
