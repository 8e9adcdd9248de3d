package app.privacy.storage.io;

/**
 * A run of bytes in a cache's data file: its key in the page table, where it starts, how long it
 * is and its place among the pages of an entry.
 */
class Page {
    public final String fileName;
    public final long offset;
    public final long length;
    /**
     * The index is the only mutable field, set after construction, and it starts at 0.
     */
    public int index = 0;

    public Page(String fileName, long offset, long length) {
        this.fileName = fileName;
        this.offset = offset;
        this.length = length;
    }
}
