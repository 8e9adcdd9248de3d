/*
 * Adds the channel's money limits and preset values, read from the object's "data" field, to the
 * common fields that the base parser fills in.
 */
package com.xiaomi.payment.recharge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alipay recharge method parser.
 */
public class AlipayRechargeMethodParser extends BaseRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new AlipayRechargeMethod();
    }

    @Override
    public RechargeMethod parse(String channel, JSONObject object) throws JSONException {
        AlipayRechargeMethod method = (AlipayRechargeMethod)super.parse(channel, object);
        JSONObject data = object.getJSONObject("data");
        // minValue, maxValue and values are required and throw JSONException when missing; a
        // missing warnValue falls back to 0 through optLong.
        method.mMinMoneyValue = data.getLong("minValue");
        method.mMaxMoneyValue = data.getLong("maxValue");
        method.mWarnValue = data.optLong("warnValue");

        JSONArray values = data.getJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            method.mMoneyValues.add(values.getLong(i));
        }

        method.mMinMibiValue = method.mMinMoneyValue;
        method.mMaxMibiValue = method.mMaxMoneyValue;
        method.mWarnMibiValue = method.mWarnValue;
        // The mibi fields mirror the money fields one to one, and the list is assigned rather than
        // copied, so both names refer to the same list.
        method.mMibiValues = method.mMoneyValues;
        return method;
    }
}
