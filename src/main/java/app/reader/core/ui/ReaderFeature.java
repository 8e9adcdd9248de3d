package app.reader.core.ui;

/**
 * The reader's main feature, found through the activity's FeatureHost.
 */
public interface ReaderFeature {
}
