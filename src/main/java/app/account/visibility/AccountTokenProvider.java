package app.account.visibility;

import android.content.Context;
import android.text.TextUtils;

import com.elrerel.sdk.IMibiAccountProvider;
import com.norlatix.common.account.AccountToken;
import com.xiaomi.micloudsdk.request.Request;

import app.login.core.AccountKind;
import app.login.core.AccountManager;

/**
 * The payment screens' view of the app's account: the signed-in account's id and its token; none
 * while nobody is signed in. The facade hands it to the payment SDK once the user has agreed.
 */
class AccountTokenProvider implements IMibiAccountProvider {
    @Override
    public AccountToken getAccountToken(Context context, String serviceId) {
        AccountKind account = AccountManager.getInstance().getAccount(AccountKind.class);
        // No account, or an empty one, means nobody is signed in. The result is null rather than a
        // token.
        if (account == null || account.isEmpty()) {
            return null;
        }
        Request.RequestEnv env = account.getRequestEnv();
        // An account without a request environment or an auth token also counts as signed out.
        if (env == null || TextUtils.isEmpty(env.getAuthToken())) {
            return null;
        }
        // The same auth token is passed in both token positions.
        return new AccountToken(env.getUserId(), env.getAuthToken(), env.getAuthToken(), "");
    }

    @Override
    public AccountToken renewAccountToken(Context context, String serviceId) {
        AccountToken old = getAccountToken(context, serviceId);
        if (old != null) {
            // The current token is invalidated under the service id before it is read again. With
            // no token, the lookup is simply repeated.
            AccountManagerFacade.getInstance(context).invalidateAuthToken(serviceId, old.getServiceToken());
        }
        return getAccountToken(context, serviceId);
    }
}
