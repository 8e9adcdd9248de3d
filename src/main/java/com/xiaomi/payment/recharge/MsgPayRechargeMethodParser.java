/*
 * Shared parser for message-based channels. After the base fields, it reads the mibi and money
 * amounts from "data", then a list of denominations, each with a pay id, a mibi amount and a
 * charge fee.
 */
package com.xiaomi.payment.recharge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for message recharge method parsers.
 */
public abstract class MsgPayRechargeMethodParser extends BaseRechargeMethodParser {

    @Override
    public RechargeMethod parse(String channel, JSONObject source) throws JSONException {
        // The cast requires super.parse to return a MsgPayRechargeMethod; any other type throws
        // ClassCastException.
        MsgPayRechargeMethod method = (MsgPayRechargeMethod)super.parse(channel, source);
        JSONObject jsonObject = source.getJSONObject("data");
        method.mMibi = jsonObject.getInt("mibi");
        method.mMoney = jsonObject.getInt("money");

        JSONArray jsonArray = jsonObject.getJSONArray("values");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            MsgPayRechargeMethod.MessagePayDominationInfo info = new MsgPayRechargeMethod.MessagePayDominationInfo();
            info.mPayId = object.getString("payId");
            info.mMibiAmount = object.getLong("mibiAmount");
            info.mChargeFee = object.getLong("chargeFee");

            // The pay id is stored under its mibi amount for lookup. The same amount is appended
            // to the denomination list and the full info to mInfos, both in array order.
            method.mPayIdMap.put(info.mMibiAmount, info.mPayId);
            method.mDenominationMibiList.add(info.mMibiAmount);
            method.mInfos.add(info);
        }
        return method;
    }
}
