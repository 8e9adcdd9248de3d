package app.pdf.layout.page;

/**
 * The image that a page item shows: its path in the book, its size and its titles.
 */
public abstract class PageEntry {

    public abstract String getImagePath();

    public abstract int getImageWidth();

    public abstract int getImageHeight();

    public abstract String getMainTitle();

    public abstract String getSubTitle();
}
