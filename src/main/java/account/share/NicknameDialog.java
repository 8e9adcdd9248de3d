/*
 * Lets the user edit their nickname in a dialog that starts with the nickname held by the sync
 * account model and accepts at most 20 characters. A submission goes from the listener to
 * changeNickname. changeNickname formats the text and, if the result differs from the stored
 * nickname, waits for an account from the account facade and asks addAccount for a service value.
 * It then passes that value to saveNickname, which sends the update in a session task and reports
 * through the callback. An authentication failure clears the service token and runs the whole
 * chain again through changeNickname.
 */
package account.share;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;

import framework.page.PageHost;
import app.reader.core.util.Strings;
import app.account.visibility.AccountHelper;
import app.account.visibility.AccountManagerFacade;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.api.book.AppConfig;
import app.login.core.AccountManager;
import app.login.core.AccountUser;
import app.login.core.SyncContext;
import account.api.AccountApi;
import app.api.book.ApiConstants;
import com.bookreader.reader.ui.general.FileEntry;
import com.bookreader.reader.ui.general.NicknameFormatter;
import com.bookreader.reader.ui.general.Selection;
import app.reader.res.R;

public class NicknameDialog extends Selection {

    /**
     * Sends every submission from the base dialog to changeNickname, so each one is formatted and
     * compared with the current nickname before anything is sent.
     */
    private FileEntry.NicknameListener nicknameListener = new FileEntry.NicknameListener() {
        @Override
        public void onNicknameChanged(String nickname, FileEntry.NicknameCallback nicknameCallback) {
            changeNickname(nickname, nicknameCallback);
        }
    };

    public NicknameDialog(PageHost context) {
        super(context);
        setTitle(R.string.personal__miaccount_change_nickname_view__title);
        setMaxLength(20);
        // Fills the field with the same stored nickname that changeNickname later compares the
        // formatted input against.
        setInitialText(AccountManager.getInstance().getAccountModel(SyncContext.class).getUser().detail.userInfo.mNickName);
        setListener(nicknameListener);
    }

    /**
     * The service argument comes from the bundle returned by addAccount in changeNickname. The
     * callback gets one outcome per attempt, except after an authentication failure, where the
     * outcome comes from the retried chain.
     */
    final void saveNickname(final String nickname, String service, final FileEntry.NicknameCallback nicknameCallback) {
        final AccountManagerFacade mAccountManager = AccountHelper.getInstance(DkApp.get().getApplicationContext());
        new SessionTask(ApiConstants.DEFAULT_REQUEST_OPTIONS) {

            // The session task sets these fields in onSessionTry and reads them afterwards in the
            // success or failure handler.
            private ValueHolder result = null;
            private boolean authFailed = false;
            private boolean invalidParam = false;

            @Override
            protected void onSessionFailed() {
                // Checked in order: an authentication failure triggers a retry, an invalid
                // parameter gets its own message, and any other failure is reported as a network
                // error.
                if (authFailed) {
                    // Drop the rejected service token and start over with a fresh one.
                    mAccountManager.setServiceToken(Strings.decode(""), service);
                    changeNickname(nickname, nicknameCallback);
                } else if (invalidParam) {
                    nicknameCallback.onFailed(getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__invalid));
                } else {
                    nicknameCallback.onFailed(getContext().getResources().getString(R.string.general__shared__network_error));
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // A status code of 0 means the server accepted the name. Only in that case is the
                // local model updated, so the stored nickname changes only after the server has
                // agreed.
                if (result.statusCode == 0) {
                    AccountManager.getInstance().getAccountModel(SyncContext.class).setNickName(nickname);
                    nicknameCallback.onSuccess();
                } else if (!TextUtils.isEmpty(result.reason)) {
                    nicknameCallback.onFailed(result.reason);
                } else {
                    nicknameCallback.onFailed(getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__failed));
                }
            }

            @Override
            protected void onSessionTry() throws Exception {
                AccountApi accountApi = new AccountApi(this);
                try {
                    Account account = mAccountManager.getDefaultAccount();
                    if (account != null) {
                        result = accountApi.updateNickName(nickname);
                    }
                } catch (AuthenticationFailureException e) {
                    authFailed = true;
                    throw e;
                } catch (InvalidParameterException e2) {
                    invalidParam = true;
                    throw e2;
                }
            }
        }.open();
    }

    final void changeNickname(final String nickname, final FileEntry.NicknameCallback nicknameCallback) {
        final AccountUser user = AccountManager.getInstance().getAccountModel(SyncContext.class).getUser();

        // The formatted text is compared with the stored nickname. Input that formats to the
        // current nickname reports success at once and sends no request.
        final String newNickName = NicknameFormatter.format(nickname);
        if (!newNickName.equals(user.detail.userInfo.mNickName)) {
            final AccountManagerFacade mAccountManager = AccountHelper.getInstance(DkApp.get().getApplicationContext());
            mAccountManager.addListener(new AccountManagerFacade.AccountListener() {
                @Override
                public void onAccountAvailable(Account account) {
                    if (account != null) {
                        Activity context = DkApp.get().getTopActivity();
                        // The top activity is passed as the host for this call. The callback reads
                        // the service value from the result bundle and passes it, with the
                        // formatted name, to saveNickname.
                        mAccountManager.addAccount(account, Strings.decode(""), null, context, new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    String service = future.getResult().getString(Strings.decode(""));
                                    saveNickname(newNickName, service, nicknameCallback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String reason;
                                    if (!AppConfig.getInstance().isNetworkAvailable()) {
                                        reason = DkApp.get().getApplicationContext().getResources().getString(R.string.general__shared__network_error);
                                    } else {
                                        reason = getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__failed);
                                    }
                                    nicknameCallback.onFailed(reason);
                                }
                            }
                        });
                    }
                }
            });
            // Returning here skips the immediate onSuccess below; the outcome for a changed name
            // arrives asynchronously through the listener chain.
            return;
        }
        nicknameCallback.onSuccess();
    }
}
