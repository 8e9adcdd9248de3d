/*
 * Parses a landing-page description from a JSON object into public fields. Only parse creates
 * instances, since the constructor is private. Callers read the fields directly; isFreeShipping
 * reads the one private flag, and matchesChannel compares the channel against a fixed value.
 */
package ad.landing;

import android.text.TextUtils;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class LandingPageInfo {
    public String id;
    public String name;
    public boolean enabled;
    public String type;
    public String url;
    public String title;
    public String packageName;
    public String deeplink;
    public String source;
    public String channel;
    public String imageUrl;
    public String price;
    public String originalPrice;
    public boolean isTmall;
    private boolean freeShipping;

    private LandingPageInfo() {

    }

    /**
     * Returns null for null input or if anything is thrown while reading. optString yields an
     * empty string and optBoolean yields false for absent keys, so a partly filled object still
     * parses.
     */
    public static LandingPageInfo parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            LandingPageInfo info = new LandingPageInfo();
            info.id = json.optString(Strings.decode(""));
            info.name = json.optString(Strings.decode(""));
            info.enabled = json.optBoolean(Strings.decode(""));
            info.type = json.optString(Strings.decode(""));
            info.url = json.optString(Strings.decode(""));
            info.title = json.optString(Strings.decode(""));
            info.packageName = json.optString(Strings.decode(""));
            info.deeplink = json.optString(Strings.decode(""));
            info.source = json.optString(Strings.decode(""));
            info.channel = json.optString(Strings.decode(""));
            info.imageUrl = json.optString("image_url");
            info.price = json.optString("price");
            info.originalPrice = json.optString("original_price");
            info.isTmall = json.optBoolean("tmall");
            info.freeShipping = json.optBoolean("free_shipping");
            return info;
        } catch (Throwable t) {

        }
        return null;
    }

    public boolean isFreeShipping() {
        return freeShipping;
    }

    public boolean matchesChannel() {
        // TextUtils.equals accepts a null channel and returns false instead of throwing.
        return TextUtils.equals(Strings.decode(""), channel);
    }
}
