/*
 * Wraps ActionDialog so that each lifecycle event is passed to a single DialogListener. Agreeing
 * or declining first dismisses the dialog, then records the choice in PrivacyManager2, then calls
 * the listener. Subclasses add content and buttons and rely on this shared flow.
 */
package app.ui.welcome;

import android.content.Context;
import android.view.Gravity;

import app.privacy.PrivacyManager2;
import app.reader.ui.widget.ActionDialog;

public class AgreementDialog extends ActionDialog {

    private final DialogListener callback;
    private final String text;

    /**
     * The text argument is only stored and returned by getText; subclasses pass their title string
     * here.
     */
    public AgreementDialog(Context context, DialogListener callback, String text) {
        super(context);
        this.callback = callback;
        this.text = text;

        this.setShowTitle(true);
        this.setCancelOnBack(true);
        this.setCancelOnTouchOutside(true);
        this.setGravity(Gravity.CENTER);
    }

    public String getText() {
        return text;
    }

    /**
     * The order matters: the dialog is closed and consent stored before onOk runs, so the listener
     * sees the final state. The isShowing check skips dismiss when the dialog is already closed.
     */
    @Override
    public void onAgree() {
        super.onAgree();
        if (isShowing())
            dismiss();
        PrivacyManager2.getInstance().agree();

        callback.onOk();
    }

    /**
     * Mirrors onAgree: dismiss, record the decline, then onNo.
     */
    @Override
    public void onDecline() {
        super.onDecline();
        if (isShowing())
            dismiss();
        PrivacyManager2.getInstance().decline();

        callback.onNo();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        callback.onCancel();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        callback.onDismiss();
    }

    @Override
    public void onShow() {
        super.onShow();
        callback.onShow();
    }
}
