/*
 * Parses a JSON string into three URL-decoded values plus a caller-supplied extra string, and
 * exposes them through the PayParams getters. tryCreate wraps the throwing constructor so that bad
 * input gives null instead of an exception.
 */
package app.pay;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class PayOrderInfo extends PayParams {
    private final String firstValue;
    private final String secondValue;
    private final String thirdValue;
    private final String extra;

    public PayOrderInfo(String value, String extra) throws Exception {
        JSONObject json = new JSONObject(value);
        // optString returns an empty string for a missing key, so absent fields become empty
        // values; only invalid JSON or bad percent-encoding throws.
        this.firstValue = URLDecoder.decode(json.optString(Strings.get("")));
        this.secondValue = URLDecoder.decode(json.optString(Strings.get("")));
        this.thirdValue = URLDecoder.decode(json.optString(Strings.get("")));
        this.extra = extra;
    }

    /**
     * Callers must check for null, because any exception is printed and swallowed here.
     */
    public static PayOrderInfo tryCreate(String value, String extra) {
        PayOrderInfo inst = null;
        try {
            inst = new PayOrderInfo(value, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inst;
    }

    @Override
    public String getSecondValue() {
        return this.secondValue;
    }

    @Override
    public String getFirstValue() {
        return this.firstValue;
    }

    @Override
    public String getThirdValue() {
        return this.thirdValue;
    }

    @Override
    public String getExtra() {
        return this.extra;
    }
}
