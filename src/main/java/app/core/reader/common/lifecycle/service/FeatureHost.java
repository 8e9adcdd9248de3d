package app.core.reader.common.lifecycle.service;

/**
 * What keeps itself up while the shelf's work runs (the note sync service): it hears the shelf's
 * selection of running work change.
 */
public interface FeatureHost {
    /**
     * Carries no argument, so the host has to look the new state up itself.
     */
    void onStateChanged();
}
