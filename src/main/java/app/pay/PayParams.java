package app.pay;

/**
 * What a payment channel hands back for an order: which kind of payment it was and its data.
 */
public class PayParams {
    private final String payType;
    private final String payData;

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
}
