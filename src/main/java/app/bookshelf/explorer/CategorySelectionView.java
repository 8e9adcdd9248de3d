/*
 * Shows a title bar and a grid of shelf categories so the user can pick a target, and reports the
 * pick or a cancel through Callback. The constructor queries two features from the FeatureHost and
 * builds the category list once with buildCategories. It then wires the grid adapter, whose extra
 * last cell opens a NameInputDialog that creates a category once the name is non-empty and unused.
 * onMeasure keeps the grid's column count matched to the current width.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.reader.core.util.Strings;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.NameInputDialog;
import app.reader.ui.widget.ToastUtil;
import app.client.reader.stats.Analytics;
import app.book.model.ShelfCategory;
import app.book.model.DbRecord;
import app.book.model.PageRange;
import app.reader.res.AppResources;
import app.core.ui.scroll.AdapterView2;
import app.core.ui.scroll.AdapterView2.ItemClickListener;
import framework.page.FeatureHost;

public class CategorySelectionView extends LinearLayout {
    private final Callback callback;
    private final AdapterView2.GridAdapter adapter;
    private final Selection gridView;
    private final TitleBar titleBar;
    /**
     * Null until the constructor calls buildCategories; the adapter's count and items read it, so
     * it must be set before setAdapter and the first notifyItemsChanged.
     */
    private List<ShelfCategory> categories;
    private final PageDrawableBase featureBook;
    private final BookStore featureCategory;
    /**
     * Width seen at the last measure; starting at 0 makes the first non-zero measure set the
     * column count.
     */
    private int lastWidth = 0;

    public interface Callback {
        void onCategoryChosen(ShelfCategory shelfCategory);

        void onCancel();
    }

    public CategorySelectionView(Context context, final Callback callback) {
        super(context);
        this.categories = null;
        this.callback = callback;
        this.featureBook = FeatureHost.from(context).queryFeature(PageDrawableBase.class);
        this.featureCategory = FeatureHost.from(context).queryFeature(BookStore.class);
        this.adapter = new AdapterView2.GridAdapter(this) {
            // One extra cell for the "new category" entry
            @Override
            public int getCount() {
                return CategorySelectionView.this.categories.size() + 1;
            }

            @Override
            public Object getItem(int i) {
                // Positions outside the list, including the trailing one equal to
                // categories.size(), yield null, which getView treats as the new-category cell.
                if (i < 0 || i >= CategorySelectionView.this.categories.size()) {
                    return null;
                }
                return CategorySelectionView.this.categories.get(i);
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                BookItemBase bookItemBase;
                DbRecord shelfItem = (DbRecord) getItem(i);
                if (shelfItem == null) {
                    // The new-category cell is built fresh each time, its type chosen by the same
                    // PageRange flag as the category cells.
                    return PageRange.getInstance().isEnabled() ? new PageLayer(CategorySelectionView.this.getContext()) : new AddBookView(CategorySelectionView.this.getContext());
                } else {
                    // A recycled view is reused only if it is a category cell; a new-category view
                    // handed back for a category position is replaced.
                    if (view == null || (view instanceof PageLayer) || (view instanceof AddBookView)) {
                        if (PageRange.getInstance().isEnabled()) {
                            bookItemBase = new BookshelfListItemView(CategorySelectionView.this.getContext());
                        } else {
                            bookItemBase = new app.main.reader.ui.bookshelf.PageRange(CategorySelectionView.this.getContext());
                        }
                    } else {
                        bookItemBase = (BookItemBase) view;
                    }
                    bookItemBase.setItemData(shelfItem);
                    return bookItemBase;
                }
            }
        };
        setBackgroundColor(getResources().getColor(AppResources.ColorRes.general__shared__f7f7f7));
        // 1 is LinearLayout.VERTICAL, stacking the title bar above the grid.
        setOrientation(1);
        this.titleBar = new TitleBar(getContext());
        this.titleBar.setHasBackButton(false);
        // The title formats the count from getGroupCount into the move-books string.
        this.titleBar.setCenterTitle(String.format(getResources().getString(AppResources.StringRes.bookshelf__category_selection_view__move_d_books_to), new Object[]{Integer.valueOf(this.featureCategory.getGroupCount())}));
        this.titleBar.addRightText(getResources().getString(AppResources.StringRes.general__shared__cancel)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                callback.onCancel();
            }
        });
        addView(this.titleBar, new LayoutParams(-1, -2));
        this.titleBar.setClickable(true);
        this.gridView = new Selection(context);
        this.categories = buildCategories();
        this.gridView.setAdapter(this.adapter);
        this.adapter.notifyItemsChanged();
        this.gridView.setEnabled(true);
        this.gridView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView2 view, View itemView, int position) {
                // With three categories, position 3 is the extra cell, so a click there logs an
                // analytics event and asks for a new name instead of choosing a category.
                if (position == CategorySelectionView.this.categories.size()) {
                    Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
                    new NameInputDialog(CategorySelectionView.this.getContext(), CategorySelectionView.this.getContext().getResources().getString(AppResources.StringRes.bookshelf__general_shared__new_category_name), "", new NameInputDialog.NameListener() {
                        @Override
                        public boolean onNameInput(String name) {
                            // Returning false rejects the name; true follows only after a category
                            // is created and passed to the callback.
                            if (TextUtils.isEmpty(name)) {
                                ToastUtil.makeText(CategorySelectionView.this.getContext(), (int) AppResources.StringRes.bookshelf__category_selection_view__enter_name, 0).show();
                                return false;
                            } else if (PageRange.getInstance().findCategory(name) == null && !Arrays.asList(CategorySelectionView.this.getResources().getStringArray(AppResources.ArrayRes.bookshelf__general_shared__main_categories)).contains(name)) {
                                callback.onCategoryChosen(PageRange.getInstance().createCategory(name));
                                return true;
                            } else {
                                ToastUtil.makeText(CategorySelectionView.this.getContext(), CategorySelectionView.this.getResources().getString(AppResources.StringRes.bookshelf__category_rename_view__name_exists), 0).show();
                                return false;
                            }
                        }
                    }).show();
                    return;
                }
                callback.onCategoryChosen((ShelfCategory) CategorySelectionView.this.categories.get(position));
            }
        });
        // Zero height with weight 1.0 lets the grid take all the height left below the title bar.
        addView(this.gridView, new LayoutParams(-1, 0, 1.0f));
    }

    /**
     * In category mode of the PageDrawableBase feature, read-only categories are left out;
     * otherwise every category from PageRange is offered.
     */
    private List<ShelfCategory> buildCategories() {
        List<ShelfCategory> result = new ArrayList();
        List<ShelfCategory> allCategories = PageRange.getInstance().getCategories();
        if (this.featureBook.isCategoryMode()) {
            for (ShelfCategory cat : allCategories) {
                if (!cat.isReadOnly()) {
                    result.add(cat);
                }
            }
        } else {
            result.addAll(allCategories);
        }
        // Drop the category that already holds all the items being moved
        for (ShelfCategory cat2 : result) {
            if (cat2.containsAllItems(this.featureCategory.getItems())) {
                // Leaving the loop right after the removal keeps the for-each iterator from
                // advancing over a changed list, which would throw
                // ConcurrentModificationException; at most one category is dropped.
                result.remove(cat2);
                break;
            }
        }
        return result;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Columns are recomputed only when the measured width changes, not on every measure pass.
        if (this.lastWidth != getMeasuredWidth()) {
            this.lastWidth = getMeasuredWidth();
            this.gridView.setNumColumns(GridLayoutUtils.columnsForScreen(getContext()));
        }
    }
}
