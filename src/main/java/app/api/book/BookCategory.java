/*
 * Holds a category's id and label, both fixed when built, with a list of sub-categories that
 * starts empty.
 */
package app.api.book;

import java.util.ArrayList;
import java.util.List;

/**
 * A book category with its sub-categories.
 */
public class BookCategory {
    private final long categoryId;
    private final String label;
    private final List<ChildCategory> children = new ArrayList<>();

    public BookCategory(long categoryId, String label) {
        this.categoryId = categoryId;
        this.label = label;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the field itself, not a copy, so callers add sub-categories through it.
     */
    public List<ChildCategory> getChildBookCategories() {
        return children;
    }
}
