/*
 * Holds values in a concurrent map, under keys made of a process id and a key joined by "/".
 * Putting null removes the key, since ConcurrentHashMap takes no null values. The typed getters
 * return their default when a value is missing or of another type.
 */
package com.norlatix.common.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What the steps of a payment process leave for the steps after them, by process id and key, in
 * the memory of this app's process.
 */
public class MemoryStorage {
    private final ConcurrentHashMap<String, Object> mValues = new ConcurrentHashMap<String, Object>();

    private static String key(String processId, String key) {
        // E.g. process "p1" and key "price" give "p1/price".
        return processId + "/" + key;
    }

    public void put(String processId, String key, Object value) {
        put(key(processId, key), value);
    }

    public void put(String key, Object value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    public void remove(String processId, String key) {
        mValues.remove(key(processId, key));
    }

    public long getLong(String processId, String key) {
        return getLong(processId, key, 0);
    }

    public long getLong(String processId, String key, long defaultValue) {
        Object value = mValues.get(key(processId, key));
        // Any Number counts; an Integer 5 reads as 5L.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public boolean getBoolean(String processId, String key) {
        return getBoolean(processId, key, false);
    }

    public boolean getBoolean(String processId, String key, boolean defaultValue) {
        Object value = mValues.get(key(processId, key));
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public String getString(String key) {
        // Takes the whole key, so a value stored for a process needs "processId/key" here.
        Object value = mValues.get(key);
        return value == null ? null : value.toString();
    }
}
