package app.cloud.books;

/** An item that a list shows by its title. */
public interface TitledItem {
    /**
     * The text a list shows for the item.
     */
    String getTitle();
}
