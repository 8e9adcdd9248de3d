/*
 * Builds a VoucherPayRechargeMethod from the shared base parse, then adds the voucher length
 * bounds read from the channel's data object.
 */
package com.xiaomi.payment.recharge;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherPayRechargeMethodParser extends BaseRechargeMethodParser {

    @Override
    public RechargeMethod newRechargeMethod() {
        return new VoucherPayRechargeMethod();
    }

    @Override
    public RechargeMethod parse(String channel, JSONObject jsonObject) throws JSONException {
        // The cast needs super.parse to return the object made by newRechargeMethod; any other
        // type throws ClassCastException.
        VoucherPayRechargeMethod method = (VoucherPayRechargeMethod) super.parse(channel, jsonObject);
        // getJSONObject and getLong throw JSONException when data, minLen or maxLen is missing, so
        // a voucher config without both bounds fails to parse.
        JSONObject dataObject = jsonObject.getJSONObject("data");
        method.mMinLen = dataObject.getLong("minLen");
        method.mMaxLen = dataObject.getLong("maxLen");
        return method;
    }

}
