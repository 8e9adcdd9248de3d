package app.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.cloud.books.BookItem;

/**
 * One sort order of the bought books' list: it orders the books it is given ({@code sortAndApply})
 * and lays them out in groups, each a title row ({@code newGroupView}, none where null) over its
 * books' rows.
 */
public abstract class PageLayer {

    /** The groups. */
    public abstract int getCount();

    /** The books of all groups. */
    public abstract int getSourceCount();

    /** The books of a group. */
    public abstract int getItemViewType(int group);

    /** The row of a book, by its index among all the books. */
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Null where the group has no title row; its books' rows then start without one.
     */
    public abstract View newGroupView(int group, View convertView, ViewGroup parent);

    public abstract Object getItem(int position);

    /** Orders the books off the main thread, keeps them and runs refreshTask on it. */
    public abstract void sortAndApply(List<BookItem> books, List<BookItem> selected, List<BookItem> editable, Runnable refreshTask);

    /**
     * The three methods below are hooks that a subclass may override. By default they pass
     * straight to the abstract methods.
     */
    public View getGroupView(int group, View convertView, ViewGroup parent) {
        return newGroupView(group, convertView, parent);
    }

    public int getGroupType(int group) {
        return getItemViewType(group);
    }

    /**
     * Counts books only, not title rows. A layer whose rows are all titles gives 0 here.
     */
    public int getTotalCount() {
        return getSourceCount();
    }
}
