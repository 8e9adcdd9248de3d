package app.book.model;

/** The notes' highlight colours: a note's stored colour made one that can be drawn. */
public class NoteColorPalette {
    /** The highlight of a note that keeps no colour. */
    public static final int DEFAULT_COLOR = 0xFFFFD75E;
    private static final NoteColorPalette instance = new NoteColorPalette();

    public static NoteColorPalette getInstance() {
        return instance;
    }

    /** The colour opaque (a stored colour may leave out its alpha); no colour is the default one. */
    public int validColor(int color) {
        // Only 0 takes the default. 0x00FF0000 keeps its red and becomes 0xFFFF0000, and
        // 0xFF000000 (opaque black) stays black.
        return (color & 0xFFFFFF) == 0 && (color >>> 24) == 0 ? DEFAULT_COLOR : color | 0xFF000000;
    }

    private int colorIndex = app.reader.core.util.DisplaySettings.getDefaultIndex();

    /** The index (0 to 3) of the highlight colour the reader picked last. */
    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * The index is kept unchecked. getSelectedColor reads it as an array index, so it must stay 0
     * to 3.
     */
    public void setColorIndex(int index) {
        colorIndex = index;
    }

    /** The four highlight colours, in the order of their indices. */
    private static final int[] COLORS = {0xFFFFB74D, 0xFF81C784, 0xFF64B5F6, 0xFFBA68C8};

    /** The colour of the index picked last. */
    public int getSelectedColor() {
        return COLORS[colorIndex];
    }

    /** The index of one of the four colours; -1 for another colour. */
    public int indexOfColor(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            // Both sides are made opaque first, so a colour stored without alpha still matches its
            // entry.
            if (COLORS[i] == validColor(color)) {
                return i;
            }
        }
        return -1;
    }
}
