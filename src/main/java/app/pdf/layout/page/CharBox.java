package app.pdf.layout.page;

import android.graphics.Bitmap;

/**
 * A media element of a page (audio or video): its title, its sources and their posters.
 */
public abstract class CharBox {

    public abstract String getTitle();

    public abstract StreamResource[] getSources();

    /**
     * Returns bitmaps of the sources' posters.
     */
    public abstract Bitmap[] getPosters();

    public abstract boolean isVideo();

    public abstract boolean isAudio();
}
