package app.api.book;

import app.pay.PayParams;
import app.reader.core.domain.store.BookPriceInfo;

/**
 * A store order to pay: what its channel needs (the order's envelope, signed by the store), its
 * id and channel, and the book it buys.
 */
public class PayOrderBase extends PayParams {
    private final PaymentOrder order;
    private final BookPriceInfo book;

    public PayOrderBase(PaymentOrder order, BookPriceInfo book) {
        // order must not be null, since its fields are read here. The channel name and the signed
        // envelope go to PayParams. The order id and the sender sign come through the overrides
        // below.
        super(order.mPaymentMothodName, order.mPaymentEnvelop);
        this.order = order;
        this.book = book;
    }

    @Override
    public String getSecondValue() {
        return order.mOrderUuid;
    }

    @Override
    public String getExtra() {
        return order.mPaymentSenderSign;
    }

    public PaymentOrder getOrder() {
        return order;
    }

    public BookPriceInfo getBook() {
        return book;
    }
}
