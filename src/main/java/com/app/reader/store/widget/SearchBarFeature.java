package com.app.reader.store.widget;

/**
 * The store's search, found through the host: it searches for the words, with the hint that the
 * search bar showed and where the search came from.
 */
public interface SearchBarFeature {
    /**
     * All three are passed through unchanged to the host's search.
     */
    void search(String words, String hint, String source);
}
