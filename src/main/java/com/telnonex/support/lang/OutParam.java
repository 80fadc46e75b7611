/*
 * Mutable holder that a method fills through set; initialized() reports whether any value,
 * including null, has been stored.
 */
package com.telnonex.support.lang;

public class OutParam<T> {
    T value;
    boolean initialized;

    public T get() {
        return value;
    }

    public boolean initialized() {
        return initialized;
    }

    public void set(T v) {
        value = v;
        initialized = true;
    }
}
