/*
 * Stores one cache's info and items as JSON rows under its key, in the database shared by its
 * CacheType. Every public method is synchronized and goes through open(). On first use, open()
 * sets up the key with the serializer's extra columns and the default sort, then writes the
 * version. Writes are built as CacheOperation lists and applied to the key in applyOperations
 * calls. Reads turn rows back into objects with the serializer and drop rows that do not parse.
 */
package app.cache.db;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.core.cache.store.db.CacheTypes.CacheItem;
import app.core.cache.store.db.CacheTypes.CacheOperation;
import app.core.cache.store.db.CacheTypes.Limit;
import app.core.cache.store.db.CacheTypes.OperationType;
import app.reader.core.util.cache.Query;

/**
 * A typed cache kept as JSON under one key of a {@link DbCache}: an info object and items with
 * unique ids, turned into JSON and back by its serializer.
 */
public class BaseCache {
    private final String key;
    private final CacheType type;
    private final CacheModels.Serializer serializer;
    private final Query.SortComparator comparator;
    private final int version;
    /**
     * Set by open() and reset by recover() and destroy(), so the next call opens and prepares the
     * key again.
     */
    private DbCache db;

    public BaseCache(String key, CacheType type, CacheModels.Serializer serializer,
            Query.SortComparator comparator, int version) {
        this.key = key;
        this.type = type;
        this.serializer = serializer;
        this.comparator = comparator;
        this.version = version;
    }

    /** A cache of the type, in the cache's own order (none). */
    public BaseCache(String key, CacheType type, CacheModels.Serializer serializer, int version) {
        this(key, type, serializer, null, version);
    }

    /**
     * The version is written before db is set, so if setup throws, db stays null and the next call
     * tries again.
     */
    private synchronized DbCache open() {
        if (db == null) {
            DbCache opened = type.open();
            opened.insertIfAbsent(key, serializer.getPropertyDefinitions(),
                    comparator == null ? null : comparator.toSortOptions());
            CacheOperation operation = new CacheOperation(OperationType.UpdateVersion);
            operation.version = version;
            apply(opened, operation);
            db = opened;
        }
        return db;
    }

    private void apply(DbCache cache, CacheOperation... operations) {
        ArrayList<CacheOperation> list = new ArrayList<>();
        Collections.addAll(list, operations);
        cache.applyOperations(key, list);
    }

    private CacheOperation save(Object item) {
        CacheOperation operation = new CacheOperation(OperationType.SaveItem);
        operation.item = new CacheItem();
        // The row holds the id, the item's JSON text and its values for the extra columns declared
        // in open().
        operation.item.key = serializer.getUniqueId(item);
        operation.item.data = String.valueOf(serializer.serializeItemToJson(item, new JSONObject()));
        operation.item.extraValues = serializer.getPropertyValues(item);
        return operation;
    }

    private CacheOperation delete(Object item) {
        CacheOperation operation = new CacheOperation(OperationType.DeleteItem);
        operation.item = new CacheItem();
        // A delete carries only the id; no JSON is built.
        operation.item.key = serializer.getUniqueId(item);
        return operation;
    }

    private Object toItem(CacheItem item) {
        try {
            return serializer.deserializeItemFromJson(item.key, new JSONObject(item.data));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public synchronized Object queryInfo() {
        String info = open().getItemInfo(key);
        JSONObject json;
        try {
            // Missing, empty or unparsable info reaches the serializer as an empty object, which
            // is also how clearInfo's empty string reads back.
            json = info == null || info.isEmpty() ? new JSONObject() : new JSONObject(info);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return serializer.deserializeInfoFromJson(json);
    }

    public synchronized void updateInfo(Object info) {
        CacheOperation operation = new CacheOperation(OperationType.UpdateInfo);
        operation.info = serializer.serializeInfoToJson(info).toString();
        apply(open(), operation);
    }

    public synchronized Object queryItem(String id) {
        CacheItem item = open().getItem(key, id);
        return item == null ? null : toItem(item);
    }

    /** The items that {@code filter} takes (all without one), in {@code order} or the cache's own. */
    public synchronized <T> Collection<T> queryItems(Query.QueryFilter<T> filter, Query.SortComparator order,
            Limit limit) {
        // A given order overrides the constructor's comparator; with neither, rows come in the
        // store's order.
        Query.SortComparator sort = order != null ? order : comparator;
        // The filter runs twice: once here as a store filter, and again below with matches() on
        // each object. The limit counts store rows, so fewer items than the limit can come back.
        Collection<CacheItem> rows = open().getItems(key, filter == null ? null : filter.getFilter(),
                sort == null ? null : sort.toSortOptions(), limit);
        List<T> items = new ArrayList<>();
        for (CacheItem row : rows) {
            @SuppressWarnings("unchecked")
            T item = (T) toItem(row);
            if (item != null && (filter == null || filter.matches(item))) {
                items.add(item);
            }
        }
        return items;
    }

    public synchronized void insertItem(Object item) {
        apply(open(), save(item));
    }

    public synchronized void updateItem(Object item) {
        apply(open(), save(item));
    }

    public synchronized void insertItems(Collection<?> items) {
        ArrayList<CacheOperation> operations = new ArrayList<>();
        for (Object item : items) {
            operations.add(save(item));
        }
        // All saves go to the store in one applyOperations call, not one per item.
        open().applyOperations(key, operations);
    }

    public synchronized void deleteItem(Object item) {
        apply(open(), delete(item));
    }

    public synchronized void deleteItems(Collection<?> items) {
        ArrayList<CacheOperation> operations = new ArrayList<>();
        for (Object item : items) {
            operations.add(delete(item));
        }
        open().applyOperations(key, operations);
    }

    /** All the items. */
    public synchronized <T> Collection<T> queryItems() {
        return queryItems(null, null, null);
    }

    /** The items made from their core properties (see {@link CacheModels.ModelSerializer}). */
    public synchronized Collection<Object> queryCorePropertiesOfItems() {
        List<Object> items = new ArrayList<>();
        for (Object item : queryItems()) {
            // With a ModelSerializer, each item is rebuilt from its core-property JSON; any other
            // serializer returns the full items.
            items.add(serializer instanceof CacheModels.ModelSerializer
                    ? ((CacheModels.ModelSerializer) serializer).deserializeCorePropertiesFromJson(serializer.getUniqueId(item),
                    ((CacheModels.ModelSerializer) serializer).serializeItemCorePropertiesToJson(item))
                    : item);
        }
        return items;
    }

    public synchronized void updateItems(Collection<?> items) {
        // Sends the same SaveItem operations as insertItems.
        insertItems(items);
    }

    /** The items become the cache's only ones. */
    public synchronized void replaceWithItems(Collection<?> items) {
        ArrayList<CacheOperation> operations = new ArrayList<>();
        // The clear goes first in the same batch, so the saves that follow are the rows left.
        operations.add(new CacheOperation(OperationType.ClearItems));
        for (Object item : items) {
            operations.add(save(item));
        }
        open().applyOperations(key, operations);
    }

    public synchronized void clearItems() {
        apply(open(), new CacheOperation(OperationType.ClearItems));
    }

    public synchronized void clearInfo() {
        CacheOperation operation = new CacheOperation(OperationType.UpdateInfo);
        operation.info = "";
        apply(open(), operation);
    }

    /** Opens the cache at the version (its items are kept). */
    public synchronized void upgradeVersion(int version) {
        CacheOperation operation = new CacheOperation(OperationType.UpdateVersion);
        operation.version = version;
        apply(open(), operation);
    }

    /** Brings a cache stored at an older version up to {@code version}: {@code callback} hears the old one. */
    public synchronized void upgradeVersion(int version, CacheModels.UpgradeCallback callback) {
        int stored = open().getItemVersion(key);
        // stored is read after open(), which on this object's first open has already written the
        // constructor's version. A negative stored value gets no callback. For example, stored 2
        // with version 3 calls onUpgrade(2) and then writes 3; stored 3 skips the callback.
        if (stored >= 0 && stored < version) {
            callback.onUpgrade(stored);
        }
        upgradeVersion(version);
    }

    /** Opens the cache again, making its tables where they are gone. */
    public synchronized void recover() {
        // Dropping db makes open() run its table setup and version write again.
        db = null;
        open();
    }

    /** Drops the cache with its items and info. */
    public synchronized void destroy() {
        // The key is removed first and db reset after, so a later call sets the key up anew.
        open().remove(key);
        db = null;
    }

    public synchronized void deleteItemWithKey(String id) {
        CacheOperation operation = new CacheOperation(OperationType.DeleteItem);
        operation.item = new CacheItem();
        // The raw id is used as the row key without going through the serializer.
        operation.item.key = id;
        apply(open(), operation);
    }

    public synchronized void replaceWithItems(Object[] items) {
        // Arrays.asList wraps the array as a list view without copying it.
        replaceWithItems(java.util.Arrays.asList(items));
    }
}
