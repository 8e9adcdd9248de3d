/*
 * Builds the notes' summary screen as a white vertical column: a title bar as tall as its content
 * on top, and a load-state list under it. Callers fill and drive both through the two getters.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import app.reader.res.AppResources.StringRes;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TitleBar;

/** The reading notes' summary: a title over the list of the books that have notes. */
public class NoteSummaryPanel extends LinearLayout {
    private final TitleBar headerView;
    private final LoadState listView;

    public NoteSummaryPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        headerView = new TitleBar(context);
        headerView.setLeftTitle(StringRes.personal__reading_notes_view__title);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new LoadState(context);
        // Height 0 with weight 1 makes the list take all the height the title bar leaves, so the
        // title stays in place above it.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    public TitleBar getHeaderView() {
        return headerView;
    }

    public LoadState getNoteSummaryListView() {
        return listView;
    }
}
