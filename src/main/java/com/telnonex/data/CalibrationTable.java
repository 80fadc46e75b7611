package com.telnonex.data;

import com.telnonex.types.calibration.CalibrationEntryData;
import com.telnonex.types.calibration.CalibrationTableData;

/**
 * Implements the methods defined in the <code>CalibrationTableData</code>
 * interface to store and retrieve calibration table data. Calibration table
 * contains a collection of <code>CalibrationEntry</code> objects and
 * the profile settings like height, weight, age and gender.
 *
 * @see     CalibrationEntry
 * @see     com.telnonex.types.calibration.CalibrationTableData
 */
public class CalibrationTable implements CalibrationTableData {
    /** Sets the height value. */
    public int heightIn;
    /** Sets the weight value. */
    public int weightLbs;
    /** Sets the age value. */
    public int age;
    /** Sets the female flag. */
    public boolean female;
    /** Sets the adjusted flag. */
    public boolean adjusted;
    /** Sets the table version. */
    public int ver;

    /** Sets the collection of <code>CalibrationEntry</code> entries. */
    public final CalibrationEntry [] table;

    /**
     * Creates a new <code>CalibrationTable</code> for the given data.
     * @param ver sets the table version.
     * @param heightIn sets the height value.
     * @param weightLbs sets the weight value.
     * @param age sets the age value.
     * @param female sets the gender.
     * @param adjusted sets the adjusted flag.
     * @param entries collection of calibration entries.
     */
    CalibrationTable (int ver, int heightIn, int weightLbs, int age, boolean female, boolean adjusted, CalibrationEntry [] entries)
    {
    	this.ver = ver;
    	this.heightIn = heightIn;
        this.weightLbs = weightLbs;
        this.age = age;
        this.female = female;
        this.adjusted = adjusted;
        // The array reference is kept, not copied, so later changes to the caller's array or its
        // entries show through this table.
        this.table = entries;
    }

    /**
     * Creates a new <code>CalibrationTable</code> for the given data,
     * copying each of the given entries.
     * @param ver sets the table version.
     * @param heightIn sets the height value.
     * @param weightLbs sets the weight value.
     * @param age sets the age value.
     * @param female sets the gender.
     * @param adjusted sets the adjusted flag.
     * @param entries collection of calibration entries.
     */
    public CalibrationTable (int ver, int heightIn, int weightLbs, int age, boolean female, boolean adjusted, CalibrationEntryData [] entries) {
        this.ver = ver;
    	this.heightIn = heightIn;
        this.weightLbs = weightLbs;
		this.age = age;
		this.female = female;
		this.adjusted = adjusted;
		// A null array throws NullPointerException here, and an empty array gives an empty table.
		int i, count = entries.length;
		table = new CalibrationEntry [count];
		// Each entry is rebuilt as a new CalibrationEntry, so the table never holds the caller's
		// objects, and edits to them after construction do not reach it. A null element throws
		// NullPointerException.
		for (i=0; i<count; i++) {
            CalibrationEntryData entry = entries [i];
			// The argument order must match the CalibrationEntry constructor: cadence, distance,
			// calories, adjust count, then max percent.
			table [i] = new CalibrationEntry (entry.getCadence (),entry.getDistancePerStep (),entry.getCaloriesPerStep (),entry.getAdjustCount (),entry.getMaxCalibrationPercent ());
        }
    }

    // implementation of CalibrationTableData
    /**
     * Returns the table version.
     */
    @Override
    public byte getTableVersion() {
        // Only the low eight bits are kept, read as a signed byte. For example, ver 300 gives 44,
        // and ver 200 gives -56.
        return (byte) (0x00FF & ver);
    }
    /**
     * Returns the height value.
     */
    @Override
    public int getHeight ()
    {
        return heightIn;
    }

    /**
     * Returns the weight value.
     */
    @Override
    public int getWeight ()
    {
        return weightLbs;
    }

    /**
     * Returns the age value.
     */
    @Override
    public int getAge ()
    {
        return age;
    }

    /**
     * Returns the female flag.
     *
     * @return true if the gender was female, false otherwise.
     */
    @Override
    public boolean isFemale ()
    {
        return female;
    }

    /**
     * Returns the adjusted flag.
     *
     * @return the adjusted flag.
     */
    @Override
    public boolean isAdjusted ()
    {
        return adjusted;
    }

    /**
     * Returns the collection of <code>CalibrationEntry</code> entries.
     */
    @Override
    public CalibrationEntryData [] getEntries ()
    {
        // The internal array is returned directly, so replacing an element through the result
        // changes this table, and the public entry fields can be edited in place.
        return table;
    }
}
