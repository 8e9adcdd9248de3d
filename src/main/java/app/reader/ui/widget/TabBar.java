/*
 * Keeps one child of a horizontal row selected. Each child added gets a click handler that calls
 * selectTab with its index. selectTab moves the selected state from the old child to the new one
 * between the tab listener's preselect and selected calls. It then posts the selection-change
 * callback, so that callback runs after the current event has finished.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.reader.common.ui.SelectionSource;

/**
 * A row of tabs (its children), one selected at a time; a tap selects a tab and, once the tap is
 * done, the listener hears it.
 */
public class TabBar extends LinearLayout implements SelectionSource {
    /**
     * -1 means no tab is selected yet, which selectTab treats as having no old child.
     */
    private int selectedIndex = -1;
    private SelectionChangeListener listener = null;
    private TabSelectionListener tabListener = null;

    /** Hears a tab about to be selected and selected (the indices of the old and new tab). */
    public interface TabSelectionListener {
        void onTabPreselect(int currentTab, int nextTab, boolean selfProvoked);

        void onTabSelected(int currentTab, int nextTab, boolean selfProvoked);
    }

    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The index is fixed when the child is added, so a tab's click always selects the position
        // it had at that moment.
        final int index = indexOfChild(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(index);
            }
        });
    }

    public void selectTab(int index) {
        // Reselecting the current tab, or an index outside 0..childCount-1, does nothing, so no
        // listener hears it.
        if (index == selectedIndex || index < 0 || index >= getChildCount()) {
            return;
        }
        final View old = selectedIndex < 0 ? null : getChildAt(selectedIndex);
        final View now = getChildAt(index);
        final int oldIndex = selectedIndex;
        if (tabListener != null) {
            tabListener.onTabPreselect(oldIndex, index, true);
        }
        if (old != null) {
            old.setSelected(false);
        }
        now.setSelected(true);
        selectedIndex = index;
        if (tabListener != null) {
            tabListener.onTabSelected(oldIndex, index, true);
        }
        if (listener != null) {
            // Posted to the view's message queue, so this listener hears the change only after
            // selectTab and the click have returned; old is null for the first selection.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSelectionChanged(TabBar.this, old, now, true);
                }
            });
        }
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void addTab(View tab) {
        // Width 0 with weight 1 gives every tab an equal share of the row.
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public int getTabCount() {
        return getChildCount();
    }

    public void setSelectionChangeListener(TabSelectionListener listener) {
        tabListener = listener;
    }

    public void setOnDelayedSelectionChangeListener(SelectionChangeListener listener) {
        this.listener = listener;
    }
}
