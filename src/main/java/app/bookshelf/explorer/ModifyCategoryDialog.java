/*
 * An action sheet for putting one book into a shelf category. Its panel lists the feature's
 * categories, leaving out read-only ones in category mode, and adds the book to the tapped one. A
 * button instead asks for a name, creates a category with it and adds the book there. Both paths
 * change nothing unless the feature allows editing, and refresh the feature afterwards. Outside HD
 * mode the panel's height is capped by its size.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.duokan.reader.ReaderEnv;

import java.util.ArrayList;
import java.util.List;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import framework.page.FeatureHost;
import app.core.ui.scroll.ResizeLayout;
import app.core.ui.scroll.ScrollAdapterView;
import app.client.reader.stats.Analytics;
import app.reader.core.util.Strings;
import app.reader.ui.widget.ActionSheet;
import app.reader.ui.widget.ItemListView;
import app.reader.ui.widget.NameInputDialog;
import app.reader.res.AppResources;

public class ModifyCategoryDialog extends ActionSheet {
    private DbRecord book;
    /**
     * Package-visible so CategoryListAdapter can check category mode.
     */
    PageDrawableBase feature;

    public ModifyCategoryDialog(Context context,
            DbRecord book) {
        super(context);
        this.book = book;
        Context ctx = getContext();
        feature = FeatureHost.getInstance(getContext()).queryFeature(PageDrawableBase.class);
        // The panel is built before hdMode is set on the next line; hdMode is read only later, in
        // onSizeChanged.
        this.setContent(new CategoryPanel(ctx));
        hdMode = ReaderEnv.get().forHd();
    }

    private class CategoryPanel extends ResizeLayout {
        private ItemListView categoryList;

        public CategoryPanel(Context context) {
            super(context);
            View v = LayoutInflater.from(context).inflate(
                    AppResources.LayoutIds.bookshelf__modify_book_category_view,
                    null);
            addView(v, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            v.findViewById(
                    AppResources.IdRes.bookshelf__modify_book_category_view__create_new_group)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.getInstance().track(Strings.of(
                                    ""), Strings.of(
                                    ""));
                            // The sheet closes before the name dialog opens, so the two are never
                            // shown together.
                            dismiss();
                            new NameInputDialog(getContext(),
                                    getContext()
                                            .getString(AppResources.StringRes.bookshelf__general_shared__new_category_name),
                                    "", new NameInputDialog.NameListener() {
                                @Override
                                public boolean onNameInput(String name) {
                                    // Returns true in both cases; without edit rights no category
                                    // is created.
                                    if (feature.canEdit()) {
                                        List<DbRecord> itemList = new ArrayList<DbRecord>();
                                        itemList.add(book);
                                        // The category is created only after the edit check
                                        // passes, so a refused edit leaves no new empty category.
                                        ShelfCategory category = PageRange
                                                .getInstance().createCategory(name);
                                        feature.addToCategory(itemList, category);
                                        feature.refresh();
                                    }
                                    return true;
                                }
                            }).show();
                        }
                    });
            categoryList = (ItemListView) v
                    .findViewById(AppResources.IdRes.bookshelf__modify_book_category_view_list);
            List<ShelfCategory> originCategories = feature.getCategories();
            // The adapter and the click listener share this one list, so a tapped row index always
            // maps to the category shown in that row.
            final List<ShelfCategory> visible = new ArrayList<ShelfCategory>();
            if (feature.isCategoryMode()) {
                for (ShelfCategory category : originCategories) {
                    if (category.isReadOnly()) {
                        continue;
                    }
                    visible.add(category);
                }
            } else {
                visible.addAll(originCategories);
            }

            final CategoryListAdapter adapter = new CategoryListAdapter(
                    ModifyCategoryDialog.this, visible);
            categoryList.setAdapter(adapter);
            categoryList.setOnItemClickListener(new ScrollAdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(ScrollAdapterView hv,
                        View view, int index) {
                    if (feature.canEdit()) {
                        List<DbRecord> book2 = new ArrayList<DbRecord>();
                        // Requires the record to be a BookItem, since it is cast here.
                        book2.add((BookItem) book);
                        feature.addToCategory(book2, visible.get(index));
                        // The sheet closes only when the book was added; without edit rights a tap
                        // leaves it open.
                        dismiss();
                        feature.refresh();
                    }
                }
            });
            adapter.notifyDataChanged();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Outside HD mode the panel takes at most half of its larger dimension.
            if ((w != oldw || h != oldh) && !hdMode) {
                // Runs only when the size actually changed. For example, 800 by 1200 caps the
                // height at 600.
                setMaxHeight(Math.max(w, h) / 2);
            }
        }
    }

    /**
     * Read from the environment in the constructor; when true, the height cap is skipped.
     */
    private boolean hdMode;
}
