/*
 * Shows one book action either as a text label or as a check box, chosen by the current
 * ActionState. Every public setter funnels into applyState. It first restyles the label (text,
 * background, color) or sets the check box for the given state, then stores the state and derives
 * enabled, clickable and child visibility from it. The label and check box are looked up once,
 * right after the layout is inflated in the constructor, so the layout has to contain both ids.
 * For downloading and download-paused states, applyState hands the label text to showProgress,
 * which turns a 0–1 fraction into a percentage.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.bookshelf.explorer.BookActionType.ActionState;
import app.reader.ui.widget.TimeFormatter;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

/**
 * BookActionView 是一个自定义视图，用于展示书籍动作的状态和进度。
 * 它继承自 FrameLayout，并包含两个主要成员变量：
 * label：TextView 类型的变量，用于显示动作状态的文本。
 * state：ActionState 枚举类型的变量，用于存储动作的状态，如 CAN_UPDATE 表示可以更新，DOWNLOAD 表示可以下载等。
 *
 */
public class BookActionView extends FrameLayout {
    /**
     * Null until the first applyState call. Until then isEditMode is false and isNotEditMode is
     * true.
     */
    private ActionState state;
    private final TextView label;
    private final CheckBox checkBox;

    /**
     * Two-argument form used when the view is inflated from XML; it delegates with a default style
     * of 0.
     */
    public BookActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is attached to this frame, so the two findViewById calls below only find
        // their children after this inflate has run.
        inflate(context, AppResources.LayoutIds.bookshelf__book_action_view, this);
        label = (TextView) findViewById(AppResources.IdRes.bookshelf__book_action_view_v4__text);
        checkBox = (CheckBox) findViewById(AppResources.IdRes.bookshelf__book_action_view__edit);
    }

    /**
     * Reads the stored field, not an argument, so it reflects the state last saved by applyState.
     */
    private boolean isEditMode() {
        return state == ActionState.EDIT;
    }

    private boolean isNotEditMode() {
        return state != ActionState.EDIT;
    }

    /**
     * Lists the states in which the view is enabled and clickable. EDIT and CONNECTING are handled
     * in applyState but are not listed here, so in those two states the view is disabled and
     * ignores clicks.
     */
    private boolean isActionable() {
        return state == ActionState.DOWNLOAD_PAUSED
                || state == ActionState.UPLOAD_PAUSED
                || state == ActionState.READ
                || state == ActionState.LISTEN
                || state == ActionState.CAN_UPDATE
                || state == ActionState.DOWNLOAD
                || state == ActionState.DOWNLOADING
                || state == ActionState.DOWNLOAD_FAILED
                || state == ActionState.CAN_UPLOAD
                || state == ActionState.UPLOADING
                || state == ActionState.UPLOAD_FAILED
                || state == ActionState.GIFI;
    }

    /**
     * 根据动作状态和进度参数，更新标签文本、背景资源、文本颜色等属性，并调用 setEnabled 和 setClickable 方法设置按钮是否可用。最后，设置动作状态和可见性，并更新成员变量 state。
     *
     * @param state
     * @param progress
     * @param checked
     */
    private void applyState(ActionState state, float progress, boolean checked) {
        // A state with no case here falls to default. It leaves the label and check box as they
        // were, while the state, enabled flag and visibility below are still updated.
        switch (state) {
            case DOWNLOAD:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__download_book);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            // Here the label text comes from showProgress rather than a string resource. For
            // example, progress 0.42 shows 42 followed by the suffix string.
            case DOWNLOADING:
                showProgress(progress, false);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            // needPause is true, so the progress value is ignored and the paused string is shown
            // instead of a percentage.
            case DOWNLOAD_PAUSED:
                showProgress(progress, true);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case DOWNLOAD_FAILED:
                label.setText(AppResources.StringRes.bookshelf__shared__retry_download);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case READ:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__read);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case LISTEN:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__listen);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case CAN_UPLOAD:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__upload);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case UPLOAD_FAILED:
                label.setText(AppResources.StringRes.bookshelf__shared__retry_upload);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case UPLOADING:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__uploading);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case UPLOAD_PAUSED:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__upload_paused);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            // Only the check box is touched. The label keeps its earlier text, but it is hidden by
            // the visibility step at the end of this method.
            case EDIT:
                checkBox.setChecked(checked);
                break;
            case CAN_UPDATE:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__update);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            case CONNECTING:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__connecting);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                // CONNECTING is the only case that takes its text color from a color resource
                // instead of parsing a string.
                label.setTextColor(getContext().getResources().getColor(AppResources.ColorRes.general__shared__888888));
                break;
            // Uses the same text and background as DOWNLOAD.
            case GIFI:
                label.setText(AppResources.StringRes.bookshelf__book_action_view__download_book);
                TimeFormatter.setBackgroundResource(label, AppResources.DrawableIds.personal__purchased_book_download_button_bg);
                label.setTextColor(Color.parseColor(Strings.get("")));
                break;
            default:
                break;
        }

        // The field must be stored before the calls below, because isActionable, isEditMode and
        // isNotEditMode read the field. Storing it later would apply the previous state's rules.
        this.state = state;
        // Goes through the setEnabled override below, so the label and check box are enabled or
        // disabled together with the frame.
        setEnabled(isActionable());
        setClickable(isActionable());
        // INVISIBLE rather than GONE keeps both children's space in the layout, so switching into
        // or out of EDIT does not change the frame's measured size.
        label.setVisibility(isNotEditMode() ? View.VISIBLE : View.INVISIBLE);
        checkBox.setVisibility(isEditMode() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 根据下载状态和进度更新标签文本显示。
     * 如果 needPause 为 true，则显示下载已暂停的文本；
     * 否则，根据进度计算出百分比，以字符串形式显示进度百分比。
     *
     * @param progress
     * @param needPause
     */
    public void showProgress(float progress, boolean needPause) {
        if (needPause) {
            label.setText(getResources().getString(AppResources.StringRes.bookshelf__book_action_view__download_paused));
        } else {
            // progress is treated as a fraction. The cast truncates toward zero, so 0.999 shows
            // 99, and 100 appears only at 1.0.
            int percentage = (int) (progress * 100);
            label.setText(percentage + Strings.get(""));
        }
    }

    /**
     * The only setter that passes a real progress value. The check box state is always false here.
     */
    public void setActionWithProgress(ActionState newState, float progress) {
        applyState(newState, progress, false);
    }

    /**
     * Progress is fixed at -1f. The checked flag only has an effect when newState is EDIT.
     */
    public void setActionPaused(ActionState newState, boolean checked) {
        applyState(newState, -1f, checked);
    }

    /**
     * Applies a state with no progress and the check box unchecked.
     */
    public void setAction(ActionState newState) {
        applyState(newState, -1f, false);
    }

    /**
     * 设置当前视图以及其子视图的可用状态
     *
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not reach child views, so the loop below forwards the flag to each
        // direct child. This lets the label and check box show the disabled look.
        super.setEnabled(enabled);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }
}
