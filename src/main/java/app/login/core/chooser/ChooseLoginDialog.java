/*
 * Dialog built on AdEventSource that lists one button per recognised login type. Its content view
 * comes from a ViewFactory. When ReaderEnv reports forHd, the dialog is centered with a 380dp
 * maximum width and scales in; otherwise it sits at the bottom and pushes in. Each button
 * dismisses the dialog and starts the matching AccountManager login with the given callback.
 * Leaving by back press or by an outside tap reports failure to that callback instead.
 */
package app.login.core.chooser;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import java.util.List;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ResizeLayout;
import app.reader.core.util.Strings;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.RoundedDrawable;
import app.reader.res.R;

class ChooseLoginDialog extends AdEventSource {
    /**
     * Read only by onBack and onTouchOutside. The button listeners capture the constructor
     * parameter instead, so they do not depend on the assignment made after the loop.
     */
    private final Account2.StatusCallback callback;

    public ChooseLoginDialog(Context context,
                             ViewFactory viewFactory,
                             List<String> loginTypes,
                             final Account2.StatusCallback callback) {
        super(context);

        // The decor view is passed as the parent for layout params only; both factories inflate
        // without attaching to it.
        setContentView(viewFactory.createView(
                context, (ViewGroup) getDecorView()));

        if (ReaderEnv.get().forHd()) {
            setGravity(Gravity.CENTER);
            ((ResizeLayout) getContentView()).setMaxWidth(DisplayUtils.dipToPx(getContext(), 380.0f));
        } else {
            setGravity(Gravity.BOTTOM);
        }

        applyWindowStyle();

        // The factory's layout must contain this container; every button is appended to it in list
        // order.
        LinearLayout llDialog = (LinearLayout) findViewById(R.id.account__choose_login_dialog__container);
        TextView tvButton = null;
        for (String tp : loginTypes) {
            if (TextUtils.equals(Strings.text(""), tp)) {
            }
            if (TextUtils.equals(Strings.text(""), tp)) {
                tvButton = createButton(context.getString(R.string.account__choose_login_dialog__local),
                        context.getResources().getColor(R.color.general__shared__c6));
                tvButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the local login before dismissing the dialog; the other button
                        // dismisses first.
                        AccountManager.getInstance().loginLocal(callback);
                        dismiss();
                    }
                });

                // Replaces the label just given. It stays the local label when the list also holds
                // this other type, and becomes the account__shared__mi_login string when it does
                // not.
                if (loginTypes.contains(Strings.text(""))) {
                    tvButton.setText(R.string.account__choose_login_dialog__local);
                } else {
                    tvButton.setText(R.string.account__shared__mi_login);
                }
            } else if (TextUtils.equals(Strings.text(""), tp)) {
                tvButton = createButton(context.getString(R.string.account__choose_login_dialog__wx),
                        context.getResources().getColor(R.color.general__shared__c6));
                tvButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        AccountManager.getInstance().loginWechat(callback);
                    }
                });
            }

            llDialog.addView(tvButton);
        }

        this.callback = callback;

        // The final child of the container, normally the last button added, swaps the background
        // createButton gave it for the last-button variant.
        View lastButton = llDialog.getChildAt(llDialog.getChildCount() - 1);
        lastButton.setBackgroundResource(
                R.drawable.general__shared__dialog_button_background_last);
    }

    /**
     * Rounds the content background to an 8dp radius in the dialog colour. It picks animations
     * that match the gravity chosen in the constructor: scaling from the center for forHd, pushing
     * down otherwise.
     */
    private void applyWindowStyle() {
        int cornerRadius = DisplayUtils.dipToPx(getContext(), 8.0f);
        int contentBackground = getContext().getResources().getColor(
                R.color.general__shared__dialog);
        getContentView().setBackgroundDrawable(
                new RoundedDrawable(new ColorDrawable(contentBackground), cornerRadius));

        if (ReaderEnv.get().forHd()) {
            setEnterAnimation(R.anim.general__shared__scale_center_in);
            setExitAnimation(R.anim.general__shared__scale_center_out);
        } else {
            setEnterAnimation(R.anim.general__shared__push_down_in);
            setExitAnimation(R.anim.general__shared__push_down_out);
        }
    }

    private TextView createButton(String label, int color) {
        // Inflating with a null parent means the layout_ attributes on the button's root are
        // ignored; the container's defaults apply once the button is added.
        TextView tvButton = (TextView) LayoutInflater.from(getContext()).inflate(
                R.layout.general__common_dialog_view__button, null);
        // Gives 20dp of padding at top and bottom and none at the sides. The fake-bold flag
        // thickens the label without switching to a bold typeface.
        int padding = DisplayUtils.dipToPx(getContext(), 20.0f);
        tvButton.getPaint().setFakeBoldText(true);
        tvButton.setPadding(0, padding, 0, padding);
        tvButton.setBackgroundResource(
                R.drawable.general__shared__dialog_button_background);
        tvButton.setText(label);
        tvButton.setTextColor(color);
        return tvButton;
    }

    @Override
    protected boolean onBack() {
        if (callback != null) {
            callback.onFailure(AccountManager.getInstance().getAccount(AccountKind.class), "");
        }
        return super.onBack();
    }

    @Override
    protected boolean onTouchOutside() {
        if (callback != null) {
            callback.onFailure(AccountManager.getInstance().getAccount(AccountKind.class), "");
        }
        return super.onTouchOutside();
    }

    /**
     * Supplies the dialog's content view. That view must hold the button container and, for forHd,
     * be a ResizeLayout.
     */
    public static interface ViewFactory {
        View createView(Context context, ViewGroup parent);
    }

    /**
     * Content view whose title highlights the reward count in colour.
     */
    public static class RewardViewFactory implements ViewFactory {
        private final int reward;

        public RewardViewFactory(int reward) {
            this.reward = reward;
        }

        @Override
        public View createView(Context context, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View rootView = inflater.inflate(R.layout.account__choose_login_dialog_with_reward, parent, false);
            TextView tvTitle =
                (TextView) rootView.findViewById(R.id.account__choose_login_dialog__title);

            // The span starts at index 4 and covers the count plus two more characters. For
            // example, with reward 30, r is "30", so indices 4 up to 8 (exclusive) get colour
            // 0xFFFF3600.
            String r = "" + reward;
            SpannableString span = new SpannableString(context.getString(R.string.account__choose_login_dialog__reward, r));
            span.setSpan(new ForegroundColorSpan(0xFFFF3600), 4, 4 + r.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvTitle.setText(span);

            return rootView;
        }
    }
}
