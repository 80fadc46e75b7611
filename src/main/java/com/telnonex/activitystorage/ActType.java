/*
 * Maps activity kinds to integer codes, and fromValue reverses the mapping by a linear scan, e.g.
 * 5 gives RUNNING while 1 gives null.
 */
package com.telnonex.activitystorage;

public enum ActType {
    UNDEFINED(0),
    WALKING(4),
    RUNNING(5);

    private final int value;

    ActType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Cached lazily because values() returns a new array on each call.
     */
    private static ActType[] values = null;

    public static ActType fromValue(int v) {
        if (values == null) {
            values = ActType.values();
        }
        for (int i = 0; i < values.length; ++i) {
            if (values[i].value() == v) {
                return values[i];
            }
        }
        return null;
    }


}
