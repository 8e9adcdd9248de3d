/*
 * Tracks checked state for a grouped list adapter, keyed by group position and then child
 * position, and maps those pairs to flat item indexes for getItem. Single and group setters share
 * setCheckedInternal, which creates the map lazily and, under Radio selection, clears it before
 * storing so one entry remains. Bulk setters pass the refresh flag only on their last step to
 * limit refreshes. Subclasses narrow what can be checked through isGroupCheckable and
 * canCheckGroup, and every read and count skips groups that are not checkable.
 */
package app.bookshelf.explorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.reader.ui.widget.ListViewAdapter;
import app.books.reader.ui.widget.selection.Selectable;
import app.reader.ui.widget.mode.BookshelfMode;
import app.books.reader.ui.widget.selection.SelectionType;

public abstract class SelectableListAdapter extends ListViewAdapter implements Selectable {
    private BookshelfMode mode = BookshelfMode.Normal;
    /**
     * Null until the first check; a child with no entry reads as unchecked, as does one stored as
     * false.
     */
    private Map<Integer, Map<Integer, Boolean>> checkStates;
    private SelectionType selectionType = SelectionType.Multiple;

    /**
     * Delegates to the base adapter's section item count, so groups are sections.
     */
    protected int getChildCount(int i) {
        return getSectionItemCount(i);
    }

    /** A group's child among all the items: the children of the groups before it come first. */
    @Override
    public int getItemIndex(int groupPosition, int childPosition) {
        // With groups of 3 and 2 children, group 2 child 1 gives 3 + 2 + 1 = 6.
        int index = childPosition;
        for (int i = 0; i < groupPosition; i++) {
            index += getChildCount(i);
        }
        return index;
    }

    private void setCheckedInternal(int groupPosition, int childPosition, boolean value, boolean update) {
        if (this.checkStates == null) {
            this.checkStates = new HashMap();
        }
        if (this.selectionType == SelectionType.Radio) {
            this.checkStates.clear();
        }
        Map<Integer, Boolean> mapChecks;
        // An existing child map is updated in place; the put below matters only for a newly
        // created map.
        if (this.checkStates.containsKey(Integer.valueOf(groupPosition))) {
            mapChecks = (Map) this.checkStates.get(Integer.valueOf(groupPosition));
        } else {
            mapChecks = new HashMap();
        }
        mapChecks.put(Integer.valueOf(childPosition), Boolean.valueOf(value));
        this.checkStates.put(Integer.valueOf(groupPosition), mapChecks);
        if (update) {
            notifyItemsChanged();
        }
    }

    public void setChildChecked(int groupPosition, int childPosition, boolean value) {
        if (isGroupCheckable(groupPosition)) {
            setCheckedInternal(groupPosition, childPosition, value, true);
        }
    }

    protected void setGroupChecked(int groupPosition, boolean value, boolean update) {
        if (canCheckGroup(groupPosition)) {
            if (this.checkStates == null) {
                this.checkStates = new HashMap();
            }
            if (this.selectionType == SelectionType.Radio) {
                this.checkStates.clear();
            }
            int childCount = getChildCount(groupPosition);
            for (int i = 0; i < childCount; i++) {
                // Only the last child's call may notify, so a whole group causes at most one
                // refresh.
                setCheckedInternal(groupPosition, i, value, i == childCount + -1 && update);
            }
        }
    }

    public void setMode(BookshelfMode editMode) {
        this.mode = editMode;
        // Returning to Normal drops every check while other modes keep them; the view is refreshed
        // either way.
        if (this.mode == BookshelfMode.Normal && this.checkStates != null) {
            this.checkStates.clear();
        }
        notifyItemsChanged();
    }

    @Override
    public boolean isChildChecked(int groupPosition, int childPosition) {
        if (!isGroupCheckable(groupPosition)) {
            return false;
        }
        // A missing map, group or child entry all read as unchecked.
        if (this.checkStates == null || !this.checkStates.containsKey(Integer.valueOf(groupPosition)) || !((Map) this.checkStates.get(Integer.valueOf(groupPosition))).containsKey(Integer.valueOf(childPosition))) {
            return false;
        }
        return ((Boolean) ((Map) this.checkStates.get(Integer.valueOf(groupPosition))).get(Integer.valueOf(childPosition))).booleanValue();
    }

    protected boolean isGroupCheckable(int groupPosition) {
        return true;
    }

    public boolean canCheckGroup(int groupPosition) {
        return true;
    }

    protected int getGroupCount() {
        return getSectionCount();
    }

    public int countChecked() {
        if (this.checkStates == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            if (isGroupCheckable(i)) {
                for (int j = 0; j < getChildCount(i); j++) {
                    if (isChildChecked(i, j)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public BookshelfMode getMode() {
        return this.mode;
    }

    public void checkAll() {
        // Radio selection holds a single checked child, so bulk checking and unchecking do nothing
        // there.
        if (this.selectionType != SelectionType.Radio) {
            int groupCount = getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                if (isGroupCheckable(i)) {
                    setGroupChecked(i, true, i == groupCount + -1);
                }
            }
        }
    }

    public void uncheckAll() {
        if (this.selectionType != SelectionType.Radio) {
            int groupCount = getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                if (isGroupCheckable(i)) {
                    setGroupChecked(i, false, i == groupCount + -1);
                }
            }
        }
    }

    public List<Object> getCheckedItems() {
        List<Object> result = new ArrayList();
        if (this.checkStates == null) {
            return result;
        }
        for (int i = 0; i < getGroupCount(); i++) {
            if (isGroupCheckable(i)) {
                for (int j = 0; j < getChildCount(i); j++) {
                    if (isChildChecked(i, j)) {
                        // Group and child map to the flat index used by getItem, so results come
                        // in group then child order.
                        result.add(getItem(getItemIndex(i, j)));
                    }
                }
            }
        }
        return result;
    }
}
