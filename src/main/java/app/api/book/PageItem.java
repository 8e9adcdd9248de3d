package app.api.book;

/** A reward of the daily sign-in (PageLoadCallback): its name and its value (a count, as text). */
public class PageItem {
    private final String name;
    private final String value;

    /**
     * Both values are kept as given; value holds the count as text, not as a number.
     */
    public PageItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }
}
