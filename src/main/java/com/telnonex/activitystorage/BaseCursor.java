/*
 * Wraps a query cursor and keeps its own reference to it, which typed subclasses read rows from
 * after checking positionValid.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor over a query's rows that typed subclasses read their objects from.
 */
public class BaseCursor extends CursorWrapper {
    /** The wrapped cursor; copies of a subclass share it. */
    protected final Cursor cursor;

    public BaseCursor(Cursor c) {
        super(c);
        cursor = c;
    }

    /** True only when the cursor stands on a row. */
    public boolean positionValid() {
        // A null cursor, or one before the first row or after the last, counts as off a row.
        return cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast();
    }
}
