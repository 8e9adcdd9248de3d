package app.reader.ui.widget;

import android.app.Dialog;

/** Hears which button closed an {@link ActionDialog}, or that it was cancelled. */
public interface DialogListener {
    /**
     * Each call receives the dialog that closed, so one listener can serve several dialogs.
     */
    void onOk(Dialog dialog);

    void onNo(Dialog dialog);

    void onCancel(Dialog dialog);
}
