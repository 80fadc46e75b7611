/*
 * Exposes the ABDatabase API on top of one ActivityStoreInternal store opened from a file path.
 * database() builds the instance and keeps it in a static singleton; shutdown() closes the store
 * and clears it. Most methods convert AB-facing values (time modes, nap inclusion, ranges, dates,
 * heart-rate and weight objects) into storage-layer types. They then query the store's slot,
 * recording, generator or user sub-stores through cursors and either wrap the rows in Impl objects
 * or fill caller-supplied out-parameters. Writes go through DataAccessManager or direct upserts,
 * some inside a store transaction, and some then kick sync or broadcast an event. getSingleton()
 * and preInstanceWirelessDevices() throw AssertionError until database() has produced an instance.
 */
package com.telnonex.bandito;

import android.util.Log;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABActivityRollup;
import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.activeband.ABDefs.ABDeviceType;
import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABMarker;
import com.telnonex.activeband.ABDefs.ABNapInclusionType;
import com.telnonex.activeband.ABDefs.ABRange;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSingleDatumSelector;
import com.telnonex.activeband.ABDefs.ABSleepRollup;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABExportedData;
import com.telnonex.activeband.ABHeartRate;
import com.telnonex.activeband.ABHeartRateSummary;
import com.telnonex.activeband.ABMarkerTime;
import com.telnonex.activeband.ABRecording;
import com.telnonex.activeband.ABRecordingSummary;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepSummary;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWeight;
import com.telnonex.activeband.ABWeightSummary;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DailyNightlyCache;
import com.telnonex.activitystorage.DailyRecord;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.DatabaseExporterCSV;
import com.telnonex.activitystorage.GenChannelType;
import com.telnonex.activitystorage.GenFetch;
import com.telnonex.activitystorage.GenSort;
import com.telnonex.activitystorage.GenStore;
import com.telnonex.activitystorage.GenType;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.GeneratorCursor;
import com.telnonex.activitystorage.HRSensorLoc;
import com.telnonex.activitystorage.HRSensorType;
import com.telnonex.activitystorage.MarkerType;
import com.telnonex.activitystorage.NapIncludeType;
import com.telnonex.activitystorage.NightlyRecord;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingCursor;
import com.telnonex.activitystorage.RecordingSleep;
import com.telnonex.activitystorage.RecordingStore;
import com.telnonex.activitystorage.RecordingTimed;
import com.telnonex.activitystorage.RecordingTotals;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.SingleDaily;
import com.telnonex.activitystorage.SingleNightly;
import com.telnonex.activitystorage.SleepRecordingRollup;
import com.telnonex.activitystorage.SlotCursor;
import com.telnonex.activitystorage.SlotHeart;
import com.telnonex.activitystorage.SlotMark;
import com.telnonex.activitystorage.SlotRollup;
import com.telnonex.activitystorage.SlotTotals;
import com.telnonex.activitystorage.SlotType;
import com.telnonex.activitystorage.SlotWeight;
import com.telnonex.activitystorage.Time;
import com.telnonex.activitystorage.TimeMode;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.activitystorage.User;
import com.telnonex.bandito.db.ABActivitySlotSummaryImpl;
import com.telnonex.bandito.db.ABActivitySummaryImpl;
import com.telnonex.bandito.db.ABDeviceImpl;
import com.telnonex.bandito.db.ABExportedDataImpl;
import com.telnonex.bandito.db.ABRecordingImpl;
import com.telnonex.bandito.db.ABRecordingSummaryImpl;
import com.telnonex.bandito.db.ABSleepRecordingImpl;
import com.telnonex.bandito.db.ABSleepRecordingSummaryImpl;
import com.telnonex.bandito.db.ABSleepSummaryImpl;
import com.telnonex.bandito.db.ABUserConfigImpl;
import com.telnonex.bandito.db.ABWirelessDeviceImpl;
import com.telnonex.bandito.db.ABWorkoutRecordingSummaryImpl;
import com.telnonex.support.Logger;
import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;
import com.telnonex.synchromesh.ABCalibrator;
import com.telnonex.synchromesh.SyncHelperControl;
import com.telnonex.types.FPError;
import com.telnonex.types.FPException;
import com.telnonex.types.band.BandAidConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Concrete ABDatabase backed by a single ActivityStoreInternal. The constructor is public, but
 * database() is the path that records the instance in the static singleton that getSingleton() and
 * preInstanceWirelessDevices() read.
 */
public class ABDatabaseImpl extends ABDatabase
{
    private static final Logger log = Logger.getLogger(ABDatabaseImpl.class);
    /**
     * Written only by database(), which stores whatever it built (including null on a failed
     * start, so the next call retries), and by shutdown(), which sets it back to null.
     */
    private static ABDatabaseImpl singleton;
    
    /**
     * Storage handle from ActivityStoreInternal.getInstance(path). Every query and write goes
     * through it; many methods check it for null first and return an error code, null or a
     * default.
     */
    private final ActivityStoreInternal _pDB;
    /**
     * The path exactly as passed to the constructor; databaseName() returns it unchanged.
     */
    private final String s_strFullDatabasePath;
    
    /**
     * Returns the cached instance when one exists, ignoring all three arguments. Otherwise a
     * missing file with createIfNew false returns null, and with sampleDataOn true
     * setup_file_at_path must return OK or null is returned. Singleton stays untouched on these
     * early returns. Any remaining case builds a new instance and requires a non-null store from
     * it. Example: file missing, createIfNew true, sampleDataOn false skips setup entirely and
     * relies on ActivityStoreInternal.getInstance to open or create the file.
     */
    static public synchronized ABDatabaseImpl database(String strPath, boolean createIfNew, boolean sampleDataOn)
    {
        log.debug("BCPP: ABDatabaseImpl::database: strPath = %s, createIfNew = %b, sampleDataOn = %b", strPath, createIfNew, sampleDataOn);
        ABDatabaseImpl dbPtr;
        if (singleton != null)
            dbPtr = singleton;
        else
        {
            dbPtr = null;
            boolean isUsingSampleData = false;
            ActivityStoreInternal pDb = null;
            // Only checks that something exists at the path; a present but unusable file is still
            // handed to the constructor below.
            if (!databaseExists(strPath))
            {
                log.debug("BCPP: ABDatabaseImpl::database: database does not exist");
                // database does not exist
                if (!createIfNew)
                {
                    log.debug("BCPP: ABDatabaseImpl::database: !createIfNew => FAIL");
                    return null; // fail
                }
                log.debug("BCPP: ABDatabaseImpl::database: createIfNew");
                if (sampleDataOn)
                {
                    log.debug("BCPP: ABDatabaseImpl::database: sampleDataOn.  setting up sample database.");
                    // caller has asked for the generation of "plausible" sample data 
                    ABDefs.ABResult result = setup_file_at_path(strPath, sampleDataOn);
                    log.debug("BCPP: ABDatabaseImpl::database: setup_file_at_path result = " + result);
                    if (result != ABDefs.ABResult.OK)
                    {
                        log.debug("BCPP: ABDatabaseImpl::database: setup_file_at_path failed => FAIL");
                        // dbPtr is still null here, so this returns null without touching the
                        // singleton.
                        return dbPtr;  // fail
                    }
                    log.debug("BCPP: ABDatabaseImpl::database: setup_file_at_path OK!");
                    isUsingSampleData = true;
                }
                else
                    log.debug("BCPP: ABDatabaseImpl::database: !sampleDataOn");
            }
            else
                log.debug("BCPP: ABDatabaseImpl::database: database exists");
            // the best recourse will be to attempt to put it to use in case it's a totally acceptable database file

            log.debug("BCPP: ABDatabaseImpl::database: isUsingSampleData = %b", isUsingSampleData);
            
            // Reached both for an existing file and for a new one; creating the backing store is
            // left to ActivityStoreInternal.getInstance.
            dbPtr = new ABDatabaseImpl(strPath);
            
            log.debug("BCPP: ABDatabaseImpl::database: db pointer = " + dbPtr);

            // isUsingSampleData is only true after setup_file_at_path returned OK in the branch
            // above.
            if (isUsingSampleData)
            {
                    pDb = dbPtr.astore();
                    log.debug("BCPP: ABDatabaseImpl::database: pDb (1) = " + pDb);
                    if (pDb != null)
                    {
                        throw new Error("TODO: PORT ME (sample data");
                    }
            }

            if (dbPtr != null)
            {
                ABDefs.ABResult result = ABDefs.ABResult.OK;

                // pDb is already set only when the sample-data branch fetched it; otherwise the
                // store is read from the new instance now.
                if (pDb == null)
                    pDb = dbPtr.astore();

                // A null store is the single failure test here; the result starts as OK and
                // changes only on this condition.
                if (pDb == null)
                    result = ABDefs.ABResult.DB_ERROR;
                log.debug("BCPP: ABDatabaseImpl::database: extra init result = " + result);

                if (result != ABDefs.ABResult.OK)
                {
                    log.debug("BCPP: ABDatabaseImpl::database: FAILED to create/initialize/setup the DB!");
                    // Dropping the instance means the singleton assignment below records null and
                    // the next database() call starts over.
                    dbPtr = null;   // we were not able to properly initialize the DB
                }
            }
            
            log.debug("BCPP: ABDatabaseImpl::database: have db = " + dbPtr);
            // Assigned after every initialization attempt, successful or not, so a failed attempt
            // leaves no half-built instance cached.
            singleton = dbPtr;
            log.debug("BCPP: ABDatabaseImpl::database: RETURNING db = " + dbPtr);
        }
        
        return dbPtr;
    }
    
    /**
     * Fixed answer; nothing in this class reads device motion.
     */
    static public boolean hasSystemMotion ()
    {
        return false;
    }
    
    /**
     * Walks every generator on the BLE channel and creates a wireless-device wrapper for each
     * through ABWirelessDeviceImpl.createWithGenerator. The local band record, recognised by its
     * fixed MAC address, is only wrapped when BandAidConfig.localBandEnabled is set. Returns
     * DB_ERROR if the cursor is null or any row is null or not ok, stopping at that row. Needs
     * database() to have succeeded first, since it reads the store through getSingleton().
     */
    static public ABDefs.ABResult preInstanceWirelessDevices() {
        Generator genRec;
        ABDefs.ABResult rc = ABDefs.ABResult.OK;
        boolean seenLocalBand = false;
        GeneratorCursor cursor;
        // The channel filter list holds only BLE, so generators on other channels are not visited.
        ArrayList<GenChannelType> channelTypes = new ArrayList<GenChannelType>();
        channelTypes.add(GenChannelType.BLE);
        ActivityStoreInternal pADB = getSingleton().pDB();
        GenStore genStore = pADB.genStore();
        // Only the channel list is given; the first argument is left null.
        cursor = genStore.getGenerators(null, channelTypes);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                genRec = cursor.generator();
                if ((genRec == null) || !genRec.ok()) {
                    rc = ABDefs.ABResult.DB_ERROR;
                    return rc;
                }
                // This fixed address marks the local band generator; seeing it at least once is
                // what the check after the loop relies on.
                if ("FF:FF:FF:00:00:00".equals(genRec.bleMacAddress())) {
                    seenLocalBand = true;
                    // With the local band enabled the row falls through to the createWithGenerator
                    // call below; otherwise the continue skips it.
                    if (BandAidConfig.localBandEnabled) {
                        // fall through and create it as below
                    }
                    else {
                        continue;
                    }
                }
                ABWirelessDeviceImpl.createWithGenerator(genRec);                
            } // end while
            cursor.close();
            // Runs after the whole cursor was read: enabling the local band requires that its
            // generator row exists in the store.
            if (!seenLocalBand && BandAidConfig.localBandEnabled)
                throw new AssertionError(); // was not able to create the localBand rec (eg failed to initialize the AB session ?)
        } else {
            // A null cursor means the generator table could not be queried at all.
            rc = ABDefs.ABResult.DB_ERROR;
        }
        return rc;
    }
    
    /**
     * Throws AssertionError instead of returning null, so callers never have to test for a missing
     * instance.
     */
    static public synchronized ABDatabaseImpl getSingleton()
    {
        if(singleton == null) {
            throw new AssertionError();
        }
        return singleton;
    }

    /**
     * Closes this instance's store and clears the static singleton, so the next database() call
     * builds a fresh instance. Does nothing when no singleton is set.
     */
    public void shutdown()
    {
        if(singleton != null)
        {
            astore().close();
            singleton = null;
        }
    }
    
    
    /**
     * True for any file system entry at the path, including a directory; no content check is made.
     */
    static public boolean databaseExists(String strPath)
    {
        boolean exists = false;
        File dbFile = new File(strPath);
        if (dbFile.exists())
            exists = true;
        return exists;
    }

    /**
     * Stores the path and opens the store but does not touch the singleton; that is done only by
     * database().
     */
    public ABDatabaseImpl(String strPath)
    {
        log.debug("ABDATABASEIMPL: ****CONSTRUCTOR****");
        log.debug("BCPP: ABDatabaseImpl::ABDatabaseImpl: strPath = " + strPath);

        s_strFullDatabasePath = strPath;
        _pDB = ActivityStoreInternal.getInstance(strPath);
    }
    
    /**
     * Same store object as astore(); both accessors return _pDB.
     */
    public ActivityStoreInternal pDB() // for internal storage-layer unit-testing thru ABInfra
    {
        return _pDB;
    }

    public ActivityStoreInternal astore()
    {
        return _pDB;
    }
    
    
    /**
     * Passing null for the time-zone out-array asks only for the timestamp.
     */
    public long lastSyncTime()
    {
       return _pDB.lastSyncTime(null);
    }
    
    /**
     * The one-element array is the out-parameter that receives the zone value; the returned
     * timestamp is discarded.
     */
    public int lastSyncTimeZone() {
        int[] tz = new int[1];
        _pDB.lastSyncTime(tz);
        return tz[0];
    }
    
    @Override
    public long lastSuccessfulSyncTime() {
        return _pDB.lastSuccessfulSyncTime();
    }

    /**
     * Returns null when the store is missing, ABUtils.checkPeriod rejects the period, the cursor
     * is null or it has no totals. Otherwise it wraps the cursor totals at the given resolution,
     * loads the MONITOR slots in band-local time and replaces the total seconds with the figure
     * the loader computed for this period. The cursor is closed whenever it was obtained,
     * including when totals were null.
     */
    public ABActivitySlotSummaryImpl monitorSlotsForTimePeriod (TimePeriod period, int resolution)
    {
        ABActivitySlotSummaryImpl slotSumResult = null;
        if ((_pDB != null) && ABUtils.checkPeriod(period)) {
            ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(1);
            slotTypes.add(SlotType.MONITOR);
            SlotCursor slotCursor = _pDB.slotStore().getSlots(slotTypes, period.start, period.end);
            
            SlotTotals slotTot = null;
            
            if (slotCursor != null)
                slotTot = slotCursor.totals();
            if (slotTot != null) {
                // One-element array used as an out-parameter: loadActivitySlotsFromCursor writes
                // the seconds it covered into slot 0.
                int[] nTotalSecs = new int[1];
                nTotalSecs[0] = 0;
                slotSumResult = ABActivitySlotSummaryImpl.createWithResolutionAndTotals(resolution, slotTot);
                // Loading happens after the summary is created from the totals, so both read the
                // same cursor; slots are always loaded with BAND_LOCAL time mode, whatever the
                // period's origin.
                ABActivitySlot[] slotVector = ABSlotLoader.loadActivitySlotsFromCursor(slotCursor, resolution, period, ABDefs.ABTimeMode.BAND_LOCAL, nTotalSecs);
                slotSumResult.setSlots(slotVector);
                slotSumResult.setTotalSeconds(nTotalSecs[0]);   // the ActivitySlotSummary seemed kind of fake.  need to give an actual number which is relevant to the requested period.
            }
            if (slotCursor != null)
                slotCursor.close();
        }
        return slotSumResult;

    }

    /**
     * Destroys the sync helper before the store is reset, then rebuilds the wireless-device
     * wrappers from the reset generator table. The result depends only on _pDB.reset(): OK when it
     * returns true, DB_ERROR when the store is null or reset fails.
     */
    @Override
    public ABDefs.ABResult reset() {
        SyncHelperControl.destroy();

        ABDefs.ABResult result;
        if ((_pDB != null) && _pDB.reset()){
            preInstanceWirelessDevices();
            result = ABDefs.ABResult.OK;
        }
        else 
            result = ABDefs.ABResult.DB_ERROR;
        return (result);
    }
    
    @Override
    public String databaseName() { 
        return s_strFullDatabasePath; 
    }


    /**
     * Uses the shared daily cache keyed by date, converted time mode and NapIncludeType.NO. A hit
     * wraps the cached record; a miss builds a new DailyRecord through SingleDaily.make, inserts
     * it into the cache and wraps it. Returns null only when make fails. Month is 1-based, as
     * activitySummaryForDates passes Calendar.MONTH + 1. The SingleDaily maker is created on both
     * paths and handed to the summary.
     */
    @Override
    public ABActivitySummary activitySummaryForYearMonthDay (int year, int month, int day, ABTimeMode abTimeMode)
    {
        ABActivitySummary result = null;
        
        // Codes outside 0 to 2 convert to null, and that null reaches SingleDaily.create and the
        // cache lookup unchanged.
        TimeMode timeMode = ab_to_as_time_mode (abTimeMode);
        DailyNightlyCache<DailyRecord> cache = DailyNightlyCache.dailyCache;
        SingleDaily sd = SingleDaily.create (astore(), year, month, day, timeMode);
        
        DailyRecord rec = cache.summaryFor(year, month, day, timeMode, NapIncludeType.NO);

        if(rec != null) { 
            result = new ABActivitySummaryImpl(rec, ABDatabaseImpl.this, sd);
        } else {
            DailyRecord newRec = new DailyRecord();
            
            FPError fpErr = sd.make(newRec);
            if (fpErr == FPError.NOERR) {
                // Upserting before wrapping means a repeated request for the same day and mode is
                // served from the cache.
                cache.upsert(newRec, timeMode, NapIncludeType.NO);
                result = new ABActivitySummaryImpl (newRec, ABDatabaseImpl.this, sd);
            }
        }

        return result;
    }

    /**
     * The first day's summary becomes the container, and every later day before end is appended
     * through result.add. The caller's start object is modified: on return it holds the first date
     * not before end, or the day after the original start if start was already at or past end.
     * Example: start day D, end D+3 gives D as the container plus D+1 and D+2 in the list. Entries
     * are whatever activitySummaryForYearMonthDay returned for each day.
     */
    @Override
    public ABActivitySummary activitySummaryForDates (ABDate start, ABDate end, ABTimeMode timeMode)
    {
        ABActivitySummaryImpl result = (ABActivitySummaryImpl) activitySummaryForYearMonthDay(start.year, start.month, start.day, timeMode);
        // Clearing the daily cache after the first day forces every later day in the range to be
        // rebuilt from the store rather than served from earlier lookups.
        DailyNightlyCache.dailyCache.clear();

        // step day by day from the day after start up to (not including) end
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day and default zone; only the date
        // fields are set, and MONTH is 0-based, hence the minus one.
        cal.set(Calendar.YEAR, start.year);
        cal.set(Calendar.MONTH, start.month - 1);
        cal.set(Calendar.DAY_OF_MONTH, start.day);
        // Adding to DAY_OF_YEAR rolls over month and year boundaries, for example month 12 day 31
        // becomes month 1 day 1 of the next year.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        start.year = cal.get(Calendar.YEAR);
        start.month = cal.get(Calendar.MONTH) + 1;
        start.day = cal.get(Calendar.DAY_OF_MONTH);

        List<ABActivitySummary> added = new ArrayList<ABActivitySummary>();
        // end is exclusive: the loop stops as soon as start compares equal to or after it.
        while (start.compareTo(end) < 0) {
            added.add(activitySummaryForYearMonthDay(start.year, start.month, start.day, timeMode));
            cal.add(Calendar.DAY_OF_YEAR, 1);
            start.year = cal.get(Calendar.YEAR);
            start.month = cal.get(Calendar.MONTH) + 1;
            start.day = cal.get(Calendar.DAY_OF_MONTH);
        }
        result.add(added);

        return result;
    }

    /**
     * Asks SingleDaily for the earliest day with activity in the converted time mode. outDate is
     * written only on NOERR, in year, month, day order from the array; on any error it keeps its
     * old values and the FPError is converted to an ABResult.
     */
    @Override
    public ABDefs.ABResult oldestActivityDate(ABDate outDate, ABTimeMode abTimeMode) {
        TimeMode timeMode = ab_to_as_time_mode (abTimeMode);
        SingleDaily sd = SingleDaily.create (astore());

        int[] ymd = new int[3];
        FPError err = sd.oldestActivityDate(timeMode, ymd);
        if (err == FPError.NOERR) {
            outDate.year = ymd[0];
            outDate.month = ymd[1];
            outDate.day = ymd[2];
        }
        return ABUtils.abResultFromFpError(err);
    }

    /**
     * Same flow as oldestActivityDate but for the newest day with activity; outDate is left
     * unchanged on error.
     */
    @Override
    public ABDefs.ABResult mostRecentActivityDate(ABDate outDate, ABTimeMode abTimeMode) {
        TimeMode timeMode = ab_to_as_time_mode (abTimeMode);
        SingleDaily sd = SingleDaily.create (astore());
        
        int[] ymd = new int[3];
        FPError err = sd.mostRecentActivityDate(timeMode, ymd);
        if (err == FPError.NOERR) {
            outDate.year = ymd[0];
            outDate.month = ymd[1];
            outDate.day = ymd[2];
        }
        return ABUtils.abResultFromFpError(err);
    }
    
    
    /**
     * Naps are included by default.
     */
    @Override
    public ABDefs.ABResult oldestSleepDate(ABDate outDate, ABTimeMode abTimeMode) {
        return oldestSleepDate(outDate, abTimeMode, ABDefs.ABNapInclusionType.YES);
    }

    /**
     * Both enums are converted before the query; outDate is filled from the year, month, day array
     * only on NOERR.
     */
    @Override
    public ABDefs.ABResult oldestSleepDate(ABDate outDate, ABTimeMode abTimeMode, ABDefs.ABNapInclusionType napInclude) {
        TimeMode timeMode = ab_to_as_time_mode (abTimeMode);
        NapIncludeType naps = ab_to_as_nap_include(napInclude);
        SingleNightly sn = SingleNightly.create (astore());

        int[] ymd = new int[3];
        FPError err = sn.oldestSleepDate(timeMode, naps, ymd);
        if (err == FPError.NOERR) {
            outDate.year = ymd[0];
            outDate.month = ymd[1];
            outDate.day = ymd[2];
        }
        return ABUtils.abResultFromFpError(err);
    }
    
    /**
     * Naps are included by default.
     */
    @Override
    public ABDefs.ABResult mostRecentSleepDate(ABDate outDate, ABTimeMode abTimeMode) {
        return mostRecentSleepDate(outDate, abTimeMode, ABDefs.ABNapInclusionType.YES);
    }

    /**
     * Same flow as oldestSleepDate but asks for the newest sleep day.
     */
    @Override
    public ABDefs.ABResult mostRecentSleepDate(ABDate outDate, ABTimeMode abTimeMode, ABDefs.ABNapInclusionType napInclude) {
        TimeMode timeMode = ab_to_as_time_mode (abTimeMode);
        NapIncludeType naps = ab_to_as_nap_include(napInclude);
        SingleNightly sn = SingleNightly.create (astore());
        
        int[] ymd = new int[3];
        FPError err = sn.mostRecentSleepDate(timeMode, naps, ymd);
        if (err == FPError.NOERR) {
            outDate.year = ymd[0];
            outDate.month = ymd[1];
            outDate.day = ymd[2];
        }
        return ABUtils.abResultFromFpError(err);
    }



    /**
     * Naps are included by default.
     */
    @Override
    public ABSleepSummary sleepSummaryForYearMonthDay (int year, int month, int day, ABTimeMode abTimeMode) {
        return sleepSummaryForYearMonthDay(year, month, day, abTimeMode, ABDefs.ABNapInclusionType.YES);
    }
    
    /**
     * Nightly counterpart of activitySummaryForYearMonthDay. The cache key includes the converted
     * nap mode, so the same night requested with and without naps is cached as two separate
     * records. A cache miss builds a NightlyRecord through SingleNightly.make and caches it only
     * when make returns NOERR; otherwise null is returned.
     */
    @Override
    public ABSleepSummary sleepSummaryForYearMonthDay (int year, int month, int day, ABTimeMode abTimeMode, ABDefs.ABNapInclusionType includeNaps)
    {
        ABSleepSummaryImpl result = null;
        
        TimeMode timeMode = ab_to_as_time_mode (abTimeMode);
        DailyNightlyCache<NightlyRecord> cache = DailyNightlyCache.nightlyCache;
        NapIncludeType naps = ab_to_as_nap_include(includeNaps);
        
        SingleNightly sn = SingleNightly.create (astore(), year, month, day, timeMode, naps);

        NightlyRecord rec = cache.summaryFor(year, month, day, timeMode, naps);

        if(rec != null) {
            result = new ABSleepSummaryImpl(rec, ABDatabaseImpl.this, sn);
        } else {
            NightlyRecord newRec = new NightlyRecord();
            
            FPError fpErr = sn.make(newRec);
            if (fpErr == FPError.NOERR) {
                cache.upsert(newRec, timeMode, naps);
                result = new ABSleepSummaryImpl (newRec, ABDatabaseImpl.this, sn);
            }
        }
        
        return result;
    }

    /**
     * Same day-stepping loop as activitySummaryForDates: the first night is the container, later
     * nights up to but not including end are appended, and the caller's start object is advanced
     * in place. The nightly cache is cleared after the first night so every later night in the
     * range is rebuilt.
     */
    @Override
    public ABSleepSummary sleepSummaryForDates (ABDate start, ABDate end, ABTimeMode timeMode, ABDefs.ABNapInclusionType includeNaps)
    {
        // The cast requires the first night's summary to be an ABSleepSummaryImpl, which is the
        // only non-null type sleepSummaryForYearMonthDay returns.
        ABSleepSummaryImpl result = (ABSleepSummaryImpl) sleepSummaryForYearMonthDay(start.year, start.month, start.day, timeMode, includeNaps);
        List<ABSleepSummary> summaries = new ArrayList<ABSleepSummary>();
        DailyNightlyCache.nightlyCache.clear();

        // step day by day from the day after start up to (not including) end
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, start.year);
        cal.set(Calendar.MONTH, start.month - 1);
        cal.set(Calendar.DAY_OF_MONTH, start.day);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        start.year = cal.get(Calendar.YEAR);
        start.month = cal.get(Calendar.MONTH) + 1;
        start.day = cal.get(Calendar.DAY_OF_MONTH);

        while (start.compareTo(end) < 0) {
            summaries.add(sleepSummaryForYearMonthDay(start.year, start.month, start.day, timeMode, includeNaps));
            cal.add(Calendar.DAY_OF_YEAR, 1);
            start.year = cal.get(Calendar.YEAR);
            start.month = cal.get(Calendar.MONTH) + 1;
            start.day = cal.get(Calendar.DAY_OF_MONTH);
        }
        result.add(summaries);

        return result;
    }

    /**
     * Counts only TIMED recordings, the type this class treats as workouts; 0 when the store is
     * missing.
     */
    @Override
    public int workoutRecordingCount()
    {
        int rangeCount = 0; // fail        
        if (_pDB != null) {
            ArrayList<RecordingType> recordingTypes = new ArrayList<RecordingType>(1);
            recordingTypes.add(RecordingType.TIMED);
            rangeCount = _pDB.recordingStore().getRangeCount(recordingTypes);                
        }
        return rangeCount;
    }
    
    /**
     * Reads range.length TIMED recordings starting at index range.location and wraps each one. The
     * array is sized from the cursor count, so an empty cursor gives a zero-length array. Null
     * comes back when the store is missing, ABUtils.checkRange rejects the range or the cursor is
     * null. Any row that cannot be wrapped throws AssertionError.
     */
    @Override
    public ABWorkoutRecording [] workoutRecordingsForRange (ABRange range)
    {
        ABWorkoutRecording [] result = null;    // if there weren't any recordings, we would return null
        ArrayList<RecordingType> recordingTypes = new ArrayList<RecordingType>(1);
        recordingTypes.add(RecordingType.TIMED);
        if ((_pDB != null) && ABUtils.checkRange(range)) {
            RecordingCursor recCursor = _pDB.recordingStore().getRecordings(recordingTypes, 0, 0, range.location, range.length);
            if (recCursor != null) {
                result = new ABWorkoutRecording[recCursor.getCount()];
                int i = 0;
                while ( recCursor.moveToNext() ) {
                    // The cast assumes createWithRecording returns a workout wrapper for a TIMED
                    // row.
                    ABWorkoutRecording recording = (ABWorkoutRecording) ABRecordingImpl.createWithRecording(recCursor.recording(), this);
                    if (recording == null)
                        throw new AssertionError();
                    result[i++] = recording;
                }
                recCursor.close();
            }
        }
        return result;
    }
    
    /**
     * Builds a one-element range at index and returns its first entry, or null when the range
     * query returned null.
     */
    @Override
    public ABWorkoutRecording workoutRecordingForIndex (int index)
    {
        ABRange range = new ABRange();
        range.location = index;
        range.length = 1;
        ABWorkoutRecording[] resultVector;

        resultVector = workoutRecordingsForRange(range);

        return resultVector == null ? null : resultVector[0]; // caller says "if we can't get a record, return null" - they are supposed to do a range check or count check on their side
    }

    /**
     * Counts recordings of the types listed by explode_nap_inclusion_type, for example SLEEP and
     * NAP for YES. Unlike the workout count, the store is not null-checked here.
     */
    @Override
    public int sleepRecordingCountIncludeNaps (ABNapInclusionType napIncl)
    {
        int result = 0;

        result = _pDB.recordingStore().getRangeCount(explode_nap_inclusion_type(napIncl));      

        return result;
    }

    /**
     * Always counts sleep and nap recordings together and passes minDurationSecs straight to the
     * store's minimum-duration count.
     */
    @Override
    public int sleepRecordingCountOfMinimumDuration (int minDurationSecs)
    {
        int durationSleepCount = 0;

        durationSleepCount = _pDB.recordingStore().getRecordingCountOfMinimumDuration(
                explode_nap_inclusion_type(ABNapInclusionType.YES), minDurationSecs);

        return durationSleepCount;
    }

    /**
     * Sleep counterpart of workoutRecordingsForRange: napIncl picks the recording types, the range
     * gives start index and count, and a cursor with no rows gives a zero-length array.
     */
    @Override
    public ABSleepRecording[] sleepRecordingsForRangeIncludeNaps (ABRange range, ABNapInclusionType napIncl)
    {
        ABSleepRecording [] result = null;    // if there weren't any recordings, we would return null
        if ((_pDB != null) && ABUtils.checkRange(range))
        {
            ArrayList<RecordingType> recordingTypes = explode_nap_inclusion_type(napIncl);
            RecordingCursor recCursor = _pDB.recordingStore().getRecordings(recordingTypes, 0, 0, range.location, range.length);
            if (recCursor != null) {
                result = new ABSleepRecording[recCursor.getCount()];
                int i = 0;
                while ( recCursor.moveToNext() ) {
                    ABSleepRecording recording = (ABSleepRecording) ABRecordingImpl.createWithRecording(recCursor.recording(), this);
                    if (recording == null)
                        throw new AssertionError();
                    result[i++] = recording;
                }
                recCursor.close();
            }
        }
        return result;
    }

    /**
     * Single-index wrapper over sleepRecordingsForRangeIncludeNaps with a range of length 1.
     */
    @Override
    public ABSleepRecording sleepRecordingForIndexIncludeNaps (int index, ABNapInclusionType napIncl)
    {
        ABRange range = new ABRange();
        range.location = index;
        range.length = 1;
        ABSleepRecording[] resultVector;

        resultVector = sleepRecordingsForRangeIncludeNaps(range, napIncl);

        return resultVector == null ? null : resultVector[0]; // caller says "if we can't get a record, return null" - they are supposed to do a range check or count check on their side
    }

    /**
     * Returns a wrapper only for a row that exists and reports ok(); a missing store or row gives
     * null.
     */
    @Override
    public ABRecording recordingRecForId (long dbid)
    {
        if (_pDB != null) {
            Recording recording = _pDB.recordingStore().getRecordingById(dbid);
            if ((recording != null) && recording.ok()) {
                return ABRecordingImpl.createWithRecording(recording, this);
            }
        }
        return null;
    }

    /**
     * Result codes: UN_INIT_ERR for no store, NOT_FOUND for a missing or not-ok row, BUSY_ERROR
     * for an in-progress recording whose generator is of type BLE, otherwise OK or DB_ERROR from
     * DataAccessManager.userRequestsDeleteOfRecording. An in-progress recording with no matching
     * generator or a non-BLE one goes on to the normal delete.
     */
    @Override
    public ABResult deleteRecording (long dbid)
    {
        ABResult result;

        if (_pDB != null)
        {
            RecordingStore rs = _pDB.recordingStore();
            Recording rec = rs.getRecordingById(dbid);
            if (rec != null && rec.ok())
            {
                // if recording is in-progress, and was created from realtime-data, then regrettably we will need to do work at a higher level in order to first cause the engine to halt
                // properly.  (Note: we will know that we're deleting a realtime-data-created recording if we find a generatorId associated with this Recording.)
                if(rec.inProgress())
                {
                    long genId = rec.getGeneratorId();
                    GenStore gs = _pDB.genStore();
                    Generator gen = gs.getGeneratorById(genId);
                    // A null generator, for example when the id does not resolve, is not treated
                    // as busy.
                    if(gen != null && gen.type() == GenType.BLE)
                    {
                        result = ABResult.BUSY_ERROR;
                        return result;
                    }
                }
                DataAccessManager dam = new DataAccessManager(_pDB);
                result = (dam.userRequestsDeleteOfRecording(rec) ? ABResult.OK : ABResult.DB_ERROR);
            }
            else
                result = ABResult.NOT_FOUND;
        }
        else
            result = ABResult.UN_INIT_ERR;

        return result;
    }

    /**
     * Loads the row, sets its name and upserts it; the upsert must return a positive value for OK.
     * NOT_FOUND covers a missing or not-ok row.
     */
    @Override
    public ABResult setRecordingName (String name, long dbid)
    {
        ABResult result;

        if (_pDB == null)
            result = ABResult.UN_INIT_ERR;
        else {
            RecordingStore rs = _pDB.recordingStore();
            Recording rec = rs.getRecordingById(dbid);
            if (rec != null && rec.ok())
            {
                rec.setName(name);
                result = (rs.upsertRecording(rec) > 0 ? ABResult.OK : ABResult.DB_ERROR);
            }
            else
                result = ABResult.NOT_FOUND;
        }

        return result;
    }

    /**
     * Only TIMED recordings accept a calibration distance; any other type returns PARAM_ERR
     * without writing. The distance is stored on the recording and the row upserted.
     * TIMED_RECORDING_CALIBRATED is broadcast only after the upsert returned a positive value, so
     * listeners are told only about a stored change.
     */
    @Override
    public ABResult markForCalibrationRecordingWithId (long dbid, int actualDistanceMeters)
    {
        ABResult result;

        if (_pDB == null)
            result = ABResult.UN_INIT_ERR;
        else {
            RecordingStore rs = _pDB.recordingStore();
            Recording rec = rs.getRecordingById(dbid);
            if (rec != null && rec.ok()) {
                // here we need to encapsulate the notion of being allowed to mark the recording for calibration, and composing that by writing
                // it onto the DB.
                if(rec.getType() != RecordingType.TIMED)
                    result = ABResult.PARAM_ERR;
                else {
                    // Safe cast only because the type check above limited this branch to TIMED
                    // rows.
                    RecordingTimed recT = (RecordingTimed) rec;

                    recT.setCalibratedDistanceM(actualDistanceMeters);

                    result = ((rs.upsertRecording(rec) <= 0) ? ABResult.DB_ERROR : ABResult.OK);
                    if(result == ABResult.OK) {
                        Broadcaster.get().transmit(PortEvent.TIMED_RECORDING_CALIBRATED);
                    }
                }
            }
            else
                result = ABResult.NOT_FOUND;
        }

        return result;
    }

    /**
     * False for a missing store, a missing or not-ok row, or any non-TIMED recording; otherwise
     * reports the recording's use-to-calibrate flag.
     */
    @Override
    public boolean isMarkedForCalibrationRecordingWithId (long dbid)
    {
        boolean result = false;

        if (_pDB != null) {
            RecordingStore rs = _pDB.recordingStore();
            Recording rec = rs.getRecordingById(dbid);
            // The empty statement leaves result false for missing or not-ok rows and skips the
            // type check.
            if ((rec == null) || !rec.ok());
            else if (rec.getType() == RecordingType.TIMED) {
                RecordingTimed recT = (RecordingTimed) rec;
                if(recT.getUseToCalibrate())
                    result = true;
            }
        }

        return result;
    }

    /**
     * Delegates with no name prefix.
     */
    @Override
    public ABResult autoNameNewWorkoutRecordings (boolean enable)
    {
        return autoNameNewWorkoutRecordings(enable, null);
    }
    
    /**
     * Changes the store only when turning the feature on while it is currently off. Turning it on
     * when already on, or passing enable false, returns OK without touching the store.
     * set_max_recording_name_number must return OK before the store is switched; a false return
     * from the store call gives DB_ERROR. A missing store gives INTERNAL_ERROR.
     */
    @Override
    public ABResult autoNameNewWorkoutRecordings (boolean enable, String optionalPrefix)
    {
        ABResult rc = ABResult.OK;
        boolean bWas;

        if (_pDB == null)
            return ABResult.INTERNAL_ERROR;

        bWas = _pDB.isAutoNameNewWorkoutRecordingsEnabled();

        if (!enable || bWas)
            ; // BCPP: do nothing
        else {
            rc = set_max_recording_name_number();
            if (rc == ABResult.OK) {
                if(!_pDB.autoNameNewWorkoutRecordings(enable, optionalPrefix)) {
                    rc = ABResult.DB_ERROR;
                }
            }
        }

        return rc;
    }

    /**
     * Times are UTC seconds with separate zone offsets and are stored in HLT time mode.
     */
    @Override
    public ABResult createSleepRecording (ABSleepRecording [] outRecording, int startDateUtc, int startTimeZoneOffset, int endDateUtc, int endTimeZoneOffset)
    {      
        return createSleepRecording(outRecording, startDateUtc, startTimeZoneOffset, endDateUtc, endTimeZoneOffset, TimeMode.HLT);
    }

    /**
     * Band-local seconds: both offsets are passed as zero and the BLT time mode is used.
     */
    @Override
    public ABResult createSleepRecording (ABSleepRecording [] outRecording, int startDateBltSec, int endDateBltSec)
    {      
        return createSleepRecording(outRecording, startDateBltSec, 0, endDateBltSec, 0, TimeMode.BLT);
    }
    
    /**
     * Shared creator. Checks in order: no store gives DB_ERROR; a null or empty out-array or times
     * rejected by ABUtils.checkRecordingEditTimes give PARAM_ERR. An FPException from
     * DataAccessManager is mapped to its ABResult. outRecording[0] is written only on OK, so
     * callers should read it only after checking the result.
     */
    private ABResult createSleepRecording (ABSleepRecording [] outRecording, int startDateUtc, int startTimeZoneOffset, int endDateUtc, int endTimeZoneOffset, TimeMode tMode)
    {
        ABResult rc;
        
        if (_pDB == null)
            rc = ABResult.DB_ERROR;
        else if (outRecording == null || outRecording.length < 1 || !ABUtils.checkRecordingEditTimes(startDateUtc, startTimeZoneOffset, endDateUtc, endTimeZoneOffset))
            rc = ABResult.PARAM_ERR;
        else {
            RecordingSleep recording = null;
            try {
                DataAccessManager dam = new DataAccessManager(_pDB);
                recording = dam.createSleepRecording(startDateUtc, startTimeZoneOffset, endDateUtc, endTimeZoneOffset, tMode);
                if ((recording == null) || !recording.ok())
                    rc = ABResult.DB_ERROR;
                else
                    rc = ABResult.OK;
            } catch (FPException fpe) {
                rc = ABUtils.abResultFromFpError(fpe.err);
            }

            if (rc == ABResult.OK)
                outRecording[0] = (ABSleepRecording)ABRecordingImpl.createWithRecording(recording, this);
        }

        return rc;
    }
    
    /**
     * Rejects recordings still in progress with BUSY_ERROR before any store work. Otherwise the
     * old recording is handed to DataAccessManager with the new times and the returned recording
     * is wrapped into outRecording[0] on OK. The recording to change must be an
     * ABSleepRecordingImpl, since the cast below relies on that. An FPException is mapped to its
     * ABResult.
     */
    @Override
    public ABDefs.ABResult changeSleepRecordingTimes (ABSleepRecording recordingToChange, int startDateUtc, int startTimeZoneOffset,
            int endDateUtc, int endTimeZoneOffset, ABSleepRecording [] outRecording)
    {
        ABResult rc;

        if (_pDB == null)
            rc = ABResult.DB_ERROR;
        else if (recordingToChange == null || outRecording == null || outRecording.length < 1 ||
                !ABUtils.checkRecordingEditTimes(startDateUtc, startTimeZoneOffset, endDateUtc, endTimeZoneOffset))
            rc = ABResult.PARAM_ERR;
        else if (recordingToChange.inProgress())
            rc = ABResult.BUSY_ERROR;
        else{
            RecordingSleep oldRecording = ((ABSleepRecordingImpl)recordingToChange).asSleepRecording();
            RecordingSleep recording = null;
            try {
                DataAccessManager dam = new DataAccessManager(_pDB);
                recording = dam.changeSleepRecordingTimes(oldRecording, startDateUtc, startTimeZoneOffset, endDateUtc, endTimeZoneOffset);
                if ((recording == null) || !recording.ok())
                    rc = ABResult.DB_ERROR;
                else
                    rc = ABResult.OK;
            } catch (FPException fpe) {
                rc = ABUtils.abResultFromFpError(fpe.err);
            }

            if (rc == ABResult.OK)
                outRecording[0] = (ABSleepRecording)ABRecordingImpl.createWithRecording(recording, this);
        }

        return rc;
    }

    /**
     * Stores the converted user profile through DataAccessManager.setConfigForUser. The anonymous
     * callback lets the manager ask for recalibration; it builds an ABCalibrator on the same store
     * and returns userProfileChanged(). The one-element boolean array is the manager's out-flag;
     * when it comes back true, every sync is kicked. config must be an ABUserConfigImpl for the
     * cast below to succeed.
     */
    @Override
    public ABResult setUserConfig (ABUserConfig config)
    {
        ABResult result;

        // The manager is built before the store null check; with a null store the branch below
        // returns DB_ERROR without using it.
        DataAccessManager dam = new DataAccessManager(_pDB);
        boolean[] pbKickSync = new boolean[1];
        DataAccessManager.RecalibrateCallback callback =
                new DataAccessManager.RecalibrateCallback() {
                    @Override
                    public boolean maybeRecalibrate() {
                        // the user profile changed, so always recalibrate
                        ABCalibrator cal = new ABCalibrator(1, null, _pDB, 0);
                        return cal.userProfileChanged();
                    }
        };
        if (_pDB != null) {
            User user = ((ABUserConfigImpl)config).asUserStoreObject();
            if (user != null && dam.setConfigForUser(user, callback, pbKickSync)) {
                if (pbKickSync[0])
                    SyncHelperControl.get().kickSyncAll();

                result = ABResult.OK;
            }
            else {
                result = ABResult.DB_ERROR;
            }
        }
        else
            result = ABResult.DB_ERROR;

        return result;
    }

    /**
     * Wraps the store's default user; null only when the store itself is missing.
     */
    @Override
    public ABUserConfig userConfig ()
    {
        ABUserConfig config;

        if (_pDB == null)
            config = null;
        else {
            User user = _pDB.userStore().defaultUser();
            config = ABUserConfigImpl.createWithUserStoreObject(user);
        }

        return config;
    }

    /**
     * DB_ERROR when there is no store or DataAccessManager reports that resetting the default
     * user's calibration failed.
     */
    @Override
    public ABDefs.ABResult resetUserCalibration() {
        ABResult result;

        DataAccessManager dam = new DataAccessManager(_pDB);

        if (_pDB == null || !dam.resetCalibrationForDefaultUser()) {
            result = ABResult.DB_ERROR;
        }
        else {
            result = ABResult.OK;
        }
        return result;
    }

    /**
     * Reports true when there is no store, no calibration state for the default user, a zero
     * stride-table timestamp, or a timestamp that ABCalibrator.isDigest accepts. Only a non-zero
     * timestamp that is not a digest makes it false. The timestamp is read only when the stored
     * state length is non-zero, so an empty state keeps tHost at 0.
     */
    @Override
    public boolean isUsingDefaultCalibration() {
        boolean bDefault = true;

        if (_pDB != null) {
            long tHost = 0;
            long nId = _pDB.userStore().defaultUserId();

            long sz = _pDB.getCalibrationStateLengthForUser(nId);
            if (sz != 0) {
                tHost = _pDB.getStrideTableTimestampForUser(nId);
            }

            if (tHost == 0 || ABCalibrator.isDigest(tHost)) {
                bDefault = true;
            } else {
                bDefault = false;
            }
        }

        return bDefault;
    }

    /**
     * Writes through DataAccessManager only when the value differs from the stored one, so
     * repeating the current value neither writes nor kicks sync.
     */
    @Override
    public void setSleepStopStepThreshold (int value)
    {
        if ((_pDB != null) && (value != _pDB.sleepStopStepThreshold()))
        {
            DataAccessManager dam = new DataAccessManager(_pDB);
            dam.setSleepStopStepThreshold(value);

            // With this we must kick the engine so it re-builds it's amalgams
            SyncHelperControl.get().kickSyncAll();
        }
    }

    /**
     * Reads straight from the store; no null check, unlike the setter.
     */
    @Override
    public int sleepStopStepThreshold ()
    {
        return _pDB.sleepStopStepThreshold();
    }


    /**
     * Maps sort codes 1 to 5 to create time, priority, name, identifier and sync time. Any other
     * code becomes UNDEFINED and the method returns null without querying. Rows come back sorted
     * by the store, descending when ascending is false. Hidden rows, rows with a null type and
     * USER generators are skipped. A null or not-ok row, or a row the wrapper factory rejects,
     * closes the cursor and throws Error. Otherwise the result keeps the cursor's order.
     */
    @Override
    public ABDevice[] deviceListSortedBy (ABDefs.ABDeviceSortType sortType, boolean ascending) {
        ABDevice[] resultVector = null;
        GenSort eSort;

        if (_pDB != null)
        {
            switch (sortType.getSortCode()) {
            case 1:
                eSort = GenSort.CREATE_TIME;
                break;
            case 2:
                eSort = GenSort.PRIORITY;
                break;
            case 3:
                eSort = GenSort.NAME;
                break;
            case 4:
                eSort = GenSort.IDENTIFIER;
                break;
            case 5:
                eSort = GenSort.SYNC_TIME;
                break;
            default:
                eSort = GenSort.UNDEFINED;
                break;
            }

            // NOT_INVALID is the fetch filter handed to the generator query.
            GenFetch e = GenFetch.NOT_INVALID;
            GeneratorCursor cursor;
            GenStore gs = _pDB.genStore();
            if (eSort != GenSort.UNDEFINED) {
                Generator rec;
                boolean descending = !ascending;
                cursor = gs.getGenerators(null, null, 0, null, e, eSort, descending);
                if (cursor != null) {
                    // The list is pre-sized from the cursor count; skipped rows mean the final
                    // array can be shorter.
                    ArrayList<ABDevice> list = new ArrayList<ABDevice>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        rec = cursor.generator();
                        if (rec != null && rec.ok()) {
                            if (!rec.hideFromUser() && rec.type() != null && rec.type() != GenType.USER) {
                                ABDevice device = ABDeviceImpl.createWithGenerator(rec, this);
                                if (device != null) {
                                    list.add(device);
                                }
                                else {
                                    cursor.close();
                                    throw new Error("BCPP: ABDatabaseImpl.deviceListSortedBy(%d, %d) failed to get devicePtr");
                                }
                            }
                        }
                        else {
                            cursor.close();
                            throw new Error("Got " + (rec == null ? "null" : "!ok") + " back from cursor");
                        }
                    }
                    cursor.close();
                    resultVector = new ABDevice[list.size()];
                    resultVector = (ABDevice[])list.toArray(resultVector);
                }
            }
        }
        return resultVector;
    }

    /**
     * Wraps the first EMU_LOCAL generator as a wireless device, or returns null if none exists or
     * it is not ok. The store is not null-checked here.
     */
    @Override
    public ABWirelessDevice emulatedLocalBand() {
        Generator gen = _pDB.genStore().getFirstOfType(GenType.EMU_LOCAL);
        return (gen==null||!gen.ok()) ? null : (ABWirelessDevice)(ABDeviceImpl.createWithGenerator(gen, this));
    }

    /**
     * Looks the generator up by identifier and excludes USER generators; no ok() check is made on
     * the row.
     */
    @Override
    public ABDevice deviceForSerial(String serial) {
        ABDevice ret=null;
        if(_pDB !=null) {
            GenStore gs=_pDB.genStore();
            Generator gen = gs.getGeneratorByIdentifier(serial);
            if(gen!=null && gen.type()!=GenType.USER) {
                ret = ABDeviceImpl.createWithGenerator(gen,this);
            }
        }
        
        return ret;
    }

    /**
     * ret stays PARAM_ERR unless every check passes and the generator upsert returns a positive
     * value; only then is OK returned.
     */
    @Override
    public ABResult saveDevice(ABDevice device) {
        ABResult ret = ABResult.PARAM_ERR;
        if(_pDB!=null && device!=null && device.type()!=ABDeviceType.UNDEFINED) {
            Generator gen = ((ABDeviceImpl)device).asGenerator();
            if(gen!=null) {
                if(_pDB.genStore().upsertGenerator(gen)>0) {
                    ret=ABResult.OK;
                }
            }
        }
        
        return ret;
    }

    /**
     * Wireless devices are handed to the sync helper, which stops the engine and deletes the
     * generator; OK is returned right after that call. Other device types are deleted through
     * DataAccessManager. A missing store, a null device or an UNDEFINED type gives PARAM_ERR.
     */
    @Override
    public ABResult deleteDevice(ABDevice device) {
        ABResult ret;
        if(_pDB!=null && device!=null && device.type()!=ABDeviceType.UNDEFINED) {
            
            Generator gen = ((ABDeviceImpl)device).asGenerator();
            
            if(device instanceof ABWirelessDevice) {
                SyncHelperControl.get().stopEngineDeleteGenerator(gen);
                ret = ABResult.OK;
            }
            else {
                DataAccessManager dam = new DataAccessManager(_pDB);
                ret = dam.deleteGenerator(gen) ?
                        ABResult.OK : ABResult.DB_ERROR;
            }
        }
        else {
            ret = ABResult.PARAM_ERR;
        }
        
        return ret;
    }
    
    /**
     * Delegates with no name prefix.
     */
    @Override
    public ABResult autoNameNewABDevices (boolean enable)
    {
        return autoNameNewABDevices(enable, null);
    }
    
    /**
     * Same enable-only rule as autoNameNewWorkoutRecordings, applied to generator names: only an
     * off-to-on change reaches the store, after set_max_band_name_number returns OK.
     */
    @Override
    public ABResult autoNameNewABDevices (boolean bEnable, String szPrefix)
    {
        ABResult rc = ABResult.OK;
        boolean bWas;

        if (_pDB == null)
            return ABResult.INTERNAL_ERROR;

        bWas = _pDB.isAutoNameNewGeneratorsEnabled();

        if (!bEnable || bWas)
            ; // BCPP: do nothing
        else {
            rc = set_max_band_name_number();
            if (rc == ABResult.OK) {
                if(!_pDB.autoNameNewGenerators(bEnable, szPrefix)) {
                    rc = ABResult.DB_ERROR;
                }
            }
        }

        return rc;
    }


    /**
     * Selector codes 1 to 4 read, in turn, total and farthest stopwatch distance in meters, total
     * workout steps and total workout seconds from the store. Any other code, or a missing store,
     * returns -1.
     */
    @Override
    public double singleDatumQuery (ABSingleDatumSelector what)
    {
        double doubleResult = -1;

        if (_pDB != null) {
            switch (what.getSelectorCode()) {
            case 1:
                doubleResult = _pDB.getTotalDistanceMetersOfAllStopwatchRecordings();
                break;
            case 2:
                doubleResult = _pDB.getFarthestDistanceMetersOfAllStopwatchRecordings();
                break;
            case 3:
                doubleResult = _pDB.getTotalStepsInWorkouts();
                break;
            case 4:
                doubleResult = _pDB.getTotalTimeSecsInWorkouts();
                break;
            default:
                doubleResult = -1;
            }
        }
        return doubleResult;
    }

        /**
         * Active-alert times for the window, over all generators (generator id 0).
         */
        @Override
        public int[] getActiveAlertTimes(int startTime, int endTime) {
            return getTimesOfMarker(ABMarker.GET_ACTIVE_ALERT,startTime,endTime);
        }

        /**
         * Delegates with generator id 0.
         */
        @Override
        public int[] getTimesOfMarker(ABMarker marker, int startTime, int endTime) {
            return getTimesOfMarker(marker, startTime, endTime, 0);
        }
	
        /**
         * BAND_RESTARTED is read from the generator update times rather than from stored markers.
         * Every other marker is converted by its value() into a MarkerType and its times fetched
         * from the slot store for the window and generator. The store returns long timestamps;
         * each is narrowed to int, so values beyond the int range would wrap. Null only when the
         * store is missing.
         */
        public int[] getTimesOfMarker(ABMarker marker, int startTime, int endTime, long genId) {
            if (_pDB == null)
                return null;
            
            if (marker == ABMarker.BAND_RESTARTED) {
                return _pDB.genStore().getGeneratorUpdateTimes(startTime,endTime, genId);
            }
            else {
                ArrayList<MarkerType> typelist = new ArrayList<MarkerType>();
                typelist.add( MarkerType.fromValue(marker.value()) );
                long[] longarray = _pDB.slotStore().
                        getTimesOfMarkersWithActivityTypeForPeriod(startTime, endTime, typelist, genId);
                int[] intarray = new int[longarray.length];
                for(int i=0;i<intarray.length;i++)
                        intarray[i] = (int) longarray[i];
                return intarray;
            }
        }        
        
        
        /**
         * Delegates with generator id 0.
         */
        @Override
        public ABMarkerTime[] getMarkersWithTime(ABMarker[] markers,
            int startTime, int endTime) {
            return getMarkersWithTime(markers,startTime,endTime,0);
        }
            
        /**
         * Stored markers are fetched for every requested type except BAND_RESTARTED. When
         * BAND_RESTARTED was requested, or the array is empty, restart times are appended by a
         * two-way merge. The merge keeps timestamp order only when both inputs are ascending, and
         * on equal timestamps takes the restart entry first. Example: stored 10 and 30 with
         * restarts 20 and 30 gives 10, 20 restart, 30 restart, 30 stored.
         */
        public ABMarkerTime[] getMarkersWithTime(ABMarker[] markers,
                int startTime, int endTime, long genId) 
        {
            boolean needFakeMarkerBandRestarted = markers.length==0;
            ABMarkerTime[] ret;
        
            ArrayList<MarkerType> types = null;
            // For an empty array types stays null and that null is passed to the store query.
            if((markers != null) && (markers.length>0))
            {
                types = new ArrayList<MarkerType>(markers.length);
                ABMarker ABMarker;
            
                for(int i=0;i<markers.length;i++)
                {
                    ABMarker = markers[i];
                    // BAND_RESTARTED is not a stored marker; it is merged in from the generator update times below
                    if(ABMarker != ABMarker.BAND_RESTARTED) {
                        types.add(MarkerType.fromValue(ABMarker.value()));
                    } else {
                        needFakeMarkerBandRestarted =true;
                    }
                }
            }
            // Each stored slot is converted back to an ABMarker through its marker value, and its
            // timestamp is narrowed to int.
            ArrayList<SlotMark> slots = _pDB.slotStore().getMarkersOfTypeForPeriod(
                    types, startTime, endTime, genId);
            
            int len = slots.size();
            ret = new ABMarkerTime[len];
            SlotMark slot;
            for(int i=0;i<len;i++)
            {
                slot = (SlotMark) slots.get(i);
                ret[i] = new ABMarkerTime(
                        ABMarker.fromValue(slot.markerType().value()),
                        (int) slot.getTimestamp());
            }
                
            if(needFakeMarkerBandRestarted) {
                int times[] = getTimesOfMarker(ABMarker.BAND_RESTARTED, startTime, endTime, genId);
                ABMarkerTime[] v1 = ret;
                ABMarkerTime[] v2 = new ABMarkerTime[times.length];
                int l1 = v1.length;
                int l2 = v2.length;
                for(int i=0;i<l2;i++) {
                    v2[i] = new ABMarkerTime(ABMarker.BAND_RESTARTED,times[i]);
                }
                // merge both lists by timestamp
                int i1=0,i2=0,it=0;
                ret = new ABMarkerTime[l1+l2];
                while((i1<l1)&&(i2<l2)) {
                    if(v1[i1].timestamp<v2[i2].timestamp) {
                        ret[it++] = v1[i1++];
                    } else {
                        ret[it++] = v2[i2++];
                    }
                }
                while(i1<l1) {
                    ret[it++] = v1[i1++];
                }
                while(i2<l2) {
                    ret[it++] = v2[i2++];
                }
            }
                
            return ret;
        }
        
        
    /**
     * The first entry of recordingTypes decides the kind of summary. TIMED must be the only type
     * and gives a workout summary; otherwise up to two types are allowed and the first must be
     * SLEEP or NAP, giving a sleep summary. Any other mix throws AssertionError. Null is returned
     * for a missing store, an invalid period, a null cursor or a period with no recordings. Totals
     * are read from the cursor before its rows are walked.
     */
    public ABRecordingSummary recordingsForPeriod(TimePeriod period, ArrayList<RecordingType> recordingTypes) {
        ABRecordingSummaryImpl ret = null;
        boolean isWorkouts;
        ABRecording[] recordingArray = null;

        if(_pDB == null) {
            ret = null;
        } else if (!ABUtils.checkPeriod(period)) {
            ret = null;
        } else {            
            RecordingCursor recCursor = _pDB.recordingStore().getRecordings(recordingTypes, period.start, period.end);
            if(recCursor != null) {
                RecordingTotals totals = recCursor.totals();
                if(recordingTypes.get(0)== RecordingType.TIMED) {
                    isWorkouts = true;
                } else {
                    isWorkouts = false;
                }
                
                if(isWorkouts) {
                    if(recordingTypes.size()>1) {
                        throw new AssertionError();
                    }
                    recordingArray = new ABWorkoutRecording[recCursor.getCount()];
                } else {
                    if(recordingTypes.size()>2) {
                        throw new AssertionError();
                    }
                    if((recordingTypes.get(0) != RecordingType.SLEEP) && (recordingTypes.get(0) != RecordingType.NAP)) {
                        throw new AssertionError();
                    }
                    recordingArray = new ABSleepRecording[recCursor.getCount()];
                }
                            
                int i = 0;                            
                while (recCursor.moveToNext()) {
                    Recording rec = recCursor.recording();
                    ABRecording recording = ABRecordingImpl.createWithRecording(rec, this);
                    if (recording == null)
                        throw new AssertionError();

                    recordingArray[i++] = recording;
                }

                // A period with rows but none returned leaves ret null; only a non-empty array
                // produces a summary object.
                if (recordingArray.length > 0) {
                    if(recordingTypes.get(0) == RecordingType.TIMED) 
                        ret = new ABWorkoutRecordingSummaryImpl((ABWorkoutRecording[]) recordingArray, totals);
                    else if((recordingTypes.get(0) == RecordingType.SLEEP) || (recordingTypes.get(0) == RecordingType.NAP))
                        ret = new ABSleepRecordingSummaryImpl((ABSleepRecording[]) recordingArray, totals);                    
                    else
                        throw new AssertionError();       // should never happen, as we checked the recordingsTypes vector out way above                   
                }
                recCursor.close();
            } // end of "cursor not null"                        
        }                

        return ret; // may be NULL
    }    
    

    /**
     * Rejects stopTime before startTime and any rate of 256 or more steps per second, using
     * integer division. Example: 600 steps in 2 seconds is 300 per second and fails, 500 in 2 is
     * 250 and passes. Equal start and stop skip the rate test. Steps are written first; a timed
     * recording is created only when requested and is returned through outRecording[0] when the
     * array is given. An FPException becomes the ABResult with the same code.
     */
    @Override
    public ABResult manuallyEnterSteps (int numSteps, int startTime, 
                                          int stopTime, int utcOffsetSeconds,
                                          ABLocation location, boolean createRecording, 
                                          ABWorkoutRecording [] outRecording)
    {
        try {
            // Ceiling for steps per second used by the rate check below.
            final int ABS_PER_SEC = 256;

            if (stopTime < startTime)
                return ABResult.PARAM_ERR;

            if ((stopTime > startTime) && (numSteps / (stopTime - startTime) >= ABS_PER_SEC))
                return ABResult.PARAM_ERR;
            
            // Without a location an empty ActivityLocation is stored.
            ActivityLocation loc;
            if (location != null)
                loc = ABUtils.makeActivityLocationFromABLocation(location);
            else
                loc = new ActivityLocation();
            DataAccessManager dam = new DataAccessManager(_pDB);
            ManualMaker mm = new ManualMaker(dam, _pDB);

            // The steps are written before the optional recording, so a failure while creating the
            // recording leaves the steps already stored.
            if(!mm.makeSteps (startTime, utcOffsetSeconds, stopTime, loc, numSteps))
                return ABResult.DB_ERROR;

            if(createRecording) {
                Recording rec = mm.makeTimedRecording(startTime, utcOffsetSeconds, stopTime, loc, numSteps);

                if(outRecording != null) {
                    outRecording[0] = (ABWorkoutRecording) ABRecordingImpl.createWithRecording(rec, this);
                }
            }

            return ABResult.OK;
        } catch(FPException fpe) {
            log.error("Exception in manuallyEnterSteps: "+fpe.err, fpe);
            return ABResult.fromValue(fpe.err.getCode());
        }
    }
    
    /**
     * A stop before the start is raised as an FPException so it shares the same catch and code
     * mapping as store failures. The one utcOffsetSeconds value is used for both start and end of
     * the sleep recording. outRecording[0] is written when the array is given.
     */
    @Override
    public ABResult manuallyEnterSleep (int startTime, int stopTime, 
            int utcOffsetSeconds, ABLocation location, ABSleepRecording [] outRecording)
    {
        try{
            if(stopTime<startTime) {
                throw new FPException(FPError.PARAM_ERR);
            } else {
                ActivityLocation actLoc;
                if(location != null) {
                    actLoc = ABUtils.makeActivityLocationFromABLocation(location);
                } else {
                    actLoc = new ActivityLocation();
                }
                DataAccessManager dam = new DataAccessManager(_pDB);
                ManualMaker mm = new ManualMaker(dam, _pDB);
                RecordingSleep rec = mm.makeSleepRecording(startTime,utcOffsetSeconds,stopTime,utcOffsetSeconds,actLoc);
                if(outRecording!=null) {
                    outRecording[0] = (ABSleepRecording) ABRecordingImpl.createWithRecording(rec,this);
                }
            }
        } catch(FPException fpe) {
            log.error("Exception in manuallyEnterSleep: "+fpe.err, fpe);
            return ABResult.fromValue(fpe.err.getCode());
        }
        return ABResult.OK;
    }

    /**
     * Passed straight to the store; no null check or validation here.
     */
    @Override
    public void setHardwarePersonality (int platform, int brand, int model, int kind, byte [] praw)
    {
        _pDB.setHardwarePersonality(platform, brand, model, kind, praw);
    }
    
    /**
     * Exports in hybrid time mode. nPastDays of -1 exports every date. Otherwise activity and
     * workouts cover the last nPastDays days up to now. Sleep is anchored on the most recent sleep
     * date (band-local, naps included) rather than today. Example: nPastDays 7 and last sleep day
     * D gives sleep from D-6 at 00:00:00 up to but not including D+1 at 23:59:59. If no sleep date
     * is found the sleep bounds are not set. Sections are exported in the order sleep, activity,
     * workouts.
     */
    @Override
    public String exportCSVFile (boolean includeSleep, boolean includeSteps, boolean includeWorkouts, 
              boolean includeEmptyDays, int nPastDays)
    {
        DatabaseExporterCSV exp = new DatabaseExporterCSV(_pDB);
        exp.timeModeHybrid();
        if (includeEmptyDays)
            exp.includeEmptyDays();
        else
            exp.excludeEmptyDays();
        
        if (nPastDays != -1) {
            Calendar endCal = Calendar.getInstance();
            exp.endDateAll(endCal);
            Calendar startCal = Calendar.getInstance();
            startCal.add(Calendar.DAY_OF_YEAR, -nPastDays);
            exp.startDateAll(startCal);
            
            SingleNightly maker = SingleNightly.create(_pDB);
            int[] pnYMD = new int[3];
            FPError e = maker.mostRecentSleepDate(TimeMode.BLT, NapIncludeType.YES, pnYMD);
            if (e == FPError.NOERR) {
                // GregorianCalendar months are 0-based while the store returns 1-based months,
                // hence the minus one.
                Calendar endSleepCal = new GregorianCalendar(pnYMD[0], pnYMD[1]-1, pnYMD[2], 23,59,59);
                endSleepCal.add(Calendar.DAY_OF_YEAR,1); // exportcsv goes "less than endcal"
                exp.endDateSleep(endSleepCal);
                
                // sleep window starts nPastDays-1 days before the most recent sleep date
                Calendar startSleepCal = new GregorianCalendar(pnYMD[0], pnYMD[1]-1, pnYMD[2],0,0,0);
                startSleepCal.add(Calendar.DAY_OF_YEAR, -nPastDays+1);
                exp.startDateSleep(startSleepCal);
            }
        }
        
        if (includeSleep)
            exp.exportSleep();
        if (includeSteps)
            exp.exportActivity();
        if (includeWorkouts)
            exp.exportWorkouts();
        
        // An exporter that is not ok after the export calls throws AssertionError rather than
        // returning a partial string.
        if (!exp.ok())
            throw new AssertionError();
        
        return exp.getResult();
    }
    
    
    /**
     * Stores the reading as the recording's start heart-rate slot.
     */
    @Override
    public ABResult setHeartRateForStartOfRecording(ABHeartRate rate, long recordingId)
    {
        return setHeartRateOnRecording(rate, recordingId, true);
    }

    /**
     * Stores the reading as the recording's end heart-rate slot.
     */
    @Override
    public ABResult setHeartRateForEndOfRecording(ABHeartRate rate, long recordingId)
    {
        return setHeartRateOnRecording(rate, recordingId, false);
    }

    /**
     * PARAM_ERR for recording id 0 or a null rate; NOT_FOUND for a missing or not-ok recording;
     * DB_ERROR when no ok USER generator exists. The USER generator's last record id is bumped in
     * memory first, so the new slot is built with the bumped value. The recording and the
     * generator are then upserted in one transaction, committed only when both upserts return
     * non-zero. On success the caller's rate is refreshed from the slot now held by the recording.
     */
    private ABResult setHeartRateOnRecording(ABHeartRate rate, long recordingId, boolean isStart) {
        ABResult result;

        if (recordingId == 0 || rate == null)
            result = ABResult.PARAM_ERR;
        else {
            Recording recording = _pDB.recordingStore().getRecordingById(recordingId);
            if ((recording != null) && recording.ok()) {
                Generator genUser = _pDB.genStore().getFirstOfType(GenType.USER);
                if (genUser != null && genUser.ok()) {
                    genUser.setLastRecordId(genUser.lastRecordId() + 1);
                    SlotHeart slot = slotHeartFromABHeartRate(rate, genUser.location(), genUser.dbid(), genUser.lastRecordId());

                    recording.setHeartSlot(slot, isStart);

                    // endTransaction below runs on every path after beginTransaction; without
                    // setTransactionSuccessful both upserts are discarded.
                    _pDB.beginTransaction();
                    if (_pDB.recordingStore().upsertRecording(recording) == 0) {
                        result = ABResult.DB_ERROR;
                    }
                    else if (_pDB.genStore().upsertGenerator(genUser) == 0) {
                        result = ABResult.DB_ERROR;
                    }
                    else {
                        _pDB.setTransactionSuccessful();
                        result = ABResult.OK;

                        updateABHeartRateFromSlotHeart(rate, recording.heartSlot(isStart));
                    }
                    _pDB.endTransaction();
                }
                else
                    result = ABResult.DB_ERROR;
            }
            else
                result = ABResult.NOT_FOUND;
        }
        return result;
    }

    /**
     * Copies the caller's id, time, offset and value, and the two ids and location given by the
     * caller, into a new slot. The sensor type and location are fixed to PULSOCS and FINGER for
     * every manually entered reading.
     */
    private SlotHeart slotHeartFromABHeartRate(ABHeartRate rate,
            ActivityLocation loc, long id, long id2) {
        SlotHeart ret = new SlotHeart (
                rate.dbid,
                rate.timestamp,
                rate.offset,
                rate.value,
                id,
                id2,
                loc,
                HRSensorType.PULSOCS,
                HRSensorLoc.FINGER);
        return ret;
    }
    
    /**
     * Copies id, bpm, timestamp and offset from the slot back into the caller's object, narrowing
     * the timestamp to int.
     */
    private void updateABHeartRateFromSlotHeart(ABHeartRate rate, SlotHeart slot)
    {
        rate.dbid = slot.dbid();
        rate.value = slot.bpm();
        rate.timestamp = (int)slot.getTimestamp();
        rate.offset = slot.utOffset();
    }


    /**
     * Builds a new ABHeartRate with the same four fields copied from the slot.
     */
    private ABHeartRate createABHeartRateFromSlotHeart(SlotHeart slot) {
        ABHeartRate rate = new ABHeartRate();
        rate.dbid = slot.dbid();
        rate.value = slot.bpm();
        rate.timestamp = (int) slot.getTimestamp();
        rate.offset = slot.utOffset();
        
        return rate;
    }


    /**
     * Covers one day, from the start second to 86400 seconds later, exclusive. UTC and BAND_LOCAL
     * start at midnight of the date; BAND_LOCAL also reads zone offsets from the slots nearest
     * each end and queries in band-local time. HOST_LOCAL shifts both bounds by the host offset,
     * for example an offset of 3600 starts the day 3600 seconds earlier. Any other mode returns
     * null. minBPM starts at Integer.MAX_VALUE only when there are rows. The average uses integer
     * division: 60 and 61 average to 60.
     */
    @Override
    public ABHeartRateSummary heartRateSummaryForYearMonthDay (int year, int month, int day, ABTimeMode timeMode) {
        int nHostOfs;
        ABHeartRateSummary summary = new ABHeartRateSummary();
        int tStart, tEnd;
        boolean timeIsBandLocal = false;
        
        int t = Time.epochForDate(year, month, day);
        
        if(timeMode == ABTimeMode.UTC || timeMode == ABTimeMode.BAND_LOCAL) {
            tStart = t;
            tEnd = t+86400;
            if(timeMode == ABTimeMode.BAND_LOCAL) {
                timeIsBandLocal = true;
                summary.offsetStart = _pDB.gmtFromSlotClosestToTime(tStart);
                summary.offsetEnd = _pDB.gmtFromSlotClosestToTime(tEnd-1);
           }
        } else if(timeMode == ABTimeMode.HOST_LOCAL) {
            nHostOfs = Time.hostGmtOffset();
            tStart = t - nHostOfs;
            tEnd = t-nHostOfs+86400;
            summary.offsetStart = nHostOfs;
            summary.offsetEnd = nHostOfs;
        } else {
            // invalid time mode
            summary = null;
            return summary;
        }
        summary.startDateGMT = tStart;
        // Stored as the last second inside the day, so endDateGMT is inclusive while the query
        // bound tEnd is exclusive.
        summary.endDateGMT = tEnd-1;        
           
        ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(1);
        slotTypes.add(SlotType.HEART_RATE);
        SlotCursor cursor = _pDB.slotStore().getSlots(slotTypes, tStart, tEnd, timeIsBandLocal);
        
        int count = cursor.getCount();
        summary.heartRateObjectArray = new ABHeartRate[count];
        if(count>0) {
            summary.minBPM = Integer.MAX_VALUE;
        }
        int totalBPM = 0;
        int countWithoutErrors = 0;
        int i=0;
        SlotHeart slot;
        while(cursor.moveToNext()) {
            slot = cursor.slotHeart();
            // Any null or not-ok heart slot aborts the whole summary with AssertionError.
            if ((slot == null) || !slot.ok()) {
                throw new AssertionError();
            }
            
            int bpm = slot.bpm();
            totalBPM += bpm;
            if (bpm < summary.minBPM) {
                summary.minBPM = bpm;
            }
            if (bpm > summary.maxBPM) {
                summary.maxBPM = bpm;
            }

            summary.heartRateObjectArray[i] = createABHeartRateFromSlotHeart(slot);
            countWithoutErrors++;
            i++;
        }
        
        cursor.close();
        summary.avgBPM = countWithoutErrors > 0 ? (totalBPM/countWithoutErrors) : 0;
        
        return summary;
    }
    
    /**
     * Delegates with start and end both 0.
     */
    @Override
    public ABHeartRate[] getUserHeartRateEntries() 
    {
        return getUserHeartRateEntriesFromDateToDate(0,0);
    }

    /**
     * Reads HEART_RATE slots belonging to the first ok USER generator for the window. Null when no
     * such generator exists. A null slot throws AssertionError.
     */
    @Override
    public ABHeartRate[] getUserHeartRateEntriesFromDateToDate(int startTime, int endTime) {
       Generator genUser = _pDB.genStore().getFirstOfType(GenType.USER);
       ABHeartRate[] ret;
       
       if(genUser==null || !genUser.ok()) {
           ret = null;
       } else {
           ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(1);
           slotTypes.add(SlotType.HEART_RATE);
           SlotCursor cursor = _pDB.slotStore().getSlots(slotTypes, startTime, endTime, false, true, genUser.dbid());
           ret = new ABHeartRate[cursor.getCount()];
           SlotHeart slot;
           int i=0;
           while(cursor.moveToNext()) {
               slot = cursor.slotHeart();
               if (slot==null) throw new AssertionError();
               ret[i] = createABHeartRateFromSlotHeart(slot);
               i++;
           }
           cursor.close();
       }
       return ret;
    }

    
    /**
     * PARAM_ERR for a null reading; every other failure leaves DB_ERROR. The slot is built with
     * the USER generator's last record id plus one, and within one transaction the slot is
     * upserted, the generator's counter bumped to that same value and the generator upserted. Only
     * when both upserts succeed is the transaction committed. hr is refreshed from the slot as
     * soon as the slot upsert succeeds.
     */
    @Override
    public ABResult saveUserHeartRateMeasurement(ABHeartRate hr, ABLocation location) {
        ABResult result;

        if (hr == null)
            result = ABResult.PARAM_ERR;
        else {
            result = ABResult.DB_ERROR;

            ActivityLocation loc;
            if (location != null)
                loc = ABUtils.makeActivityLocationFromABLocation(location);
            else
                loc = new ActivityLocation();

            Generator genUser = _pDB.genStore().getFirstOfType(GenType.USER);
            if (genUser != null && genUser.ok()) {
               SlotHeart slot = slotHeartFromABHeartRate(hr, loc, genUser.dbid(), genUser.lastRecordId() + 1);
               if (slot != null && slot.ok()) {
                   _pDB.beginTransaction();
                   if (_pDB.slotStore().upsertSlot(slot) != 0) {
                       updateABHeartRateFromSlotHeart(hr, slot);

                       genUser.setLastRecordId(genUser.lastRecordId() + 1);
                       if (_pDB.genStore().upsertGenerator(genUser) > 0L) {
                           _pDB.setTransactionSuccessful();
                           result = ABResult.OK;
                       }
                   }
                   _pDB.endTransaction();
               }
           }
        }

        return result;
    }

    /**
     * Uses the current time and the host's zone offset.
     */
    @Override
    public ABHeartRate heartRateWithValue(int rate) {
        return heartRateWithValue(rate, (int)Time.time(), Time.hostGmtOffset());
    }

    /**
     * Builds an unsaved reading with database id 0 from a temporary slot; nothing is written.
     */
    @Override
    public ABHeartRate heartRateWithValue(int rate, int epoch, int offset) {
        SlotHeart slot = new SlotHeart(0, epoch, offset, rate);
        return createABHeartRateFromSlotHeart(slot);
    }
    
    /**
     * The slot passed to deleteSlot carries only the caller's id, time, offset and value, with a
     * null location and zero ids. On success the caller's object is refreshed from that slot.
     */
    @Override
    public ABResult deleteUserHeartRateMeasurement(ABHeartRate hr) {
        ABResult result;

        if (hr == null)
            result = ABResult.PARAM_ERR;
        else {
            SlotHeart slot = slotHeartFromABHeartRate(hr, null, 0, 0);
            if (_pDB.slotStore().deleteSlot(slot)) {
                updateABHeartRateFromSlotHeart(hr, slot);
                result = ABResult.OK;
            }
            else {
                result = ABResult.DB_ERROR;
            }
        }

        return result;
    }

    
    /**
     * Weight counterpart of heartRateSummaryForYearMonthDay with the same day window and time-mode
     * handling. Unlike the heart-rate average, the mean is computed in double, so 70.0 and 71.0
     * average to 70.5. minWeight starts at Double.MAX_VALUE only when the day has rows.
     */
    @Override
    public ABWeightSummary weightSummaryForYearMonthDay (int year, int month, int day, ABTimeMode timeMode) {
        int nHostOfs;
        ABWeightSummary summary = new ABWeightSummary();
        int tStart, tEnd;
        boolean timeIsBandLocal = false;
        
        int t = Time.epochForDate(year, month, day);
        
        if(timeMode == ABTimeMode.UTC || timeMode == ABTimeMode.BAND_LOCAL) {
            tStart = t;
            tEnd = t+86400;
            if(timeMode == ABTimeMode.BAND_LOCAL) {
                timeIsBandLocal = true;
                summary.offsetStart = _pDB.gmtFromSlotClosestToTime(tStart);
                summary.offsetEnd = _pDB.gmtFromSlotClosestToTime(tEnd-1);
           }
        } else if(timeMode == ABTimeMode.HOST_LOCAL) {
            nHostOfs = Time.hostGmtOffset();
            tStart = t - nHostOfs;
            tEnd = t-nHostOfs+86400;
            summary.offsetStart = nHostOfs;
            summary.offsetEnd = nHostOfs;
        } else {
            // invalid time mode
            summary = null;
            return summary;
        }
        summary.startDateGMT = tStart;
        summary.endDateGMT = tEnd-1;        
           
        ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(1);
        slotTypes.add(SlotType.WEIGHT);
        SlotCursor cursor = _pDB.slotStore().getSlots(slotTypes, tStart, tEnd, timeIsBandLocal);
        
        int count = cursor.getCount();
        summary.weightObjectArray = new ABWeight[count];
        if(count>0) {
            summary.minWeight = Double.MAX_VALUE;
        }
        double totalWeight = 0;
        int countWithoutErrors = 0;
        int i=0;
        SlotWeight slot;
        while(cursor.moveToNext()) {
            slot = cursor.slotWeight();
            // A null or not-ok weight slot aborts the summary with AssertionError.
            if ((slot == null) || !slot.ok()) {
                throw new AssertionError();
            }
            
            double weightK = slot.weightKg();
            totalWeight += weightK;
            if (weightK < summary.minWeight) {
                summary.minWeight = weightK;
            }
            if (weightK > summary.maxWeight) {
                summary.maxWeight = weightK;
            }

            summary.weightObjectArray[i] = createABWeightFromSlotWeight(slot);
            countWithoutErrors++;
            i++;
        }
        
        cursor.close();
        summary.avgWeight = countWithoutErrors > 0 ? (totalWeight/countWithoutErrors) : 0;
        
        return summary;
    }
    
    
    /**
     * Delegates with start and end both 0.
     */
    @Override
    public ABWeight[] getUserWeightEntries() {
        return getUserWeightEntriesFromDateToDate(0,0);
    }

    
    /**
     * Reads WEIGHT slots belonging to the first ok USER generator; null when none exists,
     * AssertionError on a null slot.
     */
    @Override
    public ABWeight[] getUserWeightEntriesFromDateToDate(int startTime, int endTime) {
        Generator genUser = _pDB.genStore().getFirstOfType(GenType.USER);
        ABWeight[] ret;
           
        if(genUser==null || !genUser.ok()) {
            ret = null;
        } else {
            ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(1);
            slotTypes.add(SlotType.WEIGHT);
            SlotCursor cursor = _pDB.slotStore().getSlots(slotTypes, startTime, endTime, false, true, genUser.dbid());
            ret = new ABWeight[cursor.getCount()];
            SlotWeight slot;
            int i=0;
            while(cursor.moveToNext()) {
                slot = cursor.slotWeight();
                if (slot==null) throw new AssertionError();
                ret[i] = createABWeightFromSlotWeight(slot);
                i++;
            }
            cursor.close();
        }
        return ret;
    }
    
    /**
     * Same transaction pattern as saveUserHeartRateMeasurement: slot built with last record id
     * plus one, slot upsert, counter bump and generator upsert, committed only when both upserts
     * succeed. Every failure after the null check reports DB_ERROR.
     */
    @Override
    public ABResult saveUserWeightMeasurement(ABWeight wt, ABLocation location) {
        ABResult result;

        if (wt == null)
            result = ABResult.PARAM_ERR;
        else {
            result = ABResult.DB_ERROR;

            ActivityLocation loc;
            if (location != null)
                loc = ABUtils.makeActivityLocationFromABLocation(location);
            else
                loc = new ActivityLocation();

            Generator genUser = _pDB.genStore().getFirstOfType(GenType.USER);
            if (genUser != null && genUser.ok()) {
               SlotWeight slot = slotWeightFromABWeight(wt, loc, genUser.dbid(), genUser.lastRecordId() + 1);
               if (slot != null && slot.ok()) {
                   _pDB.beginTransaction();
                   if (_pDB.slotStore().upsertSlot(slot) != 0) {
                       updateABWeightFromSlotWeight(wt, slot);

                       genUser.setLastRecordId(genUser.lastRecordId() + 1);
                       if (_pDB.genStore().upsertGenerator(genUser) > 0L) {
                           _pDB.setTransactionSuccessful();
                           result = ABResult.OK;
                       }
                   }
                   _pDB.endTransaction();
               }
           }
        }

        return result;
    }

    /**
     * Uses the current time and the host's zone offset.
     */
    @Override
    public ABWeight weightWithValue(double kg) {
        return weightWithValue(kg, (int)Time.time(), Time.hostGmtOffset());
    }

    /**
     * Unsaved weight with database id 0; nothing is written.
     */
    @Override
    public ABWeight weightWithValue(double kg, int epoch, int offset) {
        return createABWeightFromSlotWeight(new SlotWeight(0, epoch, offset, kg));
    }
    
    /**
     * Deletes by the slot built from the caller's fields with a null location and zero ids, then
     * refreshes the caller's object on success.
     */
    @Override
    public ABResult deleteUserWeightMeasurement(ABWeight wt) {
        ABResult result;

        if (wt == null)
            result = ABResult.PARAM_ERR;
        else {
            SlotWeight slot = slotWeightFromABWeight(wt, null, 0, 0);
            if (_pDB.slotStore().deleteSlot(slot)) {
                updateABWeightFromSlotWeight(wt, slot);
                result = ABResult.OK;
            }
            else {
                result = ABResult.DB_ERROR;
            }
        }

        return result;
    }

    /**
     * Copies the caller's id, time, offset and kilograms, a fixed 0.0 in the fifth position, and
     * the given ids and location into a new weight slot.
     */
    private SlotWeight slotWeightFromABWeight(ABWeight wt,
            ActivityLocation loc, long id, long id2) {
        SlotWeight ret = new SlotWeight (
                wt.dbid,
                wt.timestamp,
                wt.offset,
                wt.weightKg,
                0.0,
                id,
                id2,
                loc);
        return ret;
    }
    
    /**
     * Copies id, kilograms, timestamp and offset from the slot back into the caller's object.
     */
    private void updateABWeightFromSlotWeight(ABWeight wt, SlotWeight slot)
    {
        wt.dbid = slot.dbid();
        wt.weightKg = slot.weightKg();
        wt.timestamp = (int)slot.getTimestamp();
        wt.offset = slot.utOffset();
    }


    /**
     * Builds a new ABWeight from the same four slot fields.
     */
    private ABWeight createABWeightFromSlotWeight(SlotWeight slot) {
        ABWeight weight = new ABWeight();
        weight.dbid = slot.dbid();
        weight.weightKg = slot.weightKg();
        weight.timestamp = (int) slot.getTimestamp();
        weight.offset = slot.utOffset();
        
        return weight;
    }
    
    /**
     * The end date is exclusive. PARAM_ERR when outResult is null or start is not strictly before
     * end. Otherwise DataAccessManager fills a SleepRecordingRollup for the converted nap mode and
     * every field is copied into outResult. Both LocalDate values are built before the parameter
     * check, so an impossible date such as month 13 makes the Joda-Time constructor throw instead
     * of returning PARAM_ERR.
     */
    @Override
    public ABResult rollupSleepFromStartDateToEndDateExclusive (
                    ABDate startDateLocal, ABDate endDateLocalExcl, 
                    ABNapInclusionType incl,
                    ABSleepRollup outResult)
    {
        LocalDate startDate = new LocalDate(startDateLocal.year, startDateLocal.month, startDateLocal.day);
        LocalDate endDate = new LocalDate(endDateLocalExcl.year, endDateLocalExcl.month, endDateLocalExcl.day);
        ABResult result;
        SleepRecordingRollup rollup;
        
        if ((outResult == null) || (startDateLocal.compareTo(endDateLocalExcl) >= 0))
            result = ABResult.PARAM_ERR;
        else {
            rollup = new SleepRecordingRollup();
            DataAccessManager dam = new DataAccessManager(_pDB);

            if (!dam.rollupSleep(startDate, endDate, ab_to_as_nap_include(incl), rollup))
                result = ABResult.DB_ERROR;
            else {
                outResult.daysWithData = rollup.nDaysWithData;
                outResult.earliestDataGmt = rollup.tEarliestDataGmt;
                outResult.mostRecentDataGmt = rollup.tMostRecentDataGmt;
                outResult.timeToSleepAvg = rollup.nTimeToSleepAvg;
                outResult.timeToSleepMin = rollup.nTimeToSleepMin;
                outResult.timeToSleepMax = rollup.nTimeToSleepMax;
                outResult.lightAvg = rollup.nLightAvg;
                outResult.lightTotal = rollup.nLightTotal;
                outResult.deepAvg = rollup.nDeepAvg;
                outResult.deepTotal = rollup.nDeepTotal;
                outResult.awakeAvg = rollup.nAwakeAvg;
                outResult.awakeTotal = rollup.nAwakeTotal;
                outResult.inBedAvg = rollup.nInBedAvg;
                outResult.inBedMin = rollup.nInBedMin;
                outResult.inBedMax = rollup.nInBedMax;
                outResult.inBedTotal = rollup.nInBedTotal;
                outResult.sleepAvg = rollup.nSleepAvg;
                outResult.sleepMin = rollup.nSleepMin;
                outResult.sleepMax = rollup.nSleepMax;
                outResult.sleepTotal = rollup.nSleepTotal;

                result = ABResult.OK;
            }
        }
        return result;
    }
    
    
    /**
     * Activity counterpart of the sleep rollup, with the same exclusive end, the same PARAM_ERR
     * rule and the same early LocalDate construction. On success every SlotRollup total, average,
     * maximum and minimum is copied into outResult.
     */
    @Override
    public ABResult rollupActivityFromStartDateToEndDateExclusive (
            ABDate startDateLocal, ABDate endDateLocalExcl,
            ABActivityRollup outResult)
    {
        LocalDate startDate = new LocalDate(startDateLocal.year, startDateLocal.month, startDateLocal.day);
        LocalDate endDate = new LocalDate(endDateLocalExcl.year, endDateLocalExcl.month, endDateLocalExcl.day);
        Log.d("BCK DEBUG","in ABDB.rollupActivityBlah");
        ABResult result;
        SlotRollup rollup;
        
        if ((outResult == null) || (startDateLocal.compareTo(endDateLocalExcl) >= 0)) {
            Log.d("BCK DEBUG","PARAM_ERR!");
            result = ABResult.PARAM_ERR;
        } else {
            rollup = new SlotRollup();
            DataAccessManager dam = new DataAccessManager(_pDB);

            if (!dam.rollupActivity(startDate, endDate, rollup)) {
                Log.d("BCK DEBUG","DB_ERROR!");
                result = ABResult.DB_ERROR;
            } else {
                outResult.earliestDataGmt = rollup.tEarliestDataGmt;
                outResult.mostRecentDataGmt = rollup.tMostRecentDataGmt;
                outResult.daysWithData = rollup.nDaysWithData;
                outResult.stepsTotal = rollup.nStepsTotal;
                outResult.avgStepsDay = rollup.nAvgStepsDay;
                outResult.maxStepsDay = rollup.nMaxStepsDay;
                outResult.minStepsDay = rollup.nMinStepsDay;
                outResult.dist = rollup.fDist;
                outResult.avgDistDay = rollup.fAvgDistDay;
                outResult.maxDistDay = rollup.fMaxDistDay;
                outResult.minDistDay = rollup.fMinDistDay;
                outResult.KCals = rollup.fKCals;
                outResult.avgKCalsDay = rollup.fAvgKCalsDay;
                outResult.maxKCalsDay = rollup.fMaxKCalsDay;
                outResult.minKCalsDay = rollup.fMinKCalsDay;
                outResult.RMRCals = rollup.fRMRCals;
                outResult.avgRMRCalsDay = rollup.fAvgRMRCalsDay;
                outResult.maxKRMRCalsDay = rollup.fMaxKRMRCalsDay;
                outResult.minKRMRCalsDay = rollup.fMinKRMRCalsDay;
                outResult.activeTimeTotal = rollup.nActiveTimeTotal;
                outResult.avgActiveTimeDay = rollup.nAvgActiveTimeDay;
                outResult.maxActiveTimeDay = rollup.nMaxActiveTimeDay;
                outResult.minActiveTimeDay = rollup.nMinActiveTimeDay;

                result = ABResult.OK;
            }
        }
        return result;
    }

    /**
     * Creates a new export wrapper over the store on every call.
     */
    @Override
    public ABExportedData getDataExport() {
        return new ABExportedDataImpl (pDB());
    }
    
    // *******************************************************************************************************************
    //
    // static and private methods 
    //
    // *******************************************************************************************************************

    static private ABResult setup_file_at_path (String strPath, boolean populate)
    {
        ABResult result = ABResult.OK;
        if (!databaseExists(strPath))
        {
            if(populate) {
                throw new Error("TODO: PORT ME (sample data)");
            }
            
        }
 
        return ABResult.INTERNAL_ERROR;
    }

    private ABResult set_max_recording_name_number ()
    {
        return ABResult.OK;
    }

    private ABResult set_max_band_name_number() {
        return ABResult.OK;
    }

    /**
     * YES lists both SLEEP and NAP, NO lists only SLEEP, and any other value, including null,
     * lists only NAP, because the checks compare against YES and NO only.
     */
    private ArrayList<RecordingType> explode_nap_inclusion_type (ABNapInclusionType napIncl)
    {
        ArrayList<RecordingType> result = new ArrayList<RecordingType>(2);

        if (napIncl == ABNapInclusionType.YES)
        {
            result.add(RecordingType.SLEEP);
            result.add(RecordingType.NAP);
        }
        else if (napIncl == ABNapInclusionType.NO)
            result.add(RecordingType.SLEEP);
        else
            result.add(RecordingType.NAP);

        return result;
    }
    
    /**
     * Returns the array unchanged when the range starts at 0 and spans its full length. Returns
     * null when location plus length exceeds the array length. Otherwise returns a copy of the
     * requested slice. Example: a 5-entry array with location 1 and length 3 returns entries 1 to
     * 3; location 3 with length 3 gives 6 > 5 and returns null.
     */
    private long[] trim_dbid_vector_to_range (ABRange range, long [] vec)
    {
        if ((range.location == 0) && (range.length == vec.length)); // OK
        else if (range.location + range.length > vec.length) // range bust: return empty
            vec = null;
        else {
            long [] result = new long[range.length];
            System.arraycopy(vec, range.location, result, 0, range.length);
            vec = result;
        }

        return vec;
    }
    
    private ABRecording[] recordings_for_range (ABRange range,
            ArrayList<RecordingType> types)
    {
        throw new AssertionError();
    }

    /**
     * Codes 0, 1 and 2 become UTC, BLT and HLT; any other code becomes null, which callers pass on
     * unchecked.
     */
    private TimeMode ab_to_as_time_mode (ABTimeMode timeMode)
    {
    	TimeMode mode;
    	
    	switch (timeMode.getModeCode()) {
    	case 0:
    		mode = TimeMode.UTC;
    		break;
    	case 1:
    		mode = TimeMode.BLT;
    		break;
    	case 2:
    		mode = TimeMode.HLT;
    		break;
    	default:
    		mode = null;
    		break;
    	}

    	return mode;
    }
    
    /**
     * Codes 0, 1 and 2 become NO, YES and ONLY; any other code becomes null.
     */
    private NapIncludeType ab_to_as_nap_include (ABNapInclusionType includeNaps)
    {
    	NapIncludeType type;
    	
    	switch (includeNaps.getNapInclusionCode()) {
    	case 0:
    		type = NapIncludeType.NO;
    		break;
    	case 1:
    		type = NapIncludeType.YES;
    		break;
    	case 2:
    		type = NapIncludeType.ONLY;
    		break;
    	default:
    		type = null;
    		break;
    	}
    	return type;
    }



}
