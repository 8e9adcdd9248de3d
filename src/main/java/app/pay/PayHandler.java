/*
 * Package-private contract shared by PayManager and its delegates: channel access, activity-result
 * forwarding, payment from params or a prebuilt order, and WeChat callback access.
 */
package app.pay;

import android.content.Intent;

import app.login.core.Account2;
import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;

interface PayHandler {

    PayChannel getChannel();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void pay(Account2 account, String source, PayParams params, String mimoOrderTag, PayCallbackListener callbackListener);

    void payOrder(Account2 account, PayOrderBase payOrder, String mimoOrderTag, PayCallbackListener callbackListener);

    WeChatPayCallback getWeChatCallback();
}
