/*
 * A list that reports itself refreshing while a CheckableGroupAdapter loads, and finds which rows
 * show in its viewport.
 */
package app.common.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.reader.main.ui.adapter.CheckableGroupAdapter;
import app.reader.ui.widget.LoadState;

/**
 * A list that a pull past its top refreshes: it is refreshing while its adapter loads.
 */
public class PullRefreshLayout extends LoadState {

    public enum RefreshState {
        IDLE, REFRESHING
    }

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public RefreshState getPullRefreshState() {
        // Only a CheckableGroupAdapter whose load state is not IDLE means refreshing; any other
        // adapter gives IDLE.
        return getAdapter() instanceof CheckableGroupAdapter && ((CheckableGroupAdapter) getAdapter()).getLoadState() != LoadState.Phase.IDLE
                ? RefreshState.REFRESHING : RefreshState.IDLE;
    }

    /** The rows that show in the list's viewport. */
    public int[] getVisibleItemIndices() {
        List<Integer> visible = new ArrayList<>();
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int i = 0; i < getItemCount(); i++) {
            android.view.View row = getItemView(i);
            // A row counts if any part overlaps the viewport: with scroll 100 and height 500, a
            // row spanning 80–120 counts and one at 600–650 does not; rows with no view are
            // skipped.
            if (row != null && row.getBottom() > top && row.getTop() < bottom) {
                visible.add(i);
            }
        }
        int[] indices = new int[visible.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = visible.get(i);
        }
        return indices;
    }
}
