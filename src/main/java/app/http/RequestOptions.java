/*
 * Holds the options for one request: the queue name, a force-refresh flag, and the cache policies
 * for reading and writing. It is created through RequestOptionsBuilder and cannot be changed
 * afterwards.
 */
package app.http;

public class RequestOptions {
    final String queueName;
    final boolean forceRefresh;
    final SessionTask.CachePolicy readPolicy;
    final SessionTask.CachePolicy writePolicy;

    RequestOptions(String queueName, boolean forceRefresh, SessionTask.CachePolicy readPolicy,
            SessionTask.CachePolicy writePolicy) {
        this.queueName = queueName;
        this.forceRefresh = forceRefresh;
        this.readPolicy = readPolicy;
        this.writePolicy = writePolicy;
    }

    /** The builder under the name that callers give it. */
    public static class RequestOptionsBuilder extends app.http.RequestOptionsBuilder {
    }
}
