/*
 * A text-entry dialog with cancel and OK buttons that reports its outcome to a FlowTaskListener.
 * showWithListener stores the listener and shows the dialog. OK notifies onConfirm before
 * dismissing, so the listener can still read getText, while cancelling notifies onCancel and then
 * dismisses. Showing the dialog opens the soft keyboard on the input field, and dismissing it
 * hides the keyboard.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.reader.res.AppResources.AnimRes;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.core.flow.FlowTaskListener;
import app.reader.core.flow.FlowTask;
import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.DisplayUtils;

public class InputDialog extends AdEventSource implements FlowTask {
    private final EditText input;

    /**
     * Null until showWithListener is called. Both notify methods skip a null listener, so a dialog
     * opened with plain show reports nothing.
     */
    private FlowTaskListener listener = null;


    public InputDialog(Context context) {
        super(context);

        setContentView(LayoutIds.general__edit_dialog_view);

        // Corner radius of 6dp converted to pixels for the dialog background; each button computes
        // the same value again.
        int radius = DisplayUtils.dipToPx(getContext(), 6.0f);

        int backgroundColor = getContext().getResources().getColor(ColorRes.general__shared__dialog);
        getContentView().setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(backgroundColor), radius));

        input = (EditText) findViewById(IdRes.general__edit_dialog_view__edit);
        setResizeForSoftInput(true);

        TextView cancel = (TextView) findViewById(IdRes.general__edit_dialog_view__cancel);
        cancel.getPaint().setFakeBoldText(true);
        cancel.setBackgroundDrawable(new RoundedDrawable(getContext().getResources().getDrawable(DrawableIds.general__shared__dialog_button_background), DisplayUtils.dipToPx(getContext(), 6.0f), 4));
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        TextView ok = (TextView) findViewById(IdRes.general__edit_dialog_view__ok);
        ok.getPaint().setFakeBoldText(true);
        ok.setBackgroundDrawable(new RoundedDrawable(getContext().getResources().getDrawable(DrawableIds.general__shared__dialog_button_background), DisplayUtils.dipToPx(getContext(), 6.0f), 8));
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm is sent before dismiss, so the listener reads the text while the dialog
                // is still open.
                notifyConfirm();
                dismiss();
            }
        });

        setEnterAnimation(AnimRes.general__shared__scale_center_in);
        setExitAnimation(AnimRes.general__shared__scale_center_out);
    }


    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    private void notifyConfirm() {
        if (listener != null) {
            listener.onConfirm(this);
        }
    }

    /**
     * Returns the field's live Editable, so later edits show through it.
     */
    public Editable getText() {
        return input.getText();
    }

    public void showWithListener(FlowTaskListener listener) {
        this.listener = listener;
        show();
    }

    /**
     * text must be non-null. The cursor is placed after the last character so typing continues at
     * the end.
     */
    public void setText(CharSequence text) {
        input.setText(text);
        input.setSelection(text.length());
    }

    @Override
    protected void onCancel() {
        // The listener is notified first, then the dialog is dismissed, which also hides the
        // keyboard through onDismiss.
        super.onCancel();
        notifyCancel();
        dismiss();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        DisplayUtils.hideSoftInput(getContext());
    }

    @Override
    protected void onShow() {
        super.onShow();

        DisplayUtils.showSoftInput(input, 1);
    }

}
