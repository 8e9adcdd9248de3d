package app.cloud.books;

import app.api.book.OrderData;

/** An order of the user's as the order list shows it: the book, its status and the gift's words. */
public class OrderItem {
    /**
     * A view over the order data: the getters read it and setMessage writes into it. Every holder
     * of the same data sees the change.
     */
    private final OrderData data;

    public OrderItem(OrderData data) {
        this.data = data;
    }

    public OrderData getData() {
        return data;
    }

    public String getBookUuid() {
        return data.mBookUuid;
    }

    public String getTitle() {
        return data.mBookTitle;
    }

    public String getCoverUri() {
        return data.mBookCover;
    }

    public int getStatus() {
        return data.mStatus;
    }

    /** The order's link: the id the store checks its status by. */
    public String getLinkUrl() {
        return data.mLinkUrl;
    }

    public void setMessage(String message) {
        data.mWords = message;
    }
}
