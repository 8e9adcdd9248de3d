/*
 * Builds a page where third-party accounts are bound or unbound and where Evernote sync is
 * toggled. Tapping an account row checks the token state in the SinaAccount singleton: a bound
 * account leads to confirmUnbind's action sheet, and an unbound one leads to startBind, which runs
 * an OauthHelper flow. refreshBindStatus writes that token state into the two account labels and
 * runs each time the page becomes active. refreshSyncStatus mirrors the Evernote sync flag and the
 * Wi-Fi-only flag onto the selected state of two toggle views. The oauthHelper field keeps the
 * latest helper; a new bind deactivates the previous one, and onDetachFromStub deactivates the
 * last.
 */
package account.share;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duokan.reader.ReaderEnv;

import app.reader.util.CommonUtils;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import app.login.core.AccountManager;
import app.login.core.AppHolder;
import app.core.reader.domain.account.oauth.EvernoteService;
import app.core.reader.domain.account.oauth.OauthHelper;
import app.core.reader.domain.account.oauth.SinaAccount;
import app.ui.settings.BindSettingsView;
import app.reader.ui.widget.ActionSheet;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.ToastUtil;
import app.reader.res.R;

/**
 * 第三方帐号绑定界面
 */
public class AccountSettingsView extends BasePage {

    /** 第三方账号管理器 */
    private final SinaAccount accountManager;
    
    /** 认证管理类*/
    private OauthHelper oauthHelper;
    
    /** 显示新浪微博认证状态 */
    private TextView sinaText;

    /**
     * 显示印象账号的绑定状态
     */
    private TextView yingxiangText;
    
    private LinearLayout sinaLayout;
    private LinearLayout yingxiangLayout;
    
    /**
     * The page content is inflated first, so every findViewById below resolves against this
     * layout.
     */
    public AccountSettingsView(PageHost host) {
        super(host);
        setContentView(R.layout.account__share_account_view);
        accountManager = SinaAccount.getInstance();
        TitleBar header = (TitleBar) findViewById(R.id.account__share_account_view__header);
        header.setLeftTitle(R.string.account__account_view__third_part_accounts);

        sinaLayout = (LinearLayout) findViewById(R.id.account_sina_ll);
        yingxiangLayout = (LinearLayout) findViewById(R.id.account_yingxiang_ll);
        
        sinaText = (TextView) findViewById(R.id.personal__personal_settings_view__account_sina_text);
        yingxiangText = (TextView) findViewById(R.id.account_yingxiang);


        // The listener is attached only to sinaLayout, so the view id always matches the first
        // branch; the same body is repeated for the other row.
        sinaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                // The provider stays empty if the id matches neither row, and that empty value
                // then reaches the generic branch below.
                String provider = "";

                if (viewId == R.id.account_sina_ll) {
                    provider = Strings.get("");
                } else if (viewId == R.id.account_yingxiang_ll) {
                    provider = Strings.get("");
                } 
                // When the provider equals this key, two keys are checked in order. The first one
                // found bound is offered for unbinding. If neither is bound, the bind flow starts.
                if (TextUtils.equals(Strings.get(""), provider)) {
                    if (accountManager.isBindAccessToken(getContext(), Strings.get(""))) {
                        confirmUnbind(Strings.get(""));
                    } else if (accountManager.isBindAccessToken(getContext(), Strings.get(""))) {
                        confirmUnbind(Strings.get(""));
                    } else {
                        startBind(Strings.get(""));
                    }
                } else {
                    if (accountManager.isBindAccessToken(getContext(), provider)) {
                        confirmUnbind(provider);
                    } else {
                        startBind(provider);
                    }
                }
                
            }
        });
        
        // Same decision logic as the row above; here the view id matches the second branch.
        yingxiangLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                String provider = "";

                if (viewId == R.id.account_sina_ll) {
                    provider = Strings.get("");
                } else if (viewId == R.id.account_yingxiang_ll) {
                    provider = Strings.get("");
                } 
                if (TextUtils.equals(Strings.get(""), provider)) {
                    if (accountManager.isBindAccessToken(getContext(), Strings.get(""))) {
                        confirmUnbind(Strings.get(""));
                    } else if (accountManager.isBindAccessToken(getContext(), Strings.get(""))) {
                        confirmUnbind(Strings.get(""));
                    } else {
                        startBind(Strings.get(""));
                    }
                } else {
                    if (accountManager.isBindAccessToken(getContext(), provider)) {
                        confirmUnbind(provider);
                    } else {
                        startBind(provider);
                    }
                }
                
            }
        });

        // Turning sync off needs no login. Turning it on needs an Evernote login, and without one
        // an account query starts and sync is enabled only when that query succeeds.
        findViewById(R.id.personal__personal_settings_view__sync_evernote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppHolder.EvernoteSettings.getInstance().isSyncEnabled()) {
                    AppHolder.EvernoteSettings.getInstance().setSyncEnabled(false);
                    refreshSyncStatus();
                } else {
                    if (SinaAccount.getInstance().hasLoginEvernote(getContext())) {
                        AppHolder.EvernoteSettings.getInstance().setSyncEnabled(true);
                        refreshSyncStatus();
                    } else {
                        // The cast assumes that OauthHelper.create returns an EvernoteService for
                        // this key.
                        EvernoteService oauth = (EvernoteService) OauthHelper.create(getActivity(), Strings.get(""));
                        oauth.queryAccount(new OauthHelper.QueryAccountCallback() {
                            @Override
                            public void onQueryAccountOk(String... userInfo) {
                                // After a successful query, both the account labels and the
                                // toggles are refreshed, because the query can change the bound
                                // Evernote account.
                                AppHolder.EvernoteSettings.getInstance().setSyncEnabled(true);
                                refreshBindStatus();
                                refreshSyncStatus();
                            }

                            @Override
                            public void onQueryAccountError() {
                                // On error only the toggles are refreshed, so the sync toggle
                                // stays unselected.
                                refreshSyncStatus();
                            }
                        });
                    }
                }
            }
        });

        findViewById(R.id.personal__personal_settings_view__wifi_sync_evernote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored Wi-Fi-only flag, then redraws the toggle from the stored value
                // rather than from the view.
                ReaderEnv.get().setIsOnlyWifiSyncEvernote(!ReaderEnv.get().getIsOnlyWifiSyncEvernote());
                refreshSyncStatus();
            }
        });

        findViewById(R.id.personal__account_cmreader_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens BindSettingsView as a half page through the ReaderFeature found on the
                // current context.
                FeatureHost.from(getContext())
                        .queryFeature(ReaderFeature.class)
                        .pushHalfPage(new BindSettingsView(getContext()));
            }
        });

        // Only the toggles are drawn here; the account labels are filled by onActive.
        refreshSyncStatus();
    }

    /**
     * 刷新同步按钮状态。
     */
    private void refreshSyncStatus() {
        findViewById(R.id.personal__personal_settings_view__sync_evernote).setSelected(AppHolder.EvernoteSettings.getInstance().isSyncEnabled());
        findViewById(R.id.personal__personal_settings_view__wifi_sync_evernote).setSelected(ReaderEnv.get().getIsOnlyWifiSyncEvernote());
    }

    
    /**
     * 二次确认对话框 是否解除绑定,并显示重新绑定
     * @param provider 
     */
    private void confirmUnbind(final String provider) {
        // Item 0 is always unbind. Item 1 exists only when the token cannot sync to the cloud, and
        // choosing it rebinds the same provider.
        ActionSheet actionSheet = new ActionSheet(getContext());
        actionSheet.addItem(R.string.share_no_bind);
        // 只有不能用Token同步到云端的账号才提供切换帐号选项
        if (!accountManager.canAccessTokenSyncToCloud(provider)) {
            actionSheet.addItem(R.string.share_change_account);
        }
        actionSheet.setOnSelectListener(new ActionSheet.OnSelectListener() {
            @Override
            public void onSelect(int which) {
                if (which == 0) {
                    // A blocking progress dialog is shown only when the token syncs to the cloud
                    // and the AccountManager reports it is enabled; otherwise dialog stays null
                    // and no dialog appears.
                    final ProgressDialog2 dialog =
                        accountManager.canAccessTokenSyncToCloud(provider) &&
                        AccountManager.getInstance().isEnabled() ?
                            new ProgressDialog2(getContext()) : null;
                    if (dialog != null) {
                        // Back and outside touches cannot cancel the dialog, so it stays up until
                        // onOk dismisses it.
                        dialog.setCancelOnBack(false);
                        dialog.setCancelOnTouchOutside(false);
                        dialog.setMessage(getContext().getString(R.string.account__shared__unbinding_sns));
                        dialog.show();
                    }
                    accountManager.unbindAccessToken(getContext(), provider, new SinaAccount.UnbindCallback() {
                        @Override
                        public void onOk() {
                            // The isShowing check skips dismissing a dialog that is already gone;
                            // the labels are refreshed either way once onOk fires.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            refreshBindStatus();
                        }
                    });
                } else {
                    startBind(provider);
                }
            }
        });
        actionSheet.show();
    }
    
    /**
     * Each label shows the bound user name, or a bind prompt when no token is bound. The second
     * label checks two keys in order, so whichever of them is bound supplies the name.
     */
    private void refreshBindStatus() {
        if (accountManager.isBindAccessToken(getContext(), Strings.get(""))) {
            sinaText.setText(accountManager.getUserName(getContext(),Strings.get("")));
        } else {
            sinaText.setText(getContext().getString(R.string.account_bind_sina));
        }
        
        if (accountManager.isBindAccessToken(getContext(), Strings.get(""))) {
            yingxiangText.setText(accountManager.getUserName(getContext(), Strings.get("")));
        }else if (accountManager.isBindAccessToken(getContext(), Strings.get(""))){
            yingxiangText.setText(accountManager.getUserName(getContext(), Strings.get("")));
        } else {
            yingxiangText.setText(getContext().getString(R.string.account_bind_yingxiang));
        }
    }
    
    /**
     * 开始进入第三方认证过程,首先判断是否存在网络
     */
    private void startBind(String provider) {
        // When the network is offline, this shows a toast and returns before touching oauthHelper,
        // so any previous helper stays active.
        if (!CommonUtils.isNetworkAvailable(getContext())) {
            ToastUtil.makeText(getContext(), getContext().getString(R.string.report_no_network_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The old helper is deactivated before it is replaced, so only one helper is active at a
        // time.
        if (oauthHelper != null) {
            oauthHelper.onDeactive();
        }
 
        
        oauthHelper = OauthHelper.create(getActivity(), provider);
        oauthHelper.onActive();

        // 对这两种账号,授权前先清除两者已有的token
        if (TextUtils.equals(Strings.get(""), provider) ||
                TextUtils.equals(Strings.get(""), provider)) {
            accountManager.unbindAccessToken(getContext(), Strings.get(""), null);
            accountManager.unbindAccessToken(getContext(), Strings.get(""), null);
            refreshBindStatus();
        }
        oauthHelper.oauth(new OauthHelper.OauthCallback() {
            @Override
            public void onOauthSuccess() {
                refreshBindStatus();
                ToastUtil.makeText(getContext(), getContext().getString(R.string.account_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOauthFailed(String desc) {
                // Shows the failure text supplied by the helper, or a generic failure message when
                // that text is empty.
                ToastUtil.makeText(getContext(), TextUtils.isEmpty(desc) ? getContext().getString(R.string.account_failed) : desc, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGetUserNameFailed() {
                // The labels are not refreshed on this path; the long toast is the only feedback.
                ToastUtil.makeText(getContext(), getContext().getString(R.string.account_get_name_failed), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    protected void onActive(boolean bySwitch) {
        super.onActive(bySwitch);
        // Refreshing on every activation keeps the labels current after binds made elsewhere or
        // completed while the page was inactive.
        refreshBindStatus();

    }

    @Override
    protected void onDetachFromStub() {
        // Deactivates the last helper created by startBind; a page that never started a bind has a
        // null helper and skips this.
        if (oauthHelper != null) {
            oauthHelper.onDeactive();
        }
    }
}
