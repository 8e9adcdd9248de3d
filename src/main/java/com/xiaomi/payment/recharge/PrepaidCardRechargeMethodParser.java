/*
 * Builds a prepaid card method from the "data" object. Each key there names a carrier, and its
 * value holds a title, a sort order, a default flag, the accepted money values and the allowed
 * card and password lengths. The carriers are sorted once all of them have been read.
 */
package com.xiaomi.payment.recharge;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepaid card recharge method parser.
 */
public class PrepaidCardRechargeMethodParser extends BaseRechargeMethodParser {
    @Override
    public RechargeMethod newRechargeMethod() {
        return new PrepaidCardRechargeMethod();
    }

    @Override
    public RechargeMethod parse(String channel, JSONObject object) throws JSONException {
        PrepaidCardRechargeMethod method = (PrepaidCardRechargeMethod)super.parse(channel, object);
        JSONObject data = object.getJSONObject("data");
        // The key order from names() is not guaranteed, so the sort at the end decides the final
        // carrier order.
        JSONArray names = data.names();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            PrepaidCardRechargeMethod.CarrierInfo carrierInfo = new PrepaidCardRechargeMethod.CarrierInfo();
            JSONObject carrier = data.getJSONObject(names.getString(i));
            carrierInfo.mName = name;
            carrierInfo.mTitle = carrier.getString("title");
            carrierInfo.mOrder = carrier.getInt("order");
            // choose is optional and defaults to false; title, order, values and length are
            // required and throw JSONException when absent.
            carrierInfo.mIsDefault = carrier.optBoolean("choose", false);

            JSONArray values = carrier.getJSONArray("values");
            for (int j = 0; j < values.length(); j++) {
                carrierInfo.mMoneyValues.add(values.getLong(j));
            }

            // Each length entry pairs a card number length with a password length, such as cardLen
            // 17 with pwdLen 18, and so gives one accepted card format.
            JSONArray cardPwdLength = carrier.getJSONArray("length");
            for (int k = 0; k < cardPwdLength.length(); k++) {
                JSONObject object1 = cardPwdLength.getJSONObject(k);
                PrepaidCardRechargeMethod.CardPwdLen cardPwdLen = new PrepaidCardRechargeMethod.CardPwdLen();
                cardPwdLen.mCardLen = object1.getInt("cardLen");
                cardPwdLen.mPwdLen = object1.getInt("pwdLen");
                carrierInfo.mCardPwdLens.add(cardPwdLen);
            }

            method.mCarrierInfos.add(carrierInfo);
        }

        // Sorting uses the natural ordering of CarrierInfo, which is defined in that class.
        Collections.sort(method.mCarrierInfos);
        return method;
    }
}
