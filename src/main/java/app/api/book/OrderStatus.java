package app.api.book;

/**
 * Where a payment order stands.
 */
public enum OrderStatus {
    /**
     * A new PaymentOrder holds this state until something sets another.
     */
    UNPAID,
    PAID,
    CLOSED
}
