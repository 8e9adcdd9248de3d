package app.pay;

/**
 * What a payment channel hands back for an order: which kind of payment it was and its data.
 * An order to pay gives its channel's data ({@link #getFirstValue}, also {@link #getParams}), its
 * id ({@link #getSecondValue}, also {@link #getOrderId}) and its source ({@link #getThirdValue},
 * also {@link #getSource}), with what the channel adds ({@link #getExtra}).
 */
public class PayParams {
    private final String payType;
    private final String payData;

    public PayParams() {
        this(null, null);
    }

    public PayParams(String payType, String payData) {
        this.payType = payType;
        this.payData = payData;
    }

    public String getPayType() {
        return payType;
    }

    public String getPayData() {
        return payData;
    }

    public String getFirstValue() {
        return payData;
    }

    /**
     * This is always null here, so getOrderId is null unless a subclass overrides it.
     */
    public String getSecondValue() {
        return null;
    }

    public String getThirdValue() {
        return payType;
    }

    public String getExtra() {
        return null;
    }

    public String getParams() {
        // The aliases go through the getXValue methods, so overriding one also changes its alias.
        return getFirstValue();
    }

    public String getOrderId() {
        return getSecondValue();
    }

    public String getSource() {
        return getThirdValue();
    }
}
