package com.alipay.android.client;

import org.json.JSONObject;

/**
 * Stand-in for the Alipay SDK's helper (no registry serves it): turns a list of key=value items,
 * cut at a separator, into a JSON object.
 */
public class BaseHelper {

    public static JSONObject string2JSON(String str, String split) {
        JSONObject json = new JSONObject();
        for (String item : str.split(split)) {
            int assign = item.indexOf('=');
            if (assign > 0) {
                try {
                    json.put(item.substring(0, assign), item.substring(assign + 1));
                } catch (Exception e) {
                    return json;
                }
            }
        }
        return json;
    }
}
