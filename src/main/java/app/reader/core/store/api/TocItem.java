package app.reader.core.store.api;

/**
 * An entry of a store book's table of contents, with a line of preview and its sub-entries.
 */
public class TocItem {
    public String mTitle = "";
    public String mPreview = "";
    /**
     * Empty, never null, for an entry with no sub-entries.
     */
    public TocItem[] mChildToc = new TocItem[0];
}
