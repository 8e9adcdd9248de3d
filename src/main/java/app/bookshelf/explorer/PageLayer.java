package app.bookshelf.explorer;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;

/** The "new category" row of a shelf shown as a list (the grid's is {@link AddBookView}): the add mark and its name. */
public class PageLayer extends LinearLayout {
    public PageLayer(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding of 15dp at the sides and half that above and below, as the rows of DownloadStore
        // have.
        int padding = DisplayUtils.dp(context, 15);
        setPadding(padding, padding / 2, padding, padding / 2);
        ImageView mark = new ImageView(context);
        mark.setImageResource(AppResources.DrawableIds.bookshelf__add_book_view_bg);
        addView(mark);
        TextView name = new TextView(context);
        name.setText(AppResources.StringRes.bookshelf__modify_book_category_view__create_new_group);
        // Left padding only, to part the name from the mark.
        name.setPadding(padding, 0, 0, 0);
        addView(name);
    }
}
