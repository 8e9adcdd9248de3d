package app.core.dialog;

/** A dialog that asks the user to confirm a step: its listener hears the answer. */
public interface ConfirmDialog {
    /** Hears whether the user confirmed the step or cancelled it. */
    interface FlowTaskListener {
        /**
         * Both callbacks get the dialog, so one listener can serve several dialogs.
         */
        void onConfirm(ConfirmDialog dialog);

        void onCancel(ConfirmDialog dialog);
    }
}
