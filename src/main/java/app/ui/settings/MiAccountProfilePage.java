/*
 * Shows the signed-in account's profile (id, nickname, signature, avatar, email, phone) and wires
 * each row to its action: nickname and signature dialogs, the avatar picker, an external
 * change-password activity, the center page and logout. The constructor binds every view,
 * registers an AccountListener with the AccountManager singleton and fills the page once.
 * refreshAccountInfo and refreshMiAccount run again whenever the page becomes active, and
 * refreshAccountInfo also runs when the account details change. The listener is removed in
 * onDetachFromStub, and activity results are passed on to the lazily built avatar picker.
 */
package app.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.duokan.reader.DkApp;

import java.util.List;

import app.login.core.AbstractAccountService;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AccountUser;
import app.login.core.DeviceBrand;
import app.client.core.domain.account.UserInfo;
import account.share.NicknameDialog;
import account.share.SignatureChangeView;
import app.client.reader.ui.personal.MiCenterPage;
import app.client.reader.ui.widget.MiAvatarView;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.TitleBar;
import app.store.search.WebPage;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class MiAccountProfilePage extends BasePage {
    /**
     * Null until the avatar is first tapped; onActivityResult checks for null before forwarding
     * results to it.
     */
    private AvatarPicker mAvatarPicker;
    private final MiAvatarView mAvartarView;
    private final TextButton mEmailText;
    private final TextButton mPhoneText;
    private final TitleBar mHeaderView;
    private final TextButton mSignatureText;
    private final TextButton mUserNameText;
    private final TextButton mUserIdText;
    private final View mUserNameArrow;
    private final View mChangePasswordView;
    private final View mMicenterView;

    public MiAccountProfilePage(PageHost context) {
        super(context, true);
        setContentView(LayoutIds.personal__miaccount_profile_settings_view);
        this.mHeaderView = (TitleBar) findViewById(IdRes.personal__miaccount_profile_settings_view__header);
        this.mHeaderView.setLeftTitle(StringRes.personal__miaccount_profile_settings_view__title);
        this.mMicenterView = findViewById(IdRes.personal__personal_settings_view__mi_milicenter);
        this.mMicenterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page host is resolved from the view context through FeatureHost so
                // MiCenterPage opens in the same host stack as this page.
                PageHost context = (PageHost) FeatureHost.from(MiAccountProfilePage.this.getContext());
                (new MiCenterPage(context, true)).navigateSmoothly(Strings.decode(""));
            }
        });
        this.mUserIdText = (TextButton) findViewById(IdRes.personal__miaccount_profile_settings_view__user_id);
        this.mAvartarView = (MiAvatarView) findViewById(IdRes.personal__miaccount_profile_settings_view__avatar);
        this.mAvartarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MiAccountProfilePage.this.showAvatarPicker();
            }
        });
        // This and the other container fields are declared further down but are final, so each
        // must be assigned in this constructor before any refresh uses it.
        this.nicknameContainer = findViewById(IdRes.personal__miaccount_profile_settings_view__nickname_container);
        this.nicknameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new NicknameDialog(MiAccountProfilePage.this.getContext()).show();
            }
        });
        this.mUserNameText = (TextButton) findViewById(IdRes.personal__miaccount_profile_settings_view__user_name_text);
        this.mUserNameArrow = findViewById(IdRes.personal__miaccount_profile_settings_view__user_name_next);
        this.emailContainer = findViewById(IdRes.personal__miaccount_profile_settings_view__email_container);
        this.mEmailText = (TextButton) findViewById(IdRes.personal__miaccount_profile_settings_view__email);
        this.phoneContainer = findViewById(IdRes.personal__miaccount_profile_settings_view__phone_container);
        this.mPhoneText = (TextButton) findViewById(IdRes.personal__miaccount_profile_settings_view__phone);
        this.mSignatureText = (TextButton) findViewById(IdRes.personal__miaccount_profile_settings_view__signature);
        findViewById(IdRes.personal__miaccount_profile_settings_view__signature_container).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SignatureChangeView(MiAccountProfilePage.this.getContext()).show();
            }
        });
        this.mChangePasswordView = findViewById(IdRes.personal__miaccount_profile_settings_view__change_password);
        this.mChangePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds an implicit intent and starts it only if the package manager resolves at
                // least one default activity and a top activity exists. Any Throwable is
                // swallowed, so a failing lookup or launch leaves the page unchanged instead of
                // crashing it.
                try {
                    Intent intent = new Intent(Strings.decode(""));
                    intent.setData(Uri.parse(Strings.decode("")));
                    // 65536 is PackageManager.MATCH_DEFAULT_ONLY
                    List<ResolveInfo> list =  MiAccountProfilePage.this.getContext().getPackageManager().queryIntentActivities(intent, 65536);
                    Activity topActivity = DkApp.get().getTopActivity();
                    if(list.size() > 0 && topActivity != null) topActivity.startActivity(intent);
                } catch (Throwable ignored) {
                }

            }
        });
        this.miCenterContainer = this.findViewById(IdRes.personal__personal_settings_view__mi_milicenter_container);
        this.changePasswordContainer = this.findViewById(IdRes.personal__miaccount_profile_settings_view__change_password_container);
        // Only detail changes trigger a redraw; login and logoff callbacks do nothing here, and
        // logoff is handled by the logoff row's own callback.
        this.accountListener = new AccountListener() {
            @Override
            public void onAccountDetailChanged(Account2 account) {
                MiAccountProfilePage.this.refreshAccountInfo();
            }

            @Override
            public void onAccountLoginedBottomHalf(Account2 account) {
            }

            @Override
            public void onAccountLoginedTopHalf(Account2 account) {
            }

            @Override
            public void onAccountLogoff(Account2 account) {
            }
        };
        // Registration is paired with removeListener in onDetachFromStub; the manager would
        // otherwise keep calling refreshAccountInfo on a detached page.
        AccountManager.getInstance().addListener(this.accountListener);
        // Fills the views immediately, because the listener only fires on a later change.
        this.refreshAccountInfo();
        this.refreshMiAccount();
        // Starts the account of kind AccountKind with the host activity; neither outcome changes
        // the page.
        final Account2 account = AccountManager.getInstance().getAccount(AccountKind.class);
        account.start(this.getActivity(), new Account2.ResultCallback() {
            @Override
            public void onFailure(Account2 acct, String message) {
            }

            @Override
            public void onSuccess(Account2 acct) {
            }
        });
        this.findViewById(IdRes.personal__personal_settings_view__logoff_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requestBack runs only in onDone, so the page closes after the logout has
                // finished rather than when it is tapped.
                AccountManager.getInstance().logout(new Account2.DoneCallback() {
                    @Override
                    public void onDone(Account2 acct) {
                        MiAccountProfilePage.this.requestBack();
                    }
                });
            }
        });
        // Bottom padding of the scroll view follows the reader theme's page padding; without a
        // ReaderFeature it falls back to 0.
        ReaderFeature readerFeature = (ReaderFeature) this.getContext().queryFeature(ReaderFeature.class);
        int paddingBottom = readerFeature == null ? 0 : readerFeature.getTheme().getPagePaddingBottom();
        this.findViewById(IdRes.personal__miaccount_profile_settings_view__scrollerview).setPadding(0, 0, 0, paddingBottom);
    }

    /**
     * Reuses one picker instance so that the result forwarded in onActivityResult reaches the
     * picker that started the upload.
     */
    private void showAvatarPicker() {
        if(mAvatarPicker == null) {
            mAvatarPicker = new AvatarPicker(getActivity());
        }

       mAvatarPicker.startUpload(new AvatarPicker.AvatarCallback() {
        @Override
        public boolean shouldProceed() {
            return true;
        }

        @Override
        public void onFinished(String avatarUrl) {

        }

        @Override
        public void onCancel() {
            // After a cancel the avatar view is rebound to the current service, so it shows the
            // service's avatar state again.
            MiAccountProfilePage.this.refreshMiAccount();
        }
    });
    }

    /**
     * Web page with its title on the left; back detaches the page itself and returns true so the
     * back event is consumed here.
     */
    private class ChangePasswordPage extends WebPage {
        public ChangePasswordPage(PageHost context) {
            super(context);
            this.setPageTitleLeft(true);
            this.setPageTitle(this.getString(StringRes.personal__miaccount_change_password_view__title));
        }

        @Override
        protected boolean onBack() {
            this.requestDetach();
            return true;
        }
    }

    /**
     * Reads user id, nickname and signature from the session, then branches on brand. XIAO_MI
     * fills email and phone and hides either row when empty (e.g. a blank phone makes
     * phoneContainer GONE); XIAOMI_GUEST hides the center, email, phone and change-password rows
     * and disables avatar and nickname taps; other brands get only the text fields. This method
     * never sets a row back to VISIBLE, so a row it hides stays hidden for the life of the page.
     */
    private void refreshAccountInfo() {
        AbstractAccountService miAccount = AccountManager.getInstance().getService();

        UserInfo userinfo = miAccount.getSessionInfo().user;
        mUserIdText.setText(userinfo.mUserId);
        mUserNameText.setText(userinfo.mNickName);
        mSignatureText.setText(miAccount.getSessionInfo().extra.signature);

        DeviceBrand type = miAccount.getBrand();

        if (DeviceBrand.XIAO_MI.equals(type)) {

            // The cast relies on XIAO_MI services returning an AccountUser; another type would
            // throw ClassCastException here.
            AccountUser user = (AccountUser) miAccount.getAccountUser();

            mEmailText.setText(user.email);

            if (TextUtils.isEmpty(user.email)) {
                emailContainer.setVisibility(View.GONE);
            }
            mPhoneText.setText(user.phone);
            if (TextUtils.isEmpty(user.phone)) {
                phoneContainer.setVisibility(View.GONE);
            }

            mUserNameArrow.setVisibility(View.VISIBLE);
        } else if (DeviceBrand.XIAOMI_GUEST.equals(type)) {
            miCenterContainer.setVisibility(View.GONE);
            emailContainer.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.GONE);
            changePasswordContainer.setVisibility(View.GONE);
            mAvartarView.setClickable(false);
            nicknameContainer.setClickable(false);
            mUserNameArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the current account service to the avatar view, which then has the service to display
     * the avatar from.
     */
    private void refreshMiAccount() {

        AbstractAccountService miAccount = AccountManager.getInstance().getService();

        mAvartarView.setMiAccount(miAccount);

    }

    private final View miCenterContainer;
    private final View changePasswordContainer;
    private final View emailContainer;
    private final View phoneContainer;
    private final View nicknameContainer;
    private AccountListener accountListener;

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        refreshAccountInfo();
        refreshMiAccount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (this.mAvatarPicker != null) {
            this.mAvatarPicker.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();

        AccountManager.getInstance().removeListener(this.accountListener);
    }
}
