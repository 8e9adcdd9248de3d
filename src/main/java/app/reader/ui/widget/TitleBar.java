package app.reader.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ui.scroll.DisplayUtils;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;

/**
 * A page's header: a back button with the title beside it, or a title in the middle, and text
 * buttons on the right. The back button asks its listener first, then goes back in the activity.
 */
public class TitleBar extends FrameLayout {
    /**
     * Return true when the back press has been handled here; false lets the bar call the
     * activity's onBackPressed.
     */
    public interface BackListener {
        boolean onBack();
    }

    private final TextView backView;
    private final TextView leftTitleView;
    private final TextView centerTitleView;
    private final LinearLayout rightButtons;
    /**
     * Null means no listener, so back always goes to the activity.
     */
    private BackListener backListener = null;
    /**
     * Made on the first setBottomLineHeight call and kept for the life of the bar.
     */
    private View bottomLine = null;

    public TitleBar(Context context) {
        this(context, null);
    }

    /**
     * Three children sit in one frame: the back button with the left title at the start, the
     * centre title centred across the whole bar, and the right buttons at the end. The centre
     * title is not placed between the other two, so long text can overlap them.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout left = new LinearLayout(context);
        left.setGravity(Gravity.CENTER_VERTICAL);
        backView = new TextButton(context);
        backView.setText(AppResources.StringRes.general__title_bar__back);
        backView.setPadding(DisplayUtils.dp(context, 15), 0, DisplayUtils.dp(context, 10), 0);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the listener returns false, or there is no listener, the press falls through
                // to onBackPressed.
                if (backListener == null || !backListener.onBack()) {
                    // Read at click time, since the view's context may be a wrapper around the
                    // activity.
                    Activity activity = activity(getContext());
                    // A bar built on a context with no activity beneath it does nothing on back.
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            }
        });
        leftTitleView = new TextView(context);
        left.addView(backView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        left.addView(leftTitleView);
        centerTitleView = new TextView(context);
        rightButtons = new LinearLayout(context);
        rightButtons.setGravity(Gravity.CENTER_VERTICAL);
        addView(left, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        addView(centerTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(rightButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        // Keeps the bar at least 44dp tall even when no title is set.
        setMinimumHeight(DisplayUtils.dp(context, 44));
    }

    /**
     * Unwraps ContextWrapper layers, such as a themed wrapper, until an Activity is reached.
     * Returns null when the chain ends without one.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The titles' colour. */
    public void setTitleTextColor(int color) {
        leftTitleView.setTextColor(color);
        centerTitleView.setTextColor(color);
    }

    /** A line under the bar, of the height given (0: none). */
    public void setBottomLineHeight(int height) {
        // The line is made and added only once. Later calls just change its height, so 0 hides it
        // rather than removing it.
        if (bottomLine == null) {
            bottomLine = new View(getContext());
            bottomLine.setBackgroundColor(0x1f000000);
            addView(bottomLine, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        }
        bottomLine.getLayoutParams().height = height;
        bottomLine.setVisibility(height > 0 ? VISIBLE : GONE);
        bottomLine.requestLayout();
    }

    /** The back button dark (on a light bar) or light (on a dark one). */
    public void setDarkTitle(boolean dark) {
        // Opaque black or white. setTitleTextColor does not touch the back button, so the two are
        // set apart.
        backView.setTextColor(dark ? 0xff000000 : 0xffffffff);
    }

    public void setOnBackListener(BackListener listener) {
        backListener = listener;
    }

    public void setHasBackButton(boolean hasBackButton) {
        backView.setVisibility(hasBackButton ? VISIBLE : GONE);
    }

    public void setLeftTitle(int titleId) {
        setLeftTitle(getContext().getString(titleId));
    }

    public void setLeftTitle(CharSequence title) {
        leftTitleView.setText(title);
    }

    public void setCenterTitle(int titleId) {
        setCenterTitle(getContext().getString(titleId));
    }

    public void setCenterTitle(CharSequence title) {
        centerTitleView.setText(title);
    }

    /** Adds a text button on the right; the caller gives it its click. */
    public TextView addRightText(CharSequence text) {
        TextView button = new TextButton(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.dp(getContext(), 10), 0, DisplayUtils.dp(getContext(), 15), 0);
        rightButtons.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    /** A dialog's bar: the title in the middle, a text button on each side with its click. */
    public void setup(String title, String rightText, OnClickListener rightClick, String leftText, OnClickListener leftClick) {
        setCenterTitle(title);
        backView.setText(leftText);
        backView.setOnClickListener(leftClick);
        addRightText(rightText).setOnClickListener(rightClick);
    }

    /** Leaves room at the top for the system's status bar, as the screen's frame says. */
    public void setTheme(ReaderFeature.Theme theme) {
        // Only the top padding changes; the other three sides keep their current values.
        setPadding(getPaddingLeft(), theme.getPageHeaderPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /** A button of the icon at the bar's right. */
    public View addButton(android.graphics.drawable.Drawable icon) {
        android.widget.ImageView button = new android.widget.ImageView(getContext());
        button.setImageDrawable(icon);
        button.setPadding(DisplayUtils.dp(getContext(), 10), 0, DisplayUtils.dp(getContext(), 15), 0);
        rightButtons.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }
}
