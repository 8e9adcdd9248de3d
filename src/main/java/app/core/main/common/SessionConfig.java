package app.core.main.common;

import app.http.RequestOptions;

/** The request options of the app's general network work: one queue of its own. */
public class SessionConfig {
    /**
     * Its queue is named after the class, so this work shares no queue with other options.
     */
    public static final RequestOptions DEFAULT = new RequestOptions.RequestOptionsBuilder()
            .setQueueName(SessionConfig.class.getName())
            .build();

    private SessionConfig() {
    }
}
