package app.reader.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.books.reader.services.share.social.sender.ShareSenderBuilder;
import app.pay.PayManager;
import app.privacy.PrivacyManager2;

/**
 * The activity that WeChat opens with the answer to the app's payment: hands the answer to the
 * pay manager's WeChat callback and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the launching intent to the WeChat API with this activity as its handler. The
        // activity shows nothing and finishes at once.
        new ShareSenderBuilder().build(PrivacyManager2.getInstance()).createWxApi(1).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        PayManager.getInstance().getWeChatCallback().onResponse(resp);
    }
}
