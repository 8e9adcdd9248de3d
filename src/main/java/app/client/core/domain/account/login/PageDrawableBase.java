package app.client.core.domain.account.login;

import android.app.Activity;

import com.duokan.reader.DkApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.login.core.TokenStore;
import app.reader.core.util.Strings;

/**
 * The WeChat sign-in's first state: asks WeChat's app to sign the user in, with the flow's session
 * id as the request's state; WeChat's answer comes back to the app's entry activity. Without
 * WeChat's app the sign-in fails here.
 */
public class PageDrawableBase implements FeatureHost {
    public static class Builder {
        public PageDrawableBase build(TokenStore account, String sessionId, LoginFlowHost host) {
            return new PageDrawableBase(sessionId, host);
        }
    }

    private final String sessionId;
    private final LoginFlowHost host;

    PageDrawableBase(String sessionId, LoginFlowHost host) {
        this.sessionId = sessionId;
        this.host = host;
    }

    @Override
    public void notifyResult() {
        Activity activity = DkApp.get().getTopActivity();
        // No top activity is treated like WeChat missing: the flow ends in its result state with
        // an empty message.
        if (activity == null || !TokenStore.isWeChatInstalled(activity)) {
            LoginResult result = host.getResult();
            result.setMessage("");
            host.setState(result);
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity, Strings.decode(""), true);
        api.registerApp(Strings.decode(""));
        SendAuth.Req request = new SendAuth.Req();
        request.scope = Strings.decode("");
        // The session id rides along so that the answer can be matched to this flow.
        request.state = sessionId;
        // No next state is set here; the flow waits for WeChat's answer at the entry activity.
        api.sendReq(request);
    }
}
