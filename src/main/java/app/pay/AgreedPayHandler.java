/*
 * Picks a payment channel, runs an order on it and forwards the outcome to the caller's listener.
 * The three channels are created once per handler and looked up by their channel name. When an
 * order's source names none of them, getChannel falls back to the saved pay method and then to
 * availability checks. Before paying, the handler routes the top PayActivity's results to the pay
 * manager; results handed to the handler itself go to the NorlaTix channel.
 */
package app.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;
import app.cloud.books.PrivilegeCenter;
import app.login.core.Account2;
import app.reader.core.lifecycle.PayActivity;
import app.reader.core.util.Strings;
import app.store.payment.DefaultPaymentOption;
import app.store.payment.DefaultPaymentOptionB;

/**
 * Pays once the user has agreed to the privacy terms: holds the three channels (Alipay, WeChat and
 * the wallet), runs a payment on the channel the order names and tells the listener how it went;
 * the activity that started a payment hands its results on to the wallet channel.
 */
class AgreedPayHandler implements PayHandler {
    private final AlipayChannel alipay = new AlipayChannel();
    private final WxPayChannel wxPay = new WxPayChannel();
    private final NorlaTixChannel norlaTix = new NorlaTixChannel();
    /**
     * This array sets the search order of channelNamed; if two channels shared a name, the earlier
     * one would win.
     */
    private final PayChannel[] channels = {alipay, wxPay, norlaTix};
    private final PayActivity.ActivityResultListener resultListener = new PayActivity.ActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            PayManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    };

    AgreedPayHandler(Context context) {
        // Registers the NorlaTix channel as an activity lifecycle monitor of the app as soon as
        // the handler is built.
        DkApp.get().addActivityLifecycleMonitor(norlaTix);
    }

    /** The user's pay method (kept by the sign-in view), else the one the early-access flags pick. */
    @Override
    public PayChannel getChannel() {
        // A saved name that matches no channel is treated the same as no saved name.
        PayChannel chosen = channelNamed(PrivilegeCenter.getInstance().get(Strings.decode("")));
        if (chosen != null) {
            return chosen;
        }
        // Fallback order: WeChat when the first default option is available, else Alipay when the
        // second one is, else the NorlaTix channel.
        if (new DefaultPaymentOption().isAvailable()) {
            return wxPay;
        }
        return new DefaultPaymentOptionB().isAvailable() ? alipay : norlaTix;
    }

    private PayChannel channelNamed(String name) {
        if (name == null) {
            return null;
        }
        for (PayChannel channel : channels) {
            if (TextUtils.equals(channel.getChannelName(), name)) {
                return channel;
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        norlaTix.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void pay(Account2 account, String source, PayParams params, String mimoOrderTag, final PayCallbackListener callbackListener) {
        // An order whose source names a known channel goes to that channel; any other source, null
        // included, uses the default choice.
        PayChannel channel = channelNamed(source);
        if (channel == null) {
            channel = getChannel();
        }
        Activity top = DkApp.get().getTopActivity();
        // Results of the top activity, when it is a PayActivity, reach the pay manager through the
        // shared listener.
        if (top instanceof PayActivity) {
            ((PayActivity) top).addOnActivityResultListener(resultListener);
        }
        channel.pay2(params, new PayChannelCallback() {
            @Override
            public void onSuccess(PayChannel channel, PayParams params, String data) {
                // A null listener makes the payment silent; a success is reported in normal mode,
                // together with the data the channel returned.
                if (callbackListener != null) {
                    callbackListener.onPay(params, data, PayCallbackListener.Mode.NORMAL);
                }
            }

            @Override
            public void onFailure(PayChannel channel, PayParams params, String message) {
                if (callbackListener != null) {
                    callbackListener.onPayFailed(params, message);
                }
            }
        });
    }

    @Override
    public void payOrder(Account2 account, PayOrderBase payOrder, String mimoOrderTag, PayCallbackListener callbackListener) {
        // The order serves as its own PayParams, so its source picks the channel.
        pay(account, payOrder.getSource(), payOrder, mimoOrderTag, callbackListener);
    }

    @Override
    public WeChatPayCallback getWeChatCallback() {
        // The WeChat channel doubles as the WeChat callback, so its results come back to the same
        // channel that started the payment.
        return wxPay;
    }
}
