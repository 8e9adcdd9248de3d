/*
 * Receives a WeChat Open SDK response as a BaseResp.
 */
package app.pay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface WeChatPayCallback {

    void onResponse(BaseResp resp);

}
