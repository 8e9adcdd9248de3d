package app.book.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.reader.common.lifecycle.service.FeatureHost;

/**
 * The shelf's work that is running now (its sync sessions, each listened to until it ends), and what
 * keeps itself up while there is some (the note sync service), which hears each change.
 */
public class Selection {
    private static final Selection instance = new Selection();
    /**
     * Copy-on-write lets the loops below run while other threads select, deselect or add
     * listeners, with no lock held.
     */
    private final CopyOnWriteArrayList<Object> selected = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FeatureHost> listeners = new CopyOnWriteArrayList<>();

    public static Selection getInstance() {
        return instance;
    }

    /** The work is running. */
    public void select(Object item) {
        // Listeners hear only real changes: a second select of the same work, or deselecting work
        // not there, tells no one.
        if (selected.addIfAbsent(item)) {
            notifyChanged();
        }
    }

    /** The work has ended. */
    public void deselect(Object item) {
        if (selected.remove(item)) {
            notifyChanged();
        }
    }

    /** The cloud files picked among the work (BookIndex's certifications). */
    public List<ItemResult> getSelectedItems() {
        List<ItemResult> files = new ArrayList<>();
        for (Object item : selected) {
            // Only ItemResult entries are given; other running work is left out.
            if (item instanceof ItemResult) {
                files.add((ItemResult) item);
            }
        }
        return files;
    }

    /** The running work that is listened to; empty when the shelf is idle. */
    public List<Object> getListeners() {
        // This gives a copy of the running work, not the FeatureHost listeners; changing the copy
        // leaves the work alone.
        return new ArrayList<>(selected);
    }

    public void addListener(FeatureHost listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(FeatureHost listener) {
        listeners.remove(listener);
    }

    private void notifyChanged() {
        for (FeatureHost listener : listeners) {
            listener.onStateChanged();
        }
    }
}
