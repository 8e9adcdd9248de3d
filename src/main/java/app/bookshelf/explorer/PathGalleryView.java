/*
 * Shows a path as a horizontal row of tappable segments. setPath splits the path into title and
 * cumulative-path pairs with parseItems, then rebuildViews turns each pair into a TextButton
 * tagged with its cumulative path and clicked through PathItemClickListener. After layout the row
 * scrolls to its end so the deepest segment shows.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.reader.core.util.Strings;
import app.reader.ui.widget.TextButton;
import app.reader.res.AppResources;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ScrollContainer;

public class PathGalleryView extends ScrollContainer {
    private String path;
    /**
     * Package-visible so PathItemClickListener can read it; while null, taps are ignored.
     */
    PathGalleryListener listener;
    private ArrayList<Pair<String, String>> items;

    public PathGalleryView(Context c) {
        super(c);
        setThumbEnabled(false);
        setOrientation(LinearLayout.HORIZONTAL);
        this.items = new ArrayList();
    }

    private void rebuildViews() {
        removeAllViews();
        int padding = DisplayUtils.dipToPx(getContext(), 12.0f);
        int mColor = getResources().getColor(AppResources.ColorRes.general__shared__333333);
        for (int i = 0; i < this.items.size(); i++) {
            Pair<String, String> item = this.items.get(i);
            TextButton txtSeg = new TextButton(getContext());
            txtSeg.setText((CharSequence) item.first);
            txtSeg.setTag(item.second);
            txtSeg.setTextColor(mColor);
            // 17 is Gravity.CENTER; the size unit 0 below is pixels, matching the dimension read
            // in pixels.
            txtSeg.setGravity(17);
            txtSeg.setTextSize(0, getResources().getDimension(AppResources.DimenIds.general_font__shared__b));
            txtSeg.setPadding(padding, padding, 0, padding);
            bindItemClick(txtSeg);
            // Every segment but the last gets the separator drawable on its right.
            if (i != this.items.size() - 1) {
                txtSeg.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(AppResources.DrawableIds.bookshelf__path_gallery_item_bg), null);
                txtSeg.setCompoundDrawablePadding(padding);
            }
            addView(txtSeg, new LinearLayout.LayoutParams(-2, -2));
        }
        // Scroll to the end so the deepest path segment is visible
        DisplayUtils.runAfterLayout((View) this, new Runnable() {
            public void run() {
                PathGalleryView.this.smoothScrollTo(PathGalleryView.this.getContentWidth() - PathGalleryView.this.getWidth(), 0, 0, null, null);
            }
        });
    }

    private void parseItems() {
        // On a null or empty path the previous items are kept, so the row redraws the former
        // segments.
        if (!TextUtils.isEmpty(this.path)) {
            this.items.clear();
            int start = 0;
            while (true) {
                int pos = this.path.indexOf(Strings.decode(""), start);
                if (pos < 0) {
                    break;
                }
                String itemPath;
                String title;
                // Each separator ends a segment titled by the text since the previous one, whose
                // path is the prefix up to but not including this separator; a separator at the
                // start or two in a row give an item from decoded fallback strings.
                if (start != pos) {
                    title = this.path.substring(start, pos);
                    itemPath = this.path.substring(0, pos);
                } else {
                    title = Strings.decode("");
                    itemPath = Strings.decode("");
                }
                this.items.add(new Pair(title, itemPath));
                start = pos + 1;
            }
            // Text after the last separator becomes the final segment targeting the whole path.
            // With segments a, b, c the items are (a, a), (b, a+sep+b), (c, whole path).
            if (start < this.path.length()) {
                this.items.add(new Pair(this.path.substring(start), this.path));
            }
        }
    }

    private void bindItemClick(View item) {
        item.setOnClickListener(new PathItemClickListener(this));
    }

    public void setPath(String path) {
        this.path = path;
        parseItems();
        rebuildViews();
    }

    public void setPathGalleryListener(PathGalleryListener listener) {
        this.listener = listener;
    }
}
