/*
 * Callbacks for a dialog's show, dismiss and cancel events and its ok and no answers.
 */
package app.ui.welcome;

public interface DialogListener {
    void onCancel();

    void onDismiss();

    void onNo();

    void onOk();

    void onShow();
}
