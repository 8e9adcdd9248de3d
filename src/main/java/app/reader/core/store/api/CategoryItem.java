package app.reader.core.store.api;

/**
 * A store category: its id and label.
 */
public class CategoryItem extends Item {
    /**
     * Both start empty, never null.
     */
    public String mCategoryId = "";
    public String mLabel = "";
}
