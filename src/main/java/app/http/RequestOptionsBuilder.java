/*
 * Builds RequestOptions with chained setters. Defaults are SessionTask's default sequential queue,
 * no forced refresh, and DISABLE_CACHE for both reading and writing. Each build call snapshots the
 * current values into a new RequestOptions, so the builder can be changed and reused afterwards
 * without affecting options already built.
 */
package app.http;

public class RequestOptionsBuilder {
    private String queueName = SessionTask.DEFAULT_SEQ_QUEUE;
    private boolean forceRefresh = false;
    private SessionTask.CachePolicy readPolicy = SessionTask.CachePolicy.DISABLE_CACHE;
    private SessionTask.CachePolicy writePolicy = SessionTask.CachePolicy.DISABLE_CACHE;

    public RequestOptionsBuilder setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public RequestOptionsBuilder setReadPolicy(SessionTask.CachePolicy readPolicy) {
        this.readPolicy = readPolicy;
        return this;
    }

    public RequestOptionsBuilder setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    public RequestOptions build() {
        return new RequestOptions(this.queueName, this.forceRefresh, this.readPolicy,
                this.writePolicy);
    }

    public RequestOptionsBuilder setWritePolicy(SessionTask.CachePolicy writePolicy) {
        this.writePolicy = writePolicy;
        return this;
    }
}
