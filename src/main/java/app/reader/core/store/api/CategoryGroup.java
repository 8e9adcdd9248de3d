package app.reader.core.store.api;

/**
 * A category as the store presents it: with its sub-categories, a description, a cover, some of
 * its books' titles and how many books it holds.
 */
public class CategoryGroup extends CategoryItem {
    /**
     * Sub-categories of the same kind, so categories form a tree; a leaf has an empty array.
     */
    public CategoryGroup[] mChildCategoryInfos = new CategoryGroup[0];
    public String mDescription = "";
    public String mCoverUri = "";
    public String mBookTitles = "";
    public int mBookCount = 0;
    public String mImage = "";
}
