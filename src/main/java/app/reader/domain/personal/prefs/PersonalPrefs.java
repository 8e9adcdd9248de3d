package app.reader.domain.personal.prefs;

import com.duokan.reader.ReaderEnv;

/**
 * The reader's personal settings; its state is the reading typeface that the user chose (0, the
 * default, while none is chosen).
 */
public class PersonalPrefs {
    private static final PersonalPrefs instance = new PersonalPrefs();

    /** A setting's value beside its default. */
    public static class PrefState {
        public final int value;
        public final int defaultValue;

        PrefState(int value, int defaultValue) {
            this.value = value;
            this.defaultValue = defaultValue;
        }
    }

    public static PersonalPrefs get() {
        return instance;
    }

    public PrefState getState() {
        // Read fresh on each call. The value is 0 when no typeface is stored, and the default is
        // always 0.
        return new PrefState(ReaderEnv.get().getPrefInt(ReaderEnv.PrivatePref.READING, "typeface", 0), 0);
    }
}
