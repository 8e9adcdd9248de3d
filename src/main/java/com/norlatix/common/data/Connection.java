/*
 * Sends one POST to mUrl and parses the answer as a JSON object. Callers fill the parameters
 * through getParameter before requestJSON. getBody form-encodes them in the order entrySet gives,
 * and request adds the session's account token as cookies when there is one. An IOException, such
 * as a failure to connect or to read, becomes a ConnectionException, and an answer that isn't a
 * JSON object becomes a ResultException. The wrappers made in ConnectionFactory override
 * requestJSON.
 */
package com.norlatix.common.data;

import android.content.Context;

import com.norlatix.common.account.AccountToken;
import com.norlatix.common.exception.CertificateDateNotValidException;
import com.norlatix.common.exception.ConnectionException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Map;

/**
 * One request to the payment server: its parameters go as a form by POST, the account's user id
 * and service token as cookies, and the answer is a JSON object.
 */
public class Connection {
    protected final Context mContext;
    protected final Session mSession;
    protected final String mUrl;
    /**
     * Read by getBody, and through it by ConnectionFactory's cache key.
     */
    protected final SortedParameter mParameter = new SortedParameter();

    Connection(Context context, Session session, String url) {
        mContext = context;
        mSession = session;
        mUrl = url;
    }

    public SortedParameter getParameter() {
        return mParameter;
    }

    public String getUrl() {
        return mUrl;
    }

    String getBody() {
        // E.g. entries a=1 and b="x y" give "a=1&b=x+y"; no entries give an empty body.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : mParameter.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(encode(entry.getKey())).append('=').append(encode(entry.getValue().toString()));
        }
        return body.toString();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform supports, so this catch holds the checked
            // exception that the signature forces.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject requestJSON() throws PaymentException {
        String text = request();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ResultException("the answer is no JSON object", e);
        }
    }

    private String request() throws PaymentException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Timeouts are in milliseconds: 10 s to connect and 20 s to read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Without a session, an account loader or a token, the request goes out with no
            // cookie.
            AccountToken token = mSession == null || mSession.getAccountLoader() == null
                    ? null : mSession.getAccountLoader().getAccountToken();
            if (token != null) {
                connection.setRequestProperty("Cookie", "userId=" + token.getUserId()
                        + "; serviceToken=" + token.getServiceToken());
            }
            // Every key and value is percent-encoded, so the body's UTF-8 bytes are ASCII.
            byte[] body = getBody().getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // The body is written and the stream closed before this call waits for the server's
            // status.
            int code = connection.getResponseCode();
            // Any status but 200, other 2xx codes included, ends the request with ServerException.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ServerException(code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return answer.toString("UTF-8");
        } catch (IOException e) {
            // a certificate that is not valid at the device's date points at a wrong clock
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof CertificateExpiredException
                        || cause instanceof CertificateNotYetValidException) {
                    throw new ConnectionException(new CertificateDateNotValidException(cause));
                }
            }
            // Any other IO failure keeps the original exception as its cause.
            throw new ConnectionException(e);
        } finally {
            if (connection != null) {
                // Runs whether the request succeeded or threw.
                connection.disconnect();
            }
        }
    }
}
