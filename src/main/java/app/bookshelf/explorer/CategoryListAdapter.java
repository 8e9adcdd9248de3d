/*
 * Lists the categories shown in a ModifyCategoryDialog, one row per category with its name and a
 * book count. Each row is inflated once, and its two text views are cached in a CategoryViewHolder
 * set as the view's tag, so recycled rows skip the lookups. A null list shows no rows.
 */
package app.bookshelf.explorer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.book.model.ShelfCategory;
import app.core.ui.scroll.ListAdapterBase;
import app.reader.res.AppResources;

class CategoryListAdapter extends ListAdapterBase {
    final ModifyCategoryDialog dialog;
	public CategoryListAdapter(ModifyCategoryDialog dialog, List categories) {
		super();
		this.dialog = dialog;
		this.categories = categories;
	}

	@Override
	public int getCount() {
		return categories == null ? 0 : categories.size();
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		CategoryViewHolder holder = null;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(this.dialog.getContext());
			holder = new CategoryViewHolder(this);
			v = inflater.inflate(
					AppResources.LayoutIds.bookshelf__modify_category_child_view, null);
			holder.nameView = (TextView) v
					.findViewById(AppResources.IdRes.bookshelf__modify_category_child_view__left_part);
			holder.countView = (TextView) v
					.findViewById(AppResources.IdRes.bookshelf__modify_category_child_view__right_part);
			v.setTag(holder);
		} else {
			holder = (CategoryViewHolder) v.getTag();
		}
		final ShelfCategory category = (ShelfCategory) getItem(index);
		// The root category shows a fixed localized label instead of its own name.
		holder.nameView.setText(category.isRoot() ? this.dialog.getContext().getString(AppResources.StringRes.bookshelf__shared__main_category)
				: category.getName());
		// The root counts its books array and other categories use size(). In category mode
		// completed books are subtracted: 10 books with 3 complete shows 7.
		int count = category.isRoot() ? category.getBooks().length : category.size();
		if (this.dialog.feature.isCategoryMode()) {
			count -= category.countComplete();
		}
		holder.countView.setText(String.format(this.dialog.getContext()
				.getString(AppResources.StringRes.bookshelf__general_shared__book_count), count));
		return v;
	}

	@Override
	public Object getItem(int index) {
		// A null list yields null; otherwise an index outside the list throws from List.get.
		return categories == null ? null : (ShelfCategory) categories
				.get(index);
	}

	private List<ShelfCategory> categories;
}
