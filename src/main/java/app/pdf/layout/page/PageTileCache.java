package app.pdf.layout.page;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rendered page tiles of a document, oldest first, kept under a byte budget.
 */
public class PageTileCache {
    private final LinkedHashMap<String, Bitmap> tiles = new LinkedHashMap<>(16, 0.75f, true);
    private long maxBytes = Long.MAX_VALUE;

    /**
     * Sets the budget and drops the oldest tiles until the rest fit in it.
     */
    public synchronized void setMaxBytes(int bytes) {
        maxBytes = Math.max(0, bytes);
        long total = 0;
        for (Bitmap bitmap : tiles.values()) total += bitmap.getByteCount();
        Iterator<Map.Entry<String, Bitmap>> it = tiles.entrySet().iterator();
        while (total > maxBytes && it.hasNext()) {
            Bitmap bitmap = it.next().getValue();
            total -= bitmap.getByteCount();
            bitmap.recycle();
            it.remove();
        }
    }

    public synchronized void clear() {
        for (Bitmap bitmap : tiles.values()) bitmap.recycle();
        tiles.clear();
    }

    public synchronized void close() {
        clear();
    }
}
