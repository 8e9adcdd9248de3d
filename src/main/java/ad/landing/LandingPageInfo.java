package ad.landing;

import android.text.TextUtils;

import org.json.JSONObject;

import app.reader.main.base.Strings;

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

    private LandingPageInfo() {

    }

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
            return info;
        } catch (Throwable t) {

        }
        return null;
    }

    public boolean matchesChannel() {
        return TextUtils.equals(Strings.decode(""), channel);
    }
}
