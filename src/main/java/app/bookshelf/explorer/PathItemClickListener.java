/*
 * Forwards a tap on a gallery segment to the gallery's listener with the cumulative path held in
 * the view's tag, doing nothing when no listener is set.
 */
package app.bookshelf.explorer;

import android.view.View;

class PathItemClickListener implements View.OnClickListener {
    final PathGalleryView gallery;

    PathItemClickListener(PathGalleryView gallery) {
        this.gallery = gallery;
    }

    public void onClick(View v) {
        if (this.gallery.listener != null) {
            this.gallery.listener.onPathSelected((String) v.getTag());
        }
    }
}
