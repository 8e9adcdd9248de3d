/*
 * Keeps named parameters in a TreeMap, so iteration and toString follow the keys' natural string
 * order, and reads them back converted to the asked type; a null value is never stored.
 */
package com.norlatix.common.data;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A task's or request's parameters, kept sorted by name so that a request always lists them in
 * the same order. A null value is kept as absent.
 */
public class SortedParameter {
    private final TreeMap<String, Object> mParams = new TreeMap<String, Object>();

    /**
     * Adding null removes the key, so get, getString and getSerializable then return null and
     * getLong returns 0, as if it was never added; returns this for chaining.
     */
    public SortedParameter add(String key, Object value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
        return this;
    }

    public Object get(String key) {
        return mParams.get(key);
    }

    public String getString(String key) {
        Object value = mParams.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A Number is narrowed with longValue; anything else is parsed from its string, which throws
     * NumberFormatException for text such as "1.5".
     */
    public long getLong(String key) {
        Object value = mParams.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = mParams.get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mParams.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public Serializable getSerializable(String key) {
        return (Serializable) mParams.get(key);
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return mParams.entrySet();
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
