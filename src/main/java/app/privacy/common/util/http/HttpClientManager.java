/*
 * Keeps one process-wide manager of named DefaultHttpClient instances that all share a static
 * thread-safe connection pool. initialize must run once, on the main thread, before getInstance;
 * both rules are checked only by assertions. Clients are created on demand per id and cached in a
 * map. Each gets the timeouts and limits from createParams. A single httpEnabled flag, checked by
 * every client when it builds a request context, lets the app stop all new requests at once.
 */
package app.privacy.common.util.http;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import app.reader.core.util.Strings;

public class HttpClientManager {

    private static HttpClientManager instance = null;

    /**
     * Shared by every client, so the pool limits apply across all ids together.
     */
    private static final ThreadSafeClientConnManager connectionManager;

    static {
        // Plain sockets on port 80 and TLS on port 443 form the registry the pool opens
        // connections with.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(Strings.get(""), PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme(Strings.get(""), SSLSocketFactory.getSocketFactory(), 443));

        // No user agent is set here; the pool only uses the connection and pool settings.
        HttpParams params = HttpClientManager.createParams(null);
        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
    }

    private final Context context;
    private final DefaultHttpClient defaultClient;
    /**
     * Guarded by the instance lock held in getClient and createClient.
     */
    private final HashMap<String, DefaultHttpClient> clients = new HashMap<String, DefaultHttpClient>();
    private boolean httpEnabled = true;

    protected HttpClientManager(Context context) {
        this.context = context;
        // The default client is also placed in the clients map, because it is built through
        // createClient.
        defaultClient = createClient ("",Strings.get(""));
    }

    public static synchronized void initialize(Context context) {
        assert (Thread.currentThread() == Looper.getMainLooper().getThread());
        assert (HttpClientManager.instance == null);
        HttpClientManager.instance = new HttpClientManager(context);
    }

    public static synchronized boolean isInitialized() {
        return HttpClientManager.instance != null;
    }

    public static synchronized HttpClientManager getInstance() {
        assert (HttpClientManager.instance != null);
        return HttpClientManager.instance;
    }

    private static BasicHttpParams createParams(String userAgent) {
        BasicHttpParams params = new BasicHttpParams();
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // 20 seconds to connect and 20 seconds per socket read.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);
        // Waiting for a free pooled connection times out after 60 seconds. The pool holds at most
        // 100 connections overall and 50 per route.
        ConnManagerParams.setTimeout(params, 60000);
        ConnManagerParams.setMaxTotalConnections(params, 100);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(50));
        return params;
    }

    public synchronized DefaultHttpClient getClient(String id) {
        DefaultHttpClient client = this.clients.get(id);
        // Both methods hold the same lock, so concurrent calls for one id cannot create two
        // clients.
        return client != null ? client : this.createClient(id, Strings.get(""));
    }

    // Returns null when the id is null or a client with that id already exists
    public synchronized DefaultHttpClient createClient(String id, String userAgent) {
        if (id == null) {
            return null;
        } else if (this.clients.containsKey(id)) {
            return null;
        }
        HttpParams params = HttpClientManager.createParams(userAgent);
        SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(Strings.get(""), PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme(Strings.get(""), SSLSocketFactory.getSocketFactory(), 443));
        // An inner-class client, so it can read this manager's httpEnabled flag.
        DefaultHttpClient client = this.new ConfigurableHttpClient(connectionManager, params);
        // Redirect targets are resolved by ResolvingRedirectHandler rather than the default logic.
        client.setRedirectHandler(new ResolvingRedirectHandler());
        // Cached, so later getClient calls with the same id reuse this client.
        this.clients.put(id, client);
        return client;
    }


    public synchronized void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }


    private class ConfigurableHttpClient extends DefaultHttpClient {

        public ConfigurableHttpClient(ThreadSafeClientConnManager connectionManager, HttpParams params) {
            super(connectionManager, params);
        }

        // Refuses to start a request while HTTP is disabled
        @Override
        protected HttpContext createHttpContext() {
            // Throwing here aborts the request before it is executed.
            if (!HttpClientManager.this.httpEnabled) {
                throw new RuntimeException(Strings.get(""));
            }
            return super.createHttpContext();
        }

    }

}
