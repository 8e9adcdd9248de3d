package app.main.reader.domain.cloud;

import java.util.concurrent.CopyOnWriteArrayList;

import app.cloud.books.CloudNoteManager;

/**
 * The user's annotations as the cloud keeps them: their count is CloudNoteManager's, whose
 * listeners hear of its changes.
 */
public class AnnotationManager {
    private static final AnnotationManager instance = new AnnotationManager();
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates over them.
     */
    private final CopyOnWriteArrayList<AnnotationListener> listeners = new CopyOnWriteArrayList<>();

    public interface AnnotationListener {
        void onDataUpdate();
    }

    public static AnnotationManager getInstance() {
        return instance;
    }

    public long getAnnotationCount() {
        // Asked of CloudNoteManager on each call; nothing is cached here.
        return CloudNoteManager.getInstance().getNoteCount();
    }

    public void addListener(AnnotationListener listener) {
        // A listener already registered is not added twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AnnotationListener listener) {
        listeners.remove(listener);
    }
}
