package com.duokan.core.sys;

/**
 * A named value, such as one form parameter of a request.
 */
public class NameValuePair<T> {
    /**
     * Both fields are fixed when the pair is made, and either may be null.
     */
    private final String name;
    private final T value;

    public NameValuePair(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
