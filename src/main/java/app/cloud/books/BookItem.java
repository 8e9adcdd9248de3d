package app.cloud.books;

/** A book the user has in the cloud: by its store id, with its title, authors, cover and labels. */
public abstract class BookItem implements TitledItem {
    public abstract String getBookUuid();

    public abstract String[] getAuthors();

    public abstract String getCoverUri();

    /** The store's labels of the book (each a path of category names), or null. */
    public abstract String[][] getLabels();

    /** The book's editors; none unless the cloud lists them. */
    public String[] getEditors() {
        return new String[0];
    }

    public String getAuthorLine() {
        return String.join(",", getAuthors());
    }

    public String getEditorLine() {
        return String.join(",", getEditors());
    }
}
