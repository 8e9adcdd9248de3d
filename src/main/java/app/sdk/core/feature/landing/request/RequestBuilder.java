/*
 * Builds a signed HTTP request whose main parameter is a JSON payload describing the device, the
 * account, this app, caller-supplied headers and the installed versions of a few packages. The
 * setters fill the builder's fields in any order and return the builder for chaining; build() then
 * checks the required fields, asks buildPayload() for the JSON, sorts the parameters by name, and
 * appends a digest from sign() over the sorted list. Any missing field or any failure along the
 * way makes build() return null rather than throw, so callers must check for null.
 */
package app.sdk.core.feature.landing.request;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.duokan.core.sys.NameValuePair;
import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;
import com.miui.deviceid.IdentifierManager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import miuipub.os.SystemProperties;

import net.oauth.OAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.login.core.AccountManager;
import app.reader.core.util.Strings;
import app.http.Request2;
import app.sdk.core.util.state.PointLong;

/**
 * @use An abstraction for supported web api, it contains header-fields, valid values, token and consumer key.
 * @note Reflects method {@link RequestBuilder#build()} for get built request.
 *
 */
public class RequestBuilder
{
    /** Compare two parameters' key names. */
    private final class DirectionalComparator implements Comparator<NameValuePair<String>>
    {
        @Override
        public int compare(NameValuePair<String> lhs, NameValuePair<String> rhs)
        {
            // Uses String.compareTo, which orders by UTF-16 code units and is case-sensitive, so
            // "Z" sorts before "a". sign() hashes the list in this order, so changing the
            // comparator changes every signature.
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /** The consumer key. */
    private String consumerKey;

    /** The header names. */
    private String[] headerNames;

    /** The header values. */
    private String[] headerValues;

    /** The token. */
    private String token;

    /** The extra. */
    private String extra;

    /** The extra params. */
    private Map<String, String> extraParams;

    /** Returns the sign of the given sorted parameters. */
    private String sign(List<NameValuePair<String>> parameters) throws NoSuchAlgorithmException
    {
        // build sign text.
        StringBuilder sb = new StringBuilder();

        // The signed text is three fixed prefix parts, then each name and value pair, then two
        // fixed suffix parts; the order of these appends is part of the signature.
        sb.append(Strings.decodeSignPart("")).append(Strings.decodeSignPart("")).append(Strings.decodeSignPart(""));

        boolean first = true;
        for (NameValuePair<String> pair : (List<NameValuePair<String>>) (List) parameters)
        {
            // Writes the pair separator before every pair except the first. For pairs (a, 1) and
            // (b, 2) the body is: a, separator, 1, pair separator, b, separator, 2.
            if (!first)
            {
                sb.append(Strings.decode(""));
            }
            // Names and values are percent-encoded before hashing, so reserved characters in the
            // JSON payload are hashed in encoded form rather than raw.
            sb.append(OAuth.percentEncode(pair.getName()));

            sb.append(Strings.decode(""));
            sb.append(OAuth.percentEncode(pair.getValue()));
            first = false;
        }

        sb.append(Strings.decode("")).append(Strings.decode(""));

        // toBytes() picks the charset, so the digest depends on the same charset being used to
        // compute it and to check it.
        byte[] src = toBytes(sb.toString());

        MessageDigest messageDigest = MessageDigest.getInstance(Strings.decode(""));
        messageDigest.update(src);

        // Signum 1 reads the digest as a positive number, so a first byte with its high bit set
        // does not give a negative value with a minus sign when formatted.
        BigInteger i = new BigInteger(1, messageDigest.digest());
        return String.format(Strings.decode(""), i);
    }

    /** Returns the bytes of the value. */
    private static byte[] toBytes(String value)
    {
        try
        {
            // If the named charset is not supported, the fallback below uses the platform default
            // charset, which can give different bytes and a different signature for non-ASCII
            // text.
            return value.getBytes(Strings.decode(""));
        }
        catch (UnsupportedEncodingException e)
        {
            // fall back to the default charset.
            return value.getBytes(Charset.defaultCharset());
        }
    }

    /** Returns the device language. */
    public static String getLanguage()
    {
        // Locale.toString joins language and country, for example "en_US".
        return Locale.getDefault() != null ? Locale.getDefault().toString() : "";
    }

    /** Returns the device region. */
    public static String getRegion()
    {
        // Three system properties are tried in order and the first non-empty one wins; if all are
        // empty, the default locale's country is used, which can itself be an empty string.
        String region = SystemProperties.get(Strings.decode(""), "");
        if (TextUtils.isEmpty(region))
        {
            region = SystemProperties.get(Strings.decode(""), "");
        }

        if (TextUtils.isEmpty(region))
        {
            region = SystemProperties.get(Strings.decode(""), "");
        }

        if (TextUtils.isEmpty(region))
        {
            region = Locale.getDefault().getCountry();
        }

        return region;
    }

    /** Returns one generated payload. */
    private JSONObject buildPayload(Map<String, String> params)
    {
        JSONObject payload = new JSONObject();

        try
        {
            // Each key in the hardware object comes from Build fields or system properties;
            // nothing here is read from the account.
            JSONObject hardware = new JSONObject();
            hardware.put(Strings.decode(""), Strings.decode(""));
            hardware.put(Strings.decode(""), Build.MANUFACTURER);
            hardware.put(Strings.decode(""), SystemProperties.get(Strings.decode("")));
            hardware.put(Strings.decode(""), false);
            hardware.put(Strings.decode(""), Build.DEVICE);
            hardware.put(Strings.decode(""), Build.VERSION.RELEASE);

            // The MIUI-only property sits in its own try so that a failure there only leaves out
            // that key and does not drop the rest of the payload.
            try
            {
                if (ReaderEnv.get().onMiui())
                {
                    hardware.put(Strings.decode(""), SystemProperties.get(Strings.decode("")));
                }
            }
            catch (Throwable ignored)
            {
            }

            JSONObject device = new JSONObject();
            device.put(Strings.decode(""), AccountManager.getInstance().getAccountId());
            device.put(Strings.decode(""), ReaderEnv.get().getDeviceId());

            // The OAID key is always written: an empty string goes in when the identifier API is
            // not supported or returns an empty value.
            if (IdentifierManager.isSupported())
            {
                String oaid = IdentifierManager.getOAID(DkApp.get().getApplicationContext());
                if (TextUtils.isEmpty(oaid))
                {
                    device.put(Strings.decode(""), "");
                }
                else
                {
                    device.put(Strings.decode(""), oaid);
                }
            }
            else
            {
                device.put(Strings.decode(""), "");
            }

            TelephonyManager telephonyManager = (TelephonyManager) DkApp.get().getSystemService(Strings.decode(""));
            // The numeric network type constant is stored as its decimal string.
            int networkType = telephonyManager.getNetworkType();
            device.put(Strings.decode(""), String.valueOf(networkType));

            String valueOfNetworkType = PointLong.getInstance().isEnabled() ? Strings.decode("") : Strings.decode("");
            device.put(Strings.decode(""), valueOfNetworkType);

            device.put(Strings.decode(""), getLanguage());
            device.put(Strings.decode(""), getRegion());

            JSONObject app = new JSONObject();
            app.put(Strings.decode(""), DkApp.get().getPackageName());
            app.put(Strings.decode(""), ReaderEnv.get().getVersionCode());

            JSONArray headers = new JSONArray();
            // Iterates over the header names; values are matched by index. With three names and
            // two values, the third header gets the default value.
            for (int i = 0; i < headerNames.length; ++i)
            {
                JSONObject header = new JSONObject();

                String name = headerNames[i];
                String value = Strings.decode("");
                if (headerValues.length > i)
                {
                    value = headerValues[i];
                }

                header.put(Strings.decode(""), name);
                header.put(Strings.decode(""), value);
                headers.put(header);
            }

            JSONObject download = new JSONObject();
            // Each package lookup has its own try, so a package that is not installed only leaves
            // its key out of the download object and the other lookups still run.
            try
            {
                PackageInfo info = DkApp.get().getPackageManager().getPackageInfo(Strings.decode(""), 0);
                download.put(Strings.decode(""), info.versionCode);
            }
            catch (Throwable ignored)
            {
            }

            try
            {
                PackageInfo info = DkApp.get().getPackageManager().getPackageInfo(Strings.decode(""), 0);
                download.put(Strings.decode(""), info.versionCode);
            }
            catch (Throwable ignored)
            {
            }

            try
            {
                PackageInfo info = DkApp.get().getPackageManager().getPackageInfo(Strings.decode(""), 0);
                download.put(Strings.decode(""), info.versionCode);
            }
            catch (Throwable ignored)
            {
            }

            payload.put(Strings.decode(""), hardware);
            payload.put(Strings.decode(""), device);
            payload.put(Strings.decode(""), app);
            payload.put(Strings.decode(""), headers);

            if (!TextUtils.isEmpty(extra))
            {
                // This local shadows the field; the field is read through this.extra.
                JSONObject extra = new JSONObject();
                extra.put(Strings.decode(""), this.extra);
                payload.put(Strings.decode(""), extra);
            }

            payload.put(Strings.decode(""), download);

            // The params map is copied key by key into a nested object, which is written only when
            // it has at least one entry.
            if (null != params && !params.isEmpty())
            {
                JSONObject extraParams = new JSONObject();
                for (String key : params.keySet())
                {
                    extraParams.put(key, params.get(key));
                }
                payload.put(Strings.decode(""), extraParams);
            }
        }
        catch (JSONException ignored)
        {
            // A null payload makes payload.toString() throw in build(), and build's catch then
            // returns null.
            return null;
        }

        return payload;
    }

    /** Build one request, if failed then return null. */
    public Request2 build()
    {
        // The consumer key, at least one header name and a token are required; without any of them
        // no request is built.
        if (TextUtils.isEmpty(this.consumerKey) || headerNames.length == 0)
        {
            return null;
        }

        if (TextUtils.isEmpty(this.token))
        {
            return null;
        }

        try
        {
            JSONObject payload = buildPayload(this.extraParams);
            Request2.RequestBuilder builder = new Request2.RequestBuilder();
            builder.setMethod(this.consumerKey);
            builder.setUrl(Strings.decode(""));

            // The list is raw so it can be passed to both sign() and setParams().
            List parameters = new ArrayList<>();
            parameters.add(new NameValuePair<String>(Strings.decode(""), Strings.decode("")));
            parameters.add(new NameValuePair<String>(Strings.decode(""), payload.toString()));
            parameters.add(new NameValuePair<String>(Strings.decode(""), token));
            // Sorting must happen before signing because sign() hashes the pairs in list order.
            Collections.sort(parameters, new DirectionalComparator());

            // add the sign into the parameters.
            parameters.add(new NameValuePair<String>(Strings.decode(""), this.sign(parameters)));
            builder.setParams(parameters);

            Request2 build = builder.build();
            // The header is added to the built request, after the signed parameters are set.
            build.addHeader(Strings.decode(""), Strings.decode(""));
            return build;
        }
        catch (Throwable e)
        {
            // Every failure, including a missing algorithm or a JSON problem, ends as null.
            return null;
        }
    }

    /** Set consumer key field. */
    public RequestBuilder setConsumerKey(String consumer)
    {
        // Each setter only stores its argument; build() reads the fields when it is called, so
        // values can be set in any order beforehand.
        this.consumerKey = consumer;
        return this;
    }

    /** Set header names field. */
    public RequestBuilder setHeaderNames(String[] headers)
    {
        this.headerNames = headers;
        return this;
    }

    /** Set extra field. */
    public RequestBuilder setExtra(String extra)
    {
        this.extra = extra;
        return this;
    }

    /** Set header values field. */
    public RequestBuilder setHeaderValues(String[] values)
    {
        this.headerValues = values;
        return this;
    }

    /** Set token field. */
    public RequestBuilder setToken(String token)
    {
        this.token = token;
        return this;
    }
}
