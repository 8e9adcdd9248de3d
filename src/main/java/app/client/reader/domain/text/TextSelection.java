package app.client.reader.domain.text;

import app.http.RequestOptions;

/** The request options of the event reports' uploads: one queue of their own. */
public class TextSelection {
    /**
     * Every request built with these options shares one queue, named after this class.
     */
    public static final RequestOptions executor = new RequestOptions.RequestOptionsBuilder()
            .setQueueName(TextSelection.class.getName())
            .build();

    private TextSelection() {
    }
}
