package app.reading.translation;

import com.duokan.reader.DkApp;

import java.io.File;

/** Where the offline dictionaries are kept: the app's "dicts" folder. */
public final class TranslationStorage {
    /**
     * Worked out once, on first use of the class; nothing here creates the folder.
     */
    public static final String baseDir = new File(DkApp.get().getFilesDir(), "dicts").getPath();

    private TranslationStorage() {
    }
}
