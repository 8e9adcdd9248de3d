package app.api.book;

import app.pay.PayParams;
import app.reader.core.domain.pay.VerifyResult;

/**
 * Hears how a payment went: the channel's answer ({@link #onPay}, which starts the store's check),
 * a failure or error on the way, and the store's verdict on the order.
 */
public interface PayCallbackListener {
    /** How a channel's answer came: by the user's payment, or by the automatic purchase. */
    enum Mode {
        NORMAL, AUTO
    }

    /** Why the payment stopped: the network, the store, or the channel. */
    enum PayError {
        NETWORK, SERVER, CHANNEL
    }

    /**
     * Does nothing by default, so a listener that needs only the failure and verdict callbacks can
     * leave it out.
     */
    default void onPay(PayParams params, String result, Mode mode) {
    }

    void onPayFailed(PayParams params, String message);

    void onPayError(PayParams params, String message, PayError error);

    void onPayVerified(PayParams params, VerifyResult result);
}
