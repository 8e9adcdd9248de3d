/*
 * Keeps the note colours and their icons as two parallel arrays, so index i in colors matches
 * index i in iconIds. One lazily created instance restores the chosen colour from the reading
 * preferences and saves it again on every selection. A colour that is not in the palette maps to
 * index 0.
 */
package app.book.model;

import android.graphics.Color;

import com.duokan.reader.ReaderEnv;

import app.reader.core.util.DisplaySettings;
import app.reader.core.util.Strings;
import app.reader.res.AppResources.DrawableIds;

public class PageHandle {
    private static PageHandle instance;
    private final String prefKey = Strings.decode("");
    public int[] colors;
    private int selectedIndex;
    private int[] iconIds;
    private PageHandle() {
        // Starts from the display default; this is replaced only when the saved colour matches a
        // palette entry.
        selectedIndex = DisplaySettings.getDefaultIndex();
        colors = new int[] {
                Color.rgb(0xed, 0x6c, 0x00),
                Color.rgb(0x4e, 0xb0, 0x53),
                Color.rgb(0x30, 0x9f, 0xfe),
                Color.rgb(0xa1, 0x6d, 0xdb)
        };
        iconIds = new int[] {
                DrawableIds.reading__shared__note_icon_orange,
                DrawableIds.reading__shared__note_icon_green,
                DrawableIds.reading__shared__note_icon_blue,
                DrawableIds.reading__shared__note_icon_purple
        };
        // Restore the saved colour; an unknown value keeps the default index
        int selectedColor = ReaderEnv.get().getPrefInt(ReaderEnv.PrivatePref.READING, Strings.decode(""), colors[0]);
        for(int i = 0; i < colors.length; ++i) {
            if(selectedColor == colors[i]) {
                selectedIndex = i;
                break;
            }
        }
    }
    private void savePreference() {
        // Saves the colour value, not the index, which is why the constructor searches the palette
        // to restore the index.
        ReaderEnv.get().setPrefInt(ReaderEnv.PrivatePref.READING, Strings.decode(""), colors[selectedIndex]);
        ReaderEnv.get().commitPrefs();
    }
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PageHandle getInstance() {
        if(instance == null) {
            instance = new PageHandle();
        }
        return instance;
    }
    public void setSelectedIndex(int index) {
        // An out-of-range index falls back to 0 and is still saved.
        if(index < 0 || index >= colors.length) {
            index = 0;
        }
        selectedIndex = index;
        savePreference();
    }
    public int getSelectedColor() {
        return colors[selectedIndex];
    }
    /**
     * An unknown colour gets the first icon, because indexOfColor returns 0 when nothing matches.
     */
    public int getIconFor(int color) {
        return iconIds[indexOfColor(color)];
    }
    public int indexOfColor(int color) {
        for(int i = 0; i < colors.length; ++i) {
            if(color == colors[i]) {
                return i;
            }
        }
        return 0;
    }
    /**
     * Returns the colour unchanged when it is in the palette, otherwise the first palette colour.
     */
    public int validColor(int color) {
        for(int i = 0; i < colors.length; ++i) {
            if(color == colors[i]) {
                return color;
            }
        }
        return colors[0];
    }
    public int getColorIndex() {
        return selectedIndex;
    }
}
