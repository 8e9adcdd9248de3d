package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat OpenSDK (no registry serves it). There is no WeChat app here: a request
 * is taken and never answered. An answer comes only as an intent to the app's entry activity,
 * whose extras "wx_command_type", "wx_err_code" and "wx_prepay_id" {@link IWXAPI#handleIntent}
 * reads and hands to the handler.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Only payment answers reach the handler here; the real SDK also passes sign-in
                // answers.
                if (intent == null || intent.getIntExtra("wx_command_type", 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra("wx_err_code", -1);
                resp.prepayId = intent.getStringExtra("wx_prepay_id");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
