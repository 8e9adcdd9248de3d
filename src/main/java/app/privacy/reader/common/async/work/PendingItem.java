/*
 * Implements the item collection without keeping any items: add, remove, release and clear have no
 * effect, and items returns whatever createList builds.
 */
package app.privacy.reader.common.async.work;

import java.util.ArrayList;
import java.util.Collection;

public class PendingItem<T extends Item> implements PageDrawableBase {
    @Override
    public void add(Item item) {
    }

    /**
     * Builds a new empty list on every call. Overriding it changes what items returns.
     */
    public ArrayList<T> createList() {
        return new ArrayList<>();
    }

    @Override
    public Collection items() {
        return createList();
    }

    @Override
    public void release(Item item) {

    }

    @Override
    public void clear() {

    }

    @Override
    public void remove(Item item) {

    }
}
