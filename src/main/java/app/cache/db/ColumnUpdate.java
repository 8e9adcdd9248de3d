package app.cache.db;

/**
 * An extra column of a key's item table: its name and its SQL type.
 */
public class ColumnUpdate {
    public final String name;
    public final String type;

    /**
     * Both values are kept as given, and neither is checked here.
     */
    public ColumnUpdate(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
