/*
 * Extends the base parse with WXPAY money limits and preset amounts taken from the data object. It
 * then copies the same figures into the mibi fields, so each money value equals the mibi value one
 * for one.
 */
package com.xiaomi.payment.recharge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXRechargeMethodParser extends BaseRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new WXRechargeMethod();
    }

    @Override
    public RechargeMethod parse(String channel, JSONObject jsonObject) throws JSONException {
        WXRechargeMethod method = (WXRechargeMethod) super.parse(channel, jsonObject);
        JSONObject dataObject = jsonObject.getJSONObject("data");
        // getLong makes minValue and maxValue required; a missing key throws JSONException and the
        // whole parse fails.
        method.mMinMoneyValue = dataObject.getLong("minValue");
        method.mMaxMoneyValue = dataObject.getLong("maxValue");
        // optLong gives 0 when warnValue is absent, so an absent warning value leaves mWarnValue
        // and mWarnMibiValue at 0.
        method.mWarnValue = dataObject.optLong("warnValue");

        // Preset amounts are appended in array order; for example, values [10, 50, 100] adds three
        // entries, and an empty array adds none.
        JSONArray valuesArray = dataObject.getJSONArray("values");
        for (int i = 0; i < valuesArray.length(); i++) {
            method.mMoneyValues.add(valuesArray.getLong(i));
        }
        method.mMinMibiValue = method.mMinMoneyValue;
        method.mMaxMibiValue = method.mMaxMoneyValue;
        method.mWarnMibiValue = method.mWarnValue;
        // This assigns the list reference itself, so mMibiValues and mMoneyValues become one
        // shared list and a later change to either shows in both.
        method.mMibiValues = method.mMoneyValues;
        return method;
    }

}
