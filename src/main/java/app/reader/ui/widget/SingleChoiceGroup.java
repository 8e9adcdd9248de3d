package app.reader.ui.widget;

import app.reader.core.ui.widget.SelectableItem;

/**
 * Keeps one item of a group checked: when an item is checked, the one checked before is unchecked.
 */
public class SingleChoiceGroup implements SelectableItem.CheckedListener {
    private SelectableItem checked;

    @Override
    public void onSelectionChanged(SelectableItem item, boolean isChecked) {
        // An uncheck forgets the item only if it was the checked one.
        if (!isChecked) {
            if (item == checked) {
                checked = null;
            }
            return;
        }
        SelectableItem previous = checked;
        // Set before the old item is unchecked, so an uncheck it reports back does not clear the
        // new choice.
        checked = item;
        if (previous != null && previous != item) {
            previous.setChecked(false);
        }
    }
}
