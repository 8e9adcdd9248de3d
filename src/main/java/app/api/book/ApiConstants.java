package app.api.book;

import app.http.RequestOptions;
import app.http.RequestOptionsBuilder;

/**
 * The request options that the app's web-service calls share.
 */
public final class ApiConstants {
    /** Plain calls to the app's servers: no cache, in the default queue. */
    public static final RequestOptions baseUrl = new RequestOptionsBuilder().build();
    /** The default options under the name that the share pages give them. */
    public static final RequestOptions SESSION_CONFIG = baseUrl;
    public static final RequestOptions DEFAULT_OPTIONS = baseUrl;
    public static final RequestOptions SESSION_NAME = baseUrl;
    public static final RequestOptions DEFAULT_REQUEST_OPTIONS = baseUrl;

    /** The same options under the name that the favourites' sync gives them. */
    public static final RequestOptions REQUEST_OPTIONS = baseUrl;
    /** The queue of the reader's chapter requests. */
    public static final RequestOptions sessionName = baseUrl;
    /** The same options under the name that the shelf's sync gives them. */
    public static final RequestOptions DEFAULT_SESSION = baseUrl;
    /** The same options under the name that the comment launcher gives them. */
    public static final RequestOptions requestOptions = baseUrl;

    /**
     * Private, because the class only holds constants.
     */
    private ApiConstants() {
    }
}
