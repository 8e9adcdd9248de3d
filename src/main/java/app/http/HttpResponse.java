package app.http;

/**
 * The answer to a request that a {@link SessionTask} executed: its status, headers and body.
 */
public interface HttpResponse extends Body {
}
