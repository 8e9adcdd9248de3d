package fm.pelnofen.qtsdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import fm.pelnofen.common.android.ContextUtil;
import fm.pelnofen.qtsdk.callbacks.QTAuthCallBack;
import fm.pelnofen.qtsdk.callbacks.QTCallback;
import fm.pelnofen.qtsdk.entity.Edition;
import fm.pelnofen.qtsdk.entity.Editions;
import fm.pelnofen.qtsdk.entity.UserToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the partner audio SDK (QTSDK), which no registry serves: the client of the partner's
 * program server. Its host is the one set; an empty host is the app's server setting (the preference
 * "server_base_url" of "app_config"), never a built-in address. A program's urls are asked with
 * GET {host}/programs/{album}/{program}/editions (JSON {"editions":[{"url":[...]}]}), a play record is
 * posted to {host}/playrecords; any other answer than 200 is an error with its status as the code.
 * Requests run one at a time on the SDK's own thread, which answers the callbacks.
 */
public final class QTSDK {
    public static boolean Debug;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile Context context;
    private static volatile String host = "";
    private static volatile String clientId = "";
    private static volatile String redirectUrl = "";
    private static volatile String deviceId = "";
    private static volatile UserToken user;

    private QTSDK() {
    }

    public static void setHost(String newHost) {
        host = newHost == null ? "" : newHost;
    }

    /** Starts the SDK for the app: keeps its context and client id, and gives the device its id. */
    public static void init(Context appContext, String id) {
        context = appContext.getApplicationContext();
        clientId = id == null ? "" : id;
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
        }
    }

    public static void setAuthRedirectUrl(String url) {
        redirectUrl = url == null ? "" : url;
    }

    /** Forgets the signed-in user. */
    public static void clear() {
        user = null;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /** Signs in with a token that the app's server gave: a token without an access token is refused. */
    public static void thirdPartLogin(final UserToken token, final QTAuthCallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (token == null || TextUtils.isEmpty(token.getAccessToken())) {
                    callback.onException(new QTException(401, "no access token"));
                    return;
                }
                user = token;
                callback.onComplete(token);
            }
        });
    }

    public static void addPlayRecord(final int time, final int albumId, final int programId, final long start,
            final long end, final QTCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String form = "time=" + time + "&album_id=" + albumId + "&program_id=" + programId
                            + "&start=" + start + "&end=" + end + "&device_id=" + Uri.encode(deviceId);
                    request("POST", "playrecords", form);
                    callback.done(null, null);
                } catch (QTException e) {
                    callback.done(null, e);
                }
            }
        });
    }

    public static void requestProgramUrl(final int albumId, final int programId, final QTCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray list = new JSONObject(request("GET", "programs/" + albumId + "/" + programId
                            + "/editions", null)).getJSONArray("editions");
                    List<Edition> editions = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONArray urls = list.getJSONObject(i).getJSONArray("url");
                        List<String> url = new ArrayList<>();
                        for (int j = 0; j < urls.length(); j++) {
                            url.add(urls.getString(j));
                        }
                        editions.add(new Edition(url));
                    }
                    callback.done(new Editions(editions), null);
                } catch (QTException e) {
                    callback.done(null, e);
                } catch (Exception e) {
                    callback.done(null, new QTException(-1, e.toString()));
                }
            }
        });
    }

    private static String request(String method, String path, String form) throws QTException {
        try {
            String base = host;
            if (base.isEmpty() && context != null) {
                base = ContextUtil.getAppContext().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                        .getString("server_base_url", "http://localhost");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + path
                    : base + "/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Client-Id", clientId);
            UserToken signedIn = user;
            if (signedIn != null) {
                connection.setRequestProperty("Authorization", "Bearer " + signedIn.getAccessToken());
            }
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                connection.disconnect();
                throw new QTException(status, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (QTException e) {
            throw e;
        } catch (Exception e) {
            throw new QTException(-1, e.toString());
        }
    }
}
