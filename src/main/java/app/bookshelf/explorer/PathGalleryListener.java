/*
 * Callback through which a path gallery reports the cumulative path of a tapped segment.
 */
package app.bookshelf.explorer;

public interface PathGalleryListener {
    void onPathSelected(String str);
}
