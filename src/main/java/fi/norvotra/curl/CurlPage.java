package fi.norvotra.curl;

import android.graphics.Bitmap;

/**
 * The bitmaps of a page that a curl mesh draws: its front, its back and what shows behind the back
 * where the page has none; with a colour scale for night and sepia themes.
 */
public class CurlPage {
    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;
    public static final int SIDE_BACK_BACKGROUND = 3;
    public static final int SIDE_BOTH = 4;

    private Bitmap front = null;
    private Bitmap back = null;
    private Bitmap backBackground = null;
    private final float[] colorScale = { 1f, 1f, 1f };
    private boolean changed = false;

    /** Sets the bitmap of one side (SIDE_FRONT, SIDE_BACK, SIDE_BACK_BACKGROUND) or of both faces (SIDE_BOTH). */
    public void setBitmap(Bitmap bitmap, int side) {
        switch (side) {
            case SIDE_FRONT:
                front = bitmap;
                break;
            case SIDE_BACK:
                back = bitmap;
                break;
            case SIDE_BACK_BACKGROUND:
                backBackground = bitmap;
                break;
            case SIDE_BOTH:
                front = bitmap;
                back = bitmap;
                break;
            // An unknown side changes nothing and leaves the changed mark as it was.
            default:
                return;
        }
        changed = true;
    }

    public Bitmap getFront() {
        return front;
    }

    /** The back of the page: its own bitmap, else what shows behind it. */
    public Bitmap getBack() {
        // Falls back to the background when the page has no back of its own.
        return back != null ? back : backBackground;
    }

    /**
     * Multiplies red, green and blue in the shader; 1, 1, 1 leaves the colours as they are. It is
     * read every frame, so it sets no changed mark.
     */
    public void setColorScale(float r, float g, float b) {
        colorScale[0] = r;
        colorScale[1] = g;
        colorScale[2] = b;
    }

    public float[] getColorScale() {
        return colorScale;
    }

    /** Whether the bitmaps changed since the textures were last loaded; clears the mark. */
    boolean takeChanged() {
        // Read and cleared together, so one change triggers one texture load.
        final boolean was = changed;
        changed = false;
        return was;
    }

    /** Forgets the bitmaps (they belong to the provider's cache, which recycles them). */
    public void reset() {
        front = null;
        back = null;
        backBackground = null;
        colorScale[0] = colorScale[1] = colorScale[2] = 1f;
        // Marked changed so the mesh drops the textures of the forgotten bitmaps at its next
        // frame.
        changed = true;
    }

    public void recycle() {
        reset();
    }
}
