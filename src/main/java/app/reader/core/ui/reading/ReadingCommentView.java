package app.reader.core.ui.reading;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import framework.page.FeatureHost;

/**
 * What a chapter's page shows while its content is on its way: a spinner in the middle, in the
 * page's theme; a change of content while it shows is noted and shown at the next refresh.
 */
public class ReadingCommentView extends FrameLayout {
    private final ProgressBar spinner;
    /**
     * Set by markPending and cleared only by refresh.
     */
    private boolean pending = false;

    public ReadingCommentView(Context context) {
        super(context);
        spinner = new ProgressBar(context);
        // The spinner keeps its own size and stays centred whatever the page's size.
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The page's content changed while loading. */
    public void markPending() {
        pending = true;
    }

    public boolean isPending() {
        return pending;
    }

    /** Shows the view anew (after a change of content). */
    public void refresh() {
        pending = false;
        applyTheme();
        invalidate();
    }

    /** Takes the reader's page colour behind the spinner. */
    public void applyTheme() {
        // With no reader or no document yet, the background is left as it was.
        PdfPageView reader = FeatureHost.from(getContext()).queryFeature(PdfPageView.class);
        if (reader != null && reader.getDocument() != null) {
            setBackgroundColor(reader.getDocument().getViewport().backgroundColor);
        }
    }
}
