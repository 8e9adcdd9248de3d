package fi.norvotra.curl;

import android.graphics.Bitmap;

/**
 * What the curl view asks of the reader: the pages around an anchor and their bitmaps, and what it
 * tells it: a frame drawn, a surface changed, a page flipped and the flip over.
 */
public interface PageProvider {
    /** The anchor of the page after the given one; its drawable is null where there is none. */
    CurlAnchor nextPageAnchor(CurlAnchor anchor);

    /** The anchor of the page before the given one; its drawable is null where there is none. */
    CurlAnchor prevPageAnchor(CurlAnchor anchor);

    /**
     * A null or recycled bitmap leaves that face of the mesh undrawn.
     */
    Bitmap getPageBitmap(CurlAnchor anchor);

    /** What shows where a page has nothing behind it. */
    Bitmap getBackgroundBitmap();

    /** A drag or a smooth turn ended in a flip to the page in this direction. */
    void flipPage(CurlDirection direction);

    /** A curl ended, flipped or fallen back. */
    void afterFlip(boolean isRemote);

    void afterDrawFrame();

    void afterSurfaceChanged();

    void onPageSizeChanged(int width, int height);
}
