package app.reader.ui.widget;

import android.content.Context;

import app.reader.core.flow.FlowTask;
import app.reader.core.flow.FlowTaskListener;

/**
 * Asks for a name (an {@link InputDialog} with a title): the listener hears the name confirmed; a
 * name that is empty (or only spaces) is refused and the listener is not told.
 */
public class NameInputDialog extends InputDialog {
    public interface NameListener {
        boolean onNameInput(String name);
    }

    private final NameListener nameListener;

    public NameInputDialog(Context context, String title, String name, NameListener listener) {
        super(context);
        this.nameListener = listener;
        setTitle(title);
        setText(name);
    }

    /**
     * Set on the first show; the listener stays attached for later shows.
     */
    private boolean listening = false;

    @Override
    public void show() {
        if (listening) {
            super.show();
            return;
        }
        // Set before showWithListener, so the show it makes goes straight to super.show instead of
        // attaching the listener again.
        listening = true;
        showWithListener(new FlowTaskListener() { // sets the listener, then shows
            @Override
            public void onConfirm(FlowTask task) {
                // Leading and trailing spaces go: "  Ann " becomes "Ann".
                String name = getText().toString().trim();
                if (!name.isEmpty()) {
                    nameListener.onNameInput(name);
                }
            }

            @Override
            public void onCancel(FlowTask task) {
            }
        });
    }
}
