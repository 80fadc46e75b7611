/*
 * Out parameter that starts initialized with a caller's value and records, through updated(),
 * whether set was called afterwards.
 */
package com.telnonex.support.lang;

public class InOutParam<T> extends OutParam<T> {
    private boolean updated;

    public InOutParam(T initialValue) {
        this.value = initialValue;
        initialized = true;
    }

    public boolean updated() {
        return updated;
    }

    @Override
    public void set(T v) {
        super.set(v);
        updated = true;
    }
}
