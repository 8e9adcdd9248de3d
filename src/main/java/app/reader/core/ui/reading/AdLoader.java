package app.reader.core.ui.reading;

/**
 * Decides when the reading view may show its next ad: it hears which page is in view and when an
 * ad was shown.
 */
public interface AdLoader {
    /**
     * Asked before each ad; setPage and onAdShown feed the answer.
     */
    boolean canLoad();

    void onAdShown();

    void setPage(int page);
}
