package com.xiaomi.micloudsdk.request;

import android.net.Uri;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.api.book.AppConfig;

/**
 * Stand-in for the vendor's cloud SDK request class, which no registry serves: the request
 * environment type that accounts hand to it, and its "secure" GET and POST as plain HTTP (the
 * parameters as the query or the form, the account's values as cookies). A url without a host
 * goes to the app's server (the setting of {@link AppConfig#getBaseUrl}). An answer other than 200
 * throws: 401 as an authentication failure, 403 as denied access, 5xx as a server failure, the
 * rest as an invalid response.
 */
public class Request {
    /** What a request needs of the signed-in account: its user id and auth token. */
    public interface RequestEnv {
        String getUserId();

        String getAuthToken();
    }

    private Request() {
    }

    public static String secureGet(String url, Map<String, String> params, Map<String, String> cookies)
            throws IOException, AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CloudServerException {
        Uri.Builder builder = Uri.parse(resolve(url)).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return send(open(builder.build().toString(), "GET", cookies), null);
    }

    public static String securePost(String url, Map<String, String> params, Map<String, String> cookies)
            throws IOException, AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CloudServerException {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.appendQueryParameter(param.getKey(), param.getValue());
        }
        String body = form.build().getEncodedQuery();
        return send(open(resolve(url), "POST", cookies), body == null ? "" : body);
    }

    private static String resolve(String url) throws IOException {
        return new URL(new URL(AppConfig.get().getBaseUrl() + "/"), url).toString();
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> cookies) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> value : cookies.entrySet()) {
            cookie.append(cookie.length() == 0 ? "" : "; ").append(value.getKey()).append('=').append(value.getValue());
        }
        connection.setRequestProperty("Cookie", cookie.toString());
        return connection;
    }

    private static String send(HttpURLConnection connection, String form)
            throws IOException, AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CloudServerException {
        try {
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String message = status + " " + connection.getURL();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticationFailureException(message);
            } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException(message);
            } else if (status >= 500) {
                throw new CloudServerException(status, message);
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new InvalidResponseException(message);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
