package app.bookshelf.explorer;

/**
 * Gives the layout of a drop-down menu (the shelf's menu); the menu's page asks it as its layout id.
 */
public interface MenuIdProvider {
    int getMenuId();

    /**
     * By default the layout id is the menu id; override when the two differ.
     */
    default int getLayoutId() {
        return getMenuId();
    }
}
