/*
 * Cursor wrapper that turns the current row into a DU.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;

public class DUCursor extends BaseCursor
{
    public DUCursor(Cursor cursor)
    {
        super(cursor);
    }

    /**
     * Returns null when the cursor is not on a valid row; otherwise it passes itself as the Cursor
     * to DU's row constructor.
     */
    public DU du()
    {
        return (false == positionValid()) ? null : new DU(this);   
    }

    /**
     * Returns null for an empty result.
     */
    public DU first()
    {
        return moveToFirst() ? du() : null;
    }

}
