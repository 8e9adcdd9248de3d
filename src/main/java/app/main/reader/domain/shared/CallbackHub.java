package app.main.reader.domain.shared;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the parts of the app that show fonts that the user's fonts have changed. */
public class CallbackHub {
    /** Hears the user's fonts change (added is true when a font came in). */
    public interface FontsListener {
        void onFontsChanged(boolean added);
    }

    private static final CallbackHub instance = new CallbackHub();
    /**
     * Copy-on-write, so fireFontsChanged walks a snapshot and a listener may remove itself while
     * it is called.
     */
    private final CopyOnWriteArrayList<FontsListener> listeners = new CopyOnWriteArrayList<>();

    public static CallbackHub getInstance() {
        return instance;
    }

    public void addFontsListener(FontsListener listener) {
        // A listener already registered is not added twice.
        listeners.addIfAbsent(listener);
    }

    public void removeFontsListener(FontsListener listener) {
        listeners.remove(listener);
    }

    public void fireFontsChanged(boolean added) {
        // Runs on the caller's thread; a listener added during the loop does not hear this change.
        for (FontsListener listener : listeners) {
            listener.onFontsChanged(added);
        }
    }
}
