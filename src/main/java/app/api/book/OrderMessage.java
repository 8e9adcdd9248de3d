package app.api.book;

import java.util.Date;

/**
 * A message left on an order.
 */
public class OrderMessage {
    /**
     * All fields start non-null: empty strings, and the time the message object was made.
     */
    public String mOrderUuid = "";
    public String mFromUuid = "";
    public String mMessage = "";
    public Date mTime = new Date();
}
