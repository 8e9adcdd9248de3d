package app.reader.core.ui.reading;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * What the reader puts into a chapter's page at an offset (an ad after the chapter's text): a view
 * of the page that notes once it has been seen.
 */
public class TextSelection extends FrameLayout {
    private boolean exposed = false;

    public TextSelection(Context context) {
        super(context);
    }

    public boolean isViewExposed() {
        return exposed;
    }

    /**
     * The flag is only stored here; nothing in this class sets it back.
     */
    public void setViewExposed(boolean exposed) {
        this.exposed = exposed;
    }
}
