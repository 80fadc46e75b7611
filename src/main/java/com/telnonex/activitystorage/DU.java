/*
 * Immutable record of one item: its DUType, a numeric id and a string id, a timestamp and optional
 * JSON text.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;

public class DU
{
    
    /**
     * Builds an item in memory with no JSON.
     */
    public DU(DUType type, long id, String idEx, long timestamp)
    {
        this.type = type;
        this.id = id;
        this.idEx = idEx;
        this.timestamp = timestamp;
        this.json = null;
    }
    
    /**
     * Reads the cursor's current row by column name; an unknown eItemType leaves type null.
     */
    public DU(Cursor cursor)
    {
        type = DUType.fromValue(cursor.getInt(cursor.getColumnIndex("eItemType")));
        id = cursor.getLong(cursor.getColumnIndex("itemId"));
        idEx = cursor.getString(cursor.getColumnIndex("itemIdEx"));
        timestamp = cursor.getLong(cursor.getColumnIndex("tTimestamp"));
        json = cursor.getString(cursor.getColumnIndex("szJson"));
    }
    
    public final DUType type;
    public final long id;
    public final String idEx;
    public final long timestamp;
    public final String json;
    
}
