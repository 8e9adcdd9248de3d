package app.core.main.domain.store;

import app.http.RequestOptions;

/** The request options of the book store's account work: one queue of its own. */
public class BookEndpoints {
    /**
     * Its queue is named after the class, so store account requests queue apart from other work.
     */
    public static final RequestOptions BASE_PATH = new RequestOptions.RequestOptionsBuilder()
            .setQueueName(BookEndpoints.class.getName())
            .build();

    private BookEndpoints() {
    }
}
