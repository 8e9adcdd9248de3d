/*
 * Receives a channel's outcome: success with raw result data, or failure with a message.
 */
package app.pay;

public interface PayChannelCallback {

    void onSuccess(PayChannel channel, PayParams params, String data);

    void onFailure(PayChannel channel, PayParams params, String message);

}
