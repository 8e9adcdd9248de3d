/*
 * Stacks two banners in one frame. The sign-in guide is shown only while privacy is not agreed and
 * the day check passes, and tapping it leads to the sign-in panel after a privacy check. The
 * upgrade banner's visibility is recomputed by updateUpgradeView. While the view is attached, it
 * listens for privacy dialog shows, hides the guide and re-evaluates the banner.
 */
package app.reader.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.duokan.reader.ReaderEnv;

import app.login.core.Account2;
import app.login.core.AccountManager;
import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.reader.core.ui.ReaderFeature;
import app.view.autolog.AutoLogger;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

public class SurfingGuideView extends FrameLayout implements PrivacyManager2.PrivacyDialogShowListener {
    private final RelativeLayout guideView;
    private final RelativeLayout upgradeView;
    /**
     * Set only by the upgrade view's close button. Once true, it keeps the upgrade view hidden in
     * updateUpgradeView for the life of this view.
     */
    private boolean guideDismissed = false;

    public SurfingGuideView(Context context) {
        super(context);
        // Looked up once at construction and used later when the guide is tapped.
        final ReaderFeature signInFeature = FeatureHost.from(context).queryFeature(ReaderFeature.class);
        guideView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.surfing__surfing_guide_view, this, false);
        guideView.findViewById(AppResources.IdRes.surfing__surfing_guide_close_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView.setVisibility(View.GONE);
            }
        });
        // Tapping anywhere on the guide hides it first. The sign-in panel opens only if the
        // privacy check calls onOk; onNo does nothing.
        guideView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView.setVisibility(View.GONE);
                PrivacyManager2.getInstance().checkPrivacyAgreed(new PrivacyManager2.PrivacyCallback() {
                    @Override
                    public void onOk() {
                        signInFeature.showSignInPanel(null);
                    }

                    @Override
                    public void onNo() {
                    }
                }, Strings.get(""));
            }
        });
        addView(guideView);
        upgradeView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.surfing__surfing_q_upgrade_view, this, false);
        upgradeView.findViewById(AppResources.IdRes.surfing__surfing_guide_view__close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeView.setVisibility(View.GONE);
                guideDismissed = true;
            }
        });
        // This button hides the guide view, not the upgrade view, and its account query listener
        // ignores both outcomes.
        upgradeView.findViewById(AppResources.IdRes.surfing__surfing_guide_view__login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView.setVisibility(View.GONE);
                AccountManager.getInstance().queryAccount(new AccountManager.AccountManagerListener() {

                    @Override
                    public void onQueryAccountError(Account2 account, String error) {
                    }

                    @Override
                    public void onQueryAccountOk(Account2 account) {
                    }
                });
            }
        });
        addView(upgradeView);
        if (!PrivacyManager2.getInstance().isPrivacyAgreed()) {
            // The last day is read before the update call. The guide becomes visible only when the
            // stored day differs from the value updateLastShowGuideViewDay returns.
            if (ReaderEnv.get().getLastShowGuideViewDay() != ReaderEnv.get().updateLastShowGuideViewDay()) {
                guideView.setVisibility(View.VISIBLE);
            } else {
                guideView.setVisibility(View.GONE);
            }
        } else {
            guideView.setVisibility(View.GONE);
        }
    }

    /**
     * Conditions are checked in order: host dismissal, then local dismissal or a visible guide,
     * then Android Q or later with a ready account. For example, on Q with a ready account but the
     * guide visible, the banner stays hidden.
     */
    public void updateUpgradeView() {
        SurfingGuideHost surfingGuideHost = FeatureHost.from(getContext()).queryFeature(SurfingGuideHost.class);
        if (surfingGuideHost.isUpgradeDismissed()) {
            upgradeView.setVisibility(View.GONE);
        } else {
            if (guideDismissed || guideView.getVisibility() == View.VISIBLE) {
                upgradeView.setVisibility(View.GONE);
            } else if (ReaderEnv.get().systemNoLessThanQ() && AccountManager.getInstance().isReady()) {
                upgradeView.setVisibility(View.VISIBLE);
            } else {
                upgradeView.setVisibility(View.GONE);
            }
        }
    }

    public void hideUpgradeView() {
        upgradeView.setVisibility(View.GONE);
    }

    /**
     * Logs only the views that are visible at the time of the call, so it should run after
     * visibility is settled.
     */
    public void trackShownViews() {
        if (guideView.getVisibility() == View.VISIBLE) {
            AutoLogger.getInstance().logView(guideView);
        }
        if (upgradeView.getVisibility() == View.VISIBLE) {
            AutoLogger.getInstance().logView(upgradeView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while the view is attached and removed again in
        // onDetachedFromWindow.
        PrivacyManager2.getInstance().addOnPrivacyDialogShowListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PrivacyManager2.getInstance().removeOnPrivacyDialogShowListener(this);
    }

    @Override
    public void onShow() {
        // Hiding the guide first matters, because updateUpgradeView hides the banner whenever the
        // guide is visible.
        guideView.setVisibility(View.GONE);
        updateUpgradeView();
    }
}
