package com.xiaomi.stat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the statistics SDK's event parameters (no registry serves the SDK): names and
 * text values, in the order given.
 */
public class MiStatParams {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void putString(String name, String value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
