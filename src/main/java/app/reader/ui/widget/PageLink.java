/*
 * Exposes the title, subtitle, search input, cover and container views of a page link, plus a
 * refresh call.
 */
package app.reader.ui.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public interface PageLink {
    TextView getTitleView();

    EditText getSearchInput();

    TextView getSubtitleView();

    View getCoverView();

    View getContainerView();

    void refresh();

}
