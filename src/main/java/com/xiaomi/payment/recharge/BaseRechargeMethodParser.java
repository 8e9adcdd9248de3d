package com.xiaomi.payment.recharge;

import com.norlatix.common.exception.PaymentException;
import com.xiaomi.payment.data.EntryData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what every channel's method has: its name, title, hint (and the hint's link), discount.
 * A subclass makes its own method in {@link #newRechargeMethod} and reads its "data".
 */
public abstract class BaseRechargeMethodParser implements RechargeMethodParser {

    /**
     * A missing key or a JSON null gives null, not the string "null" that optString returns.
     */
    private static String optString(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    @Override
    public RechargeMethod parse(String channel, JSONObject object) throws JSONException {
        RechargeMethod method = newRechargeMethod();
        method.mChannel = channel;
        method.mName = optString(object, "name");
        method.mTitle = optString(object, "title");
        method.mContentHint = optString(object, "contentHint");
        // 0 where the server gives no rate.
        method.mDiscountRate = object.optDouble("discountRate", 0);
        method.mDiscountDesc = optString(object, "discountDesc");
        JSONObject entry = object.optJSONObject("contentHintEntry");
        if (entry != null) {
            method.mContentHintEntryData = new EntryData();
            try {
                method.mContentHintEntryData.parseEntryData(entry);
            } catch (PaymentException e) {
                method.mContentHintEntryData = null;
            }
        }
        return method;
    }
}
