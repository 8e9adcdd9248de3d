/*
 * Lists the purchased books of one category, grouped under its child categories, and supports
 * search by title, author or editor. SectionAdapter flattens the category into the books list in
 * child order. It maps each flat position back to a group and child index for BookItemViewBinder
 * and for edit-mode clicks. An inline BrowserAdapter receives the search query, filters that same
 * list and pushes the matches into SearchResultAdapter. setData runs last in the constructor
 * because it needs sectionAdapter to exist.
 */
package app.ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import framework.page.FeatureHost;
import app.cloud.books.BookItem;
import app.cloud.books.CategoryNode;
import app.bookshelf.explorer.BrowserAdapter;
import app.bookshelf.explorer.ShelfController;
import app.reader.ui.widget.mode.BookshelfMode;
import app.main.res.R;

public class PurchasedBookListView extends BaseBookView {

    private SearchResultAdapter searchAdapter;

    private SectionAdapter sectionAdapter;

    /**
     * Holds every book of the current category in group order. rebuildBooks replaces this list
     * rather than changing it, and both the filter and buildBookView index into it.
     */
    private List<BookItem> books = new ArrayList<>();

    private BookItemViewBinder itemBinder;

    public PurchasedBookListView(
            Context context,
            CategoryNode category,
            ShelfController controller,
            BookItemViewBinder itemBinder) {
        super(context, controller);
        header.setLeftTitle(category.getName());
        this.itemBinder = itemBinder;
        sectionAdapter = new SectionAdapter(getContext());
        searchAdapter = new SearchResultAdapter(context, controller);
        browserAdapter = new BrowserAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public void setFilter(String s) {
                // A null or empty query shows the search header instead of filtering. Any other
                // query, for example "abc", keeps the books whose title, author line or editor
                // line contains it, ignoring case, and hides the header.
                if (s != null && s.length() != 0) {
                    // Reads the field at call time, so the filter sees the list rebuilt by the
                    // latest setData.
                    List<BookItem> books = PurchasedBookListView.this.books;

                    List<BookItem> filtered = new LinkedList<>();
                    if (s != null && s.length() > 0) {
                        for (BookItem item : books) {
                            if (matchesQuery(item, s)) {
                                filtered.add(item);
                            }
                        }
                    }
                    searchAdapter.setResults(filtered, s);
                    PurchasedBookListView.this.hideHeader();
                } else {
                    PurchasedBookListView.this.showSearchHeader();
                }
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(int i, View view) {

            }

            @Override
            public boolean isSelectable(int i, View view) {
                return false;
            }
        };
        setAdapter(sectionAdapter);
        setSearchAdapter(searchAdapter);
        setData(category);
        listView.setPullDownRefreshEnabled(false);
    }

    /**
     * Checks the title first, then the author line, then the editor line, and returns true on the
     * first case-insensitive substring hit. Empty author or editor lines never match.
     */
    private boolean matchesQuery(BookItem book, String query) {
        String title = book.getTitle();
        if (title.toLowerCase().contains(query.toLowerCase())) {
            return true;
        } else { // 📌 判断两个作者
            String authorLine = book.getAuthorLine();
            if (!TextUtils.isEmpty(authorLine) && authorLine.toLowerCase().contains(query.toLowerCase())) {
                return true;
            } else {
                String editorLine = book.getEditorLine();
                if (!TextUtils.isEmpty(editorLine) && editorLine.toLowerCase().contains(query.toLowerCase())) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Only calls setAllUpdated(false) on the adapter; the books list is not rebuilt here.
     */
    public void refresh() {
        sectionAdapter.setAllUpdated(false);
    }

    @Override
    public void showSearchHeader() {
        super.showSearchHeader();
        // Disables pull-down refresh again after the base class shows the header, so it stays off
        // as the constructor set it.
        listView.setPullDownRefreshEnabled(false);
    }

    public void setData(CategoryNode data) {
        sectionAdapter.setData(data);
    }

    /**
     * Each child category forms one group, sized by its item count. Flat positions run across the
     * groups in the same order rebuildBooks fills books.
     */
    private class SectionAdapter extends BookshelfGroupAdapter {

        private CategoryNode category;

        SectionAdapter(Context context) {
            super(context);
        }

        @Override
        public View buildEmptyView(View convertView, ViewGroup parent) {
            return LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__shared__empty_view, parent, false);
        }

        @Override
        protected BookItem getBookAt(int groupIdx) {
            assert false;
            return null;
        }

        @Override
        protected View buildBookView(final int position, View convertView, ViewGroup parent) {
            BookItem book = books.get(position);
            // Subtracts each group's size until the position fits. With group sizes 3 and 2,
            // position 4 drops to 1 after group 0 and lands in group 1 as child 1. With no child
            // categories the loop never runs, so the result is group 0 and the unchanged position.
            int groupIdx = 0;
            int leftChild = position;
            for (int i = 0; i < getVisibleBookCount(); i++) {
                int itemType = getItemType(i);
                if (leftChild >= 0 && leftChild < itemType) {
                    groupIdx = i;
                    break;
                }
                leftChild -= itemType;
            }
            View itemView = itemBinder.createBookItemView(book, convertView, parent, this, groupIdx, leftChild);

            // These final copies are needed because groupIdx and leftChild are reassigned above,
            // so the listeners cannot capture them directly.
            final int finalGroupIdx = groupIdx;
            final int finalLeftChild = leftChild;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap toggles the check state; otherwise it passes the book to
                    // BookshelfContract.
                    if (getMode() == BookshelfMode.Edit) {
                        PurchasedBookListView.this.onItemClick(finalGroupIdx, finalLeftChild);
                    } else {
                        FeatureHost.from(getContext()).queryFeature(BookshelfContract.class)
                                .addItem(book);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PurchasedBookListView.this.onItemLongClick(finalGroupIdx, finalLeftChild);
                    // Returning true consumes the long press.
                    return true;
                }
            });

            return itemView;
        }

        @Override
        protected Object getBookItem(int groupIdx) {
            // Indexes the flat books list directly.
            return books.get(groupIdx);
        }

        @Override
        protected View buildUpdateBookView(int groupIdx, View convertView, ViewGroup parent) {
            assert false;
            return null;
        }

        @Override
        protected View buildGiftBookView(int groupIdx, View convertView, ViewGroup parent) {
            assert false;
            return null;
        }

        @Override
        protected BookItem getGiftBookAt(int groupIdx) {
            assert false;
            return null;
        }

        @Override
        protected void clear() {

        }

        @Override
        protected boolean isGroupCheckable(int groupIdx) {
            return true;
        }

        @Override
        protected View buildUpdateGroupView(View convertView, ViewGroup parent) {
            assert false;
            return null;
        }

        @Override
        protected View buildItemView(int groupIdx, View convertView, ViewGroup parent) {
            // Reuses the header row when one is given. Group 0 hides its top line with INVISIBLE,
            // which keeps the line's space, while later groups show it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__purchased_second_category_group_title_view, parent, false);
            }
            if (groupIdx == 0) {
                convertView.findViewById(R.id.bookshelf__purchased_second_category_group_title_view__first_line).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.bookshelf__purchased_second_category_group_title_view__first_line).setVisibility(View.VISIBLE);
            }
            TextView title = (TextView) convertView.findViewById(R.id.bookshelf__purchased_second_category_group_title_view__title);
            title.setText(category.getChild(groupIdx).getName());
            return convertView;
        }

        @Override
        protected int getItemType(int groupIdx) {
            // Gives the item count of that child category, or 0 before any category is set.
            return category == null ? 0 : category.getChild(groupIdx).itemCount();
        }

        @Override
        public List<BookItem> getUpdateBooks() {
            return null;
        }

        @Override
        protected List<BookItem> getGiftBooks() {
            return null;
        }

        @Override
        protected int getGiftCount() {
            return 0;
        }

        @Override
        protected void onGroupChanged(int groupIdx) {

        }

        @Override
        protected int getRegularBookCount() {
            return books.size();
        }

        @Override
        protected int getUpdateCount() {
            return 0;
        }

        @Override
        protected int getVisibleBookCount() {
            // Gives the group count, which equals the child category count, or 0 before setData.
            return category == null ? 0 : category.childCount();
        }

        @Override
        protected boolean isUpdating() {
            return false;
        }

        public void setData(CategoryNode category) {
            this.category = category;
            rebuildBooks();
            this.setAllUpdated(false);
        }

        public void rebuildBooks() {
            // Without a category, the previous list stays in place.
            if (category == null) {
                return;
            }
            List<BookItem> books = new ArrayList<>();
            // A category without children contributes its own items. Otherwise only the children's
            // items are gathered, in child order, which matches the group order buildBookView
            // assumes. Each item must be a BookItem, or the cast throws ClassCastException.
            if (category.childCount() < 1) {
                for (int j = 0; j < category.itemCount(); j++) {
                    Object item = category.getItem(j);
                    books.add((BookItem) item);
                }
            } else {
                for (CategoryNode categoryNode : category.getChildren()) {
                    for (int k = 0; k < categoryNode.itemCount(); k++) {
                        Object item = categoryNode.getItem(k);
                        books.add((BookItem) item);
                    }
                }
            }
            // Assigns the finished list in one step rather than filling the field in place.
            PurchasedBookListView.this.books = books;
        }
    }
}
