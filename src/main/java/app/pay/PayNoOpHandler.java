/*
 * A PayHandler that performs no payment: activity results and WeChat responses are ignored, no
 * channel is reported, and both payment entry points answer the caller's listener at once in
 * NORMAL mode with an empty string.
 */
package app.pay;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import app.login.core.Account2;
import app.api.book.PayOrderBase;
import app.api.book.PayCallbackListener;

public class PayNoOpHandler implements PayHandler {

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }

    @Override
    public WeChatPayCallback getWeChatCallback() {
        return new WeChatPayCallback() {
            @Override
            public void onResponse(BaseResp baseResp) {
            }
        };
    }

    @Override
    public PayChannel getChannel() {
        return null;
    }

    @Override
    public void payOrder(Account2 account, PayOrderBase pageLink, String pageLinkUrl, PayCallbackListener callback) {
        // A null listener is allowed; the order object is handed back to the listener unchanged.
        if (callback != null)
            callback.onPay(pageLink, "", PayCallbackListener.Mode.NORMAL);
    }

    @Override
    public void pay(Account2 account, String channelName, PayParams params, String extra, PayCallbackListener callback) {
        if (callback != null)
            callback.onPay(params, "", PayCallbackListener.Mode.NORMAL);
    }
}
