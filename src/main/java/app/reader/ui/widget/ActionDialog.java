/*
 * Builds a dialog without a title bar in code: a white column of title, message and a row of two
 * equal-width buttons, negative on the left and positive on the right. Each button dismisses the
 * dialog, then runs its protected hook (onDecline or onAgree), then the listener's onNo or onOk. A
 * cancel, such as the back key or a touch outside when allowed, reaches the onCancel hook and the
 * listener's onCancel. The single listener field is filled either by setListener, which adapts a
 * FlowTaskListener, or by show(DialogListener), and whichever was called last is heard. Several
 * setters are aliases that set the same button text.
 */
package app.reader.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and two buttons: the positive one agrees, the negative one
 * declines; each closes the dialog.
 */
public class ActionDialog extends Dialog implements app.core.dialog.ConfirmDialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button negativeButton;
    private final Button positiveButton;
    private final LinearLayout buttons;
    private boolean cancelOnBack = true;

    public ActionDialog(Context context) {
        super(context);
        // A window feature has to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        buttons = new LinearLayout(context);
        negativeButton = new Button(context);
        positiveButton = new Button(context);
        // Width 0 with weight 1 gives each of the two buttons half of the row.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(negativeButton, half);
        // The second button gets a copy of the params, so changing one button's params leaves the
        // other's alone.
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(half));
        root.addView(titleView);
        root.addView(messageView);
        root.addView(buttons);
        setContentView(root);
        // The buttons call dismiss, not cancel, so a button press never reaches the cancel
        // listener below. A decline reaches the listener only as onNo.
        negativeButton.setOnClickListener(v -> {
            dismiss();
            onDecline();
            if (listener != null) {
                listener.onNo(this);
            }
        });
        positiveButton.setOnClickListener(v -> {
            dismiss();
            onAgree();
            if (listener != null) {
                listener.onOk(this);
            }
        });
        // Runs on the back key, on a touch outside when that is enabled, or on an explicit
        // cancel().
        setOnCancelListener(d -> {
            onCancel();
            if (listener != null) {
                listener.onCancel(this);
            }
        });
        setOnDismissListener(d -> onDismiss());
        setOnShowListener(d -> onShow());
    }

    /**
     * Null until setListener or show(DialogListener) fills it; each use checks for null first.
     */
    private DialogListener listener;

    public void setTitleText(CharSequence title) {
        titleView.setText(title);
    }

    public void setPromptText(CharSequence prompt) {
        setMessage(prompt);
    }

    /** The listener hears a confirm from the positive button, a cancel from the other ways out. */
    public void setListener(final FlowTaskListener flowListener) {
        // Maps both onNo and onCancel to flowListener.onCancel, so the flow sees only a confirm or
        // a cancel. Any listener given earlier to show(DialogListener) is replaced.
        listener = new DialogListener() {
            @Override
            public void onOk(Dialog dialog) {
                flowListener.onConfirm(ActionDialog.this);
            }

            @Override
            public void onNo(Dialog dialog) {
                flowListener.onCancel(ActionDialog.this);
            }

            @Override
            public void onCancel(Dialog dialog) {
                flowListener.onCancel(ActionDialog.this);
            }
        };
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getString(messageId));
    }

    public void setPositiveButton(int textId) {
        setPositiveText(textId);
    }

    public void setNegativeButton(int textId) {
        setNegativeText(textId);
    }

    public void setOkLabel(int textId) {
        setPositiveText(textId);
    }

    public void setNoLabel(int textId) {
        setNegativeText(textId);
    }

    /** Shows the dialog; the listener hears how it closes. */
    public void show(DialogListener listener) {
        // Replaces any listener set earlier through setListener.
        this.listener = listener;
        show();
    }

    public Activity getActivity() {
        Context context = getContext();
        // Walks down the chain of wrapped contexts. A context that isn't a ContextWrapper ends the
        // walk, and null is returned if no Activity was found on the way.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setShowTitle(boolean show) {
        // GONE also frees the title's space, so the message moves up.
        titleView.setVisibility(show ? TextView.VISIBLE : TextView.GONE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setPositiveText(int textId) {
        positiveButton.setText(textId);
    }

    public void setNegativeText(int textId) {
        negativeButton.setText(textId);
    }

    public void setNegativeButton(int textId, int color) {
        negativeButton.setText(textId);
        negativeButton.setTextColor(color);
    }

    public void setCancelOnBack(boolean cancel) {
        // Remembered so that setCancelOnTouchOutside can't enable a touch outside while the back
        // key is off.
        cancelOnBack = cancel;
        setCancelable(cancel);
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        // For example, setCancelOnBack(false) then setCancelOnTouchOutside(true) passes false
        // here. The order matters: the check uses the value set before this call.
        setCanceledOnTouchOutside(cancel && cancelOnBack);
    }

    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    public void setWidth(int width) {
        // Sets only the width; the height follows the content.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitleSize(float size) {
        titleView.setTextSize(size);
    }

    public void setMessageSize(float size) {
        messageView.setTextSize(size);
    }

    public void setButtonSize(float size) {
        negativeButton.setTextSize(size);
        positiveButton.setTextSize(size);
    }

    public void setTitlePadding(int left, int top, int right, int bottom) {
        titleView.setPadding(left, top, right, bottom);
    }

    public void setMessagePadding(int left, int top, int right, int bottom) {
        messageView.setPadding(left, top, right, bottom);
    }

    public void setButtonPadding(int left, int top, int right, int bottom) {
        // Pads the row that holds the buttons, not the buttons themselves.
        buttons.setPadding(left, top, right, bottom);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    /**
     * Empty hooks that subclasses override. onAgree, onDecline and onCancel run before the
     * listener's matching call; onDismiss and onShow have no listener call.
     */
    protected void onAgree() {
    }

    protected void onDecline() {
    }

    protected void onCancel() {
    }

    protected void onDismiss() {
    }

    protected void onShow() {
    }
}
