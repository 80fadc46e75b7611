/*
 * Builds and maintains a 32-row table of stride and per-step calories indexed by step period in
 * milliseconds, then refines it from measured laps. buildTable fills the rows from height, weight
 * and sex, while the loadTableData overloads and getPackedTableData restore and save the same
 * state as a table object or a fixed-length byte array. Lookups such as getStrideCm, getSpeed and
 * getCalories map a step period to a row through findCadenceBin. A recalibration runs as
 * startCalibrationAdjust, then slot or histogram calls, then performCalibration, all sharing the
 * recalBins histogram and the measured totals.
 */
package com.telnonex.calibration;

import com.telnonex.data.CalibrationEntry;
import com.telnonex.data.CalibrationTable;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;
import com.telnonex.types.SupplyStepCalibrationData;
import com.telnonex.types.calibration.CalibrationEntryData;
import com.telnonex.types.calibration.CalibrationTableData;
import com.telnonex.types.calibration.StepCalibrationData;

public final class MotionCalibration
{
    private static final Logger log = Logger.getLogger( MotionCalibration.class );
    /**
     * Version written by buildTable; both loaders reject a table whose version differs and reset
     * the instance.
     */
    private static final int CAL_TABLE_VER  = 23;
    /**
     * Step period in ms returned by getMaxRunningCadence; 419 is also the split between the
     * running and walking formulas in buildTable and between running and walking rows in the
     * recalibration.
     */
    private static final int MAX_RUNNING_CADENCE = 419;
    /**
     * Width in rows of the sliding window that can still accept a lap whose steps are split
     * between running and walking rows.
     */
    private static final int MAX_WINDOW_SIZE = 6;
    /**
     * Stride limit in cm checked by checkStepDistances; getStepCalibrationEntry caps exported
     * strides at the same value.
     */
    private static final int MAX_STEP_DISTANCE = 255;

    /**
     * Bin edges in milliseconds per step, ascending; the 33 edges bound the 32 rows, row n lying
     * between edges n and n+1 and storing their midpoint as its cadence.
     */
    private static final int[] CAD_BINS = {250,254,258,263,268,274,280,287,294,302,310,319,328,338,348,360,373,386,401,418,438,460,484,510,540,575,610,650,695,740,800,900,1000};
    /**
     * Stride multipliers for female tables, read at positions 1..32 so that position i scales row
     * i-1; position 0 is never read.
     */
    private static final double[]   CAD_ADJ_F  = {0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.91,0.92,0.93,0.94,0.96,0.98,0.99,1.01,1.02,1.03,
            0.90,0.95,1.00,1.025,1.015,1.00 ,1.00,1.00 ,1.00,1.00,1.00,1.00,1.00
                                                };
    /**
     * Same layout as CAD_ADJ_F, used for male tables.
     */
    private static final double[]   CAD_ADJ_M  = {0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.90,0.93,0.96,0.99,1.01,1.03,1.05,
            0.95,0.95,0.95,0.975,1.00, 1.00,1.00,1.00  ,1.00,1.00,1.00,1.00,1.00
                                                };
    private static final int BINS = 32;
    /**
     * Byte length of the packed table: 13 header bytes (version, height, two weight bytes, age,
     * two 4-byte flags) plus 27 bytes per row (three doubles, a 2-byte adjust count, one percent
     * byte), so 13 + 32*27 = 877.
     */
    public static final int PACKED_CAL_STATE_SIZE = 1 + 1 + 2 + 1 + 4 + 4 + ( BINS * ( 8 + 8 + 8 + 2 + 1 ) );

    /**
     * Sum of slot distances over the current lap; compared with actualDist only when the lap was
     * recorded with the current table.
     */
    private int measDist;
    /**
     * Reference distance in cm for the lap, set by startCalibrationAdjust.
     */
    private int actualDist;
    /**
     * Total steps accumulated this lap; divisor for the per-row percentages and for the per-step
     * error.
     */
    private int measSteps;

    /**
     * Chooses measDist over the table-derived distance as the lap's measured distance in
     * performCalibration.
     */
    private boolean lapUsedCurrentCalTable;

    /**
     * Damping percent for a row calibrated before, indexed [bucket of new share][bucket of
     * previous max share] through pctToIndex; a heavy new share over a light old one weighs more,
     * e.g. row 3, column 0 keeps 90%, while equal buckets keep 50%.
     */
    private final int[][] ANCHOR_ADJUST =
    {
            {	50,	35,	25,	15 },
            {	65,	50,	35,	25 },
            {	75,	60,	50,	35 },
            {	90,	75,	65,	50 }
    };

    /**
     * Per-row step and distance histogram for the lap in progress, cleared by
     * startCalibrationAdjust.
     */
    private final ReCalHist[] recalBins = new ReCalHist[BINS];
    /**
     * Stride change applied to each row by adjustBin during the last accepted lap; used to carry
     * that change to the end rows when they are only end anchors.
     */
    private final double[] binStrideAdjustment = new double[BINS];
    /**
     * Sole storage of the table; its entry objects are created once and then overwritten field by
     * field by the builder, the loaders and the recalibration.
     */
    private final CalibrationTable calData;
    /**
     * Number of valid rows; 0 until a table is built or loaded, and findCadenceBin then returns
     * -1, so lookups need it above zero.
     */
    private int entries;
    /**
     * Gates getTableData and getPackedTableData, which return null while it is false.
     */
    private boolean loaded;

    public MotionCalibration()
    {
        // Placeholder rows and histogram slots are created once here; later code only overwrites
        // their fields.
        CalibrationEntry[] entries = new CalibrationEntry[BINS];
        for( int i = 0; i < BINS; i++ )
        {
            entries[i] = new CalibrationEntry( 0, 0, 0, 0, 0 );
            recalBins[i] = new ReCalHist();
        }

        calData = new CalibrationTable( 0, 0, 0, 0, false, false, entries );
        // Starts unloaded with zero entries.
        reset();
    }

    /**
     * Uses the weight stored in the table and the average speed over the distance; non-positive
     * distance or time yields 0 instead of dividing by zero, and a weight of 0 after reset also
     * gives 0.
     */
    public double getCalories( final double distanceMeters, final double timeSecs )
    {
        if( distanceMeters <= 0 || timeSecs <= 0 )
            return 0;

        final double speedMps = distanceMeters / timeSecs;
        final double speedKmph = speedMps * 3.6;
        final double weightLbs = (double) calData.weightLbs;

        return computeCaloriesWithTime( weightLbs, speedKmph, timeSecs );
    }

    /**
     * Returns the per-step value precomputed for the row cadMs falls in, so it follows the table
     * only after buildTable or a load; with no rows findCadenceBin returns -1 and the array access
     * throws.
     */
    double getCalories( final int cadMs )
    {
        final int bin = findCadenceBin( cadMs );
        return calData.table[bin].caloriesPerStep;
    }

    /**
     * Piecewise linear hourly rate per pound over three speed ranges (under 3.5 mph, under 5 mph,
     * above), scaled by 1000 and by the fraction of an hour. Example: 150 lb at 9.656 km/h is 6
     * mph, (-0.555 + 0.837*6)*150 = 670.05 per hour, and one second gives 670.05*1000/3600 =
     * 186.125.
     */
    double computeCaloriesWithTime( final double weightLbs, final double speedKmph, final double timeSecs )
    {
        final double speedMph = speedKmph / 1.609344;
        double kcalsHr;
        if( speedMph <= 0 ) kcalsHr = 0;
        else if( speedMph < 3.5 ) kcalsHr = ( 0.354 + 0.393 * speedMph ) * weightLbs;
        else if( speedMph < 5 )  kcalsHr = ( -2.705 + 1.267 * speedMph ) * weightLbs;
        else kcalsHr = ( -0.555 + 0.837 * speedMph ) * weightLbs;

        return kcalsHr * 1000 * timeSecs / 3600;
    }

    /**
     * Value for one step: the step period in ms becomes the duration in seconds, so a 300 ms step
     * counts 0.3 s at the given speed.
     */
    private double computeCalories( final int weightLbs, final double speedKmph, final double cadenceMs )
    {
        final double weight = (double) weightLbs;
        final double timeSecs = 0.001 * cadenceMs;
        return computeCaloriesWithTime( weight, speedKmph, timeSecs );
    }

    /**
     * Builds a male table.
     */
    public void buildTable( final int heightIn, final int weightLbs, final int age )
    {
        buildTable( heightIn, weightLbs, age, false );
    }

    /**
     * Fills each row's midpoint cadence, stride in cm and per-step calories from body data, then
     * marks the table loaded with 32 entries. Rows under 419 ms use a quadratic in cadence with a
     * BMI-corrected height; slower rows use an inverse-cadence formula chosen by whole-inch
     * height. An adjusted table keeps its strides and only gets cadence and calories recomputed,
     * so reset must come first to rebuild strides.
     */
    public void buildTable( final int heightIn, final int weightLbs, final int age, boolean female )
    {
        log.info( "Building calibration table for Height = " + heightIn + " in. Weight = "
                + weightLbs + " lbs, age = " + age + " years, female=" + female );
        // clamp the height to the bounds the table covers.
        double runHeightIn;
        double walkHeightIn;
        // Clamped to 58..78 in; this value, not heightIn, is stored and used for BMI and both
        // derived heights.
        final int minHeightIn = Math.min( Math.max( heightIn, 58 ), 78 );
        int i = 0;
        calData.ver = CAL_TABLE_VER;
        calData.heightIn = minHeightIn;
        calData.weightLbs = weightLbs;
        calData.age = age;
        calData.female = female;

        // body mass index
        double bmi = ( weightLbs / ( (double) ( minHeightIn * minHeightIn ) ) * 703.0 );

        // set to whole number.
        bmi = Math.max( Math.min( (int) ( bmi + 0.5 ), 36 ), 20 );
        // BMI example: 70 in and 180 lb give 180/4900*703 = 25.8, rounded to 26 and kept inside
        // 20..36.
        walkHeightIn = minHeightIn;
        if( female )
        {
            runHeightIn = (double) minHeightIn * ( 1.0 + 2.0 * ( ( -0.769 * bmi + 12.53 ) / 100.0 ) );
            runHeightIn += 3.5;
            walkHeightIn -= 2;
        }
        else
        {
            // Example: 70 in with BMI 26 gives 70*(1 + 1.5*(-1.36/100)) = 68.57, plus 3 is 71.57,
            // rounded below to 72; the walking height becomes 69.
            runHeightIn = (double) minHeightIn * ( 1.0 + 1.5 * ( ( -1.39 * bmi + 34.78 ) / 100.0 ) );
            runHeightIn += 3;
            walkHeightIn -= 1;
            //adjust a little large on low bmi guys...
            if( bmi < 25 ) runHeightIn += 2.5;
        }

        // set to whole number.
        runHeightIn = (double)(int)(runHeightIn + 0.5);
        walkHeightIn = (double)(int)(walkHeightIn + 0.5);

        // adjust computed to known bounds
        runHeightIn = Math.min( Math.max( runHeightIn, 58.0 ), 82.0 );
        // Walking height is capped at 78 while running may reach 82; the walking brackets below
        // end with a catch-all above 77.
        walkHeightIn = Math.min( Math.max( walkHeightIn, 58.0 ), 78.0 );

        log.info( "BMI = %.2f, heightIn = %d, runHeightIn = %f", bmi, minHeightIn, runHeightIn );

        // 33 edges give 32 rows; the loop ends with i = 33, so entries becomes 32.
        final int numBins = CAD_BINS.length;
        // note that _table[i].cadence is set to the MID cadence of each bin.
        for( i = 1; i < numBins; i++ )
        {
            // Midpoint of the row's edges, e.g. (250+254)/2 = 252 ms for row 0.
            double cad = (double) ( CAD_BINS[i - 1] + CAD_BINS[i] ) / 2.0;
            double adj;
            double distPerStep;

            if( female ) adj = CAD_ADJ_F[i]; else adj = CAD_ADJ_M[i];
            // Example, row 0 with runHeightIn 72: 0.0015*252^2 - 1.41*252 + 1.771*72 + 307 =
            // 174.45 cm, and the male factor 0.90 makes it 157.0 cm.
            if( cad < 419.0 ) distPerStep = 0.0015 * ( cad * cad ) - 1.41 * cad + 1.771 * runHeightIn + 307.0;
            else
            {
                // The brackets test whole-inch heights because walkHeightIn was rounded and
                // clamped above.
                final double hc = 1.771 * walkHeightIn;
                if( walkHeightIn <= 58 ) distPerStep = 19000.0 / cad + hc - 72;
                else if( walkHeightIn <= 59 ) distPerStep = 19500.0 / cad + hc - 74;
                else if( walkHeightIn <= 60 ) distPerStep = 20000.0 / cad + hc - 76;
                else if( walkHeightIn <= 61 ) distPerStep = 21000.0 / cad + hc - 78;
                else if( walkHeightIn <= 62 ) distPerStep = 22500.0 / cad + hc - 81;
                else if( walkHeightIn <= 63 ) distPerStep = 24000.0 / cad + hc - 85;
                else if( walkHeightIn <= 64 ) distPerStep = 25500.0 / cad + hc - 88;
                else if( walkHeightIn <= 65 ) distPerStep = 26000.0 / cad + hc - 89;
                else if( walkHeightIn <= 66 ) distPerStep = 27000.0 / cad + hc - 92;
                else if( walkHeightIn <= 67 ) distPerStep = 28500.0 / cad + hc - 95;
                else if( walkHeightIn <= 68 ) distPerStep = 30000.0 / cad + hc - 98;
                else if( walkHeightIn <= 69 ) distPerStep = 31500.0 / cad + hc - 101;
                else if( walkHeightIn <= 70 ) distPerStep = 32500.0 / cad + hc - 103;
                else if( walkHeightIn <= 71 ) distPerStep = 33500.0 / cad + hc - 106;
                else if( walkHeightIn <= 72 ) distPerStep = 35000.0 / cad + hc - 109;
                else if( walkHeightIn <= 73 ) distPerStep = 36000.0 / cad + hc - 111;
                else if( walkHeightIn <= 74 ) distPerStep = 37500.0 / cad + hc - 114;
                else if( walkHeightIn <= 75 ) distPerStep = 39000.0 / cad + hc - 117;
                else if( walkHeightIn <= 76 ) distPerStep = 40500.0 / cad + hc - 121;
                else if( walkHeightIn <= 77 ) distPerStep = 41500.0 / cad + hc - 124;
                else distPerStep = 42000.0 / cad + hc - 126;
            }
            calData.table[i - 1].cadence = cad;
            distPerStep *= adj;
            // adjusted is cleared by reset and set only by the loaders and by an accepted lap in
            // performCalibration.
            if( !calData.adjusted )
            {
                calData.table[i - 1].distancePerStep = distPerStep;
            }
            else
            {
                // an adjusted table keeps its previously adjusted distance per step.
                distPerStep = calData.table[i - 1].distancePerStep;
            }

            // cm per ms times 36 is km/h, e.g. 157 cm in 252 ms is 22.4 km/h.
            double speed = 36.0 * distPerStep / cad;
            calData.table[i - 1].caloriesPerStep = computeCalories( weightLbs, speed, cad );
        }
        entries = i - 1;
        loaded = true;
    }

    public int getTableEntries() { return entries; }

    /**
     * Sets the row count used by lookups and by the reversed row mapping without checking it
     * against the table length.
     */
    public void setTableEntries( int newEntryCount ) { entries = newEntryCount; }

    /**
     * Factories that return the concrete table types through their data interfaces; they do not
     * touch this instance's table.
     */
    public static CalibrationEntryData createCalibrationEntry( 
            final double                cadence,
            final double                distPerStep,
            final double                calsPerStep,
            final int                   adjustCount,
            final int                   maxCalPct )
    {
        return new CalibrationEntry( cadence, distPerStep, calsPerStep,
                adjustCount, maxCalPct );
    }

    public static CalibrationTableData createCalibrationTable(
            final int                            version,
            final int                            height,
            final int                            weight,
            final int                            age,
            final boolean                        female,
            final boolean                        adjusted,
            final CalibrationEntryData[]         entries )
    {
        return new CalibrationTable( version, height, weight, age, female, adjusted,
                entries );
    }

    /**
     * Exports one row for callers whose row numbers run the other way: row number 0 is the slowest
     * table row entries-1, and any number past the last row maps to table row 0. Stride and
     * calories are rounded and capped at 255 before the byte cast.
     */
    public SupplyStepCalibrationData getStepCalibrationEntry( int inIndex )
    {
        int index;

        if( inIndex > ( entries - 1 ) ) index = 0;
        else index = entries - 1 - inIndex;

        short cadence = 0;
        if( index >= 0 && index < entries )
        {
            // Reports the row's lower edge, not the midpoint held in the table.
            cadence = (short) CAD_BINS[index];
        }
        byte distance = (byte) Math.min( calData.table[index].distancePerStep + 0.5, 255 );
        byte calories = (byte) Math.min( calData.table[index].caloriesPerStep + 0.5, 255 );
        final StepCalibrationData calEntry = new StepCalibrationData( ( (byte) inIndex ), cadence, distance, calories );
        return calEntry;
    }

    /**
     * Inverse of getStepCalibrationEntry with the same reversed row mapping; the row's cadence
     * field receives the supplied minimum cadence, and adjustCount and maxCalPct stay as they are.
     */
    public void setStepCalibrationEntry( final StepCalibrationData calEntry )
    {
        int index;
        final int rowNumber = calEntry.getRowNumber();

        if( rowNumber > ( entries - 1 ) ) index = 0;
        else index = entries - 1 - rowNumber;

        calData.table[index].distancePerStep = calEntry.getDistancePerStep();
        calData.table[index].caloriesPerStep = calEntry.getCaloriesPerStep();
        calData.table[index].cadence = calEntry.getMinCadence();
    }

    /**
     * The caller supplies arrays with room for at least five ints (version, height, weight, age,
     * row count) and two booleans (female, adjusted).
     */
    public void getCalTableSummaryData( final int[] intVals, final boolean[] booleanVals )
    {
        intVals[0] = calData.ver;
        intVals[1] = calData.heightIn;
        intVals[2] = calData.weightLbs;
        intVals[3] = calData.age;
        intVals[4] = BINS;
        booleanVals[0] = calData.female;
        booleanVals[1] = calData.adjusted;
    }

    /**
     * Copies a table object into the resident rows. Rejects null, a row count other than 32, a
     * version other than CAL_TABLE_VER (after resetting), and cadences that decrease from one row
     * to the next; in that last case the copied rows remain but loaded stays false from the reset,
     * so getTableData still returns null.
     */
    public boolean loadTableData( final CalibrationTableData inTable )
    {
        if( null == inTable )
            return false;

        final CalibrationEntryData[] inEntries = inTable.getEntries();
        final int inNumEntries = inEntries != null ? inEntries.length : 0;
        if( inNumEntries != calData.table.length )
        {
            log.error( "Table read back doesn't match what it should be " + inNumEntries + " != " + calData.table.length );
            return false;
        }

        // Clears loaded before copying, so every rejection below leaves the instance unloaded.
        reset();
        calData.ver = inTable.getTableVersion();
        calData.heightIn = inTable.getHeight();
        calData.weightLbs = inTable.getWeight();
        calData.age = inTable.getAge();
        calData.female = inTable.isFemale();
        calData.adjusted = inTable.isAdjusted();

        for( int i = 0; i < inNumEntries; i++ )
        {
            final CalibrationEntryData entry = inEntries[i];
            final CalibrationEntry tableData = calData.table[i];

            tableData.cadence = entry.getCadence();
            tableData.distancePerStep = entry.getDistancePerStep();
            tableData.caloriesPerStep = entry.getCaloriesPerStep();
            tableData.adjustCount = entry.getAdjustCount();
            tableData.maxCalPct = entry.getMaxCalibrationPercent();
        }

        if( calData.ver != CAL_TABLE_VER )
        {
            log.error( "Calibration data table version mismatch " + calData.ver + " != " + CAL_TABLE_VER );
            reset();
            return false;
        }

        double prevCadEntry = 0.0;
        final int numEntries = calData.table.length;
        int i = 0;

        // Non-decreasing check; equal neighbouring cadences pass.
        for( i = 0; i < numEntries; i++ )
        {
            if( calData.table[i].cadence < prevCadEntry )
            {
                log.error( "Calibration table appears incorrect, Entry @ " + i + " is smaller then prev" );
                return false;
            }
            prevCadEntry = calData.table[i].cadence;
        }
        log.info( "Reloaded calibration table (ver " + CAL_TABLE_VER + ") with " + i + " entries for user" );
        log.info( "...Height = " + calData.heightIn + " in. Weight = " + calData.weightLbs + " lbs, age = "
                + calData.age  + " years " + (calData.female ? "fe":"") + "male" );
        loaded = true;
        // i equals the table length here, 32.
        entries = i;
        return true;
    }

    /**
     * Decodes the layout written by getPackedTableData; the array must hold at least
     * PACKED_CAL_STATE_SIZE bytes, and the loop reads exactly 32 rows of 27 bytes because 13 +
     * 32*27 ends at that size. Validation after decoding matches the object overload.
     */
    public boolean loadTableData( final byte[] data )
    {
        if( data == null )
            return false;

        reset();
        int dataIndex = 0;
        int i;
        calData.ver = data[dataIndex++];
        calData.heightIn = data[dataIndex++];
        calData.weightLbs = DataUtils.bytesToInt16( data, dataIndex );
        dataIndex += 2;
        calData.age = data[dataIndex++];
        calData.female = DataUtils.bytesToBoolean( data, dataIndex ); dataIndex += 4;
        calData.adjusted = DataUtils.bytesToBoolean( data, dataIndex ); dataIndex += 4;
        i = 0;
        while( dataIndex < PACKED_CAL_STATE_SIZE )
        {
            final CalibrationEntry tableData = calData.table[i++];

            tableData.cadence = DataUtils.bytesToDouble( data, dataIndex ); dataIndex += 8;
            tableData.distancePerStep = DataUtils.bytesToDouble( data, dataIndex ); dataIndex += 8;
            tableData.caloriesPerStep = DataUtils.bytesToDouble( data, dataIndex ); dataIndex += 8;
            tableData.adjustCount = DataUtils.bytesToInt16( data, dataIndex ); dataIndex += 2;
            tableData.maxCalPct = data[dataIndex++];
        }

        if( calData.ver != CAL_TABLE_VER )
        {
            log.error( "Calibration data table version mismatch " + calData.ver + " != " + CAL_TABLE_VER );
            reset();
            return false;
        }

        double prevCadEntry = 0.0;
        final int numEntries = calData.table.length;
        for( i = 0; i < numEntries; i++ )
        {
            if( calData.table[i].cadence < prevCadEntry )
            {
                log.error( "Calibration table appears incorrect, Entry @ " + i + " is smaller then prev" );
                return false;
            }
            prevCadEntry = calData.table[i].cadence;
        }
        log.info( "Reloaded calibration table (ver " + CAL_TABLE_VER + ") with " + i + " entries for user" );
        log.info( "...Height = " + calData.heightIn + " in. Weight = " + calData.weightLbs + " lbs, age = "
                + calData.age  + " years " + (calData.female ? "fe":"") + "male" );

        loaded = true;
        entries = i;

        return true;
    }

    /**
     * Returns the live table object held in calData, so changes made through it alter this
     * instance.
     */
    public CalibrationTableData getTableData()
    {
        return loaded ? calData : null;
    }

    /**
     * Serialises header then rows in row order, mirroring loadTableData(byte[]); height, age and
     * each maxCalPct take one byte, weight and adjustCount two, flags four and each double eight.
     * Returns null until a table is built or loaded.
     */
    public byte[] getPackedTableData()
    {
        final byte[] state = loaded ? new byte[PACKED_CAL_STATE_SIZE] : null;
        int i = 0;

        if( loaded )
        {
            final CalibrationEntryData[] entries = calData.getEntries();
            final int inNumEntries = entries.length;

            state[i++] = calData.getTableVersion(); // 1
            state[i++] = DataUtils.getByte( calData.getHeight(), 0 ); // 1
            DataUtils.int16ToBytes( state, i, calData.getWeight() ); i += 2;
            state[i++] = DataUtils.getByte( calData.getAge(), 0 ); // 1
            DataUtils.booleanToBytes( state, i, calData.isFemale() ); i += 4;
            DataUtils.booleanToBytes( state, i, calData.isAdjusted() ); i += 4;
            for( int e = 0; e < inNumEntries; e++ )
            {
                DataUtils.doubleToBytes( state, i, entries[e].getCadence() ); i += 8;
                DataUtils.doubleToBytes( state, i, entries[e].getDistancePerStep() ); i += 8;
                DataUtils.doubleToBytes( state, i, entries[e].getCaloriesPerStep() ); i += 8;
                DataUtils.int16ToBytes( state, i, entries[e].getAdjustCount() ); i += 2;
                state[i++] = DataUtils.getByte( entries[e].getMaxCalibrationPercent(), 0 ); // 1
            }
        }

        return state;
    }

    /**
     * Zeroes header fields, row cadences, adjust counts and max percents and marks the table
     * unloaded; strides, calories and the female flag are left in place. Clearing adjusted lets
     * the next buildTable recompute strides.
     */
    public void reset()
    {
        final int numRows = calData.table.length;
        for( int i = 0; i < numRows; i++ )
        {
            calData.table[i].cadence = 0;
            calData.table[i].adjustCount = 0;
            calData.table[i].maxCalPct = 0;
        }
        calData.heightIn = 0;
        calData.weightLbs = 0;
        calData.age = 0;
        calData.ver = 0;
        calData.adjusted = false;
        entries = 0;
        loaded = false;
    }

    /**
     * Linear scan of the edges: returns the first row whose upper edge exceeds cad, so anything
     * under 254 ms maps to row 0 and, with a full table, anything at or above 900 ms maps to row
     * 31. Example: 300 ms first falls below CAD_BINS[9] = 302, giving row 8 with midpoint 298.
     * With entries of 0 it returns -1.
     */
    int findCadenceBin( final int cad )
    {
        final int numBins = CAD_BINS.length;
        for( int i = 1; i < entries && i < numBins; i++ )
        {
            if( cad < CAD_BINS[i] ) return i - 1;
        }
        return entries - 1;
    }

    public void startCalibrationAdjust( final int actualDistCm )
    {
        startCalibrationAdjust( actualDistCm, false );
    }

    /**
     * Begins a lap: clears the histogram and totals and records the reference distance in cm. The
     * flag decides, at performCalibration, whether the summed slot distances or the distance
     * derived from current strides is compared with it.
     */
    public void startCalibrationAdjust( final int actualDistCm, final boolean lapFromCurrentCalTable )
    {
        lapUsedCurrentCalTable = lapFromCurrentCalTable;

        for( int i = 0; i < BINS; i++ )
        {
            recalBins[i].cumSteps = recalBins[i].cumDist = recalBins[i].pct = 0;
        }
        actualDist = actualDistCm;
        measDist = 0;
        measSteps = 0;
    }

    /**
     * Buckets a percent for ANCHOR_ADJUST: under 25, 25-49, 50-79, 80 and up.
     */
    private int pctToIndex( final int pct )
    {
        if( pct < 25 ) return 0;
        if( pct < 50 ) return 1;
        if( pct < 80 ) return 2;
        return 3;
    }

    /**
     * Converts a table row to the reversed row number used by the step calibration entries, e.g.
     * row 0 of 32 becomes 31; used in logs and by setCalibrationHistogramEntry.
     */
    private int index( final int bin ) 
    {
        if( bin > ( entries - 1 ) ) return 0; 
        return ( entries - 1 - bin );
    }

    /**
     * Adds baseAdjust*scale cm to one row's stride. For a row calibrated before, scale is damped
     * by ANCHOR_ADJUST, e.g. a new 60% over a previous 20% is row 2, column 0, multiplying scale
     * by 0.75. The change is kept in binStrideAdjustment, maxCalPct keeps the larger share and
     * adjustCount grows, so later laps damp further.
     */
    private void adjustBin( final int bin, final double baseAdjust, double scale )
    {
        final int newPct = recalBins[bin].pct;
        final int prevPct = calData.table[bin].maxCalPct;

        // A row with maxCalPct 0 has never been calibrated and takes the full scale.
        if( calData.table[bin].maxCalPct > 0 )
        {
            final int row = pctToIndex( newPct );
            final int col = pctToIndex( prevPct );
            final double pctAdjust = ( (double) ANCHOR_ADJUST[row][col] / 100.0 );

            scale *= pctAdjust;
            log.info( "re-cal .. bin[" + Logger.format( bin, 2 ) + "(" + Logger.format( index( bin ), 2 ) 
                    + ")] prev pct:" + prevPct + " new pct:" + newPct + " - adjust with " + Logger.format( 100.0 * pctAdjust, 0 ) + "%" );
        }
        final double scaledAdjust = ( baseAdjust * scale );
        log.info( "re-cal Adjust bin[" + bin + "(" + Logger.format( index( bin ), 2 ) + ")] "
                + Logger.format( 100.0 * scale, 0, 3 ) + "% :: " 
                + Logger.format( calData.table[bin].distancePerStep, 1 ) + " to "
                + Logger.format( calData.table[bin].distancePerStep + ( baseAdjust * scale ), 1 ) + " cm (+ "
                + Logger.format( scaledAdjust, 1 ) + ")" );
        binStrideAdjustment[bin] = scaledAdjust;
        calData.table[bin].distancePerStep += scaledAdjust;

        // now record this cal in the table entry.
        calData.table[bin].maxCalPct = Math.max( prevPct, newPct );
        calData.table[bin].adjustCount++;
    }

    boolean addCalibrationAdjustmentSlot( final int slotDist, final int slotActiveTime, final int slotSteps )
    {
        return addCalibrationAdjustmentSlot( slotDist, slotActiveTime, slotSteps, false );
    }

    /**
     * Adds one slot of a lap to the histogram and, when last is set, judges and applies the whole
     * lap. Returns false only when the final call rejects the lap for spreading its steps too
     * widely, true otherwise.
     */
    boolean addCalibrationAdjustmentSlot( 
            final int slotDist, final int slotActiveTime, final int slotSteps, final boolean last )
    {
        boolean reject = false;
        final int MIN_MID_CAD = 419;

        // A slot with no steps adds nothing, which also avoids dividing by zero.
        if( slotSteps > 0 )
        {
            // Average step period by integer division, e.g. 36000 ms over 120 steps is 300 ms,
            // which falls in row 8.
            final int avgCad = slotActiveTime / slotSteps;
            final int bin = findCadenceBin( avgCad );

            recalBins[bin].cumDist += slotDist;
            recalBins[bin].cumSteps += slotSteps;
            measDist += slotDist;
            measSteps += slotSteps;
            log.info( "Accum " + slotSteps + " steps, " + slotDist + " dist w/avgCad = "
                    + avgCad + " cad @ slot=" + calData.table[bin].cadence );
        }

        if( last )
        {
            double distReal = 0;
            double distTransient = 0;
            int walkBins = 0;
            int runBins = 0;
            double walkPct = 0;
            double runPct = 0;
            int windowPct = 0;
            int i;

            // Cleared so rows not adjusted in this lap carry no change to the end anchors.
            for( i = 0; i < BINS; i++ )
            {
                binStrideAdjustment[i] = 0;
            }
            reject = true;

            for( i = 0; i < entries; i++ )
            {
                if( recalBins[i].cumSteps != 0 )
                {
                    // Rounded share of the lap's steps, e.g. 37 of 120 steps gives (3700 + 60) /
                    // 120 = 31; measSteps is non-zero whenever a row has steps.
                    recalBins[i].pct = ( recalBins[i].cumSteps * 100 + ( measSteps >> 1 ) ) / measSteps;
                    // Rows whose midpoint is under 419 ms count as running, the rest as walking.
                    if( calData.table[i].cadence < MIN_MID_CAD )
                    {
                        runPct += recalBins[i].pct;
                        runBins++;
                    }
                    else
                    {
                        walkPct += recalBins[i].pct;
                        walkBins++;
                    }
                }
                else recalBins[i].pct = 0;
            }
            // Accepts the lap if at least 90% of its steps fall in running rows or in walking
            // rows, or else in six consecutive rows, trying only windows that start before entries
            // - 6. An empty lap has every share at zero and is rejected, so the divisions below
            // never see zero steps.
            if( runPct >= 90 || walkPct >= 90 ) reject = false;
            else
            {
                int h;
                final int numTrials = entries - MAX_WINDOW_SIZE;
                for( h = 0; h < numTrials && reject; h++ )
                {
                    windowPct = 0;
                    for( int k = 0; k < MAX_WINDOW_SIZE; k++ )
                    {
                        windowPct += recalBins[h + k].pct;
                    }
                    if( windowPct >= 90 )
                        reject = false;
                }
            }
            if( reject ) return false;

            // Estimates the lap distance from current strides, separating rows under 15% whose
            // neighbours are also under 15% from the rest; both parts are summed, so the split
            // only feeds the log.
            for( i = 0; i < entries; i++ )
            {
                final double dist = ( recalBins[i].cumSteps * calData.table[i].distancePerStep );
                final int pct = recalBins[i].pct;
                if( pct < 15 && ( i <= 0 || recalBins[i - 1].pct < 15 ) && ( i >= ( entries - 1 ) || recalBins[i + 1].pct < 15 ) )
                {
                    distTransient += dist;
                }
                else
                {
                    distReal += dist;
                }
            }
            // when the lap used the current cal table, use the measured distance instead of the slot distances.
            final double computeMeasDist = lapUsedCurrentCalTable ? measDist : distTransient + distReal;
            log.info( "cal: measDist = " + "%d, distTransient + distReal = %f, use measDist = %s", measDist, distTransient + distReal, lapUsedCurrentCalTable ); 

            // Example: actual 40000 cm against measured 38000 cm over 300 steps gives errPct 0.05
            // and 6.67 cm per step.
            double error = ( actualDist - computeMeasDist );
            final double errPct = Math.abs( error / (double) actualDist );
            error = error / measSteps;

            log.info( "re-cal: >= 15% distance = " + distReal + ", < 15% distance = " + distTransient );
            log.info( "Distance err " + ( ( ( computeMeasDist - actualDist ) / ( actualDist ) ) * 100.0 ) + "% (from " + (lapUsedCurrentCalTable ? "meas" : "slot") + "), " + measSteps + " steps" );
            log.info( "meas-dist: " + measDist + ", slot-dist:" + (distTransient + distReal) + ", act-dist:" + actualDist );
            log.info( "Error/Step = " + error + " cm/step" );

            // sweep 1, adjust the bins by the spanning percentages.
            for( i = 0; i < entries; i++ )
            {
                final int pct = recalBins[i].pct;
                // Rows with at least 15% of the steps take the per-step error; when the error is
                // under 15% and the row was adjusted before, scale drops to 0.7 for shares of 30%
                // or more and 0.5 below that. Rows under 15% are left to interpolation.
                if( pct >= 30 ) adjustBin( i, error, errPct < 0.15 && calData.table[i].adjustCount > 0 ? 0.7 : 1 );
                else if( pct >= 15 ) adjustBin( i, error, errPct < 0.15 && calData.table[i].adjustCount > 0 ? 0.5 : 1 );
            }

            // sweep 2, collect the anchor bins for the running and walking ranges.
            int a, r, w;
            // anchors collects rows whose strides stay fixed: slot 0 is reserved for row 0, then
            // each calibrated row up to the first midpoint above 472 ms, then each calibrated row
            // beyond it, then a closing anchor.
            a = 1;
            int[] anchors = new int[BINS];
            anchors[0] = 0;
            boolean runAnchorFound = false, walkAnchorFound = false;
            for( r = 1; r < entries; r++ )
            {
                // The scan stops at the first row slower than 472 ms, leaving r on that row, or at
                // entries if none is.
                if( calData.table[r].cadence > 472.0 ) break;

                if( calData.table[r].maxCalPct > 0 )
                {
                    anchors[a++] = r;
                    runAnchorFound = true;
                }
            }
            // With no calibrated running row, the first anchor moves to the last running row
            // scanned, so interpolation starts there.
            if( !runAnchorFound )
            {
                anchors[0] = r - 1;
                log.info( "re-cal No running bis, set artificial anchor @ cad = " + calData.table[r - 1].cadence );
            }

            for( w = r; w < entries; w++ )
            {
                if( calData.table[w].maxCalPct > 0 )
                {
                    anchors[a++] = w;
                    walkAnchorFound = true;
                }
            }
            // With no calibrated walking row the closing anchor is that same row; otherwise the
            // slowest row closes the list, even if it was already added as calibrated.
            if( !walkAnchorFound )
            {
                anchors[a++] = r - 1;
                log.info( "re-cal No walking bins, set artificial anchor @ cad = " + calData.table[r - 1].cadence );
            }
            else anchors[a++] = entries - 1;

            // When row 0 and the slowest row are only end anchors, they get the same stride change
            // as their nearest calibrated anchor, so the rows toward the ends follow the lap's
            // shift.
            if( a > 2 && anchors[0] == 0 ) calData.table[anchors[0]].distancePerStep += binStrideAdjustment[anchors[1]];
            if( a > 3 && anchors[a - 1] == ( entries - 1 ) ) calData.table[anchors[a - 1]].distancePerStep += binStrideAdjustment[anchors[a - 2]];

            // finally interpolate across the spanned values.
            double dPrev, d, slope, sum;

            // Linear fill between consecutive anchors at least two rows apart. Example: left 120
            // cm, right 90 cm and span 3 give slope 10 and fill 110 then 100.
            for( int j = 1; j < a; j++ )
            {
                final int span = anchors[j] - anchors[j - 1];
                if( span >= 2 )
                {
                    final int left = anchors[j - 1];
                    final int right = anchors[j];
                    dPrev = calData.table[left].distancePerStep;
                    d = calData.table[right].distancePerStep;
                    slope = ( dPrev - d ) / span;
                    log.info( "re-cal INTERP: bin[" + ( anchors[j - 1] ) + "] - [" + anchors[j]
                            + "] (" + dPrev + " - " + d + "), slope = " + slope ); 
                    sum = dPrev - slope;
                    for( i = left + 1; i < right; i++ )
                    {
                        calData.table[i].distancePerStep = sum;
                        sum -= slope;
                    }
                }
            }
            log.info( "re-cal i, cad, pct, steps, cals/step, dist/step, adjustCnt, maxAdjPct" );
            // Strides changed, so each row's per-step calories are recomputed from speed =
            // stride*36/cadence.
            for( i = 0; i < entries; i++ )
            {
                final double curCadence = calData.table[i].cadence;
                final double speedKph = calData.table[i].distancePerStep * 36.00 / curCadence;
                calData.table[i].caloriesPerStep = computeCalories( calData.weightLbs, speedKph, curCadence );
                log.info( "re-cal [" + Logger.format( i, 2 ) + "(" + Logger.format( ( entries - i - 1 ), 2 ) 
                        + ")] " + Logger.format( curCadence, 1, 6 ) 
                        + ", " + Logger.format( recalBins[i].pct, 3 ) + "%, "
                        + Logger.format( recalBins[i].cumSteps, 3 ) + ", "
                        + Logger.format( calData.table[i].caloriesPerStep, 1, 6 ) + ", "
                        + Logger.format( calData.table[i].distancePerStep, 3, 8 ) + ", "
                        + Logger.format( calData.table[i].adjustCount, 2 ) + ", "
                        + Logger.format( calData.table[i].maxCalPct, 3 ) + "% " + ( calData.table[i].maxCalPct > 0 ? "A" : "" )
                      );
            }
            // Set only for an accepted lap; a later buildTable then keeps these strides.
            calData.adjusted = true;
            log.info( "!STAT! Walk=(" + walkBins + "," + walkPct + "%), Run=(" + runBins + "," + runPct
                    + "%), pct in " + MAX_WINDOW_SIZE + " bins = " + windowPct + " %% " + (reject ? "REJECTED" : "OK" ) );
        }
        return !reject;
    }

    /**
     * Feeds a stored histogram entry as a lap slot, used only when cadence equals its row's lower
     * edge as getStepCalibrationEntry reports it. The slot distance is the rounded exported stride
     * times stepCount and its time is cadence times stepCount, so the slot's average period equals
     * cadence.
     */
    public void setCalibrationHistogramEntry( final int cadence, final int stepCount )
    {
        final int bin = findCadenceBin( cadence );

        // index(bin) undoes the reversal inside getStepCalibrationEntry, so this reads row bin
        // itself.
        final SupplyStepCalibrationData stepCalData = getStepCalibrationEntry( index( bin ) );
        if( stepCalData.getMinCadence() == cadence )
        {
            final int dist = ( stepCalData.getDistancePerStep() * stepCount );
            final int activeTime = ( cadence * stepCount );
            log.info( "HIST_ENTRY cad:%4d ms, steps:%5d, dist:%7.2f m", cadence, stepCount, ( 0.01 * (double) dist ) );
            addCalibrationAdjustmentSlot( dist, activeTime, stepCount );
        }
    }

    /**
     * Finishes the lap started by startCalibrationAdjust with an empty final slot; returns false
     * if the lap was rejected, in which case the table rows are left unchanged.
     */
    public boolean performCalibration()
    {
        return addCalibrationAdjustmentSlot( 0, 0, 0, true );
    }

    /**
     * Distance in cm for a slot from the stride of its average period, truncated to int; slotSteps
     * must be non-zero or the integer division throws.
     */
    int getAdjustedDistance( final int slotActiveTime, final int slotSteps )
    {
        final int avgCad = slotActiveTime / slotSteps;
        final int bin = findCadenceBin( avgCad );

        final double stride = calData.table[bin].distancePerStep;
        return (int) ( (double) slotSteps * stride );
    }

    /**
     * slotDist is ignored; the result depends only on time and steps.
     */
    public int getAdjustedDistance ( final int slotDist, final int slotActiveTime, final int slotSteps )
    {
        return getAdjustedDistance( slotActiveTime, slotSteps );
    }

    public double getStrideCm( final int cadMs )
    {
        final int bin = findCadenceBin( cadMs );
        return calData.table[bin].distancePerStep;
    }

    /**
     * Metres per second from stride in cm over period in ms, e.g. 150 cm in 300 ms is 1.5 / 0.3 =
     * 5 m/s.
     */
    public double getSpeed( final int cadMs )
    {
        final int cadBin = findCadenceBin( cadMs );
        final double strideCm = calData.table[cadBin].distancePerStep;

        return ( 0.01 * strideCm / ( 0.001 * cadMs ) );
    }

    int getMaxRunningCadence() { return MAX_RUNNING_CADENCE; }

    /**
     * With a full table 419 ms lies between the edges 418 and 438, giving row 19, the slowest
     * running row.
     */
    public int getMaxRunningCadenceBin()
    {
        final int maxRunningCadence = getMaxRunningCadence();
        return findCadenceBin( maxRunningCadence );
    }
    
    /**
     * Share of the last judged lap's steps in a row, 0 after startCalibrationAdjust until
     * performCalibration computes it; -1 for rows at or past BINS.
     */
    public double getStepsPercentByBin( final int bin )
    {
        return bin >= BINS ? -1.0 : recalBins[bin].pct;
    }
   
    /**
     * Largest share ever used to calibrate the row, read from the table; -1 for rows at or past
     * BINS.
     */
    double getMaxStepsPercentByBin( final int bin )
    {
        return bin >= BINS ? -1.0 : calData.table[bin].maxCalPct;
    }
    
    /**
     * Logs all 32 rows from slowest to fastest, whatever entries holds.
     */
    public void dumpCalibrationTableToLog()
    {
        if( null == calData || null == calData.table )
        {
            log.error( "dumpCalibrationTableToLog got null calData or calData.table calData: " + calData );
        }
        else
        {
            StringBuilder sb = new StringBuilder( "\nCalibration Table" );
            sb.append( String.format( "\n%-10s = %s", "Version", calData.ver ) );
            sb.append( String.format( "\n%-10s = %s", "HeightIn", calData.heightIn ) );
            sb.append( String.format( "\n%-10s = %s", "WeightLbs", calData.weightLbs ) );
            sb.append( String.format( "\n%-10s = %s", "Age", calData.age ) );
            sb.append( String.format( "\n%-10s = %s", "Female", calData.female ) );
            sb.append( String.format( "\n%-10s = %s", "Adjusted", calData.adjusted ) );
            sb.append( "\n" );
            sb.append( String.format( "%-10s %-20s %-20s %-20s %-20s\n", "cadence", "distancePerStep", "caloriesPerStep", "adjustCount", "maxCalPct" ) );
            for( int i = calData.table.length - 1; i >= 0; i-- )
            {
                final CalibrationEntry entry = calData.table[i];
                sb.append( String.format( "%-10.2f %-20.2f %-20.2f %-20d %-20d\n",
                        entry.cadence, 
                        entry.distancePerStep, 
                        entry.caloriesPerStep, 
                        entry.adjustCount, 
                        entry.maxCalPct ) );
            }
            log.info( sb.toString() );
        }
    }

    /**
     * Only logs; strides at or above 255 cm are capped when exported through
     * getStepCalibrationEntry.
     */
    public void checkStepDistances()
    {
        if( null == calData || null == calData.table )
        {
            log.error( "checkStepDistances got null calData or calData.table calData: " + calData );
        }
        else
        {
            for( int i = 0; i < calData.table.length; i++ )
            {
                if( calData.table[i].distancePerStep >= MAX_STEP_DISTANCE )
                {
                    log.warn( "checkStepDistances MAX_STEP_DISTANCE: " + MAX_STEP_DISTANCE + 
                            " exceeded by calData.table[" + i + "].distancePerStep: " + calData.table[i].distancePerStep ); 
                }
            }
        }
    }

    /**
     * Per-row lap accumulator: steps, distance, and the rounded step share computed when the lap
     * is judged.
     */
    private class ReCalHist
    {
        int cumDist;
        int cumSteps;
        int pct;
    }
}
