package app.cache.store;

/** Gives the store of a folder's files under a name. */
public interface FeatureHost {
    TaskStore getStore(String path, String name);
}
