/*
 * Entry screen that receives the WeChat SDK's callback after a payment. It reads the app id saved
 * in the default shared preferences and closes at once if none is stored. Otherwise it hands its
 * launch intent to the SDK, which calls onResp. A payment result is stored in a static map on
 * WXpayModel, keyed by prepay id, and the screen then closes.
 */
package com.xiaomi.payment.channel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.norlatix.common.base.StepActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.payment.channel.model.WXpayModel;

public class WXPayEntryActivity extends StepActivity implements IWXAPIEventHandler {
	private String readAppId() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// An unset key returns the empty default, which makes doCreate finish without calling the
		// SDK.
		return sp.getString("appid", "");
	}
	@Override
	protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        
        String appId = readAppId();
		if (TextUtils.isEmpty(appId)) {
			finish();
			return;
		}
        IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), appId, false);
		// The SDK reads the intent and calls back into this activity's onReq or onResp.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// The cast is only reached after the type check confirms a pay response.
			String prepayId = ((PayResp) resp).prepayId;
			// A later result for the same prepay id replaces the earlier error code in the map.
			WXpayModel.sWXPayResult.put(prepayId, resp.errCode);
			Log.d("WXPayEntryActivity","WXPayEntryAcitivty put sWXPayResult prepayId =" + prepayId + "  resp.errCode =" + resp.errCode);
		}
		// Runs for every response type, so non-payment callbacks also close the screen.
		finish();
	}
}
