package app.reader.core.store.api;

/**
 * A store book as an author's page shows it: the brief and the book's introduction.
 */
public class Book extends BookBrief {
    /**
     * Empty until set, never null at start.
     */
    public String mIntro = "";

    public String getIntro() {
        return mIntro;
    }
}
