/*
 * Holds one weight reading, in kilograms plus a body-fat percentage, as a Slot of type WEIGHT
 * stored in the TSlotWeightDetail table. Rows are read from a Cursor through the _WT column
 * aliases that static_initializer adds to copies of the base Slot column list and join map.
 * getDerivedContentValues supplies the detail-row values for writing. static_initializer must run
 * first, or db_columns and db_join_map return null.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotWeight extends Slot 
{
	private double weightKg;
	private double bodyFatPct;
	
    public SlotWeight()
    {
    	super();
        setType(SlotType.WEIGHT);
    }

    /**
     * Copies the base fields from rhs, along with its weight and body fat.
     */
    public SlotWeight(SlotWeight rhs)
    {
        super();
        assign(rhs);
        // setType runs after assign so the type ends up WEIGHT even if the copied base fields held
        // another type.
        setType(SlotType.WEIGHT);
    }    
    
	public SlotWeight(long id, long timestamp, int offsetMinutes, double weightKg,
			double bodyFatPct, long generatorId, long uniqueRecId, ActivityLocation location) 
	{
		super(timestamp, offsetMinutes);
		this.weightKg = weightKg;
		this.bodyFatPct = bodyFatPct;
		this.id = id;
        setType(SlotType.WEIGHT);
        this.generatorId = generatorId;
        this.uniqueRecId = uniqueRecId;
        this.location = location;
        setType(SlotType.WEIGHT);
   
	}
    public SlotWeight(long id, long timestamp, int offsetMinutes, double weightKg) 
	{
		this(id, timestamp,offsetMinutes,weightKg,0.0,0, 0, new ActivityLocation());
	}    

    SlotWeight(Cursor c)
    {
        super(c);
        // Reads the _WT aliases from static_initializer, not the table's own column names, so the
        // query must have used db_columns(); getColumnIndex gives -1 for a missing alias.
        weightKg = c.getDouble(c.getColumnIndex("nWeightKg_WT"));
        bodyFatPct = c.getDouble(c.getColumnIndex("nBodyFatPct_WT"));
        setType(SlotType.WEIGHT);
    }

    public double weightKg() { return weightKg;}
    public double bodyFatPct() { return bodyFatPct;}
    
    public void setWeightKg(double weightKg) { this.weightKg = weightKg; }
    public void setBodyFatPct(double bodyFatPct) { this.bodyFatPct = bodyFatPct; }
    
    // ------------------------------------------------------------------------
	@Override
	public void clear() 
	{
		super.clear();
		weightKg = 0.0;
		bodyFatPct = 0.0;
	}
	// ------------------------------------------------------------------------
	@Override
	String getDerivedTableName()
	{
	    return "TSlotWeightDetail";
	}
    // ------------------------------------------------------------------------
    @Override
	ContentValues getDerivedContentValues()
    {
        // Keys are the detail table's own column names; the _slotId link used in the join map is
        // not put in these values.
        ContentValues values = new ContentValues();
        values.put("nWeightKg", weightKg);
        values.put("nBodyFatPct", bodyFatPct);
        return values;
    }
    // --------------------------------------------------------------------------

    static ArrayList<String> db_columns()
    {
        return s_cols;
    }
    static HashMap<String, String> db_join_map()
    {
    	return s_join;
    }
    static void static_initializer()
    {
        // Works on clones so the weight columns and join are not added to the base Slot list and
        // map; the casts are needed because clone returns Object.
        s_cols = (ArrayList<String>)Slot.db_columns().clone();
        s_cols.add("TSlotWeightDetail.nWeightKg AS nWeightKg_WT");
        s_cols.add("TSlotWeightDetail.nBodyFatPct AS nBodyFatPct_WT");
        s_join = (HashMap<String, String>)Slot.db_join_map().clone();
        // Joins each TSlot row to its weight detail row through TSlotWeightDetail._slotId.
        s_join.put("TSlotWeightDetail", "TSlot._id=TSlotWeightDetail._slotId");
    }
    private static ArrayList<String> s_cols;
    private static HashMap<String, String> s_join;
    /**
	 * Assign from another object of the same class (derived type)
	 */
    void assign(SlotWeight rhs)
    {
        // Both weightKg and bodyFatPct are copied here.
        super.assign(rhs);
        weightKg = rhs.weightKg;
        bodyFatPct = rhs.bodyFatPct;
    }

}
