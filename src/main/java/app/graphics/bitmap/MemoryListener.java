package app.graphics.bitmap;

/**
 * Told when bitmaps can't be had for lack of memory, so that it can drop what it holds.
 */
public interface MemoryListener {

    /**
     * Only one level exists: listeners hear it when memory ran out.
     */
    enum MemoryLevel {
        OutOfMemory
    }

    void onMemoryLevel(MemoryLevel level);
}
