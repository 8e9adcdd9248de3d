/*
 * Produces signed query strings for ad requests. The constructor picks an app key by which of two
 * intent URIs resolves to an activity on the device. buildSignedUrl then prefixes the caller's
 * params with that key and appends fixed segments, a signature and a URL-encoded nonce. The
 * signature is an HMAC, keyed by a fixed string, over the nonce and params joined together, parsed
 * into pairs and sorted by name. If neither URI resolves, the key stays empty and isMiuiReady
 * returns false.
 */
package ad.landing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.duokan.reader.ReaderEnv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import app.reader.core.util.Strings;

public class RequestSigner {

    /**
     * One SecureRandom shared by every instance and used only for the nonce's random digits.
     */
    private static SecureRandom random = new SecureRandom();
    
    private final String appKey;
    
    /**
     * The checks run in order, so when both URIs resolve, the first one decides the key.
     */
    public RequestSigner(Context context) {
        if (isPackageInstalled(context, Strings.decode(""))) {
            appKey = Strings.decode("");
        } else if (isPackageInstalled(context, Strings.decode(""))) {
            appKey = Strings.decode("");
        } else {
            appKey = "";
        }
    }
    
    private String sign(String nonce, String params) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // Joins the nonce and the params with fixed separators into one query-like string, so the
        // nonce is part of what gets sorted and signed.
        return signParams(new StringBuilder().append(Strings.decode("")).append(nonce).append(Strings.decode("")).append(params).append(Strings.decode("")).append(Strings.decode("")).toString(), Strings.decode(""));
    }

    // URL-safe, unwrapped Base64 with the trailing character stripped
    private String encodeBase64(byte[] input) {
        try {
            // Flags 10 are NO_WRAP (2) plus URL_SAFE (8): no line breaks, with '-' and '_' in
            // place of '+' and '/'.
            String result = Base64.encodeToString(input, 10);
            if (result.endsWith(Strings.decode(""))) {
                return result.substring(0, result.length() - 1);
            }
            return result;
        } catch (Throwable e) {
        }
        // Reached only when encoding throws, so callers of signParams can receive null.
        return null;
    }
    
    // True if some activity can handle the given intent URI
    private static boolean isPackageInstalled(Context context, String testUri) {
        try {
            // A malformed URI makes parseUri throw, and the catch reports that as not installed.
            Intent intent = Intent.parseUri(testUri, 0);
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    private byte[] hmac(byte[] message, byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, Strings.decode(""));
        Mac mac = Mac.getInstance(Strings.decode(""));
        mac.init(key);
        mac.update(message);
        return mac.doFinal();
    }

    // Nonce built from the current seconds plus a random part, and the current minute
    private String createNonce() {
        // Whole minutes since the epoch, which fill the second slot of the nonce format.
        long timeSuffix = System.currentTimeMillis() / 1000L / 60L;
        return String.format(Strings.decode(""),
                "" + (System.currentTimeMillis() / 1000L * 1000000000L + random.nextInt(1000000000)), "" + timeSuffix);
    }
    
    private String signParams(String params, String secretKey) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
        List<String> parts = new ArrayList();
        StringBuilder sortedParams = new StringBuilder();

        // With empty params, only the empty sorted string and the fixed suffix get signed.
        if (!TextUtils.isEmpty(params)) {
            List<NameValuePair> paramList = new ArrayList();
            URLEncodedUtils.parse(paramList, new Scanner(params), Strings.decode(""));
            // Sorts by name only; Collections.sort is stable, so pairs with the same name keep
            // their parsed order.
            Collections.sort(paramList, new Comparator<NameValuePair>() {
                @Override
                public int compare(NameValuePair a, NameValuePair b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            String encodedParams = URLEncodedUtils.format(paramList, Strings.decode(""));
            sortedParams.append(encodedParams);
        }

        // parts only ever holds this one element, so the join below adds no separator.
        parts.add(sortedParams.toString());

        String joined = TextUtils.join(Strings.decodeAlt(""), parts.toArray());
        String fullString = joined + Strings.decodeAlt("");

        // The message and the key are turned into bytes with the same decoded charset name.
        byte[] hmacResult = hmac(fullString.getBytes(Strings.decode("")), secretKey.getBytes(Strings.decode("")));
        return encodeBase64(hmacResult);
    }

    public String buildSignedUrl(String params) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        String nonce = createNonce();
        // The nonce is URL-encoded here, while the signature is already URL-safe Base64 and is
        // appended as is.
        return new StringBuilder().append(appKey).append(Strings.decode("")).append(params)
                .append(Strings.decode("")).append(Strings.decode("")).append(Strings.decode(""))
                .append(Strings.decode("")).append(Strings.decode("")).append(sign(nonce, params)).append(Strings.decode("")).append(URLEncoder.encode(nonce)).toString();
    }
    
    /**
     * True only when one of the intent URIs resolved in the constructor and the device runs MIUI.
     */
    public boolean isMiuiReady() {
        return !TextUtils.isEmpty(appKey) && ReaderEnv.get().onMiui();
    }

}
