package app.api.book;

/**
 * The key of a book's content as the store hands it out: its scheme (type), the key, and the
 * data that the key is used with.
 */
public class PageEntry {
    /**
     * Every field has a non-null default, so an unfilled entry is enabled and empty.
     */
    public int type = 0;
    public byte[] key = new byte[0];
    public byte[] data = new byte[0];
    public long time = 0;
    public boolean enabled = true;
}
