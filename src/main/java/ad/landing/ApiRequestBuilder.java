/*
 * Gathers a session id, app id, app secret, ad type and optional extra parameters through chained
 * setters. build() then turns them into a Request2 whose parameters carry the app id, the secret
 * and a JSON payload. The payload describes the device, user, app and a single requested ad slot,
 * with the extras nested under a key of their own. A missing required value or any failure while
 * building gives null instead of a request, so callers must check for null.
 */
package ad.landing;

import android.os.Build;
import android.text.TextUtils;

import com.duokan.core.sys.NameValuePair;
import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miuipub.os.SystemProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.privacy.ReaderUtils;
import app.login.core.AccountManager;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.http.Request2;

public class ApiRequestBuilder {

    private String sessionId;
    private String appId;
    private String appSecret;
    private Map<String, String> extraParams;
    /**
     * Defaults to 1 when setAdType is never called.
     */
    private int adType = 1;

    /**
     * Returns null on any JSONException. build() then fails on payload.toString(), and its catch
     * also turns that into a null result.
     */
    private JSONObject buildPayload(int adType, Map<String, String> extraParams) {
        JSONObject payload = new JSONObject();
        try {
            JSONObject device = new JSONObject();
            device.put(Strings.decode(""), Strings.decode(""));
            device.put(Strings.decode(""), Build.MANUFACTURER);
            device.put(Strings.decode(""), SystemProperties.get(Strings.decode("")));
            // A separate try lets a failure while reading the MIUI-only property leave the device
            // fields already put intact.
            try {
                if (ReaderEnv.get().onMiui()) {
                    device.put(Strings.decode(""), SystemProperties.get(Strings.decode("")));
                }
            } catch (Throwable th2) {
            }

            JSONObject user = new JSONObject();
            user.put(Strings.decode(""), AccountManager.getInstance().isEnabled());
            user.put(Strings.decode(""), ReaderUtils.getDeviceId());
            // Chooses one of two fixed strings according to whether AppConfig is enabled.
            user.put(Strings.decode(""), AppConfig.getInstance().isEnabled() ? Strings.decode("") : Strings.decode(""));
            
            JSONObject appInfo = new JSONObject();
            appInfo.put(Strings.decode(""), DkApp.get().getPackageName());
            appInfo.put(Strings.decode(""), ReaderEnv.get().getVersionCode());
            
            // The slot array always holds exactly one entry, which carries the requested ad type.
            JSONArray byts = new JSONArray();
            JSONObject ad = new JSONObject();
            ad.put(Strings.decode(""), adType);
            byts.put(ad);
            
            payload.put(Strings.decode(""), device);
            payload.put(Strings.decode(""), user);
            payload.put(Strings.decode(""), appInfo);
            payload.put(Strings.decode(""), byts);
            // The extra block is added only for a non-null, non-empty map, copying each key and
            // value as given.
            if (!(extraParams == null || extraParams.isEmpty())) {
                JSONObject extra = new JSONObject();
                for (String key : extraParams.keySet()) {
                    extra.put(key, extraParams.get(key));
                }
                payload.put(Strings.decode(""), extra);
            }
            return payload;
        } catch (JSONException e) {
            return null;
        }
    }
    
    public Request2 build() {
        // All three values must be non-empty, and the first one that is missing returns null
        // before any JSON is built.
        if (TextUtils.isEmpty(sessionId)) {
            return null;
        } else if (TextUtils.isEmpty(appId)) {
            return null;
        } else if (TextUtils.isEmpty(appSecret)) {
            return null;
        }
        try {
            JSONObject payload = buildPayload(adType, this.extraParams);
            Request2.RequestBuilder builder = new Request2.RequestBuilder();
            // sessionId is passed as the request URL, so whatever is given to setSessionId must be
            // a complete address.
            builder.setUrl(sessionId);
            builder.setMethod(Strings.decode(""));
            List<NameValuePair<String>> params = new ArrayList<>();
            params.add(new NameValuePair<>(Strings.decode(""), appId));
            params.add(new NameValuePair<>(Strings.decode(""), appSecret));
            params.add(new NameValuePair<>(Strings.decode(""), payload.toString()));
            builder.setParams(params);
            builder.build().addHeader(Strings.decode(""), Strings.decode(""));
            return builder.build();
        } catch (Throwable th2) {
            return null;
        }
    }

    /**
     * Setters only store the value and return this for chaining; nothing is checked until build().
     */
    public ApiRequestBuilder setAdType(int adType) {
        this.adType = adType;
        return this;
    }

    public ApiRequestBuilder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public ApiRequestBuilder setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
        return this;
    }

    public ApiRequestBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public ApiRequestBuilder setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }
}
