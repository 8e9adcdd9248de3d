/*
 * Fills one entry from a server JSON object. parseEntryData reads "type" first and then only the
 * fields of that type, so the fields of other types stay null. After that it reads the optional
 * "extra" object. An unknown type throws after mType is already set.
 */
package com.xiaomi.payment.data;

import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Where a server-given item leads: a local entry by its id ("local"), a web page ("web") or
 * another activity by its intent ("intent"). Extra values go along as arguments.
 */
public class EntryData implements Serializable {
    public static final String TYPE_LOCAL = "local";
    public static final String TYPE_WEB = "web";
    public static final String TYPE_INTENT = "intent";

    public String mType;
    public String mId;
    public String mUrl;
    public String mAction;
    public String mPackageName;
    public String mClassName;
    public String mData;
    public HashMap<String, Object> mExtraData = new HashMap<String, Object>();

    public void parseEntryData(JSONObject json) throws JSONException, PaymentException {
        // A missing "type" throws JSONException, and nothing else is read.
        mType = json.getString("type");
        if (TYPE_LOCAL.equals(mType)) {
            mId = json.getString("id");
        } else if (TYPE_WEB.equals(mType)) {
            mUrl = json.getString("url");
        } else if (TYPE_INTENT.equals(mType)) {
            JSONObject intent = json.getJSONObject("intent");
            // optString with a null fallback leaves absent intent keys null, which lets
            // EntryManager skip them.
            mAction = intent.optString("action", null);
            mPackageName = intent.optString("package", null);
            mClassName = intent.optString("class", null);
            mData = intent.optString("data", null);
        } else {
            throw new ResultException("entry type is invalid, type is " + mType);
        }
        JSONObject extra = json.optJSONObject("extra");
        if (extra != null) {
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is kept as text: {"count":3} stores "3". mExtraData is not cleared,
                // so parsing twice into one object merges the keys, and later values win.
                mExtraData.put(key, extra.get(key).toString());
            }
        }
    }
}
