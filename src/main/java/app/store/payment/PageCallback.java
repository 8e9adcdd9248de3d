package app.store.payment;

/**
 * Hears the store's web tabs: a tab's content scrolled, so that the store's search bar can follow.
 */
public interface PageCallback {
    /**
     * Called on every scroll change of the tab's web view, with the tab that scrolled.
     */
    void onTabScrolled(WebTabController tab);
}
