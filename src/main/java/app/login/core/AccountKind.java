/*
 * Gives sign-in accounts a shared emptiness test based on the key, and supplies a do-nothing local
 * account whose members all return empty values.
 */
package app.login.core;

import android.app.Activity;

import com.xiaomi.micloudsdk.request.Request;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

import app.privacy.common.Logger.Database;

/**
 * A kind of account that the app signs in with; {@code AccountManager.getAccount(AccountKind.class)}
 * gives the one that stands now. {@link Impl} is the local one that stands while nobody is signed
 * in: it has no key and is kept nowhere.
 */
public abstract class AccountKind extends Account2 {
    protected AccountKind(DbProvider provider) {
        super(provider);
    }

    public boolean isEmpty() {
        // An account counts as empty, and so as not logged in, when its key is null or has no
        // characters.
        return getKey() == null || getKey().isEmpty();
    }

    public boolean isLoggedIn() {
        return !isEmpty();
    }

    /** The kind of account: which service signs it in. */
    public DeviceBrand getBrand() {
        return getType();
    }

    /** The signed-in user's id: the account's key. */
    public String getUserId() {
        return getKey();
    }

    public static class Impl extends AccountKind {
        /**
         * Both databases are null, so nothing this account holds is stored.
         */
        private static final DbProvider NO_STORE = new DbProvider() {
            @Override
            public Database getDb() {
                return null;
            }

            @Override
            public Database getMetaDb() {
                return null;
            }
        };

        public Impl() {
            super(NO_STORE);
        }

        @Override
        public String getKey() {
            // The empty key makes isEmpty true, so isLoggedIn is false for this account.
            return "";
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void start(Activity activity, ResultCallback resultCallback) {
            // Sign-in succeeds at once with this same object and does not use the activity.
            resultCallback.onSuccess(this);
        }

        @Override
        protected void onRestored(String type, String accountName, String password) {
        }

        @Override
        public void execute(DoneCallback callback) {
            // Done is reported at once with this same object.
            callback.onDone(this);
        }

        @Override
        public String getAccountName() {
            return "";
        }

        @Override
        public String getPath() {
            return "";
        }

        @Override
        public DeviceBrand getType() {
            return DeviceBrand.ANONYMOUS;
        }

        @Override
        public AccountBase getParams() {
            // A new empty JSON object on every call; its toString is "{}".
            return new AccountBase(new JSONObject());
        }

        @Override
        public Map<String, String> getHeaders() {
            // Collections.emptyMap is immutable, so callers cannot add headers to it.
            return Collections.emptyMap();
        }

        @Override
        public Map<String, String> getFields() {
            return Collections.emptyMap();
        }

        @Override
        public Request.RequestEnv getRequestEnv() {
            // The user id and the token are both empty strings.
            return new Request.RequestEnv() {
                @Override
                public String getUserId() {
                    return "";
                }

                @Override
                public String getAuthToken() {
                    return "";
                }
            };
        }

        @Override
        protected String toJson0() {
            return "{}";
        }
    }
}
