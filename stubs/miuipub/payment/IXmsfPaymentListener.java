package miuipub.payment;

import android.os.Bundle;

/**
 * Stand-in for the system payment service's answer to a payment (the vendor's SDK is not
 * published): paid, with the wallet's result, or not, with a code.
 */
public interface IXmsfPaymentListener {
    void onSuccess(String paymentId, Bundle result);

    void onFailed(String paymentId, int code, String message, Bundle result);
}
