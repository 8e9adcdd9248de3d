package app.core.reader.domain.account.oauth;

import android.content.Context;

/**
 * The Evernote client: signs in through Evernote's app and keeps notes there. Where Evernote's app
 * is not installed, signing in fails; a user who bound Evernote before is signed in.
 */
public class EvernoteService extends OauthHelper {
    public static final String PROVIDER = "evernote";
    static final String EVERNOTE_PACKAGE = "com.evernote";

    public EvernoteService(Context context) {
        super(context);
    }

    @Override
    String getAppPackage() {
        return EVERNOTE_PACKAGE;
    }

    /** The bound user's name, or an error when the user has not bound Evernote and cannot sign in. */
    public void queryAccount(final QueryAccountCallback callback) {
        final SinaAccount bindings = SinaAccount.getInstance();
        if (bindings.isBindAccessToken(context, PROVIDER)) {
            callback.onQueryAccountOk(bindings.getUserName(context, PROVIDER));
            return;
        }
        onActive();
        oauth(new OauthListener() {
            @Override
            public void onGetUserNameFailed() {
                callback.onQueryAccountError();
            }

            @Override
            public void onOauthFailed(String message) {
                callback.onQueryAccountError();
            }

            @Override
            public void onOauthSuccess() {
                callback.onQueryAccountOk(bindings.getUserName(context, PROVIDER));
            }
        });
    }
}
