package app.reader.core.util;

/**
 * The reading view's display defaults: the note colour that a reader starts with (the first one).
 */
public final class DisplaySettings {
    private DisplaySettings() {
    }

    /** The index of the note colour used until the reader picks one. */
    public static int getDefaultIndex() {
        return 0;
    }

    /** The reader on the screen, if one shows. */
    private static app.reader.core.ui.reading.PdfPageView reader() {
        android.app.Activity top = com.duokan.reader.DkApp.get().getTopActivity();
        // Null when no activity is on top or its host has no reader.
        return top == null ? null : framework.page.FeatureHost.from(top).queryFeature(app.reader.core.ui.reading.PdfPageView.class);
    }

    /** Whether the reader shows a PDF's text reflowed (rather than its pages as they are). */
    public static boolean isReflowEnabled() {
        app.reader.core.ui.reading.PdfPageView reader = reader();
        // Only a FixedPageController can reflow, and only while it is not in fixed layout.
        return reader instanceof app.reader.core.ui.reading.FixedPageController && !reader.isFixedLayout();
    }

    /** Whether the reader shows its pages in night mode. */
    public static boolean isNightMode() {
        app.reader.core.ui.reading.PdfPageView reader = reader();
        return reader != null && reader.isNightMode();
    }

    /** The style (0, 1: the reader's AnnotationStyle in order) in which the shown reader draws its notes. */
    public static void setMode(int mode) {
        app.reader.core.ui.reading.PdfPageView reader = reader();
        android.app.Activity top = com.duokan.reader.DkApp.get().getTopActivity();
        // Without a reader feature, a managed activity's content controller may still hold one.
        if (reader == null && top instanceof app.ebook.core.host.ManagedActivity
                && ((app.ebook.core.host.ManagedActivity) top).getContentController() != null) {
            // The book the activity shows (its reader is a feature of its own pages' host).
            reader = ((app.ebook.core.host.ManagedActivity) top).getContentController().getReader();
        }
        if (reader != null) {
            // The mode indexes AnnotationStyle.values(), so it must be 0 or 1. With no reader
            // found, nothing changes.
            reader.getAnimator().setAnnotationStyle(app.reader.core.ui.reading.AnnotationStyle.values()[mode]);
        }
    }

    public static int dpToPx(int dp) {
        return app.core.ui.scroll.DisplayUtils.dp(dp);
    }
}
