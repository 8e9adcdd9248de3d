/*
 * Caches a category row's name and count views so a recycled row skips findViewById.
 */
package app.bookshelf.explorer;

import android.widget.TextView;

class CategoryViewHolder {
    final CategoryListAdapter adapter;
	public TextView nameView;
	public TextView countView;

	CategoryViewHolder(CategoryListAdapter categorylistadapter) {
		this.adapter = categorylistadapter;
	}
}
