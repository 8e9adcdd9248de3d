package app.api.book;

import app.http.RequestOptions;
import app.http.RequestOptionsBuilder;

/** The request options of the coupons' sync: its own queue, one sync at a time. */
public final class SessionRegistry {
    /**
     * Requests built with this queue name share one queue, so they run one after another.
     */
    public static final RequestOptions registry =
            new RequestOptionsBuilder().setQueueName(SessionRegistry.class.getName()).build();

    /** The options of a request with no queue of its own (the partner audio session's). */
    public static final RequestOptions defaultOptions = new RequestOptionsBuilder().build();

    private SessionRegistry() {
    }
}
