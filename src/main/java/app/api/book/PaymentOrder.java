package app.api.book;

/**
 * An order placed with the store for a book, with what the payment channel needs to pay it.
 */
public class PaymentOrder {
    /**
     * Strings default to empty, never null. The price starts at 0 and the status at UNPAID.
     */
    public String mOrderUuid = "";
    public String mBookUuid = "";
    public OrderStatus mOrderStatus = OrderStatus.UNPAID;
    public int mPrice = 0;
    public String mPaymentId = "";
    public String mPaymentEnvelop = "";
    public String mPaymentSenderSign = "";
    public String mPaymentMothodName = "";
}
