package app.ui.settings;

/** How the bought books are listed: by purchase time, by name, or in the store's categories. */
public enum SortMode {
    /**
     * TIME is the order a PurchasedController starts with.
     */
    TIME, NAME, GROUP
}
