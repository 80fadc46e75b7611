package com.telnonex.data;

import com.telnonex.types.calibration.CalibrationEntryData;

/**
 * Implements the methods defined in the <code>CalibrationEntryData</code>
 * interface to hold calibration entry data.
 * Calibration entries store the cadence, the distance per step, the calories
 * per step, the adjust count and the maximum calibration percentage.
 *
 * @see     CalibrationTable
 * @see     CalibrationTable#getEntries()
 * @see     com.telnonex.types.calibration.CalibrationEntryData
 */
public class CalibrationEntry implements CalibrationEntryData {
    /** Sets the cadence. */
    public double cadence;
    /** Sets the distance covered per step. */
    public double distancePerStep;
    /** Sets the number of calories burned per step. */
    public double caloriesPerStep;
    /** Sets the adjust count. */
    public int adjustCount;
    /** Sets the maximum calibration percentage. */
    public int maxCalPct;

    /**
     * Creates a new <code>CalibrationEntry</code> for the given data.
     * @param cadence sets the cadence.
     * @param distPerStep sets the distance covered per step.
     * @param calsPerStep set the number of calories burned per step.
     * @param adjCount set the adjust count.
     * @param maxPct set the maximum calibration percentage.
     */
    public CalibrationEntry (double cadence, double distPerStep, double calsPerStep, int adjCount, int maxPct)
    {
        // Values are stored as given, with no range or sign check, so a negative or zero cadence
        // or step value passes through unchanged.
        this.cadence = cadence;
        this.distancePerStep = distPerStep;
        this.caloriesPerStep = calsPerStep;
        this.adjustCount = adjCount;
        this.maxCalPct = maxPct;
    }

    // implementation of CalibrationEntryData

    /**
     * Returns the cadence.
     */
    @Override
    public double getCadence ()
    {
        // The fields are public and mutable, so each getter returns the current field value, which
        // may have been changed after construction.
        return cadence;
    }

    /**
     * Returns the distance covered per step.
     */
    @Override
    public double getDistancePerStep ()
    {
        return distancePerStep;
    }

    /**
     * Returns the number of calories burned per step.
     */
    @Override
    public double getCaloriesPerStep ()
    {
        return caloriesPerStep;
    }

    /**
     * Returns the adjust count.
     */
    @Override
    public int getAdjustCount ()
    {
        return adjustCount;
    }

    /**
     * Returns the maximum calibration percentage.
     */
    @Override
    public int getMaxCalibrationPercent ()
    {
        // The percentage is held as an int, so any fractional part must be dropped by the caller
        // before construction.
        return maxCalPct;
    }
}
