package app.reader.core.store.api;

/**
 * A category of a store book, with its sub-categories.
 */
public class CategoryInfo extends CategoryItem {
    /**
     * Sub-categories of the same kind; empty for a leaf.
     */
    public CategoryInfo[] mChildCategoryInfos = new CategoryInfo[0];
}
