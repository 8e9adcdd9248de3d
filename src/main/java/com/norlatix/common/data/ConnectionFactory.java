/*
 * Makes plain connections and two wrappers around one. The writer sends the wrapped connection's
 * request and stores the answer's text under a key of user id, URL and body. The reader looks up
 * that key and parses the stored text without going to the network. So a reader finds an answer
 * only after a writer for the same user, URL and parameters has succeeded in this process.
 */
package com.norlatix.common.data;

import android.content.Context;

import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the connections of the payment tasks. A cache writer keeps each user's last answer to a
 * request, which a cache reader gives back without the network.
 */
public class ConnectionFactory {
    /**
     * Static, so it holds answers for every session for the life of the process; the user id in
     * the key keeps users apart.
     */
    private static final ConcurrentHashMap<String, String> sCache = new ConcurrentHashMap<String, String>();

    public static Connection createConnection(Context context, Session session, String url) {
        return new Connection(context, session, url);
    }

    private static String cacheKey(Connection connection, Session session) {
        // Built from the wrapped connection's body, so the parameters must be set on that one and
        // not on the wrapper. E.g. user "7", URL u and body "a=1" give "7 u?a=1".
        return session.getUserId() + " " + connection.getUrl() + "?" + connection.getBody();
    }

    public static Connection createCacheReaderConnection(final Connection connection, final Session session) {
        return new Connection(connection.mContext, session, connection.getUrl()) {
            @Override
            public JSONObject requestJSON() throws PaymentException {
                String cached = sCache.get(cacheKey(connection, session));
                if (cached == null) {
                    // A cache miss fails the request like a bad answer, not like a network error.
                    throw new ResultException("nothing cached for " + connection.getUrl());
                }
                try {
                    return new JSONObject(cached);
                } catch (JSONException e) {
                    throw new ResultException(e);
                }
            }
        };
    }

    public static Connection createCacheWriterConnection(final Connection connection, final Session session) {
        return new Connection(connection.mContext, session, connection.getUrl()) {
            @Override
            public JSONObject requestJSON() throws PaymentException {
                JSONObject result = connection.requestJSON();
                // Stored only after a successful request; a failure throws first and leaves the
                // old entry in place.
                sCache.put(cacheKey(connection, session), result.toString());
                return result;
            }
        };
    }
}
