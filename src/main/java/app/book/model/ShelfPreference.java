package app.book.model;

import com.duokan.reader.ReaderEnv;

/** The user's choice whether the shelf shows its books' discounts; unset, the default asked for. */
public class ShelfPreference {
    private static final String KEY = "bookshelf_show_discounts";

    public boolean getValue(boolean defaultValue) {
        // Kept under KEY in the personal private preferences. Renaming KEY would lose every user's
        // choice.
        return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, KEY, defaultValue);
    }

    /** {@link #getValue} under the name the list rows give it. */
    public boolean allows(boolean defaultValue) {
        return getValue(defaultValue);
    }

    public void setValue(boolean value) {
        ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, KEY, value);
    }
}
