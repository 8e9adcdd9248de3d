/*
 * Base type for a payment channel: a name plus pay2, which reports its outcome through a callback.
 */
package app.pay;

public abstract class PayChannel {

    public abstract String getChannelName();

    public abstract void pay2(PayParams params, PayChannelCallback callback);

}
