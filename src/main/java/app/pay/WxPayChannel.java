/*
 * Sends a WeChat Pay request built from an order's JSON and routes WeChat's asynchronous reply
 * back to the caller. pay2 stores the order and callback in fields, fills a PayReq from JSON keys,
 * registers the app id and sends the request. onResponse later reads those fields, reports success
 * or failure for pay responses, and then clears them. Because the pending request is held in
 * single fields, a second pay2 before the reply replaces the first order and callback.
 */
package app.pay;

import android.content.Context;

import com.duokan.reader.DkApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.books.reader.services.share.social.sender.ShareSenderBuilder;
import app.reader.res.AppResources;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

public class WxPayChannel extends PayChannel implements WeChatPayCallback {

    // 微信支付API
    private final IWXAPI wxApi = new ShareSenderBuilder().build(PrivacyManager2.getInstance()).createWxApi(1);

    private PayParams order;
    private PayChannelCallback callback;

    @Override
    public String getChannelName() {
        return Strings.get("");
    }

    @Override
    public void onResponse(BaseResp resp) {
        // A reply that comes with nothing pending, or after the fields were cleared, is dropped.
        if (callback == null || order == null)
            return;
        Context context = DkApp.get().getTopActivity();
        // Only responses of type 5 are reported; a reply of any other type still clears the
        // pending pair below without notifying anyone.
        if (resp.getType() == 5) {
            // 微信支付结果回调
            Logger.getInstance().log(LogLevel.EVENT, Strings.get(""), String.format(Strings.get(""), "" + resp.errCode));
            // Only errCode 0 counts as success; every other code becomes a failure with a
            // localized message.
            if (resp.errCode == 0) {
                callback.onSuccess(this, order, "");
            } else {
                callback.onFailure(this, order, context.getString(AppResources.StringRes.bookcity_store__shared__fail_to_pay));
            }
        }
        // Clearing both fields means each send is answered at most once.
        callback = null;
        order = null;
    }

    @Override
    public void pay2(final PayParams order, final PayChannelCallback callback) {
        this.order = order;
        this.callback = callback;
        try {
            JSONObject json = new JSONObject(order.getFirstValue());
            // An object that carries this key is treated as an error reply, so nothing is sent and
            // the key's value is added to the failure message.
            if (!json.has(Strings.get(""))) {
                PayReq wxPayParams = new PayReq();
                wxPayParams.appId = json.getString(Strings.get(""));
                wxPayParams.partnerId = json.getString(Strings.get(""));
                wxPayParams.prepayId = json.getString(Strings.get(""));// 预支付交易会话ID
                wxPayParams.nonceStr = json.getString(Strings.get(""));// 随机字符串
                wxPayParams.timeStamp = json.getString(Strings.get(""));
                wxPayParams.packageValue = json.getString(Strings.get(""));
                wxPayParams.sign = json.getString(Strings.get(""));// 签名

                Logger.getInstance().log(LogLevel.EVENT, Strings.get(""),
                        String.format(Strings.get(""), order.getExtra(), json.getString(Strings.get(""))));
                // The app id from the order is registered before sending, so the request goes out
                // under that id.
                wxApi.registerApp(wxPayParams.appId);
                wxApi.sendReq(wxPayParams);
            } else {
                callback.onFailure(this, order, Strings.getText("") + json.getString(Strings.get("")));
            }
        } catch (Exception e) {
            callback.onFailure(this, order, Strings.getText(""));
        }
    }
}
