/*
 * Caches the child views of one read-history row, found once by ID when the row is inflated, so
 * the adapter can keep the holder as the row's tag and rebind recycled rows without searching the
 * view tree again.
 */
package app.bookshelf.explorer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.reader.res.AppResources;

class ItemHolder {
    TextView addButton;
    TextView addedView;
    TextView authorView;
    ImageView coverView;
    ImageView signView;
    TextView readDateView;
    TextView titleView;

    /**
     * Each field stays null if the given view lacks that ID, since findViewById returns null in
     * that case.
     */
    ItemHolder(View view) {
        super();
        this.coverView = (ImageView) view.findViewById(AppResources.IdRes.personal__read_history_item_view__image);
        this.titleView = (TextView) view.findViewById(AppResources.IdRes.personal__read_history_item_view__name);
        this.authorView = (TextView) view.findViewById(AppResources.IdRes.personal__read_history_item_view__author);
        this.addButton = (TextView) view.findViewById(AppResources.IdRes.personal__read_history_item_view_add_bookshelf);
        this.addedView = (TextView) view.findViewById(AppResources.IdRes.personal__read_history_item_view_add_bookshelf_done);
        this.signView = (ImageView) view.findViewById(AppResources.IdRes.personal__read_history_item_sign__image);
        this.readDateView = (TextView) view.findViewById(AppResources.IdRes.personal__read_history_item_view__read_date);
    }
}
