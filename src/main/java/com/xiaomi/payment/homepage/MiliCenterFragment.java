/*
 * Drives the balance home screen as the passive view of MiliCenterPresenter: the presenter calls
 * back into it to fill the balance header, the gift card line, the overflow menu and a lazily
 * built grid of discounts, guide and business entries, and user taps are sent back to the
 * presenter or opened as EntryManager pages. Three view stubs (header error, header progress, home
 * container) are inflated on first use, and their flags flip only through listeners registered in
 * doActivityCreated, so those listeners must be in place before any inflate helper runs. The
 * shared flag mAllNeedRefresh is cleared before navigating away, which makes the next
 * doActivityCreated skip one presenter load and then reset the flag to true.
 */
package com.xiaomi.payment.homepage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.StepFragment;
import com.norlatix.common.component.CommonErrorView;
import com.norlatix.common.component.FloatingProgressView;
import com.norlatix.common.component.SimpleDialogFragment;
import com.norlatix.common.component.UnevenGrid;
import com.norlatix.common.data.Client;
import com.norlatix.common.data.MistatisticUtils;
import com.norlatix.common.data.PrivacyManager;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.PadDialogActivity;
import com.norlatix.common.ui.PhoneCommonActivity;
import com.norlatix.common.ui.PhoneDialogActivity;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.data.MibiPrivacyUtils;
import com.xiaomi.payment.data.UnevenGridData;
import com.xiaomi.payment.entry.EntryManager;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxHomePageGridTask;
import com.xiaomi.payment.ui.IEntryProxy;
import com.xiaomi.payment.ui.PadFixedWidthActivity;
import com.xiaomi.payment.ui.adapter.CustomImmersionMenuAdapter;
import com.xiaomi.payment.ui.adapter.GuideInfoGridAdapter;
import com.xiaomi.payment.ui.adapter.HomeGridAdapter;
import com.xiaomi.payment.ui.component.AdaptiveBalanceRelativeLayout;
import com.xiaomi.payment.ui.component.HomeDiscountsView;
import com.xiaomi.payment.ui.fragment.PromptFragment;
import com.xiaomi.payment.ui.item.GuideGridItem;
import com.xiaomi.payment.ui.item.MenuListItem;
import com.xiaomi.payment.ui.menu.ImmersionMenuPopupWindowWrapper;
import com.xiaomi.payment.ui.menu.MenuItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MiliCenterFragment extends BaseFragment implements MiliCenterContract.View {
    private TextView mBalanceLabel;
    private AdaptiveBalanceRelativeLayout mBalanceValueView;
    private TextView mFrozenText;
    private TextView mRechargeLabelView;
    private TextView mBillRecordLabel;
    private View mRechargeView;
    private View mGiftcardView;
    private TextView mGiftcardLabelText;
    private TextView mGiftcardSubLabelText;
    private View mBalanceView;
    private View mBalanceEmptyView;

    private ViewStub mHeaderErrorStub;
    private TextView mHeaderErrorText;
    private View mHeaderErrorLine;
    /**
     * Set to true only by the stub's inflate listener, not by inflateHeaderError itself; a
     * ViewStub can be inflated once, so this flag is what stops a second inflate.
     */
    private boolean mHeaderErrorInflated = false;

    private ViewStub mHeaderProgressStub;
    private FloatingProgressView mHeaderProgressView;
    private boolean mHeaderProgressInflated = false;

    private ViewStub mHomeContainerStub;
    private View mHomeContainerNormalView;
    private View mDiscountsGapView;
    private HomeDiscountsView mDiscountsView;
    private TextView mGuideTitleTextView;
    private View mGuideGridGapView;
    private GridView mGuideGridView;
    private View mBusinessGridGapView;
    private UnevenGrid mBusinessGridView;
    private CommonErrorView mHomeGridProgressLayout;
    /**
     * True once the home container stub is inflated; every grid, discounts and progress field
     * below stays null until then.
     */
    private boolean mHomeContainerInflated = false;

    private GuideInfoGridAdapter mGuideGridAdapter;

    private HomeGridAdapter mBusinessGridAdapter;
    private CustomImmersionMenuAdapter mMenuListAdapter;
    private ImmersionMenuPopupWindowWrapper mPopMenu;

    private MiliCenterPresenter mHomePagePresenter;
    /**
     * Read and consumed in doActivityCreated: true starts a presenter load, false skips that load
     * and flips the flag back to true; the presenter can also set it through updateNeedRefresh.
     */
    private boolean mAllNeedRefresh = true;

    /**
     * Inflates the header error stub once and caches its text and bottom line; depends on the
     * inflate listener from doActivityCreated having set mHeaderErrorInflated.
     */
    private void inflateHeaderError() {
        if (!mHeaderErrorInflated) {
            View createView = mHeaderErrorStub.inflate();
            mHeaderErrorText = createView.findViewById(R.id.head_error_text);
            mHeaderErrorLine = createView.findViewById(R.id.head_error_bottom_line);
        }
    }

    /**
     * Same one-time inflation for the header progress stub, caching the floating progress view
     * that showLoadingHeader and hideLoadingHeader drive.
     */
    private void inflateHeaderProgress() {
        if (!mHeaderProgressInflated) {
            View createView = mHeaderProgressStub.inflate();
            mHeaderProgressView = createView.findViewById(R.id.header_progress);
        }
    }

    /**
     * On tablets the column count and row height come from resources instead of the server's
     * column number used on phones.
     */
    private void configForPad(ArrayList<UnevenGridData.SingleGridItemInfo> items) {
        mBusinessGridView.setNumColumns(getResources().getInteger(
                R.integer.mibi_num_home_grid_columns));
        mBusinessGridView.setGridHeight(getResources().getDimensionPixelSize(
                R.dimen.mibi_milicenter_home_grid_height));
        // A first item of type 1 is stretched to span the whole row; for example, with the
        // resource column count at 4 its mWidthCount becomes 4. An empty or null list leaves the
        // grid settings alone.
        if (items != null && !items.isEmpty()) {
            UnevenGridData.SingleGridItemInfo item = items.get(0);
            if (item.mItemType == 1) {
                item.mWidthCount = getResources().getInteger(
                        R.integer.mibi_num_home_grid_columns);
            }
        }
    }

    /**
     * Dispatches popup menu taps by the item's string tag; updateMenuData builds the list with the
     * lock_pattern, faq and feedback tags, and the handler also accepts bill_record,
     * giftcard_record and send_shortcut.
     */
    private MenuItemClickListener mOnMenuItemClickListener = new MenuItemClickListener() {
        @Override
        public void onMenuItemClicked(AdapterView<?> parent, View view, int position, long id) {
            // Taps whose id is below -1 are ignored before the item view is cast.
            if (id < -1) {
                return;
            }

            if (mMenuListAdapter == null) {
                return;
            }

            // The clicked row view is cast to MenuListItem, so the popup adapter must produce
            // MenuListItem views.
            MenuListItem.ItemData itemData = ((MenuListItem) view).getItemData();
            if (itemData == null) {
                return;
            }
            if (TextUtils.equals("bill_record", itemData.mTag)) {
                // Pages that leave the screen clear the refresh flag first so that returning here
                // does not trigger a full reload.
                mAllNeedRefresh = false;
                goBillRecord();
                mPopMenu.dismiss(false);
            } else if (TextUtils.equals("giftcard_record", itemData.mTag)) {
                mAllNeedRefresh = false;
                goGiftcardRecord();
                mPopMenu.dismiss(false);
            } else if (TextUtils.equals("send_shortcut", itemData.mTag)) {
                mHomePagePresenter.sendToDesktop(getActivity());
                mPopMenu.dismiss();
            } else if (TextUtils.equals("lock_pattern", itemData.mTag)) {
                // In multi-window mode the lock settings are not opened; a long toast is shown
                // instead, and the menu is dismissed either way.
                if (Utils.isInMultiWindowMode(getActivity())) {
                    Toast.makeText(mActivity, getString(R.string.mibi_applock_config), Toast.LENGTH_LONG).show();
                } else {
                    mHomePagePresenter.goLockPatternSetting();
                }
                mPopMenu.dismiss(false);
            } else if (TextUtils.equals("faq", itemData.mTag)) {
                mAllNeedRefresh = false;
                mHomePagePresenter.goFAQ();
                mPopMenu.dismiss(false);
            }else if (TextUtils.equals("feedback", itemData.mTag)) {
                mAllNeedRefresh = false;
                mHomePagePresenter.goFeedback();
                mPopMenu.dismiss(false);
            }
        }
    };

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(R.string.mibi_milicenter_title);
        // The extra menu button is set here without a click listener; updateMenuData sets it again
        // with mMenuClickListener once initPage runs.
        setExtraButton(null, miuipub.v6.R.drawable.v6_action_mode_immersion_more_light, null);

        // These three listeners are the only places the inflated flags become true, so the inflate
        // helpers and updateHomeGrid depend on them being registered before the presenter starts
        // loading.
        mHeaderErrorStub.setOnInflateListener(new ViewStub.OnInflateListener() {

            public void onInflate(ViewStub stub, View inflated) {
                mHeaderErrorInflated = true;
            }
        });

        mHeaderProgressStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            public void onInflate(ViewStub stub, View inflated) {
                mHeaderProgressInflated = true;
            }
        });

        mHomeContainerStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            public void onInflate(ViewStub stub, View inflated) {
                mHomeContainerInflated = true;
            }
        });

        // With a session the presenter load runs unless the flag was cleared; without one the
        // hosting activity must implement IEntryProxy to run the entry flow first.
        if (((BaseActivity) getActivity()).hasSession()) {
            if (mAllNeedRefresh) {
                mHomePagePresenter.startLoading();
            } else {
                mAllNeedRefresh = true;
            }
        } else {
            ((IEntryProxy) getActivity()).startEntryProcess(savedInstanceState);
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the stubs are only looked up here and stay
        // uninflated until the presenter asks for their content.
        View view = inflater.inflate(R.layout.mibi_mili_center, null);
        mHeaderErrorStub = (ViewStub) view.findViewById(R.id.stub_header_error);
        mBalanceEmptyView = view.findViewById(R.id.balance_value_empty);
        mBalanceView = view.findViewById(R.id.balance_view);
        mBalanceLabel = (TextView) view.findViewById(R.id.balance_label);
        mBalanceValueView = (AdaptiveBalanceRelativeLayout) view.findViewById(R.id.balance_value);
        mBillRecordLabel = (TextView) view.findViewById(R.id.bill_record_label);

        mRechargeView = view.findViewById(R.id.recharge);
        mRechargeLabelView = (TextView) view.findViewById(R.id.recharge_label_text);

        mGiftcardView = view.findViewById(R.id.giftcard_view);
        mGiftcardLabelText = (TextView) view.findViewById(R.id.giftcard_label_text);
        mGiftcardSubLabelText = (TextView) view.findViewById(R.id.giftcard_label_sub_text);

        mFrozenText = (TextView) view.findViewById(R.id.frozen_text);

        mHeaderProgressStub = (ViewStub) view.findViewById(R.id.stub_header_progress);
        mHomeContainerStub = (ViewStub) view.findViewById(R.id.stub_home_container);
        return view;
    }

    @Override
    public IPresenter onCreatePresenter() {
        // Kept in a typed field so the view can call presenter methods that IPresenter does not
        // expose.
        mHomePagePresenter = new MiliCenterPresenter();
        return mHomePagePresenter;
    }

    @Override
    public void doBackPressed() {
        getActivity().finish();
    }

    @Override
    public void updateBalance(long balance) {
        // The balance is passed as a long; formatting is left to AdaptiveBalanceRelativeLayout.
        mBalanceValueView.setBalance(balance);
    }

    @Override
    public void goBillRecord() {
        // Logs a menu analytics event before opening the local bill record page with request code
        // -1.
        Map<String, String> media = new HashMap<>();
        media.put("menu_item", "menu_show_bill_record");
        MistatisticUtils.sendAnalyticsData("menu", media);
        EntryManager.getInstance().enterLocal("mibi.billRecord", this, null, -1);
    }

    @Override
    public void goGiftcardRecord() {
        Map<String, String> media = new HashMap<>();
        media.put("menu_item", "menu_show_giftcard_record");
        MistatisticUtils.sendAnalyticsData("menu", media);
        // Unlike the bill record, this page is opened with a request code so its result comes back
        // to this fragment.
        EntryManager.getInstance().enterLocal("mibi.giftcardRecord", this,
                null, MiliCenterContract.REQUEST_CODE_GIFTCARD);
    }

    @Override
    public void goRecharge() {
        // The recharge page is opened with an empty argument bundle and REQUEST_CODE_RECHARGE.
        Bundle args = new Bundle();
        EntryManager.getInstance().enterLocal("mibi.recharge", this,
                args, MiliCenterContract.REQUEST_CODE_RECHARGE);
    }

    public void goRechargePrompt() {
        // The prompt is hosted in a fixed-width activity on tablets and a dialog activity on
        // phones, with its result reported under REQUEST_CODE_PROMPT.
        Class activityClazz = Utils.isPad() ?
                PadFixedWidthActivity.class : PhoneDialogActivity.class;
        startFragmentForResult(PromptFragment.class, null, MiliCenterContract.REQUEST_CODE_PROMPT, null, activityClazz);
    }

    @Override
    public void goDiscounts(EntryData entry) {
        MistatisticUtils.sendAnalyticsData("milicenter_show_dicounts");
        EntryManager manager = EntryManager.getInstance();
        // A null entry falls back to the local discounts page; otherwise the given entry is
        // opened. Both paths use REQUEST_CODE_DISCOUNTS.
        if (null == entry) {
            manager.enterLocal("mibi.discounts", this, new Bundle(),
                    MiliCenterContract.REQUEST_CODE_DISCOUNTS);
        }
        else {
            manager.enter(this, entry, null, MiliCenterContract.REQUEST_CODE_DISCOUNTS);
        }
    }

    @Override
    public void updateGiftcard(long value, int count) {
        // The amount goes to the presenter; only the count is rendered here.
        mHomePagePresenter.updateGiftcardValue(value);
        // A positive count shows an HTML-formatted subtitle from mibi_giftcard_with_num, for
        // example with count 3; zero or a negative count hides the subtitle.
        if (count > 0) {
            mGiftcardSubLabelText.setText(Html.fromHtml(getString(R.string.mibi_giftcard_with_num, count)));
            mGiftcardSubLabelText.setVisibility(View.VISIBLE);
        } else {
            mGiftcardSubLabelText.setVisibility(View.GONE);
        }
    }

    @Override
    public void initPage() {
        // The menu adapter is created here, so showMenu and updateMenuData depend on initPage
        // having run first.
        mMenuListAdapter = new CustomImmersionMenuAdapter(getActivity());
        mRechargeView.setOnClickListener(mRechargeClickListener);
        mGiftcardView.setOnClickListener(mGiftcardClickListener);

        mBillRecordLabel.setOnClickListener(mBillRecordClickListener);
        updateMenuData();
    }

    private MenuListItem.ItemData contructMenuItemData(String title, String tag) {
        MenuListItem.ItemData itemData = new MenuListItem.ItemData();
        itemData.mTitle = title;
        itemData.mTag = tag;
        return itemData;
    }

    @Override
    public void initHomeGrid() {
        // Adapters are built once and reused across calls; only the listeners and adapter bindings
        // are reapplied.
        if (mGuideGridAdapter == null) {
            mGuideGridAdapter = new GuideInfoGridAdapter(getActivity());
        }

        // Requires updateHomeGrid to have inflated the container, because the guide and business
        // grid fields are assigned there.
        mGuideGridView.setOnItemClickListener(mGuideOnItemClickListener);
        mGuideGridView.setAdapter(mGuideGridAdapter);

        if (mBusinessGridAdapter == null) {
            mBusinessGridAdapter = new HomeGridAdapter(getActivity());
        }
        mBusinessGridAdapter.setOnGridItemClickListener(new HomeGridItemClickListener());
        mBusinessGridView.setAdapter(mBusinessGridAdapter);
    }

    @Override
    public void doResume() {
        super.doResume();
        // Page start and end statistics are sent only while a session exists, so the start and end
        // events stay paired.
        if (((BaseActivity) getActivity()).hasSession()) {
            MistatisticUtils.uploadPageStart(this, "milicenter_show");
        }
    }

    @Override
    public void doPause() {
        super.doPause();
        if (((BaseActivity) getActivity()).hasSession()) {
            MistatisticUtils.uploadPageEnd(this, "milicenter_show");
        }
    }

    @Override
    public void doDestroy() {
        super.doDestroy();
        // The popup exists only after the menu was shown once, hence the null check.
        if (mPopMenu != null) {
            mPopMenu.dismiss(false);
        }
    }

    private HomeDiscountsView.DiscountItemClickListener mDiscountsOnItemClickListener= new HomeDiscountsView.DiscountItemClickListener() {
        @Override
        public void onItemClick(RxHomePageGridTask.Result.DiscountsItemData discountsItemData) {
            // Clears the refresh flag and opens the discount's own entry, or the local discounts
            // page if that entry is null.
            mAllNeedRefresh = false;
            goDiscounts(discountsItemData.mDiscountsEntryData);
        }
    };

    private AdapterView.OnItemClickListener mGuideOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            goGuideItem(view);
        }
    };

    private void goGuideItem(View view) {
        // Guide grid cells are expected to be GuideGridItem views; the entry they carry is opened
        // with no result code.
        GuideGridItem item = (GuideGridItem) view;
        EntryData guideItem = item.getGuideItemType().mGuideEntryData;
        EntryManager.getInstance().enter(getActivity(), guideItem, null, -1);
    }

    private View.OnClickListener mGiftcardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mAllNeedRefresh = false;
            goGiftcardRecord();
        }
    };

    private View.OnClickListener mCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Used only on the phone layout of the frozen header, where the frozen text dials the
            // service line.
            Utils.dialService(getActivity());
        }
    };

    private View.OnClickListener mRechargeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAllNeedRefresh = false;
            // The first recharge may show a prompt page instead; only the direct path sends the
            // presenter's analytics before opening recharge.
            if (PromptFragment.needShowPrompt(mActivity)) {
                goRechargePrompt();
            } else {
                mHomePagePresenter.sendMirefAnalyticsData();
                goRecharge();
            }
        }
    };

    private View.OnClickListener mBillRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAllNeedRefresh = false;
            goBillRecord();
        }
    };

    private View.OnClickListener mHeaderRetryListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Header retry asks the presenter to refresh the header with true; grid retry below
            // calls refreshHomeGrid with false and true.
            mHomePagePresenter.refreshHeader(true);
        }
    };

    private View.OnClickListener mRetryListener = new View.OnClickListener() {

        public void onClick(View v) {
            mHomePagePresenter.refreshHomeGrid(false, true);
        }
    };

    /**
     * Needs the header error views to exist; the public callers inflate the stub before calling
     * this.
     */
    private void showHeaderErrorView(String errMsg) {
        mHeaderErrorLine.setVisibility(View.VISIBLE);
        mHeaderErrorText.setVisibility(View.VISIBLE);
        mHeaderErrorText.setText(errMsg);
        mHeaderErrorText.setOnClickListener(mHeaderRetryListener);

        // While the header is in error, recharge, gift card and balance taps are disabled and
        // their labels greyed.
        mRechargeLabelView.setTextColor(Color.GRAY);
        mRechargeView.setEnabled(false);
        mGiftcardView.setEnabled(false);
        mGiftcardLabelText.setTextColor(Color.GRAY);
        mGiftcardSubLabelText.setTextColor(Color.GRAY);
        mBalanceView.setEnabled(false);
    }

    @Override
    public void showHeaderError(String errMsg) {
        inflateHeaderError();
        // The balance is reset to 0 so the error state does not keep showing a stale amount.
        mBalanceValueView.setBalance(0);
        showHeaderErrorView(errMsg);
    }

    @Override
    public void showLoadingHeader(boolean loading) {
        // Both header stubs are inflated here, so after any loading call showNormalHeader can
        // safely reach the error text and line it hides.
        inflateHeaderProgress();
        inflateHeaderError();
        if (loading) {
            mHeaderProgressView.startProgress();
        }
    }

    @Override
    public void hideLoadingHeader(boolean loading) {
        // Progress is stopped only when the flag matches a start in showLoadingHeader; the
        // progress view must already be inflated.
        if (loading) {
            mHeaderProgressView.stopProgress();
        }
    }

    @Override
    public void finishMilicenter() {
        this.getActivity().finish();
    }

    private void showMenu(View anchor) {
        MistatisticUtils.sendAnalyticsData("milicenter_menu_click");
        // A new popup wrapper is built on every open, reusing the adapter filled by
        // updateMenuData.
        mPopMenu = new ImmersionMenuPopupWindowWrapper(getActivity());
        mPopMenu.setAdapter(mMenuListAdapter);
        mPopMenu.setMenuItemClickListener(mOnMenuItemClickListener);
        mAllNeedRefresh = false;
        mPopMenu.showImmersionMenu(anchor, null);
    }

    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            showMenu(v);
        }
    };

    private void updateMenuData() {
        // Re-sets the extra button, this time with the click listener that opens the menu.
        setExtraButton(null, miuipub.v6.R.drawable.v6_action_mode_immersion_more_light, mMenuClickListener);

        if (mMenuListAdapter == null) {
            return;
        }

        ArrayList<MenuListItem.ItemData> menuDataItems = new ArrayList<>();
        Resources res = getResources();

        String lockPatternStr = res.getString(R.string.mibi_menu_lock);
        res.getString(R.string.mibi_menu_shotcut);
        String faqStr = res.getString(R.string.mibi_menu_qa);
        String feedBackStr = res.getString(R.string.mibi_menu_feedback);

        // The lock entry appears only on phones with a MIUI version code above 5; FAQ is always
        // added, and feedback only when its intent resolves on the device.
        if (!Utils.isPad() && Client.getMiuiUiVersionCode() > 5) {
            menuDataItems.add(contructMenuItemData(lockPatternStr, "lock_pattern"));
        }

        menuDataItems.add(contructMenuItemData(faqStr, "faq"));
        Intent feedBackIntent = ((MiliCenterPresenter) getPresenter()).getFeedbackIntent();
        if (Utils.isIntentAvailable(getActivity(), feedBackIntent)) {
            menuDataItems.add(contructMenuItemData(feedBackStr, "feedback"));
        }

        // The list rebuilt here replaces whatever the adapter held before.
        mMenuListAdapter.updateData(menuDataItems);
    }

    @Override
    public void showAppLockPrompt() {
        SimpleDialogFragment.SimpleDialogFragmentBuilder builder =
                new SimpleDialogFragment.SimpleDialogFragmentBuilder(1);
        builder.setTitle(getResources().getString(R.string.mibi_applock_dialog_title));
        builder.setMessage(getResources().getString(R.string.mibi_applock_dialog_content));
        SimpleDialogFragment dialog = builder.create();
        // The positive button opens the lock pattern settings through the presenter; the negative
        // one only closes the dialog, which can also be cancelled.
        dialog.setPositiveButton(getResources().getString(R.string.mibi_applock_dialog_ok),
                new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mHomePagePresenter.goLockPatternSetting();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.mibi_applock_dialog_cancel),
                new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show(getFragmentManager(), "simpleDialog");
    }

    @Override
    public void navigateTo(Intent entryIntent) {
        this.startActivity(entryIntent);
    }

    @Override
    public void navigateTo(Class<? extends StepFragment> targetFragment, Bundle args) {
        // Fragments are hosted in a dialog-style activity on tablets and a full-screen common
        // activity on phones.
        Class activityClz = Utils.isPad() ?
                PadDialogActivity.class :
                PhoneCommonActivity.class;
        startFragment(targetFragment, args, null, activityClz);
    }

    @Override
    public void openEntryItem(EntryData entryItem) {
        // Entries are opened only while the fragment is resumed, so callbacks that arrive in the
        // background open nothing.
        if (isResumed()) {
            EntryManager.getInstance().enter(this.getActivity(), entryItem, null, -1);
        }
    }

    @Override
    public void showPrivacyWarning(int status, String agreement) {
        // Records the privacy agreement as not accepted for the current session before warning;
        // the dialog's callback then closes the activity.
        PrivacyManager.commitAgreePrivacy(((BaseActivity) getActivity()).getSession(), false);
        MibiPrivacyUtils.showPrivacyWarningDialog(getActivity(), new MibiPrivacyUtils.PrivacyCallBack() {
            @Override
            public void onCallBack() {
                getActivity().finish();
            }
        });
    }

    @Override
    public void showGridLoading(int visibility) {
        // The normal content is hidden whether the spinner is shown or hidden; showHomeGrid is
        // what brings it back.
        mHomeContainerNormalView.setVisibility(View.GONE);
        mHomeGridProgressLayout.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mHomeGridProgressLayout.startProgress();
        } else {
            mHomeGridProgressLayout.stopProgress();
        }
    }

    @Override
    public void showHomeGridError(String errorStr) {
        // The header error line is hidden only if it was ever inflated, since its fields are null
        // before that.
        if (mHeaderErrorInflated) {
            mHeaderErrorText.setVisibility(View.GONE);
            mHeaderErrorLine.setVisibility(View.GONE);
        }
        mHomeContainerNormalView.setVisibility(View.GONE);
        mHomeGridProgressLayout.setVisibility(View.VISIBLE);
        // The error is shown inside the grid progress layout with a retry that reloads the home
        // grid.
        mHomeGridProgressLayout.showError(errorStr, mRetryListener);
    }

    @Override
    public void showNetworkError() {
        // Only swaps the icon; it expects showHomeGridError to display the message.
        mHomeGridProgressLayout.setErrorIcon(R.drawable.mibi_network_error);
    }

    @Override
    public void updateHomeGrid() {
        // Inflates the container once and keeps the normal content invisible, not gone, until
        // showHomeGrid reveals it.
        if (!mHomeContainerInflated) {
            View createView = mHomeContainerStub.inflate();
            mHomeContainerNormalView = createView.findViewById(R.id.home_grid_normal);
            mDiscountsGapView = createView.findViewById(R.id.discounts_gap);
            mDiscountsView = createView.findViewById(R.id.discounts);
            mGuideTitleTextView = createView.findViewById(R.id.guide_title);
            mGuideGridGapView = createView.findViewById(R.id.guide_gap);
            mGuideGridView = createView.findViewById(R.id.guide);
            mBusinessGridGapView = createView.findViewById(R.id.business_gap);
            mBusinessGridView = createView.findViewById(R.id.business);
            mHomeGridProgressLayout = createView.findViewById(R.id.home_grid_progress_layout);
            mHomeContainerNormalView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void updateHomeGridData(RxHomePageGridTask.Result result) {
        // Each section is shown only when its data is present: discounts and guide items need a
        // non-empty list, the business grid only a non-null object.
        if (null != result.mDiscountsData && result.mDiscountsData.size() > 0) {
            mDiscountsGapView.setVisibility(View.VISIBLE);
            mDiscountsView.setVisibility(View.VISIBLE);
            mDiscountsView.setDiscountViewClickListener(mDiscountsOnItemClickListener);
            mDiscountsView.bindBannerInfo(result.mDiscountsData);
        } else {
            mDiscountsGapView.setVisibility(View.GONE);
            mDiscountsView.setVisibility(View.GONE);
        }

        if (result.mGuideItemInfos != null && result.mGuideItemInfos.size() > 0) {
            mGuideTitleTextView.setVisibility(View.VISIBLE);
            mGuideGridGapView.setVisibility(View.VISIBLE);
            mGuideGridView.setVisibility(View.VISIBLE);
            mGuideGridAdapter.updateData(result.mGuideItemInfos);
        } else {
            mGuideTitleTextView.setVisibility(View.GONE);
            mGuideGridGapView.setVisibility(View.GONE);
            mGuideGridView.setVisibility(View.GONE);
        }

        if (result.mBusinessData != null) {
            mBusinessGridGapView.setVisibility(View.VISIBLE);
            mBusinessGridView.setVisibility(View.VISIBLE);
            // Phones take the column count from the server result, tablets from resources through
            // configForPad.
            if (!Utils.isPad()) {
                mBusinessGridView.setNumColumns(result.mBusinessData.mGridColumnNum);
            } else {
                configForPad(result.mBusinessData.mGridItemInfos);
            }
            ArrayList<HomeGridAdapter.HomeGridItemData> gridItems = HomeGridAdapter.getGridItemDataByGridItemInfo(result.mBusinessData.mGridItemInfos);
            // If no grid items are derived, the grid stays visible but the adapter keeps its
            // previous items.
            if (gridItems != null && !gridItems.isEmpty()) {
                mBusinessGridAdapter.updateData(gridItems);
            }

        } else {
            mBusinessGridGapView.setVisibility(View.GONE);
            mBusinessGridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showHomeGrid() {
        // Swaps the grid spinner or error layout for the loaded content.
        mHomeContainerNormalView.setVisibility(View.VISIBLE);
        mHomeGridProgressLayout.setVisibility(View.GONE);
    }

    @Override
    public void updateNeedRefresh(boolean needRefresh) {
        this.mAllNeedRefresh = needRefresh;
    }

    @Override
    public void showFrozenHeader() {
        mBalanceEmptyView.setVisibility(View.GONE);
        // The frozen state swaps the header background and shows the frozen notice instead of the
        // empty placeholder.
        mBalanceView.setBackgroundResource(R.drawable.mibi_milicenter_header_frozon_bg);
        mBalanceValueView.setVisibility(View.VISIBLE);
        // On phones the notice is HTML and dials the service line when tapped; on tablets it is
        // plain text with no click action.
        if (!Utils.isPad()) {
            mFrozenText.setOnClickListener(mCallClickListener);
            mFrozenText.setText(Html.fromHtml(getResources().getString(R.string.mibi_frozen_text)));
        } else {
            mFrozenText.setText(getString(R.string.mibi_frozen_text_pad));
        }
        mFrozenText.setVisibility(View.VISIBLE);

        // Adds a right arrow to the bill record label and switches header text to black for the
        // frozen background.
        mBillRecordLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.mibi_arrow_right_normal, 0);
        mBalanceLabel.setTextColor(Color.BLACK);
        mBalanceValueView.setColor(Color.BLACK);
        mBillRecordLabel.setTextColor(Color.BLACK);

        // Recharge and gift card stay disabled and greyed while the account is frozen; bill
        // records remain reachable.
        mRechargeView.setEnabled(false);
        mRechargeLabelView.setTextColor(Color.GRAY);
        mGiftcardView.setEnabled(false);
        mGiftcardLabelText.setTextColor(Color.GRAY);
        mGiftcardSubLabelText.setTextColor(Color.GRAY);
    }

    @Override
    public void showNormalHeader() {
        // Assumes the header error stub was inflated earlier, which showLoadingHeader or
        // showHeaderError do.
        mHeaderErrorText.setVisibility(View.GONE);
        mHeaderErrorLine.setVisibility(View.GONE);
        mBalanceEmptyView.setVisibility(View.GONE);
        mBalanceView.setBackgroundResource(R.drawable.mibi_milicenter_header_bg);
        mFrozenText.setVisibility(View.GONE);

        mBalanceValueView.setVisibility(View.VISIBLE);

        // Re-enables recharge and gift card taps and restores the colors that the error and frozen
        // states changed.
        mRechargeView.setEnabled(true);
        mRechargeLabelView.setTextColor(Color.BLACK);
        mGiftcardView.setEnabled(true);
        mGiftcardLabelText.setTextColor(Color.BLACK);
        mGiftcardSubLabelText.setTextColor(Color.BLACK);
        // Header text uses a themed white with alpha instead of the black used in the frozen
        // state.
        int textColor = getResources().getColor(R.color.mibi_text_color_white_alpha_90);
        mBalanceLabel.setTextColor(textColor);
        mBalanceValueView.setColor(textColor);
        mBillRecordLabel.setTextColor(textColor);
    }

    private class HomeGridItemClickListener implements HomeGridAdapter.GridItemClickListener {
        @Override
        public void onGridItemClick(UnevenGridData.SingleGridItemInfo gridItemInfo) {
            // Only items of type 0 act on taps; they are cast to NormalGridItemInfo, so type 0
            // must always be that subclass.
            if (gridItemInfo == null) {
                return;
            }

            if (gridItemInfo.mItemType == 0) {
                UnevenGridData.NormalGridItemInfo normalItem = (UnevenGridData.NormalGridItemInfo) gridItemInfo;
                EntryData entryItem = normalItem.mEntryData;
                // The marketType value in the entry's extra data, when present and non-empty, is
                // logged as a business analytics event.
                String businessItem = entryItem != null
                        ? (String) entryItem.mExtraData.get("marketType") : null;
                // upload business data to mistat
                if (!TextUtils.isEmpty(businessItem)) {
                    Map<String, String> media = new HashMap<String, String>();
                    media.put("business_item", businessItem);
                    MistatisticUtils.sendAnalyticsData("business", media);
                }

                // Unlike other navigation, a business tap keeps the refresh flag true, and the
                // presenter decides how to open the entry.
                mAllNeedRefresh = true;
                if (entryItem != null) {
                    mHomePagePresenter.checkEntryItem(entryItem);
                }
            }
        }
    }
}
