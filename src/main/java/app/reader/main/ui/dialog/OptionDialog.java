/*
 * Builds a dialog from a vertical column of title, message, content frame and button row, all made
 * in the constructor. The title and message stay hidden until their setters give them text. Each
 * added button keeps the position it had in the list when it was added. A click records that
 * position as the last pressed and passes it to the callback. A click doesn't dismiss the dialog,
 * so the caller closes it with close.
 */
package app.reader.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of a title, a message (or a content layout of its own) and a row of buttons; the
 * callback hears which button was pressed, counted from 0 in the order they were added.
 */
public class OptionDialog extends Dialog {
    public interface Callback {
        void onButton(int which);
    }

    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentView;
    private final LinearLayout buttonRow;
    private final List<TextView> buttons = new ArrayList<>();
    private Callback callback;
    /**
     * Set to -1 because button positions start at 0, so no button counts as pressed before the
     * first click.
     */
    private int pressed = -1;

    public OptionDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        messageView = new TextView(context);
        contentView = new FrameLayout(context);
        buttonRow = new LinearLayout(context);
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        root.addView(titleView);
        root.addView(messageView);
        root.addView(contentView);
        root.addView(buttonRow);
        setContentView(root);
    }

    public void setContentLayout(int layoutId) {
        // Clearing the frame first makes a second layout replace the first instead of stacking
        // under it.
        contentView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, contentView, true);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
        messageView.setVisibility(View.VISIBLE);
    }

    public void addButton(int textId, int color) {
        addButton(getContext().getString(textId), color);
    }

    public void addButton(String text, int color) {
        // The count before the add is the new button's position: the first gets 0, the second 1.
        // No button is ever removed, so these positions stay valid.
        final int index = buttons.size();
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded even when no callback is set, so isButtonPressed still answers.
                pressed = index;
                if (callback != null) {
                    callback.onButton(index);
                }
            }
        });
        buttons.add(button);
        // A width of 0 with weight 1 splits the row equally; with three buttons each takes a
        // third.
        buttonRow.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    public void updateButton(int index, int textId) {
        // An index that was never added makes the list throw IndexOutOfBoundsException, as in
        // getButton.
        buttons.get(index).setText(textId);
    }

    public View getButton(int index) {
        return buttons.get(index);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Whether the button was the one pressed last. */
    public boolean isButtonPressed(int index) {
        // The answer stays true until another button is pressed, since nothing resets it.
        return pressed == index;
    }

    public void close() {
        dismiss();
    }
}
