package app.core.ui.scroll;

/**
 * How a scrolling web page looks behind its content when it is pulled past its top to refresh.
 */
public final class RefreshStyle {
    /**
     * Never instantiated; the class only holds the enum.
     */
    private RefreshStyle() {
    }

    public enum RefreshMode {
        STORE, COMIC
    }
}
