package com.duokan.reader.domain.document;

/**
 * Holds a value of a document (a stored range, say) that can be replaced in place.
 */
public interface Wrapper<T> {

    T getValue();

    /**
     * Replaces the value in place, for every holder of this wrapper.
     */
    void setValue(T value);
}
