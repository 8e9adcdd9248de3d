/*
 * Supplies the bookshelf menu view layout as this provider's menu id.
 */
package app.bookshelf.explorer;

import app.res.R;

public class BookshelfMenuIdProvider implements MenuIdProvider {

    @Override
    public int getMenuId() {
        return R.layout.bookshelf__bookshelf_menu_view;
    }
}
