package com.xiaomi.payment.recharge;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads one channel's recharge method from the server's description of it. */
public interface RechargeMethodParser {

    /** A new, empty method of this channel's kind. */
    RechargeMethod newRechargeMethod();

    /**
     * Reads the method of the named channel from its JSON object; input that doesn't fit throws
     * JSONException.
     */
    RechargeMethod parse(String channel, JSONObject object) throws JSONException;
}
