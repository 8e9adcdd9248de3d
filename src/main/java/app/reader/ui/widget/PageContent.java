/*
 * Keeps one selection among PageRange cells. Checking a cell makes it the selected one, records it
 * in the item list if it is new, and unchecks every other checked item. Unchecking the selected
 * cell clears the selection.
 */
package app.reader.ui.widget;

import com.duokan.reader.ui.general.CheckableItem;

import java.util.LinkedList;

public class PageContent<T> implements PageRange.CheckListener {
    private LinkedList<CheckableItem<T>> items = new LinkedList<CheckableItem<T>>();
    private PageRange selected;

    @Override
    public void onCheckedChanged(PageRange cell, boolean checked) {
        if (checked) {
            this.selected = cell;
            if (!items.contains(cell)) {
                // Stored through a cast, so the cell must also be a CheckableItem.
                items.add((CheckableItem<T>) cell);
            }
            // 单选
            for (PageRange item : (LinkedList<PageRange>) (LinkedList) items) {
                if (item != cell && item.isChecked()) {
                    item.setChecked(false);
                }
            }
        } else {
            if (cell == this.selected) {
                this.selected = null;
            }
        }
    }
}
