/*
 * Receives the payment channel that an order summary resolves at checkout.
 */
package app.store.payment;

import app.pay.PayChannel;

public interface OrderCallback {
    void onChannel(PayChannel payChannel);
}
