/*
 * Declares a typed collection of items with add, remove, release, clear and enumeration.
 */
package app.privacy.reader.common.async.work;

import java.util.Collection;

public interface PageDrawableBase<T extends Item> {
    void add(T item);
    void clear();
    void remove(T item);
    Collection<T> items();
    void release(T item);
}
