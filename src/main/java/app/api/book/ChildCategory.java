/*
 * Holds a sub-category's id and label, both fixed when built; it keeps no link back to its parent
 * category.
 */
package app.api.book;

/**
 * A sub-category of a book category.
 */
public class ChildCategory {
    private final long categoryId;
    private final String label;

    public ChildCategory(long categoryId, String label) {
        this.categoryId = categoryId;
        this.label = label;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getLabel() {
        return label;
    }
}
