/*
 * Creates, upgrades and opens the activity storage SQLite schema, and switches between two sets of
 * indices. A static Context must be set through setContext before any instance is built, because
 * the constructor passes it to SQLiteOpenHelper. onCreate builds every table through create*
 * wrappers that forward to the newest _revNN method, then creates all indices and seeds default
 * rows. onUpgrade either drops and rebuilds files older than 37, or runs the to_NN steps in one
 * transaction with the defined indices dropped and recreates the app indices afterwards.
 * getDatabase, close and the index methods share one cached ActivityDatabase field.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnonex.types.SleepType;
import com.telnonex.types.TriState;

import java.util.UUID;

/**
 * One instance per database name and version. SQLiteOpenHelper decides whether onCreate or
 * onUpgrade runs when getWritableDatabase is first called from getDatabase. The class keeps two
 * pieces of mutable instance state, the cached wrapper and the sleep recording flag, plus one
 * static Context shared by all instances.
 */
public class ActivityOpenHelper extends SQLiteOpenHelper {

    /**
     * Log tag for every message this class writes; the constructor, getDatabase, close,
     * isDatabaseOpen, onCreate, onUpgrade and setContext all log through it.
     */
    private static final String kMe = "ActivityOpenHelper";

    /**
     * Static, so one value serves every helper built afterwards; setContext has to run before the
     * first constructor call, or the constructor throws.
     */
    private static Context context;

    /**
     * Java requires the super call to come first, so the null check can only follow it; when
     * setContext has not been called, the constructor ends by throwing Error instead of returning
     * a helper. The name and version go straight to SQLiteOpenHelper, which compares the version
     * with the one stored in the file to choose between onCreate and onUpgrade.
     */
    public ActivityOpenHelper(String name, int version) {
        super(ActivityOpenHelper.context, name, null, version);
        if (ActivityOpenHelper.context == null) {
            throw new Error("Need a context");
        }
        Log.d(kMe, "CONSTRUCTOR: context=" + ActivityOpenHelper.context + ", name=" + name + ", version=" + version);
    }

    /**
     * Cached wrapper around the writable database. getDatabase creates it lazily, close closes and
     * clears it, and indexSetup reuses it whenever it is not handed a database of its own.
     */
    private ActivityDatabase database;
    /**
     * Set to true only by to_38, after sleep recordings have been split into TRecordingSleep rows
     * that hold nothing but their ids. Nothing in this class clears it, so once that migration has
     * run the flag stays true for the life of this helper instance.
     */
    private boolean needsSleepRecordingFixup;
    
    /**
     * Tells the caller whether the upgrade just performed left TRecordingSleep rows holding only
     * default values. The answer is only meaningful after getDatabase has opened the file, because
     * onUpgrade runs during that open.
     */
    public boolean needsSleepRecordingFixup() {
        return needsSleepRecordingFixup;
    }

    /**
     * Returns the cached wrapper and rebuilds it when there is none or when its database reports
     * closed. The first call on a new or old file triggers onCreate or onUpgrade inside
     * getWritableDatabase, so the index methods and needsSleepRecordingFixup depend on this call
     * having run.
     */
    public ActivityDatabase getDatabase() {
        Log.d(kMe, "getDatabase()");
        // A wrapper whose database was closed elsewhere is thrown away here, so the null check
        // below builds a fresh one instead of returning a closed handle.
        if (!isDatabaseOpen()) {
            this.database = null;
        }
        if (this.database == null) {
            Log.d(kMe, "getDatabase(): creating new ActivityDatabase");
            this.database = new ActivityDatabase(getWritableDatabase());
            this.database.execSQL("PRAGMA synchronous = OFF");
        }
        return this.database;
    }

    @Override
    public synchronized void close() {
        Log.d(kMe, "close()");
        super.close();
        if (database != null) database.close();
        database = null;
    }

    /**
     * Package-private check used by getDatabase. A null wrapper counts as closed, so before the
     * first open this returns false without touching SQLite.
     */
    boolean isDatabaseOpen() {
        boolean isOpen = false;
        if (database != null) isOpen = database.isOpen();
        
        Log.d(kMe, "isDatabaseOpen() returning isOpen=" + isOpen);
        return isOpen;
    }

    /**
     * Primary key column of most tables. insertDefaultValues selects it from TUser to fill
     * TExportable.itemId, and the migration queries filter and update rows by it.
     */
    private static final String ID = "_id";
    private static final String CREATE_TABLE = "CREATE TABLE ";

    /**
     * Type fragments meant to be appended right after a column name, each starting with a space.
     * For example GENERATOR_PROTOCOL_ID + INTEGER_DEFAULT_0 yields "nProtocolId INTEGER DEFAULT
     * 0", which is how to_42 builds its ALTER TABLE statement.
     */
    private static final String START_TABLE = " (";
    private static final String END_TABLE = ")";
    private static final String TEXT_NOT_NULL = " TEXT NOT NULL";
    private static final String ID_COLUMN = " (_id INTEGER PRIMARY KEY, ";
    private static final String INTEGER = " INTEGER";
    private static final String INTEGER_NOT_NULL = " INTEGER NOT NULL";
    private static final String INTEGER_DEFAULT_0 = " INTEGER DEFAULT 0";
    private static final String INTEGER_DEFAULT_1 = " INTEGER DEFAULT 1";
    private static final String TEXT = " TEXT";
    private static final String DOUBLE = " DOUBLE";
    private static final String DOUBLE_NOT_NULL = " DOUBLE NOT NULL";
    private static final String DOUBLE_DEFAULT_0 = " DOUBLE DEFAULT 0";
    private static final String BLOB = " BLOB";

    // Shared column names ____________________________
    private static final String TYPE = "eType";
    /**
     * Column names shared by several tables. TIMESTAMP orders the battery subqueries in to_38; the
     * others repeat names that also appear under table-specific constants further down.
     */
    private static final String TIMESTAMP = "tTimestamp";
    private static final String STATE = "eState";
    private static final String START_TIME = "tStartTime";
    private static final String STOP_TIME = "tStopTime";
    private static final String STEPS = "nSteps";
    private static final String DISTANCE_M = "nDistanceM";
    private static final String DURATION_S = "nDurationS";
    private static final String OFFSET_FROM_GMT_SECS = "nOffsetFromGmtSecs";
    private static final String KILOCALORIES = "nKiloCalories";
    private static final String LATITUDE = "nLatitude";
    private static final String LONGITUDE = "nLongitude";
    private static final String ALTITUDE_M = "nAltitudeM";
    private static final String ASCENT_M = "nAscentM";
    private static final String DESCENT_M = "nDescentM";
    private static final String SPEED_MPS = "nSpeedMPS";
    private static final String ACTIVE_TIME_S = "nActiveTimeS";
    private static final String BLT = "tBlt";
    private static final String BAND_LOCAL_JULIAN = "nBandLocalJulian";
    /**
     * Same strings as ADMIN_LAST_SYNC_TIME and ADMIN_LAST_SUCCESSFUL_SYNC_TIME. Columns with these
     * names exist in both TAdmin and TGenerator, and to_67 fills the TAdmin one from the
     * TGenerator one.
     */
    static final String LAST_SYNC_TIME = "tLastSyncTime";
    static final String LAST_SUCCESSFUL_SYNC_TIME = "tLastSuccessfulSyncTime";

    // TSegment _______________________________________
    private static final String SEGMENT_TABLE = "TSegment";
    /**
     * TSegment, TSegmentLocations and TSegmentSlots belong to the layout before version 38. to_38
     * reads TSegmentSlots to link slot details to recordings and then drops all three, and
     * tooOldToUpgrade drops them by literal name.
     */
    private static final String SEGMENT_LOCATIONS_TABLE = "TSegmentLocations";
    private static final String SEGMENT_ID = "nSegmentId";

    // TBlob ____________________________________
    private static final String BLOB_TABLE = "TBlob";
    /**
     * TBlob holds binary values that other rows reference through _blobId columns in TAlarm,
     * TGenerator and TRecording. to_38 creates it and fills it from the old inline alarm user
     * data.
     */
    private static final String BLOB_ID = "_blobId";
    private static final String BLOB_BLOB = "blob";

    // TLocation ________________________________
    private static final String LOCATION_TABLE = "TLocation";
    /**
     * TLocation stores each coordinate once, and other rows point at it through _locationId
     * instead of keeping latitude and longitude themselves. LOCATION_TIME_STAMP is the column
     * to_39 appends; the table DDL itself uses nLat, nLon and nAlt for the coordinates.
     */
    private static final String LOCATION_ID = "_locationId";
    static final String LOCATION_ID_OLD = "nLocationId";
    static final String LOCATION_ALTITUDE = "nAltitudeM";
    static final String LOCATION_CUMULATIVE_DISTANCE = "nDistance";
    static final String LOCATION_KILO_CALORIES = "nKiloCalories";
    static final String LOCATION_LATITUDE_DEG = "nLatitudeDeg";
    static final String LOCATION_LONGITUDE_DEG = "nLongitudeDeg";
    static final String LOCATION_SIGNAL_STRENGTH = "nSignalStrength";
    static final String LOCATION_SPEED_MPS = "nSpeedMPS";
    static final String LOCATION_STATUS_FLAGS = "nStatusFlags";
    static final String LOCATION_TIME_STAMP = "tTimestamp";

    // TSegmentSlots ____________________________
    private static final String SEGMENT_SLOTS_TABLE = "TSegmentSlots";

    // TRecordingHistogram ______________________
    private static final String RECORDING_HISTOGRAM_TABLE = "TRecordingHistogram";
    /**
     * Histogram rows are tied to a recording and carry a cadence and a step count. to_38 copies
     * them unchanged from the renamed old table.
     */
    static final String RECORDING_HISTOGRAM_RECORDING_ID = "nRecordingId";
    static final String RECORDING_HISTOGRAM_STEP_COUNT = "nStepCount";
    static final String RECORDING_HISTOGRAM_CADENCE = "nCadMs";

    // TUser ________________________________________________________
    private static final String USER_TABLE = "TUser";
    /**
     * TUser columns. szUUID is NOT NULL with no default, so every insert, such as the one in
     * insertDefaultValues, has to supply it. The same UUID string becomes the user generator's
     * szIdentifier, both in insertDefaultValues and in to_65.
     */
    private static final String USER_ID = "_userId";
    static final String USER_ID_OLD = "nUserId";
    static final String USER_UUID = "szUUID";

    private static final String USER_HEIGHT = "nUserHeightCm";
    private static final String USER_BIRTH_TIME = "tUserBirthtime";
    private static final String USER_WEIGHT = "nUserWeightKg";
    private static final String USER_IS_FEMALE = "bIsFemale";

    // Alert
    private static final String USER_ALERT_TYPE = "eAlertType";
    /**
     * Alert columns in TUser. to_64 adds bAlertEnabled and uses nAlertDurationMins to decide which
     * users start with the alert switched off.
     */
    private static final String USER_ALERT_DAY_MASK = "nAlertDayMask";
    private static final String USER_ALERT_START_TIME = "nAlertStartTimeMins";
    private static final String USER_ALERT_STOP_TIME = "nAlertStopTimeMins";
    private static final String USER_ALERT_DURATION = "nAlertDurationMins";
    private static final String USER_ALERT_THRESHOLD = "nAlertThreshold";
    static final String USER_ALERT_ENABLED = "bAlertEnabled";

    // Goal
    private static final String USER_GOAL_TYPE = "eGoalType";
    /**
     * Goal columns in TUser with three graded step thresholds; the DDL defaults give completed
     * 10000, majority 5000 and partial 1500, so each level sits above the next.
     */
    private static final String USER_GOAL_START_TIME = "nGoalStartTimeMins";
    private static final String USER_GOAL_STOP_TIME = "nGoalStopTimeMins";
    private static final String USER_GOAL_THRESHOLD_COMPLETED = "nGoalThresholdCompleted";
    private static final String USER_GOAL_THRESHOLD_MAJORITY = "nGoalThresholdMajority";
    private static final String USER_GOAL_THRESHOLD_PARTIAL = "nGoalThresholdPartial";

    // Sleep
    private static final String USER_LIGHT_SLEEP_THRESHOLD = "nLightSleepThreshold";
    private static final String USER_AWAKE_THRESHOLD = "nAwakeThreshold";
    static final String USER_SNOOZE_DUR_MINS = "nSnoozeDurMins";

    // Nap
    static final String USER_NAP_USE_CALCULATED_DURATION = "bNapUseMxCalculatedDuration";
    static final String USER_NAP_CALCULATED_DURATION_SECS = "nNapMxCalculatedDurationSecs";
    static final String USER_NAP_DEFAULT_DURATION_SECS = "nNapDefaultDurationSecs";
    static final String USER_NAP_MAX_DURATION_SECS = "nNapMaxDurationSecs";

    static final String USER_GOAL_AEROBIC_STEPS = "nGoalAerobicSteps";
    static final String USER_GOAL_SLEEP_SECS = "nGoalSleepSecs";

    static final String USER_DISPLAY_NAME = "szDisplayName";
    static final String USER_TEAM_NAME = "szTeamName";

    /**
     * Columns with the _old suffix do not appear in createUserTable_rev66, so they can only refer
     * to TUser and alarm layouts of older files.
     */
    static final String USER_CALIBRATION_STATE_old = "blobCalibrationState";
    static final String USER_CALIBRATION_STATE_LENGTH_old = "nCalibrationStateLen";
    static final String USER_STRIDE_TABLE_TIMESTAMP_old = "tStrideTableTimestamp";
    static final String USER_ALARM_DAY_MASK_old = "nAlarmDayMask";
    static final String USER_ALARM_START_TIME_old = "nAlarmStartTimeMins";
    static final String USER_ALARM_STOP_TIME_old = "nAlarmStopTimeMins";

    /**
     * Table created by createUserPreferredTimeZoneTable_rev66, holding one IANA zone name per row
     * under an integer key.
     */
    private static final String USER_PREFERRED_TIME_ZONE_TABLE = "TUserPreferredTimezone";

    // TAlarm _______________________________________________________
    static final String ALARM_USER_DATA = "userData";
    /**
     * TAlarm columns. ALARM_USER_DATA names the old inline column that to_38 moves into TBlob, and
     * ALARM_IN_USE is the column that to_61 appends and seeds from bIsEnabled.
     */
    private static final String ALARM_TABLE = "TAlarm";
    private static final String ALARM_USER_ID = "_userId";
    private static final String ALARM_TYPE = "eAlarmType";
    private static final String ALARM_IS_ENABLED = "bIsEnabled";
    private static final String ALARM_IN_USE = "bInUse";
    private static final String ALARM_STOP_TIME_MINS = "nAlarmStopTimeMins";
    private static final String ALARM_DAY_MASK = "nAlarmDayMask";
    private static final String ALARM_WINDOW_MINS = "win_nWindowMins";
    private static final String ALARM_DURATION_MINS = "dur_nDurationMins";
    private static final String ALARM_CYCLES = "cyc_nCycles";
    private static final String ALARM_CYCLE_DURATION = "cyc_nDurationMins";
    private static final String ALARM_BLOB_ID = "_blobId";

    // TCalibration _____________________________________________________
    private static final String CALIBRATION_TABLE = "TCalibration";
    /**
     * TCalibration rows belong to a user and hold a typed, timestamped blob whose length is stored
     * beside it in nDataLength.
     */
    private static final String CALIBRATION_USER_ID = "_userId";
    private static final String CALIBRATION_TYPE = "eType";
    private static final String CALIBRATION_TIME_STAMP = "tTimestamp";
    private static final String CALIBRATION_DATA_LENGTH = "nDataLength";
    private static final String CALIBRATION_DATA = "blobData";

    // TAdmin ________________________________________________
    private static final String ADMIN_TABLE = "TAdmin";
    /**
     * TAdmin has no primary key. onCreate seeds exactly one row, and to_58 and to_67 update every
     * row without a WHERE clause.
     */
    static final String ADMIN_IS_SAMPLE = "bIsSample";
    static final String ADMIN_LAST_SYNC_TIME = "tLastSyncTime";
    static final String ADMIN_LAST_SUCCESSFUL_SYNC_TIME = "tLastSuccessfulSyncTime";
    static final String ADMIN_DEFAULT_RECORDING_NAME_ENABLED = "bDefaultRecordingNameEnabled";
    static final String ADMIN_DEFAULT_RECORDING_NAME_FORMAT = "szDefaultRecordingNameFormat";
    static final String ADMIN_DEFAULT_BAND_NAME_FORMAT = "szDefaultBandNameFormat";
    static final String ADMIN_DEFAULT_BAND_NAME_ENABLED = "bDefaultBandNameEnabled";
    static final String ADMIN_RMR_CALORIES_ENABLED = "bRMRCaloriesEnabled";
    static final String ADMIN_OFFSET_FROM_GMT_SECS_LAST_SYNC = "nOffsetFromGmtSecsLastSync";
    static final String ADMIN_BAND_NAME_NUMBER = "nBandNameNumber";
    static final String ADMIN_RECORDING_NAME_NUMBER = "nRecordingNameNumber";
    /**
     * Two spellings of the sleep stop threshold. to_53 adds the column as
     * nSleepStopStepsThreshold, to_54 rebuilds TAdmin so the value lands in
     * nSleepStopStepThreshold, and to_66 later copies it into TUser.
     */
    static final String ADMIN_SLEEP_STOP_STEPS_THRESHOLD = "nSleepStopStepThreshold";
    static final String ADMIN_SLEEP_STOP_STEPS_THRESHOLD_MISSPELLED = "nSleepStopStepsThreshold";
    
    // TSlot ________________________________________________
    private static final String SLOT_TABLE = "TSlot";
    /**
     * Name of the slot table before version 38. to_38 splits its rows into TSlot and the detail
     * tables and then drops it.
     */
    static final String SLOTS_TABLE_IS_NOW_SLOT_TABLE = "TSlots";
    private static final String SLOT_GENERATOR_ID = "_generatorId";
    private static final String SLOT_LOCATION_ID = "_locationId";
    private static final String SLOT_UNIQUE_REC_ID = "nUniqueRecId";
    private static final String SLOT_TIME_STAMP = "tTimestamp";
    private static final String SLOT_OFFSET_GMT_SECS = "nOffsetFromGmtSecs";
    private static final String SLOT_BLT = "tBlt";
    private static final String SLOT_REDUNDANT_FOR_TIME = "bRedundantForTime";
    private static final String SLOT_TYPE = "eSlotType";
    static final String SLOT_ACTIVE_TIME = "nActiveTime";
    /**
     * Old slot columns that to_38 reads from TSlots. eStepRecordType decides which detail table a
     * row goes to and is copied into eSlotType, while eActivityType is reused as the sleep type or
     * the marker type depending on the row.
     */
    static final String SLOT_STEP_RECORD_TYPE_old = "nStepRecordType";
    static final String SLOT_STEP_RECORD_TYPE = "eStepRecordType";
    static final String SLOT_ACTIVITY_TYPE = "eActivityType";
    static final String SLOT_STEPS = "nSteps";
    static final String SLOT_DISTANCE = "nDistanceM";
    static final String SLOT_KILO_CALORIES = "nKiloCalories";
    static final String SLOT_IS_AEROBIC = "bIsAerobic";
    static final String SLOT_LATITUDE = "nLatitude";
    static final String SLOT_LONGITUDE = "nLongitude";
    static final String SLOT_ALTITUDE = "nAltitudeM";
    static final String SLOT_SPEED_MPS = "nSpeedMPS";
    static final String SLOT_BAND_LOCAL_JULIAN = "nBandLocalJulian";
    
    // TRecording ____________________________________________
    private static final String RECORDING_TABLE = "TRecording";
    /**
     * TRecording columns. Many of these, such as the start and stop times, coordinates, duration
     * and calibration fields, name old columns that to_38 reads from TRecordingOld before
     * spreading them across TRecording, TRecordingTimed and TRecordingSleep.
     */
    private static final String RECORDING_ID = "nRecordingId";
    static final String RECORDING_GENERATOR_ID = "_generatorId";

    static final String RECORDING_TYPE = "eType";
    /**
     * Old eType values read by to_38: stopwatch rows feed TRecordingTimed, and sleep rows feed
     * TRecordingSleep.
     */
    private static final int STOPWATCH_RECORDING_TYPE = 1;
    private static final int SLEEP_RECORDING_TYPE = 2;

    static final String RECORDING_SUB_TYPE = "eSubType";
    
    static final String RECORDING_TYPE_old = "nType";
    /**
     * Old eSubType values. to_38 clears the nap subtype on long sleep recordings before remapping
     * the types, so a cleared row ends up as a plain sleep recording.
     */
    private static final int RECORDING_SUBTYPE_UNDEFINED = 0;
    private static final int RECORDING_SUBTYPE_FP_NAP = 1;
    private static final int ALL_RECORDING_TYPES = 0;
    
    static final String RECORDING_OFFSET_GMT_SECS = "nOffsetFromGmtSecs";
    static final String RECORDING_OFFSET_GMT_SECS_END = "nOffsetFromGmtSecsEnd";
    static final String RECORDING_REFERENCE_ID_old = "nReferenceId";
    static final String RECORDING_OFFSET_GMT_SECS_old = "nOffsetToGmtSecs";
    static final String RECORDING_UNIQUE_RECORD_ID_FROM_GENERATOR = "nUniqueRecordIdFromGenerator";
    static final String RECORDING_START_TIME = "tStartTime";
    static final String RECORDING_STOP_TIME = "tStopTime";
    static final String RECORDING_NAME = "szRecordingName";
    private static final String REDUNDANT_FOR_TIME = "bRedundantForTime";
    static final String RECORDING_REDUNDANT_FOR_TIME = "bRedundantForTime";
    static final String RECORDING_DELETED = "bDeleted";
    static final String RECORDING_DURATION = "nDurationS";
    static final String RECORDING_STEPS = "nSteps";
    static final String RECORDING_DISTANCE = "nDistanceM";
    static final String RECORDING_KILO_CALORIES = "nKiloCalories";
    static final String RECORDING_LATITUDE = "nLatitude";
    static final String RECORDING_LONGITUDE = "nLongitude";
    static final String RECORDING_DESCENT = "nDescentM";    
    static final String RECORDING_ALTITUDE = "nAltitudeM";    
    static final String RECORDING_ASCENT = "nAscentM";
    static final String RECORDING_ACTIVE_TIME = "nActiveTimeS";
    static final String RECORDING_CAN_USE_TO_CALIBRATE = "bCanUseToCalibrate";
    static final String RECORDING_CALIBRATION_PENDING = "bCalibrationPending";
    static final String RECORDING_CALIBRATED_DISTANCE = "nCalibratedDistanceM";
    static final String RECORDING_CAL_STATE = "eCalState";
    static final String RECORDING_STATE = "eState";
    static final String RECORDING_BAND_LOCAL_JULIAN = "nBandLocalJulian";

    // TError ________________________________________________
    static final String ERROR_TABLE = "TError";
    /**
     * TError is created with an AUTOINCREMENT key, so SQLite keeps its ids rising and never reuses
     * one after a delete.
     */
    static final String ERROR_TIMESTAMP = "tTimestamp";
    static final String ERROR_MESSAGE = "szErrorMessage";
    static final String ERROR_ADDITIONAL_INFO = "szAdditionalInfo";

    // THardwareStats ____________________________________________
    private static final String HW_STAT_TABLE = "THardwareStats";

    // TBattery ________________________________
    private static final String BATTERY_TABLE = "TBattery";
    /**
     * Battery readings per generator. to_38 turns the newest voltage into the cached nBatteryLevel
     * on wired and BLE generators.
     */
    private static final String BATTERY_GENERATOR_ID = "_generatorId";
    private static final String BATTERY_TIMESTAMP = "tTimestamp";
    private static final String BATTERY_PERCENT = "nPercent";
    private static final String BATTERY_VOLTAGE = "nVoltage";
    /**
     * Column list in the same order as the TBattery DDL after _id, so it can name the target
     * columns of an INSERT that leaves _id for SQLite to assign.
     */
    static final String BATTERY_TABLE_COLUMNS = "_generatorId,tTimestamp,nPercent,nVoltage";

    // TStatRec
    private static final String STAT_TABLE = "TStatRec";
    /**
     * TStatRec columns. The vibrator, LED and GMT offset names match columns of THardwareStats in
     * createHwStatTable_rev43 rather than columns of TStatRec.
     */
    private static final String STAT_GENERATOR_ID = "_generatorId";
    private static final String STAT_TIMESTAMP = "tTimestamp";
    private static final String STAT_SECONDS_ACTIVE = "nSecondsActive";
    private static final String STAT_SECONDS_REST = "nSecondsRest";
    private static final String STAT_SECONDS_IDLE = "nSecondsIdle";
    private static final String STAT_VIBRATOR_ON_SECS = "nVibratorOnSecs";
    private static final String STAT_LED_ON_SECS = "nLedOnSecs";
    private static final String STAT_GMT_OFFSET = "nGmtOffset";

    // TGenerator_______________________________________
    private static final String GENERATOR_TABLE = "TGenerator";
    /**
     * TGenerator columns, used by the migrations and by insertDefaultValues. GENERATOR_ID_OLD is
     * the nGeneratorId column that to_38 reads from TSlots and TRecordingOld.
     */
    private static final String GENERATOR_ID = "_generatorId";
    static final String GENERATOR_ID_OLD = "nGeneratorId";
    private static final String GENERATOR_USER_ID = "_userId";
    private static final String GENERATOR_LOCATION_ID = "_locationId";
    private static final String GENERATOR_IDENTIFIER = "szIdentifier";
    private static final String GENERATOR_BLOB_ID = "_blobId";
    private static final String GENERATOR_NAME = "szGeneratorName";
    private static final String GENERATOR_LAST_UNIQUE_RECORD_ID = "nLastUniqueRecordIdReceived";
    private static final String GENERATOR_INVALID = "bInvalid";
    private static final String GENERATOR_STORAGE_UUID = "nStorageUUID";
    private static final String GENERATOR_USER_PRIORITY = "nUserPriority";
    private static final String GENERATOR_RESET_CAL_ON_NEXT_SYNC = "bResetCalOnNextSync";
    private static final String GENERATOR_TYPE = "eType";
    private static final String GENERATOR_LAST_SYNC_TIME = "tLastSyncTime";
    private static final String GENERATOR_LAST_SUCCESSFUL_SYNC_TIME = "tLastSuccessfulSyncTime";
    private static final String GENERATOR_PLATFORM_ID = "nPlatformId";
    private static final String GENERATOR_CREATE_TIME = "tCreateTime";
    private static final String GENERATOR_FLAGS = "nFlags";
    private static final String GENERATOR_UUID_BLE = "szUuidBle";
    private static final String GENERATOR_LAST_SYNC_OLDEST = "tLastSyncOldest";
    private static final String GENERATOR_LAST_SYNC_NEWEST = "tLastSyncNewest";
    private static final String GENERATOR_HOST_OFFSET_LAST_SYNC = "nHostGmtOffsetLastSync";
    private static final String GENERATOR_OFFSET_OLDEST = "nGmtOffsetOldest";
    private static final String GENERATOR_OFFSET_NEWEST = "nGmtOffsetNewest";
    private static final String GENERATOR_BATTERY_LEVEL = "nBatteryLevel";
    private static final String GENERATOR_BATTERY_TIMESTAMP = "tBatteryLevel";
    private static final String GENERATOR_BATTERY_HOST_OFFSET = "nHostGmtOffsetBatteryLevel";
    private static final String GENERATOR_FIRMWARE_VERSION = "szFirmwareVer";
    static final String GENERATOR_LAST_LATITUDE = "nLastLatitude";
    static final String GENERATOR_LAST_LONGITUDE = "nLastLongitude";
    static final String GENERATOR_LOCATION_TIMESTAMP = "tLocationTimestamp";
    /**
     * Dirty counters live on each generator row and default to 0; to_53 appends the sleep stop
     * threshold counter.
     */
    private static final String GENERATOR_DIRTY_ALARM = "nDirtyAlarm";
    private static final String GENERATOR_DIRTY_GOAL = "nDirtyGoal";
    private static final String GENERATOR_DIRTY_ALERT = "nDirtyAlert";
    private static final String GENERATOR_DIRTY_NAP = "nDirtyNap";
    private static final String GENERATOR_DIRTY_SLEEP_STOP_STEP_THRESHOLD = "nDirtySleepStopStepThreshold";
    private static final String GENERATOR_DIRTY_CAL = "nDirtyCal";
    
    /**
     * TGeneratorVersion keeps version strings per generator with an update time. to_38 copies the
     * newest string, by tUpdateTime, into TGenerator.szFirmwareVer.
     */
    static final String GENERATOR_VERSION_TABLE = "TGeneratorVersion";
    static final String GENERATOR_VERSION_GENERATOR_ID = "_generatorId";
    static final String GENERATOR_VERSION_VERSION_ID = "szVersionId";
    static final String GENERATOR_VERSION_UPDATE_TIME = "tUpdateTime";
    /**
     * DST fields appended by to_50. nNextDstLastEpochSent defaults to 1, while the offset and the
     * flag default to 0.
     */
    private static final String GENERATOR_NEXT_DST_LAST_EPOCH_SENT = "nNextDstLastEpochSent";
    private static final String GENERATOR_NEXT_DST_LAST_OFFSET_SENT = "nNextDstLastOffsetSent";
    private static final String GENERATOR_NEXT_DST_LAST_DST_FLAG_SENT = "nNextDstLastDstFlagSent";
    private static final String GENERATOR_SLEEP_MEASUREMENT_SITE = "eSleepMeasurementSite";
    private static final String GENERATOR_DFU_FLAVOR = "eDfuFlavor";
    private static final String GENERATOR_CHANNEL_TYPE = "eChannelType";
    private static final String GENERATOR_PROTOCOL_ID = "nProtocolId";
    private static final String GENERATOR_PDU_BITS = "blobPduBits";
    private static final String GENERATOR_AUTO_NAME = "nAutoName";
    private static final String GENERATOR_PROD_YEAR = "nProdYear";
    /**
     * Production fields appended by to_51. They default to -1 both in the ALTER steps and in the
     * create DDL from revision 51 onward.
     */
    private static final String GENERATOR_PROD_MONTH = "nProdMonth";
    private static final String GENERATOR_PROD_DAY = "nProdDay";
    private static final String GENERATOR_PROD_CONFIG = "nProdConfig";
    private static final String GENERATOR_PROD_HARDWARE_REV = "nProdHardwareRev";
    private static final String GENERATOR_PROD_OTHER_INFO = "nProdOtherInfo";
    private static final String GENERATOR_PROD_TEST_INFO = "nProdTestInfo";
    /**
     * MAC address columns appended by to_59. The BLE one is seeded from szUuidBle when that value
     * has the shape of six colon-separated pairs.
     */
    private static final String GENERATOR_BLE_MAC_ADDRESS = "szBleMacAddress";
    private static final String GENERATOR_WIFI_MAC_ADDRESS = "szWifiMacAddress";

    // TBandLocalTime _________________________________
    private static final String BANDTIME_TABLE = "TBandLocalTime";
    /**
     * TBandLocalTime has no primary key and pairs a timestamp with a GMT offset in seconds. to_40
     * removes zero-offset duplicates, and to_69 may add an entry at the earliest slot.
     */
    static final String BANDTIME_TIMESTAMP = "tTimestamp";
    static final String BANDTIME_OFFSET_FROM_GMT = "nOffsetFromGmtSecs";

    // TDaily / TNightly has the same structure __________
    private static final String DAILY_TABLE = "TDaily";
    /**
     * TDaily and TNightly share one column layout; tooOldToUpgrade drops both tables by literal
     * name.
     */
    private static final String NIGHTLY_TABLE = "TNightly";
    static final String DAILY_USER_ID = "nUserId";
    static final String DAILY_BAND_LOCAL_DATE = "szBandLocalDate";
    static final String DAILY_DAY_START_GMT_SECS = "tDayStartGmtSecs";
    static final String DAILY_DOW = "nDOW";
    static final String DAILY_DAY_END_GMT_SECS = "tDayEndGmtSecs";
    static final String DAILY_OFFSET_GMT_SECS_START = "nOffsetFromGmtSecsStart";
    static final String DAILY_OFFSET_FROM_GMT_SECS_END = "nOffsetFromGmtSecsEnd";
    static final String DAILY_TOTAL_STEPS = "nTotalSteps";
    static final String DAILY_TOTAL_DISTANCE = "nTotalDistance";
    static final String DAILY_TOTAL_CALORIES = "nTotalCalories";
    static final String DAILY_TOTAL_CALORIES_RMR = "nTotalCaloriesRMR";
    static final String DAILY_FIVE_MIN_ACTIVE_HOURS = "nFiveMinActiveHours";
    static final String DAILY_TOTAL_ACTIVE_TIME = "nTotalActiveTime";
    static final String DAILY_ACTIVE_GOAL_TYPE = "nActiveGoalType";
    static final String DAILY_TOTAL_AEROBIC_STEPS = "nTotalAerobicSteps";
    static final String DAILY_AEROBIC_STEPS_GOAL = "nAerobicStepsGoal";
    static final String DAILY_MINUTES_ACTIVE_HIGH = "nMinutesActiveHigh";
    static final String DAILY_MINUTES_ACTIVE_LOW = "nMinutesActiveLow";
    static final String DAILY_ACTIVITY_SCORE = "nActivityScore";
    static final String DAILY_ACTIVITY_SCORE_ALL_DAY_COMPONENT = "nActivityScoreAllDayComponent";
    static final String DAILY_ACTIVITY_SCORE_AEROBIC_COMPONENT = "nActivityScoreAerobicComponent";
    static final String DAILY_ACTIVITY_SCORE_TOTAL_COMPONENT = "nActivityScoreTotalComponent";
    static final String DAILY_SCORE_ROOM_VERSION = "nScoreRoomVersion";
    static final String DAILY_ACTIVE_GOAL_COMPLETE_THRESHOLD = "nActiveGoalCompleteThreshold";

    // TNightly
    static final String NIGHTLY_USER_ID = "nUserId";
    static final String NIGHTLY_BAND_LOCAL_DATE = "szBandLocalDate";
    static final String NIGHTLY_DAY_START_GMT_SECS = "tDayStartGmtSecs";
    static final String NIGHTLY_DOW = "nDOW";
    static final String NIGHTLY_DAY_END_GMT_SECS = "tDayEndGmtSecs";
    static final String NIGHTLY_OFFSET_FROM_GMT_SECS_START = "nOffsetFromGmtSecsStart";
    static final String NIGHTLY_OFFSET_FROM_GMT_SECS_END = "nOffsetFromGmtSecsEnd";
    static final String NIGHTLY_TOTAL_SLEEP_RECORDINGS = "nTotalSleepRecordings";
    static final String NIGHTLY_TOTAL_SLEEP_SECONDS = "nTotalSleepSeconds";
    static final String NIGHTLY_TOTAL_SECONDS_AWAKE = "nTotalSecondsAwake";
    static final String NIGHTLY_TOTAL_SECONDS_LIGHT = "nTotalSecondsLight";
    static final String NIGHTLY_TOTAL_SECONDS_DEEP = "nTotalSecondsDeep";
    static final String NIGHTLY_AVERAGE_TIME_TO_SLEEP = "nAverageTimeToSleep";
    static final String NIGHTLY_LIGHT_TO_DEEP_TRANSITIONS = "nLightToDeepTransitions";
    static final String NIGHTLY_DEEP_TO_LIGHT_TRANSITIONS = "nDeepToLightTransitions";
    static final String NIGHTLY_SLEEP_TO_AWAKE_TRANSITIONS = "nSleepToAwakeTransitions";
    static final String NIGHTLY_AWAKE_TO_ASLEEP_TRANSITIONS = "nAwakeToSleepTransitions";
    static final String NIGHTLY_SLEEP_GOAL_SECONDS = "nSleepGoalSeconds";
    static final String NIGHTLY_SLEEP_SCORE = "nSleepScore";
    static final String NIGHTLY_SLEEP_SCORE_RATIO_COMPONENT = "nSleepScoreRatioComponent";
    static final String NIGHTLY_SLEEP_SCORE_QUALITY_COMPONENT = "nSleepScoreQualityComponent";
    static final String NIGHTLY_SLEEP_SCORE_TOTAL_COMPONENT = "nSleepScoreTotalComponent";
    static final String NIGHTLY_SCORE_ROOM_VERSION = "nScoreRoomVersion";

    /**
     * Cursor column index of _id when it is the first projected column, as in the queries in to_38
     * and to_38_helper.
     */
    static final int ID_INDEX = 0;

    // index definitions: name, table, usage flags (IndexDef.kApp / IndexDef.kSyn), columns
    private final IndexDef[] indexDef = new IndexDef[] {
        new IndexDef("iTSlotTs", "TSlot", IndexDef.kApp | IndexDef.kSyn, "tTimestamp,eSlotType,bRedundantForTime,_generatorId"),
        new IndexDef("iTSlotBLT", "TSlot", IndexDef.kApp | IndexDef.kSyn, "tBLT,eSlotType,bRedundantForTime,_generatorId"),
        new IndexDef("iTSlotType", "TSlot", IndexDef.kApp | IndexDef.kSyn, "eSlotType,bRedundantForTime,_generatorId"),
        new IndexDef("iTSlotActivityDetail1", "TSlotActivityDetail", IndexDef.kApp | IndexDef.kSyn, "_recordingId"),
        new IndexDef("iTSlotSleepDetail1", "TSlotSleepDetail", IndexDef.kApp | IndexDef.kSyn, "_recordingId"),
        new IndexDef("iTRecording1", "TRecording", IndexDef.kApp, "tTimeStart,tTimeEnd,eType,bRedundantForTime,eState,eDeleteState"),
        new IndexDef("iTRecording2", "TRecording", IndexDef.kApp, "tTimeEnd,eType,bRedundantForTime,eState,eDeleteState"),
        new IndexDef("iTRecording3", "TRecording", IndexDef.kApp, "eType,eState,eDeleteState"),
        new IndexDef("iTRecording4", "TRecording", IndexDef.kApp, "_generatorId,eState,eDeleteState"),
        new IndexDef("iTRecording5", "TRecording", IndexDef.kApp, "eState"),
        new IndexDef("iTRecordingHisto", "TRecordingHistogram", IndexDef.kApp, "_recordingId"),
        new IndexDef("iTRecordingOrigin", "TServerRecordingOriginTable", IndexDef.kApp | IndexDef.kSyn, "_recordingId")
    };

    /**
     * Index names from an older layout that onUpgrade drops before migrating, separately from
     * indexDef. dropObseleteIndices walks this list with DROP INDEX IF EXISTS, so a name that is
     * absent from the file causes no error.
     */
    private final String[] obseleteIndices = new String[] {
        "iTSlot1",
        "iTSlot2"
    };

    /**
     * Builds the schema directly at the newest revision instead of replaying the to_NN steps, so
     * each create wrapper has to point at the revision that the last migration produces. Indices
     * are created after the tables they cover, and default rows are inserted last because
     * insertDefaultValues writes into TAdmin, TUser, TExportable and TGenerator.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(kMe, "onCreate(): START");
        // A SQLException from any step is caught and logged, the steps after the failing one are
        // skipped, and onCreate still returns normally to SQLiteOpenHelper.
        try {

            createUserTable(db);

            createCalibrationTable(db);

            createAlarmTable(db);
            
            createUserPreferredTimeZoneTable(db);
            
            createGeneratorTable(db);

            createGeneratorVersionTable(db);

            createBatteryTable(db);

            createStatTable(db);
            
            createHwStatTable(db);

            createSlotTable(db);
            createSlotActivityDetailTable(db);
            createSlotSleepDetailTable(db);
            createSlotMarkerDetailTable(db);
            createSlotRMRDetailTable(db);
            createSlotHeartDetailTable(db);
            createSlotLogDetailTable(db);
            createSlotWeightDetailTable(db);
            
            createRecordingTable(db);

            createRecordingHistogramTable(db);

            createRecordingTimedTable(db);

            createRecordingSleepTable(db);
            
            createLocationTable(db);

            createBlobTable(db);

            createBandLocalTimeTable(db);

            createAdminTable(db);
            
            createLogTable(db);

            createExportableTable(db);
            
            createHardwarePersonalityTable(db);

            createServerRecordingOriginTable(db);

            createErrorTable(db);
            
            // The SQLiteDatabase overload is used here because calling getDatabase inside onCreate
            // would ask the helper to open itself again. -1 has every bit set, so every IndexDef
            // is created.
            createAllIndices(db);
            
            insertDefaultValues(db);
        } catch (SQLException sqle) {
            Log.d(kMe, "onCreate(): EXCEPTION! sqle = " + sqle);
        }
        Log.d(kMe, "onCreate(): DONE");
    }

    /**
     * Each create wrapper forwards to one _revNN method. Migrations call the _revNN methods
     * directly, so changing a table means adding a new revision and a new to_NN step and pointing
     * the wrapper at the new revision; a revision that a migration calls has to keep its exact
     * DDL.
     */
    private void createUserTable(SQLiteDatabase db) throws SQLException {
        createUserTable_rev66(db);
    }
    
    private void createCalibrationTable(SQLiteDatabase db) throws SQLException {
        createCalibrationTable_rev38(db);
    }
    
    private void createAlarmTable(SQLiteDatabase db) throws SQLException {
        createAlarmTable_rev61(db);
    }

    private void createUserPreferredTimeZoneTable(SQLiteDatabase db) throws SQLException {
        createUserPreferredTimeZoneTable_rev66(db);
    }

    private void createGeneratorTable(SQLiteDatabase db) throws SQLException {
        createGeneratorTable_rev67(db);
    }

    private void createGeneratorVersionTable(SQLiteDatabase db) throws SQLException {
        createGeneratorVersionTable_rev38(db);
    }

    private void createBatteryTable(SQLiteDatabase db) throws SQLException {
        createBatteryTable_rev38(db);
    }
    
    private void createStatTable(SQLiteDatabase db) throws SQLException {
        createStatTable_rev39(db);
    }

    private void createHwStatTable(SQLiteDatabase db) throws SQLException {
        createHwStatTable_rev43(db);
    }

    /**
     * All eight slot tables stay at revision 38: TSlot plus one detail table per slot kind, each
     * keyed by _slotId.
     */
    private void createSlotTable(SQLiteDatabase db) throws SQLException {
        createSlotTable_rev38(db);
    }
    private void createSlotActivityDetailTable(SQLiteDatabase db) throws SQLException {
        createSlotActivityDetailTable_rev38(db);
    }
    private void createSlotSleepDetailTable(SQLiteDatabase db) throws SQLException {
        createSlotSleepDetailTable_rev38(db);
    }
    private void createSlotMarkerDetailTable(SQLiteDatabase db) throws SQLException {
        createSlotMarkerDetailTable_rev38(db);
    }
    private void createSlotRMRDetailTable(SQLiteDatabase db) throws SQLException {
        createSlotRMRDetailTable_rev38(db);
    }
    private void createSlotHeartDetailTable(SQLiteDatabase db) throws SQLException {
        createSlotHeartDetailTable_rev38(db);
    }
    private void createSlotLogDetailTable(SQLiteDatabase db) throws SQLException {
        createSlotLogDetailTable_rev38(db);
    }
    private void createSlotWeightDetailTable(SQLiteDatabase db) throws SQLException {
        createSlotWeightDetailTable_rev38(db);
    }
    
    /**
     * Fresh installs get the version 60 recording layout with eDeleteState, the same layout that
     * to_60 builds on upgraded files.
     */
    private void createRecordingTable(SQLiteDatabase db) throws SQLException {
        createRecordingTable_rev60(db);
    }
    
    private void createRecordingHistogramTable(SQLiteDatabase db) throws SQLException {
        createRecordingHistogramTable_rev38(db);
    }

    private void createRecordingTimedTable(SQLiteDatabase db) throws SQLException {
        createRecordingTimedTable_rev38(db);
    }
    
    private void createRecordingSleepTable(SQLiteDatabase db) throws SQLException {
        createRecordingSleepTable_rev44(db);
    }

    private void createLocationTable(SQLiteDatabase db) throws SQLException {
        createLocationTable_rev39(db);
    }
    
    private void createBlobTable(SQLiteDatabase db) throws SQLException {
        createBlobTable_rev38(db);
    }
    
    private void createBandLocalTimeTable(SQLiteDatabase db) throws SQLException {
        createBandLocalTimeTable_rev38(db);
    }

    private void createAdminTable(SQLiteDatabase db) throws SQLException {
        createAdminTable_rev67(db);
    }

    private void createLogTable(SQLiteDatabase db) throws SQLException {
        createLogTable_rev38(db);
    }
    /**
     * TError first appears at version 41; upgraded files get it from to_41.
     */
    private void createErrorTable(SQLiteDatabase db) throws SQLException {
        createErrorTable_rev41(db);
    }

    private void createExportableTable(SQLiteDatabase db) throws SQLException {
        createExportableTable_rev62(db);
    }
    
    private void createHardwarePersonalityTable(SQLiteDatabase db) throws SQLException {
        createHardwarePersonalityTable_rev57(db);
    }

    private void createServerRecordingOriginTable(SQLiteDatabase db) throws SQLException {
        createServerRecordingOriginTable_rev63(db);
    }

    // version 38
    private void createUserTable_rev38(SQLiteDatabase db) throws SQLException {
        // The column order here has to match the positional SELECT in to_38, which lists the old
        // columns in this order and then supplies a UUID literal and the snooze default of 10 for
        // the last two.
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL)");
    }

    // version 45
    @SuppressWarnings("unused")
    private void createUserTable_rev45(SQLiteDatabase db) throws SQLException {
        // Same as revision 38 plus szDisplayName and szTeamName at the end, the two columns that
        // to_45 appends by ALTER TABLE.
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL,szDisplayName TEXT DEFAULT NULL,szTeamName TEXT DEFAULT NULL)");
    }

    // version 38
    private void createCalibrationTable_rev38(SQLiteDatabase db) throws SQLException {
        // to_38 copies the old calibration rows with SELECT *, so the old table has to have
        // exactly these six columns in this order for the insert to succeed.
        db.execSQL("CREATE TABLE TCalibration (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,eType INTEGER DEFAULT 1,tTimestamp DOUBLE NOT NULL,nDataLength INTEGER DEFAULT 0,blobData BLOB,FOREIGN KEY (_userId) REFERENCES TUser(_id))");
    }

    // version 38
    private void createAlarmTable_rev38(SQLiteDatabase db) throws SQLException {
        // Alarm revision 38: _blobId replaces the inline user data and stays NULL until to_38
        // links each alarm to its TBlob row.
        db.execSQL("CREATE TABLE TAlarm (_id INTEGER PRIMARY KEY, _userId INTEGER NOT NULL,_blobId INTEGER DEFAULT NULL,eAlarmType INTEGER NOT NULL,bIsEnabled INTEGER DEFAULT 1,nAlarmStopTimeMins INTEGER DEFAULT 480,nAlarmDayMask INTEGER DEFAULT 0,win_nWindowMins INTEGER DEFAULT 0,dur_nDurationMins INTEGER DEFAULT 0,cyc_nCycles INTEGER DEFAULT 0,cyc_nDurationMins INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }
    
    // version 38
    private void createGeneratorTable_rev38(SQLiteDatabase db) throws SQLException {
        // Generator revision 38 adds cache columns such as battery level, firmware version and
        // dirty counters. to_38 fills only the old columns it lists and leaves the rest at these
        // defaults before its updates set battery, location and firmware values.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }
    
    // version 38
    private void createGeneratorVersionTable_rev38(SQLiteDatabase db) throws SQLException {
        // to_38 copies the old version rows with SELECT *, which relies on this four-column order.
        db.execSQL("CREATE TABLE TGeneratorVersion (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,szVersionId TEXT NOT NULL,tUpdateTime INTEGER,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }
    
    // version 38
    private void createBatteryTable_rev38(SQLiteDatabase db) throws SQLException {
        // to_38 renames the old battery table and copies it back with SELECT *, so this layout has
        // to keep the old column order.
        db.execSQL("CREATE TABLE TBattery (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nPercent DOUBLE NOT NULL,nVoltage DOUBLE NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }
    
    // version 39
    private void createStatTable_rev39(SQLiteDatabase db) throws SQLException {
        // TStatRec first appears at version 39. Its three second counters are NOT NULL with no
        // default, so every insert has to supply them.
        db.execSQL("CREATE TABLE TStatRec (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nSecondsActive INTEGER NOT NULL,nSecondsRest INTEGER NOT NULL,nSecondsIdle INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    // version 43
    private void createHwStatTable_rev43(SQLiteDatabase db) throws SQLException {
        // THardwareStats first appears at version 43; upgraded files get it from to_43.
        db.execSQL("CREATE TABLE THardwareStats (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nVibratorOnSecs INTEGER NOT NULL,nLedOnSecs INTEGER NOT NULL,nGmtOffset INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }
    
    // version 38
    private void createSlotTable_rev38(SQLiteDatabase db) throws SQLException {
        // UNIQUE (_generatorId, nUniqueRecId) makes a second slot with the same record id from the
        // same generator fail on insert. tBlt is NOT NULL, which is why to_38 computes a value for
        // it.
        db.execSQL("CREATE TABLE TSlot (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,_locationId INTEGER DEFAULT 0,nUniqueRecId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nOffsetFromGmtSecs INTEGER DEFAULT 0,tBlt DOUBLE NOT NULL,bRedundantForTime INTEGER DEFAULT 0,eSlotType INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id), UNIQUE (_generatorId,nUniqueRecId))");
    }
    
    private void createSlotActivityDetailTable_rev38(SQLiteDatabase db) throws SQLException {
        // The enum default is spliced into the DDL text by string concatenation. _slotId is both
        // the key and a reference to TSlot, so each slot has at most one activity detail row.
        db.execSQL("CREATE TABLE TSlotActivityDetail (_slotId INTEGER PRIMARY KEY,_recordingId INTEGER DEFAULT 0,nDistanceM DOUBLE DEFAULT 0.0,nSteps INTEGER DEFAULT 0,nKCals DOUBLE DEFAULT 0.0,nActiveTime DOUBLE DEFAULT 0.0,bIsAerobic INTEGER DEFAULT 0,eActivityType INTEGER DEFAULT "
                + ActType.UNDEFINED
                + ",FOREIGN KEY (_slotId) REFERENCES TSlot(_id),FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }
    
    private void createSlotSleepDetailTable_rev38(SQLiteDatabase db) throws SQLException {
        // Same one-to-one shape as the activity detail table, with the sleep type default spliced
        // in. _recordingId defaults to 0 until to_38 links the row to a recording.
        db.execSQL("CREATE TABLE TSlotSleepDetail ( _slotId INTEGER PRIMARY KEY,_recordingId INTEGER DEFAULT 0,eSleepType INTEGER DEFAULT "
                + SleepType.UNDEFINED
                + ",nSleepMetric INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id),FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }
    
    private void createSlotMarkerDetailTable_rev38(SQLiteDatabase db) throws SQLException {
        // The marker, RMR, heart, log and weight detail tables all use _slotId as their primary
        // key, so each slot has at most one row in each of them.
        db.execSQL("CREATE TABLE TSlotMarkerDetail ( _slotId INTEGER PRIMARY KEY,eMarkerType INTEGER NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }
    
    private void createSlotRMRDetailTable_rev38(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE TSlotRMRDetail ( _slotId INTEGER PRIMARY KEY,nRMRKCals DOUBLE NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }
    
    private void createSlotHeartDetailTable_rev38(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE TSlotHeartDetail ( _slotId INTEGER PRIMARY KEY,nBPM INTEGER NOT NULL,eSensorType INTEGER DEFAULT "
                + HRSensorType.UNDEFINED + ",eSensorLoc INTEGER DEFAULT " + HRSensorLoc.UNDEFINED
                + ",nSignalStrength DOUBLE DEFAULT 0.0,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }
    
    private void createSlotLogDetailTable_rev38(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE TSlotLogDetail ( _slotId INTEGER PRIMARY KEY,eLogType INTEGER NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }
    
    private void createSlotWeightDetailTable_rev38(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE TSlotWeightDetail ( _slotId INTEGER PRIMARY KEY,nWeightKg DOUBLE NOT NULL,nBodyFatPct DOUBLE DEFAULT 0.0,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }
    
    // version 38 recording table
    private void createRecordingTable_rev38(SQLiteDatabase db) throws SQLException {
        // Recording revision 38. UNIQUE (nUniqueRecId, _generatorId) rejects duplicate record ids
        // per generator, and bDeletePend sits in the position that eDeleteState takes in revision
        // 60.
        db.execSQL("CREATE TABLE TRecording ( _id INTEGER PRIMARY KEY,_generatorId INTEGER NOT NULL,_locationId INTEGER NOT NULL,_blobId INTEGER DEFAULT 0,nAutoName INTEGER DEFAULT NULL,nUniqueRecId INTEGER DEFAULT 0,tTimeStart DOUBLE NOT NULL,nOffsetFromGmtSecsStart INTEGER NOT NULL,tTimeBLTStart DOUBLE NOT NULL,tTimeEnd DOUBLE DEFAULT 0,nOffsetFromGmtSecsEnd INTEGER NOT NULL,tTimeBLTEnd DOUBLE NOT NULL,nDurationS DOUBLE NOT NULL,eType INTEGER NOT NULL,eState INTEGER NOT NULL,bDeletePend INTEGER DEFAULT 0,szRecordingName TEXT,bRedundantForTime INTEGER DEFAULT 0,_heartRateStart INTEGER DEFAULT NULL,_heartRateEnd   INTEGER DEFAULT NULL,nFlags INTEGER DEFAULT 0,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id),FOREIGN KEY (_heartRateStart) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateEnd) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateStart) REFERENCES TSlot(_id),FOREIGN KEY (_heartRateEnd) REFERENCES TSlot(_id),UNIQUE (nUniqueRecId,_generatorId))");
    }
    
    private void createRecordingHistogramTable_rev38(SQLiteDatabase db) throws SQLException {
        // Histogram rows keep their own _id; to_38 copies them with SELECT *, which relies on this
        // column order.
        db.execSQL("CREATE TABLE TRecordingHistogram (_id INTEGER PRIMARY KEY , _recordingId INTEGER NOT NULL,nCadMs INTEGER DEFAULT 0,nStepCount INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }
    
    private void createRecordingTimedTable_rev38(SQLiteDatabase db) throws SQLException {
        // Timed recording details keyed by the recording id, so there is at most one row per
        // recording; to_38 fills it from old stopwatch recordings.
        db.execSQL("CREATE TABLE TRecordingTimed ( _recordingId INTEGER PRIMARY KEY,nDistanceM DOUBLE DEFAULT 0.0,nSteps INTEGER DEFAULT 0,nKiloCalories DOUBLE DEFAULT 0.0,nActiveTimeS DOUBLE DEFAULT 0.0,bCanUseToCalibrate INTEGER DEFAULT 0,bCalibrationPending INTEGER DEFAULT 0,nCalibratedDistanceM DOUBLE DEFAULT 0,eCalState INTEGER DEFAULT "
                + RecordingCalState.UNDEFINED + ",FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }
    
    private void createRecordingSleepTable_rev38(SQLiteDatabase db) throws SQLException {
        // Sleep details keyed by the recording id. to_38 inserts only the id and leaves every
        // count at 0, which is why it sets needsSleepRecordingFixup.
        db.execSQL("CREATE TABLE TRecordingSleep ( _recordingId INTEGER PRIMARY KEY,nTimeToSleep INTEGER DEFAULT 0,nTotalSecsLight INTEGER DEFAULT 0,nTotalSecsDeep INTEGER DEFAULT 0,nTotalSecsAwake INTEGER DEFAULT 0,nTotalDeepToLightTransitions INTEGER DEFAULT 0,nTotalLightToDeepTransitions INTEGER DEFAULT 0,nTotalSleepToAwakeTransitions INTEGER DEFAULT 0,nTotalAwakeToSleepTransitions INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }
    
    // version 38
    private void createLocationTable_rev38(SQLiteDatabase db) throws SQLException {
        // Location revision 38 has no timestamp; to_39 adds it. The INTEGER PRIMARY KEY without
        // AUTOINCREMENT lets to_38 insert NULL and receive the next rowid.
        db.execSQL("CREATE TABLE TLocation (_id INTEGER PRIMARY KEY,nLat DOUBLE NOT NULL,nLon DOUBLE NOT NULL,nAlt DOUBLE NOT NULL)");
    }
    
    // version 39 - adds a time stamp to the location table
    private void createLocationTable_rev39(SQLiteDatabase db) throws SQLException {
        // Revision 39 equals revision 38 plus tTimestamp at the end, the column to_39 appends, so
        // fresh and upgraded location tables have the same columns.
        db.execSQL("CREATE TABLE TLocation (_id INTEGER PRIMARY KEY,nLat DOUBLE NOT NULL,nLon DOUBLE NOT NULL,nAlt DOUBLE NOT NULL,tTimestamp DOUBLE DEFAULT 0)");
    }
    
    // version 38
    private void createBlobTable_rev38(SQLiteDatabase db) throws SQLException {
        // Blob rows are addressed only by _id; to_38 finds a blob again by comparing its content.
        db.execSQL("CREATE TABLE TBlob (_id INTEGER PRIMARY KEY, blob BLOB)");
    }
    
    // version 38
    private void createBandLocalTimeTable_rev38(SQLiteDatabase db) throws SQLException {
        // No key and no uniqueness, so the same timestamp can appear more than once; to_40 removes
        // such duplicates where the offset is zero.
        db.execSQL("CREATE TABLE TBandLocalTime (tTimestamp DOUBLE NOT NULL,nOffsetFromGmtSecs INTEGER NOT NULL )");
    }
    
    // version 38
    private void createAdminTable_rev38(SQLiteDatabase db) throws SQLException {
        // Admin revision 38. to_38 copies exactly these eight fields by position from TAdminOld.
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1)");
    }
    
    // version 38
    private void createLogTable_rev38(SQLiteDatabase db) throws SQLException {
        // TLog uses AUTOINCREMENT, so ids keep rising and are never reused after rows are deleted.
        db.execSQL("CREATE TABLE TLog ( _id INTEGER PRIMARY KEY AUTOINCREMENT,tTimestamp DOUBLE NOT NULL,szText TEXT NOT NULL)");
    }
    
    // version 41
    private void createErrorTable_rev41(SQLiteDatabase db) throws SQLException {
        // Created on upgraded files by to_41; szAdditionalInfo is the only text column here that
        // may be NULL.
        db.execSQL("CREATE TABLE TError ( _id INTEGER PRIMARY KEY AUTOINCREMENT,tTimestamp DOUBLE NOT NULL,szErrorMessage TEXT NOT NULL,szAdditionalInfo TEXT)");
    }
 
    // version 44
    private void createRecordingSleepTable_rev44(SQLiteDatabase db) throws SQLException {
        // Revision 44 adds the measurement site, sensitivity and type columns in the order to_44
        // appends them. The site default is read from SleepMeasurementSite.UNSUPPORTED when the
        // statement is built.
        db.execSQL("CREATE TABLE TRecordingSleep ( _recordingId INTEGER PRIMARY KEY,nTimeToSleep INTEGER DEFAULT 0,nTotalSecsLight INTEGER DEFAULT 0,nTotalSecsDeep INTEGER DEFAULT 0,nTotalSecsAwake INTEGER DEFAULT 0,nTotalDeepToLightTransitions INTEGER DEFAULT 0,nTotalLightToDeepTransitions INTEGER DEFAULT 0,nTotalSleepToAwakeTransitions INTEGER DEFAULT 0,nTotalAwakeToSleepTransitions INTEGER DEFAULT 0,eMeasurementSite INTEGER DEFAULT "
                + SleepMeasurementSite.UNSUPPORTED.value()
                + ",nMeasurementSensitivity INTEGER DEFAULT 0,nMeasurementType INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }

    // version 49
    // new columns nProtocolId, blobPduBits, eSleepMeasurementSite, eDfuFlavor, eChannelType
    private void createGeneratorTable_rev49(SQLiteDatabase db) throws SQLException {
        // Generator revision 49 adds, at the end and in this order, the columns that to_42, to_44,
        // to_48 and to_49 append. eSleepMeasurementSite defaults to 0 here, as in the to_44 ALTER.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 50
    // new columns nNextDstLastEpochSent, nNextDstLastOffsetSent, nNextDstLastDstFlagSent
    private void createGeneratorTable_rev50(SQLiteDatabase db) throws SQLException {
        // Adds the three DST fields in the order to_50 appends them.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 51
    // new production columns nProdYear .. nProdTestInfo, all DEFAULT -1
    private void createGeneratorTable_rev51(SQLiteDatabase db) throws SQLException {
        // Adds the seven production columns of to_51, all defaulting to -1.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 53
    // new column nDirtySleepStopStepThreshold
    private void createGeneratorTable_rev53(SQLiteDatabase db) throws SQLException {
        // Adds nDirtySleepStopStepThreshold, the generator column that to_53 appends.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 53
    private void createAdminTable_rev53(SQLiteDatabase db) throws SQLException {
        // Uses the nSleepStopStepsThreshold spelling that to_53 adds to TAdmin.
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepsThreshold INTEGER DEFAULT 250)");
    }

    // version 54 - sleep stop step threshold column renamed
    private void createAdminTable_rev54(SQLiteDatabase db) throws SQLException {
        // Same as revision 53 except that the threshold is named nSleepStopStepThreshold; to_54
        // copies into it by position from the old spelling.
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250)");
    }

    // version 55
    private void createExportableTable_rev55(SQLiteDatabase db) throws SQLException {
        // The primary key (eItemType, itemId) allows one entry per item and type. tTimestamp
        // defaults to CURRENT_TIMESTAMP, which SQLite supplies as UTC text, and that text stays
        // text in a column declared INTEGER.
        db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(eItemType,itemId)) ");
    }

    // version 56
    private void createExportableTable_rev56(SQLiteDatabase db) throws SQLException {
        // Adds itemIdEx, the column that to_56 appends.
        db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,itemIdEx TEXT DEFAULT NULL,PRIMARY KEY(eItemType,itemId)) ");
    }
 
    // version 57
    private void createHardwarePersonalityTable_rev57(SQLiteDatabase db) throws SQLException {
        // Keyed by platform, brand, model and personality type. Brand and model may be NULL, and
        // SQLite treats NULLs in a primary key of a rowid table as distinct, so two rows with a
        // NULL brand do not collide.
        db.execSQL("CREATE TABLE THardwarePersonality (nHardwarePlatform INTEGER NOT NULL,nBrand INTEGER DEFAULT NULL,nModel INTEGER DEFAULT NULL,nPersonalityType INTEGER NOT NULL,blob BLOB NOT NULL,PRIMARY KEY (nHardwarePlatform,nBrand,nModel,nPersonalityType))");
    }

    // version 58
    private void createAdminTable_rev58(SQLiteDatabase db) throws SQLException {
        // Revision 58 only changes the default name formats from %u to %d, the same values to_58
        // writes into existing rows.
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %d',szDefaultBandNameFormat TEXT DEFAULT 'Band %d',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250)");
    }

    // version 59
    // new columns szBleMacAddress, szWifiMacAddress
    private void createGeneratorTable_rev59(SQLiteDatabase db) throws SQLException {
        // Adds szBleMacAddress and szWifiMacAddress as to_59 does, both defaulting to an empty
        // string.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 60 - bDeletePend replaced by eDeleteState
    private void createRecordingTable_rev60(SQLiteDatabase db) throws SQLException {
        // Same as revision 38 with eDeleteState in place of bDeletePend at the same position,
        // which lets to_60 copy rows with SELECT *; each old bDeletePend value becomes the
        // eDeleteState value unchanged.
        db.execSQL("CREATE TABLE TRecording ( _id INTEGER PRIMARY KEY,_generatorId INTEGER NOT NULL,_locationId INTEGER NOT NULL,_blobId INTEGER DEFAULT 0,nAutoName INTEGER DEFAULT NULL,nUniqueRecId INTEGER DEFAULT 0,tTimeStart DOUBLE NOT NULL,nOffsetFromGmtSecsStart INTEGER NOT NULL,tTimeBLTStart DOUBLE NOT NULL,tTimeEnd DOUBLE DEFAULT 0,nOffsetFromGmtSecsEnd INTEGER NOT NULL,tTimeBLTEnd DOUBLE NOT NULL,nDurationS DOUBLE NOT NULL,eType INTEGER NOT NULL,eState INTEGER NOT NULL,eDeleteState INTEGER DEFAULT 0,szRecordingName TEXT,bRedundantForTime INTEGER DEFAULT 0,_heartRateStart INTEGER DEFAULT NULL,_heartRateEnd   INTEGER DEFAULT NULL,nFlags INTEGER DEFAULT 0,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id),FOREIGN KEY (_heartRateStart) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateEnd) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateStart) REFERENCES TSlot(_id),FOREIGN KEY (_heartRateEnd) REFERENCES TSlot(_id),UNIQUE (nUniqueRecId,_generatorId))");
    }

    private void createServerDeleteNotesTable_rev60(SQLiteDatabase db) throws SQLException {
        // Keyed by identifier, platform and unique record id; tTimestamp fills itself from
        // CURRENT_TIMESTAMP. to_62 drops this table again.
        db.execSQL("CREATE TABLE TServerDeleteNotes(szIdentifier TEXT NOT NULL,nHwPlatform INTEGER NOT NULL,nUniqueRecId INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(szIdentifier,nHwPlatform,nUniqueRecId))");
    }

    // version 61 - new column bInUse
    private void createAlarmTable_rev61(SQLiteDatabase db) throws SQLException {
        // Adds bInUse at the end, matching the column to_61 appends.
        db.execSQL("CREATE TABLE TAlarm (_id INTEGER PRIMARY KEY, _userId INTEGER NOT NULL,_blobId INTEGER DEFAULT NULL,eAlarmType INTEGER NOT NULL,bIsEnabled INTEGER DEFAULT 1,nAlarmStopTimeMins INTEGER DEFAULT 480,nAlarmDayMask INTEGER DEFAULT 0,win_nWindowMins INTEGER DEFAULT 0,dur_nDurationMins INTEGER DEFAULT 0,cyc_nCycles INTEGER DEFAULT 0,cyc_nDurationMins INTEGER DEFAULT 0,bInUse INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 62 - new column szJson
    private void createExportableTable_rev62(SQLiteDatabase db) throws SQLException {
        // Adds szJson as TEXT; to_62 appends it without a declared type, so in upgraded files that
        // column has no declared type while fresh files declare it TEXT.
        db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,itemIdEx TEXT DEFAULT NULL,szJson TEXT DEFAULT NULL,PRIMARY KEY(eItemType,itemId)) ");
    }

    private void createServerRecordingOriginTable_rev62(SQLiteDatabase db) throws SQLException {
        // Origin rows map an identifier, platform, brand, model and unique record id to a local
        // recording. Brand and model default to -1 and are NOT NULL, so they always carry a value
        // inside the key.
        db.execSQL("CREATE TABLE TServerRecordingOriginTable(szIdentifier TEXT NOT NULL,nHwPlatform INTEGER NOT NULL,nBrandId INTEGER DEFAULT -1 NOT NULL,nModelId INTEGER DEFAULT -1 NOT NULL,nUniqueRecId INTEGER NOT NULL,_recordingId INTEGER NOT NULL,nServerDeviceId INTEGER DEFAULT 0,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(szIdentifier,nHwPlatform,nUniqueRecId,nBrandId,nModelId))");
    }

    // version 63 - new column nFSUUID, part of the primary key
    private void createServerRecordingOriginTable_rev63(SQLiteDatabase db) throws SQLException {
        // Revision 63 adds nFSUUID to the key. to_63 rebuilds the table and inserts by position
        // with 0 in the nFSUUID slot, so the column order here has to match that INSERT.
        db.execSQL("CREATE TABLE TServerRecordingOriginTable(szIdentifier TEXT NOT NULL,nHwPlatform INTEGER NOT NULL,nBrandId INTEGER DEFAULT -1 NOT NULL,nModelId INTEGER DEFAULT -1 NOT NULL,nFSUUID INTEGER NOT NULL,nUniqueRecId INTEGER NOT NULL,_recordingId INTEGER NOT NULL,nServerDeviceId INTEGER DEFAULT 0,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(szIdentifier,nHwPlatform,nBrandId,nModelId,nFSUUID,nUniqueRecId))");
    }

    // version 63 - new column nLastUniqueServerRecordIdReceived
    private void createGeneratorTable_rev63(SQLiteDatabase db) throws SQLException {
        // Adds nLastUniqueServerRecordIdReceived, the column that to_63 appends.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',nLastUniqueServerRecordIdReceived INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 64 - new column bAlertEnabled
    private void createUserTable_rev64(SQLiteDatabase db) throws SQLException {
        // Adds bAlertEnabled with default 1 at the end, as to_64 does.
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL,szDisplayName TEXT DEFAULT NULL,szTeamName TEXT DEFAULT NULL,bAlertEnabled INTEGER DEFAULT 1)");
    }

    // version 66 - settings formerly kept in TAdmin are stored per user
    private void createUserTable_rev66(SQLiteDatabase db) throws SQLException {
        // Revision 66 reorders the user columns and adds the settings that to_66 moves out of
        // TAdmin, so to_66 inserts by column name rather than by position. Its
        // eSleepMeasurementSite defaults to WRIST, while the revision 66 generator table defaults
        // that column to NOT_SET.
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, tUserProfileTimestamp DOUBLE DEFAULT 0 NOT NULL,szUUID TEXT NOT NULL,nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,bAlertEnabled INTEGER DEFAULT 1,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',bDefaultGenNameEnabled INTEGER DEFAULT 0,szDefaultGenNameFormat TEXT DEFAULT 'Band %d',nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL,eSleepMeasurementSite INTEGER DEFAULT "
                + SleepMeasurementSite.WRIST.value()
                + ",bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250,bPreferredTimezonesEnabled INTEGER DEFAULT 0,szPreferredTimezoneList TEXT DEFAULT '',szDisplayName TEXT DEFAULT NULL,szTeamName TEXT DEFAULT NULL)");
    }

    // version 66
    private void createUserPreferredTimeZoneTable_rev66(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE TUserPreferredTimezone (_id INTEGER PRIMARY KEY, szNameIana TEXT NOT NULL)");
    }

    // version 66 - preferred timezone fields on each generator
    private void createGeneratorTable_rev66(SQLiteDatabase db) throws SQLException {
        // Adds the three preferred time zone fields that to_66 appends; bPreferredTimezonesEnabled
        // takes its default from TriState.UNSET_FALSE. eSleepMeasurementSite here defaults to
        // NOT_SET rather than 0.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT "
                + SleepMeasurementSite.NOT_SET.value() + ",eDfuFlavor INTEGER DEFAULT " + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',nLastUniqueServerRecordIdReceived INTEGER DEFAULT 0,nMaxPreferredTimezones INTEGER DEFAULT 2,szPreferredTimezoneList TEXT DEFAULT '',bPreferredTimezonesEnabled INTEGER DEFAULT "
                + TriState.UNSET_FALSE.value()
                + ",FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 66
    private void createAdminTable_rev66(SQLiteDatabase db) throws SQLException {
        // Admin revision 66 keeps only the sync fields. to_66 copies tLastSyncTime and the last
        // sync offset into it and lets tLastSyncTimeStart take its default.
        db.execSQL("CREATE TABLE TAdmin (tLastSyncTime DOUBLE DEFAULT 0.0,tLastSyncTimeStart DOUBLE DEFAULT 0.0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0)");
    }

    // version 67 - generator field for the last successful sync time
    private void createGeneratorTable_rev67(SQLiteDatabase db) throws SQLException {
        // Current generator layout, used by onCreate. tLastSuccessfulSyncTime sits right after
        // tLastSyncTime here, while to_67 appends it at the end of an upgraded table, so generator
        // columns have to be addressed by name, not by position.
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,tLastSuccessfulSyncTime INTEGER DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT "
                + SleepMeasurementSite.NOT_SET.value() + ",eDfuFlavor INTEGER DEFAULT " + GenDfuFlavor.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',nLastUniqueServerRecordIdReceived INTEGER DEFAULT 0,nMaxPreferredTimezones INTEGER DEFAULT 2,szPreferredTimezoneList TEXT DEFAULT '',bPreferredTimezonesEnabled INTEGER DEFAULT "
                + TriState.UNSET_FALSE.value()
                + ",FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    // version 67
    private void createAdminTable_rev67(SQLiteDatabase db) throws SQLException {
        // Current admin layout. As with the generator table, tLastSuccessfulSyncTime is the second
        // column here but the last one in an upgraded file.
        db.execSQL("CREATE TABLE TAdmin (tLastSyncTime DOUBLE DEFAULT 0.0,tLastSuccessfulSyncTime Integer DEFAULT 0.0,tLastSyncTimeStart DOUBLE DEFAULT 0.0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0)");
    }

    /**
     * Seeds one TAdmin row of defaults, one user with a fresh random UUID, that user's TExportable
     * entry, and three generators. The user generator takes the user's UUID as its identifier, the
     * same link that to_65 sets on upgraded files.
     */
    private void insertDefaultValues(SQLiteDatabase db) throws SQLException {
        
        // DEFAULT VALUES inserts a row built only from column defaults, so every admin field
        // starts at its DDL default.
        db.execSQL("INSERT INTO "+ ADMIN_TABLE +" DEFAULT VALUES"); 
        
        String userUuidString = UUID.randomUUID().toString();
        ContentValues userValues = new ContentValues();
        userValues.put(USER_UUID, userUuidString);

        // At this point TUser holds only the row just inserted, so the INSERT ... SELECT that
        // follows adds exactly one TExportable entry, of type UserConfig.
        db.insert(USER_TABLE, null, userValues);

        // Add the default user to TExportable
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.UserConfig.value() + "," + ID + " FROM " + USER_TABLE);

        // Add generator for the default user
        ContentValues genTableValues = new ContentValues();
        // Fields not set here, such as szGeneratorName, keep their DDL defaults. The flags value 2
        // is the show-in-devices bit named in the trailing comment.
        genTableValues.put(GENERATOR_IDENTIFIER, userUuidString);
        genTableValues.put(GENERATOR_PLATFORM_ID, 254);
        genTableValues.put(GENERATOR_TYPE, GenType.USER.value());
        genTableValues.put(GENERATOR_CHANNEL_TYPE, GenChannelType.NONE.value());
        genTableValues.put(GENERATOR_CREATE_TIME, Time.time());
        genTableValues.put(GENERATOR_FLAGS, 2); // 1 << 1   show in devices
        db.insert(GENERATOR_TABLE, null, genTableValues);

        // Add generator for the Server
        ContentValues genTableValues1 = new ContentValues();
        // The server generator gets user priority -10, below the column default of 0, while the LB
        // generator below gets 10001.
        genTableValues1.put(GENERATOR_NAME, "SERVER");
        genTableValues1.put(GENERATOR_IDENTIFIER, "SSSSSSSS");
        genTableValues1.put(GENERATOR_PLATFORM_ID, 251);
        genTableValues1.put(GENERATOR_TYPE, GenType.SERVER.value());
        genTableValues1.put(GENERATOR_CHANNEL_TYPE, GenChannelType.NONE.value());
        genTableValues1.put(GENERATOR_CREATE_TIME, Time.time());
        genTableValues1.put(GENERATOR_USER_PRIORITY, -10);
        genTableValues1.put(GENERATOR_FLAGS, 2); // 1 << 1   show in devices

        db.insert(GENERATOR_TABLE, null, genTableValues1);

        // Add the local emulated "LB" generator
        ContentValues genTableValues2 = new ContentValues();
        // The LB generator uses the BLE channel and the mattress sleep measurement site. szUuidBle
        // and szBleMacAddress receive the same string, which also fits the pattern that to_59
        // copies on upgraded files.
        genTableValues2.put(GENERATOR_NAME, "LB");
        genTableValues2.put(GENERATOR_IDENTIFIER, "303030303030");
        genTableValues2.put(GENERATOR_PLATFORM_ID, 253);
        genTableValues2.put(GENERATOR_TYPE, GenType.EMU_LOCAL.value());
        genTableValues2.put(GENERATOR_CHANNEL_TYPE, GenChannelType.BLE.value());
        genTableValues2.put(GENERATOR_UUID_BLE, "FF:FF:FF:00:00:00");
        genTableValues2.put(GENERATOR_BLE_MAC_ADDRESS, "FF:FF:FF:00:00:00");
        genTableValues2.put(GENERATOR_CREATE_TIME, Time.time());
        genTableValues2.put(GENERATOR_USER_PRIORITY, 10001);
        genTableValues2.put(GENERATOR_FLAGS, 2); // 1 << 1   show in devices
        genTableValues2.put(GENERATOR_SLEEP_MEASUREMENT_SITE, SleepMeasurementSite.MATTRESS.value());

        db.insert(GENERATOR_TABLE, null, genTableValues2);
    }
    
    /**
     * Runs inside the transaction that SQLiteOpenHelper opens for an upgrade, so the begin and end
     * calls here nest inside that one. A downgrade request throws, files below 37 are rebuilt from
     * scratch, and otherwise the defined indices are dropped, the to_NN steps run from fromVersion
     * upward, and the app indices are recreated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        Log.d(kMe, "onUpgrade(): fromVersion = " + fromVersion + ", toVersion = " + toVersion);
        
        // fromVersion above toVersion means a downgrade, which this method refuses by throwing
        // AssertionError.
        if (fromVersion > toVersion) throw new AssertionError();
        
        if (fromVersion < 37) {
            tooOldToUpgrade(db);
        } else {
            // All migration steps share this transaction: if any step throws,
            // setTransactionSuccessful is never reached, and endTransaction rolls back every step
            // together with the index changes.
            db.beginTransaction();
            try {
                // drop all indices while migrating
                indexSetup(0, db);
                // Flags 0 match no IndexDef, so the call above drops every defined index before
                // the bulk copies; the obsolete names are dropped too, before any step renames or
                // rebuilds their tables.
                dropObseleteIndices(db);

                // each case falls through to the following migrations
                switch (fromVersion) {
                    // There is no break between cases, so execution enters at fromVersion and runs
                    // every later step; fromVersion 64 runs to_65, to_66, to_67, to_68 and to_69.
                    // Version 46 has no step of its own and shares to_48 with 47. The switch
                    // ignores toVersion, and a fromVersion without a case, such as 69, runs no
                    // step.
                    case 37: to_38(db);
                    case 38: to_39(db);
                    case 39: to_40(db);
                    case 40: to_41(db);
                    case 41: to_42(db);
                    case 42: to_43(db);
                    case 43: to_44(db);
                    case 44: to_45(db);
                    case 45: to_46(db);
                    case 46:
                    case 47: to_48(db);
                    case 48: to_49(db);
                    case 49: to_50(db);
                    case 50: to_51(db);
                    case 51: to_52(db);
                    case 52: to_53(db);
                    case 53: to_54(db);
                    case 54: to_55(db);
                    case 55: to_56(db);
                    case 56: to_57(db);
                    case 57: to_58(db);
                    case 58: to_59(db);
                    case 59: to_60(db);
                    case 60: to_61(db);
                    case 61: to_62(db);
                    case 62: to_63(db);
                    case 63: to_64(db);
                    case 64: to_65(db);
                    case 65: to_66(db);
                    case 66: to_67(db);
                    case 67: to_68(db);
                    case 68: to_69(db);
                        break;
                    default:
                        break;
                }
                // With kApp every IndexDef is created, since each entry carries that bit. This
                // runs after the last step, when every indexed table and column exists.
                indexSetup(IndexDef.kApp, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
    
    /**
     * Used when the file predates version 37. It drops the listed tables, triggers and indices in
     * one transaction and then calls onCreate to build the current schema and seed defaults, so
     * all stored data is discarded.
     */
    private void tooOldToUpgrade(SQLiteDatabase db) {
        Log.d(kMe, "onUpgrade(): dropping everything and recreating database");

        String[] OLD_TABLES = {
            "TAdmin",
            "TDaily",
            "TNightly",
            "TGenerator",
            "TGeneratorVersion",
            "TSlot",
            "TRecording",
            "TSegment",
            "TSegmentSlots",
            "TRecordingHistogram",
            "TLocation",
            "TSegmentLocations",
            "TUser",
            "TCalibration",
            "TBandLocalTime",
            "TAlarm",
            "TBattery",
            "TStatRec",
            "TBlob",
            "TUserLastSync",
            "TAlarmLastSync",
            "TRecordingSlots",
            "TSlots"
        };

        String[] OLD_TRIGGERS = {
            "TRecording_delete",
            "TSegment_delete"
        };

        // This inner transaction ends before onCreate runs; both still sit inside
        // SQLiteOpenHelper's outer upgrade transaction.
        db.beginTransaction();
        try {
            Log.d(kMe, "onUpgrade(): dropping old tables");
            // DROP TABLE IF EXISTS lets the list name tables from several older layouts; each
            // table that is absent is skipped without error.
            for (int i = 0; i < OLD_TABLES.length; i++) {
                db.execSQL("DROP TABLE IF EXISTS " + OLD_TABLES[i]);
            }
        
            Log.d(kMe, "onUpgrade(): dropping old triggers");
            // The triggers are dropped by name with IF EXISTS as well, so a file without them
            // passes through this loop unchanged.
            for (int i = 0; i < OLD_TRIGGERS.length; i++) {
                db.execSQL("DROP TRIGGER IF EXISTS " + OLD_TRIGGERS[i]);
            }
            
            Log.d(kMe, "onUpgrade(): dropping old indices");
            dropAllOldIndices(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // onCreate runs after the drops, so its CREATE TABLE statements do not meet tables of the
        // same name from the listed set.
        onCreate(db);
    }

    /**
     * Drops every index name used by layouts up to 38. Several names appear twice, which DROP
     * INDEX IF EXISTS tolerates. Called by tooOldToUpgrade and at the end of to_38.
     */
    private void dropAllOldIndices(SQLiteDatabase db) {

        String[] OLD_INDICES = {
            "iTGeneratorVersion",
            "iTSlots1",
            "iTSlots2",
            "iTSlots3",
            "iTSlots4",
            "iTSlots5",
            "iTSlots6",
            "iTSlots7",
            "iTRecording1",
            "iTRecording2",
            "iTRecording3",
            "iTRecording4",
            "iTRecording5",
            "iTRecordingSlots",
            "iTSegmentSlots",
            "iTRecordingHisto",
            
            // 38
            "iTSlot1",
            "iTSlot2",
            "iTSlotActivityDetail1",
            "iTSlotSleepDetail1",
            "iTRecording1",
            "iTRecording2",
            "iTRecording3",
            "iTRecording4",
            "iTRecordingHisto"
        };

        for (int i = 0; i < OLD_INDICES.length; i++) {
            db.execSQL("DROP INDEX IF EXISTS " + OLD_INDICES[i]);
        }
    }

    // from version 37 to 38
    private void to_38(SQLiteDatabase db) {

        // The largest step: it rebuilds or splits nearly every table of the 37 layout. The usual
        // pattern is rename the old table, create the revision 38 table, copy with INSERT ...
        // SELECT, then drop the old one. TSlots, TGeneratorOld, TRecordingOld and TSegmentSlots
        // are read by several statements before they are dropped, so the order of the statements
        // matters. The two last-sync tables are simply discarded.
        db.execSQL("DROP TABLE IF EXISTS TUserLastSync");
        db.execSQL("DROP TABLE IF EXISTS TAlarmLastSync");

        // TUser _________________________________________
        db.execSQL("ALTER TABLE TUser RENAME TO TUserOld");
        createUserTable_rev38(db);
        // The old columns are listed in revision 38 order; then a UUID, created once here, is
        // embedded as a string literal, so every copied user row gets the same szUUID, and the
        // snooze column gets 10.
        db.execSQL("INSERT INTO TUser SELECT "
                + "_id,nUserHeightCm,tUserBirthTime,nUserWeightKg,bIsFemale,"
                + "eAlertType,nAlertDayMask,nAlertStartTimeMins,nAlertStopTimeMins,nAlertDurationMins,nAlertThreshold,"
                + "eGoalType,nGoalStartTimeMins,nGoalStopTimeMins,nGoalThresholdCompleted,nGoalThresholdMajority,nGoalThresholdPartial,"
                + "nLightSleepThreshold,nAwakeThreshold,"
                + "bNapUseMxCalculatedDuration,nNapDefaultDurationSecs,nNapMaxDurationSecs,nGoalAerobicSteps,nGoalSleepSecs,nNapMxCalculatedDurationSecs,"
                + "'" + UUID.randomUUID().toString() + "',"
                + "10 " // default snooze duration
                + "FROM TUserOld");
        db.execSQL("DROP TABLE TUserOld");
        
        // TCalibration ___________________________________
        db.execSQL("ALTER TABLE TCalibration RENAME TO TCalibrationOld");
        createCalibrationTable_rev38(db);
        // SELECT * needs the old calibration table to have exactly the six revision 38 columns in
        // the same order, or the insert fails on the column count.
        db.execSQL("INSERT INTO TCalibration SELECT * FROM TCalibrationOld");
        db.execSQL("DROP TABLE TCalibrationOld");

        // TBlob ________________________________________
        createBlobTable_rev38(db);

        // TAlarm ___________________________________________
        // alarm user data moves out of the alarm rows into the separate blob table
        db.execSQL("ALTER TABLE TAlarm RENAME TO TAlarmOld");
        createAlarmTable_rev38(db);
        // _blobId is NULL at first; the alarm key, user id and timing fields are copied by
        // position, with nUserId landing in _userId.
        db.execSQL("INSERT INTO TAlarm SELECT _id,nUserId,NULL,eAlarmType,bIsEnabled,"
                + "nAlarmStopTimeMins,nAlarmDayMask,"
                + "win_nWindowMins,dur_nDurationMins,cyc_nCycles,cyc_nDurationMins"
                + " FROM TAlarmOld");
        // Each old alarm's user data becomes one new TBlob row, created before the link below can
        // look it up.
        db.execSQL("INSERT INTO TBlob (" + BLOB_BLOB + ") SELECT " + ALARM_USER_DATA + " FROM TAlarmOld");
        // The link is found by content: for each alarm, the old row with the same _id supplies its
        // userData, and the TBlob row holding equal bytes supplies _blobId. An alarm whose
        // userData was NULL ends with a NULL _blobId, since NULL never compares equal.
        db.execSQL("UPDATE TAlarm SET _blobId=(SELECT TBlob._id FROM TBlob JOIN TAlarmOld ON TAlarm._id=TAlarmOld._id WHERE TBlob.blob=TAlarmOld.userData)");
        db.execSQL("DROP TABLE TAlarmOld");
        
        // TLocation __________________________________
        db.execSQL("DROP TABLE TLocation");
        // The old TLocation is discarded and rebuilt from the distinct coordinate triples of
        // TSlots; passing NULL as _id lets SQLite assign each row the next rowid.
        createLocationTable_rev38(db);
        db.execSQL("INSERT INTO " + LOCATION_TABLE 
                    + " SELECT DISTINCT NULL," + SLOT_LATITUDE + "," + SLOT_LONGITUDE + "," + SLOT_ALTITUDE
                    +" FROM TSlots");
        
        // Generator ________________________________________
        db.execSQL("ALTER TABLE TGenerator RENAME TO TGeneratorOld");
        // Only the columns named here come from TGeneratorOld, with nUserId landing in _userId;
        // the newer cache columns keep their defaults until the updates below.
        createGeneratorTable_rev38(db);
        db.execSQL("INSERT INTO TGenerator(_id,_userId,szIdentifier,szGeneratorName,"
                + "nLastUniqueRecordIdReceived,bInvalid,nStorageUUID,nUserPriority,"
                + "bResetCalOnNextSync,eType,tLastSyncTime,nPlatformId)"
                + " SELECT _id,nUserId,szIdentifier,szGeneratorName,"
                + "nLastUniqueRecordIdReceived,bInvalid,nStorageUUID,nUserPriority,"
                + "bResetCalOnNextSync,eType,tLastSyncTime,nPlatformId FROM TGeneratorOld");
        
        // Generator positions are gathered with altitude 0 in a temporary table and added to
        // TLocation only when no equal triple exists yet, so a triple that a slot already uses is
        // reused instead of stored twice.
        db.execSQL("CREATE TEMP TABLE TGenLocs (nLat DOUBLE,nLon DOUBLE,nAlt DOUBLE)");
        db.execSQL("INSERT INTO TGenLocs SELECT DISTINCT"
                + " nLastLatitude,nLastLongitude,0 FROM TGeneratorOld");
        db.execSQL("INSERT INTO TLocation (nLat,nLon,nAlt) SELECT nLat,nLon,nAlt FROM TGenLocs WHERE NOT EXISTS (SELECT 1 FROM TLocation WHERE TGenLocs.nLat=TLocation.nLat AND TGenLocs.nLon=TLocation.nLon AND TGenLocs.nAlt=TLocation.nAlt)");
        db.execSQL("DROP TABLE TGenLocs");
        // The generator is matched on latitude and longitude only, without altitude; a generator
        // with no matching location row gets a NULL _locationId.
        db.execSQL("UPDATE TGenerator SET _locationId=(SELECT TLocation._id FROM TLocation JOIN TGeneratorOld ON TGenerator._id=TGeneratorOld._id WHERE nLat=nLastLatitude AND nLon=nLastLongitude)");

        // TGeneratorOld stays until the location link above has run. The update that follows
        // copies the newest TBattery reading into the battery cache of wired and BLE generators:
        // the level is round(min(voltage*100/4.1,100),0), so 3.69 gives 90 and 4.2 gives 102.4,
        // capped at 100. The subqueries are not tied to a generator, so every such generator
        // receives the same values, and the host offset comes from the newest TBandLocalTime row.
        db.execSQL("DROP TABLE TGeneratorOld");

        // migrate most recent battery value into the generator cache fields
        db.execSQL("UPDATE " + GENERATOR_TABLE + " SET "
                + GENERATOR_BATTERY_LEVEL + "=(SELECT round(min(" + BATTERY_VOLTAGE + "*100/4.1,100),0)"
                + " FROM " + BATTERY_TABLE + " ORDER BY " + TIMESTAMP + " DESC LIMIT 1),"
                + GENERATOR_BATTERY_TIMESTAMP + "=(SELECT " + TIMESTAMP + " FROM " + BATTERY_TABLE
                + " ORDER BY " + TIMESTAMP + " DESC LIMIT 1), "
                + GENERATOR_BATTERY_HOST_OFFSET + "=(SELECT " + BANDTIME_OFFSET_FROM_GMT + " FROM " + BANDTIME_TABLE 
                + " ORDER BY " + BANDTIME_TIMESTAMP + " DESC LIMIT 1)"
                + " WHERE " + GENERATOR_TYPE + " IN (" + GenType.WIRED.value() + "," 
                                                       + GenType.BLE.value() + ")");

        // newest version of each generator is put into the cache
        db.execSQL("ALTER TABLE TGeneratorVersion RENAME TO old_gv");
        // Version rows are copied unchanged; then each wired or BLE generator gets, in
        // szFirmwareVer, the version string of its newest row by tUpdateTime, or 0.0.0 when it has
        // no row.
        createGeneratorVersionTable_rev38(db);
        db.execSQL("INSERT INTO " + GENERATOR_VERSION_TABLE + " SELECT * FROM old_gv");
        db.execSQL("DROP TABLE old_gv");

        Cursor genIds = db.query(GENERATOR_TABLE, new String[] { ID },
                    GENERATOR_TYPE + " IN (?," + "?)", 
                    new String[] { String.valueOf(GenType.WIRED.value()), String.valueOf(GenType.BLE.value()) },
                    null, null, null,null);

        while (genIds.moveToNext()) {
            long genId = genIds.getLong(0);
            // newest version record of this generator
            Cursor versionCursor = db.query(GENERATOR_VERSION_TABLE, 
                        new String[] { GENERATOR_VERSION_VERSION_ID },
                        GENERATOR_VERSION_GENERATOR_ID + "=?",
                        new String[] { String.valueOf(genId) },
                        null, null, GENERATOR_VERSION_UPDATE_TIME +" DESC", "1");
            ContentValues cv = new ContentValues();
            // Ordering by tUpdateTime descending with limit 1 makes the first row, if there is
            // one, the newest; moveToFirst returns false for a generator with no version rows.
            if (versionCursor.moveToFirst()) {
                cv.put(GENERATOR_FIRMWARE_VERSION, versionCursor.getString(0));
            } else {
                cv.put(GENERATOR_FIRMWARE_VERSION, "0.0.0");
            }
            db.update(GENERATOR_TABLE, cv, ID + "=?", new String[] { String.valueOf(genId) });
        }

        db.execSQL("ALTER TABLE TBattery RENAME TO old_bat");
        // Battery rows are copied by position into the revision 38 layout.
        createBatteryTable_rev38(db);
        db.execSQL("INSERT INTO TBattery SELECT * FROM old_bat");
        db.execSQL("DROP TABLE old_bat");
        
        // TSlots is split into TSlot and its detail tables
        // ___________________________________________________

        createSlotTable_rev38(db);
        createSlotActivityDetailTable_rev38(db);
        createSlotSleepDetailTable_rev38(db);
        createSlotMarkerDetailTable_rev38(db);
        createSlotRMRDetailTable_rev38(db);
        createSlotHeartDetailTable_rev38(db);
        createSlotLogDetailTable_rev38(db);
        createSlotWeightDetailTable_rev38(db);

        // Each old slot keeps its _id, so the detail rows can reuse it as _slotId. tBlt is
        // computed as timestamp plus offset, so 1000 and 3600 give 4600; _locationId starts at 0,
        // and eStepRecordType becomes eSlotType.
        db.execSQL("INSERT INTO " + SLOT_TABLE 
                + " SELECT _id,nGeneratorId,0,nUniqueRecId,tTimestamp,nOffsetFromGmtSecs,"
                + "(tTimestamp+nOffsetFromGmtSecs),"
                + "bRedundantForTime,eStepRecordType"
                + " FROM TSlots");
        // Slots are then linked to the TLocation row with the same latitude, longitude and
        // altitude; TSlots still has to exist at this point.
        db.execSQL("UPDATE TSlot SET _locationId=(SELECT TLocation._id FROM TLocation JOIN TSlots ON TSlots._id=TSlot._id WHERE nLat=nLatitude AND nLon=nLongitude AND nAlt=nAltitudeM)");
        // One-minute and ten-second slots get an activity detail row, with _recordingId 0 for now.
        db.execSQL("INSERT INTO TSlotActivityDetail SELECT "
                + "_id,0,"
                + SLOT_DISTANCE + ","
                + SLOT_STEPS + ","
                + SLOT_KILO_CALORIES + "," 
                + SLOT_ACTIVE_TIME + "," 
                + SLOT_IS_AEROBIC + "," 
                + SLOT_ACTIVITY_TYPE
                + " FROM TSlots WHERE " + SLOT_STEP_RECORD_TYPE + " IN (" 
                + SlotType.ONE_MIN.value() + "," + SlotType.TEN_SEC.value() + ")");
        // Sleep slots keep their old eActivityType value as eSleepType, with a sleep metric of 0.
        db.execSQL("INSERT INTO TSlotSleepDetail SELECT _id,0," + SLOT_ACTIVITY_TYPE + ",0"
                    + " FROM TSlots WHERE " + SLOT_STEP_RECORD_TYPE + "=" + SlotType.SLEEP.value());

        // link detail rows to their recordings through the old segment table
        db.execSQL("CREATE INDEX migratefoo ON TSegmentSlots (nSlotId,nSegmentId)");
        // The temporary index migratefoo speeds up these correlated lookups and is dropped right
        // after them. The old nSegmentId is written as _recordingId. For activity details, the
        // WHERE clause limits the update to slots listed in TSegmentSlots, so the rest keep
        // _recordingId 0 instead of taking the NULL that an empty subquery returns.
        db.execSQL("UPDATE TSlotActivityDetail SET _recordingId=(SELECT nSegmentId FROM TSegmentSlots WHERE TSlotActivityDetail._slotId=TSegmentSlots.nSlotId) WHERE (SELECT 1 FROM TSegmentSlots WHERE TSlotActivityDetail._slotId=TSegmentSlots.nSlotId)");
        db.execSQL("UPDATE TSlotSleepDetail SET _recordingId=(SELECT nSegmentId FROM TSegmentSlots WHERE TSlotSleepDetail._slotId=TSegmentSlots.nSlotId)");
        db.execSQL("DROP INDEX migratefoo");
        db.execSQL("DROP TABLE " + SEGMENT_SLOTS_TABLE);
        
        // Marker and RMR rows are copied from TSlots after the segment links and before TSlots is
        // dropped below; markers reuse eActivityType as eMarkerType, and RMR rows carry
        // nKiloCalories over as nRMRKCals.
        db.execSQL("INSERT INTO TSlotMarkerDetail SELECT _id," + SLOT_ACTIVITY_TYPE + " FROM TSlots WHERE "
                + SLOT_STEP_RECORD_TYPE + "=" + SlotType.MARKER.value());
        db.execSQL("INSERT INTO TSlotRMRDetail SELECT _id," + SLOT_KILO_CALORIES + " FROM TSlots WHERE "
                + SLOT_STEP_RECORD_TYPE + "=" + SlotType.RMR.value());
        
        db.execSQL("DROP TABLE TSlots");
         
        // erase nap alarm trigger marker slots
        db.execSQL("CREATE TEMP TABLE zapo (_id INTEGER PRIMARY KEY)");
        // The ids of nap alarm trigger markers are captured first, because the join that finds
        // them needs their TSlotMarkerDetail rows. The detail rows are then deleted before the
        // slots, so no detail row is left pointing at a removed slot.
        db.execSQL("INSERT INTO zapo SELECT _id FROM " 
                + SLOT_TABLE + " LEFT JOIN TSlotMarkerDetail ON _id=_slotId"
                + " WHERE "+ SLOT_TYPE + "=" + SlotType.MARKER.value() 
                + " AND eMarkerType=" + MarkerType.NAP_ALARM_TRIGGER.value());
        db.execSQL("DELETE FROM TSlotMarkerDetail WHERE _slotId IN (SELECT _id FROM zapo)");
        db.execSQL("DELETE FROM " + SLOT_TABLE + " WHERE _id IN (SELECT _id FROM zapo)");
        db.execSQL("DROP TABLE zapo");

        // TRecording is split into TRecording, TRecordingTimed and TRecordingSleep
        // __________________________________________________

        // naps longer than three hours are no longer naps
        db.execSQL("UPDATE " + RECORDING_TABLE + " SET "+ RECORDING_SUB_TYPE + "=" + RECORDING_SUBTYPE_UNDEFINED
                + " WHERE " + RECORDING_DURATION + "> 10800"
                + " AND "+ RECORDING_TYPE +"="+SLEEP_RECORDING_TYPE
                + " AND "+ RECORDING_SUB_TYPE +"=" + RECORDING_SUBTYPE_FP_NAP);
        
        // The long-nap update above runs on the old TRecording before this rename, while it still
        // has eSubType. An old sleep recording with subtype 1 and 12000 seconds drops to subtype
        // 0, while one of 3000 seconds keeps subtype 1.
        db.execSQL("ALTER TABLE TRecording RENAME TO TRecordingOld");
        db.execSQL("ALTER TABLE TRecordingHistogram RENAME TO TRecordingHistogramOld");
        createRecordingTable_rev38(db);
        createRecordingHistogramTable_rev38(db);
        createRecordingTimedTable_rev38(db);
        createRecordingSleepTable_rev38(db);

        // Old type 1 stays 1; other types become 2 when the subtype is 0 and 3 otherwise, so a nap
        // still at subtype 1 becomes 3 and a cleared long nap becomes 2. A NULL duration falls
        // back to stop minus start, so 1000 and 4600 give 3600. The start and end BLT are the
        // times plus their offsets, bDeleted fills bDeletePend, the heart rate links start NULL
        // and nFlags starts at 0.
        db.execSQL("INSERT INTO " + RECORDING_TABLE + " SELECT _id,"
                + "nGeneratorId,0,NULL,NULL,nUniqueRecordIdFromGenerator,"
                + RECORDING_START_TIME + "," + RECORDING_OFFSET_GMT_SECS + "," + RECORDING_START_TIME 
                + "+" + RECORDING_OFFSET_GMT_SECS + ","
                + RECORDING_STOP_TIME + "," + RECORDING_OFFSET_GMT_SECS_END + ","
                + RECORDING_STOP_TIME + "+" + RECORDING_OFFSET_GMT_SECS_END + ","
                + "CASE WHEN " + RECORDING_DURATION + " IS NULL THEN "    
                + RECORDING_STOP_TIME + "-" + RECORDING_START_TIME 
                + " ELSE " + RECORDING_DURATION + " END,"
                + "CASE WHEN " + RECORDING_TYPE + " IS 1 THEN 1 ELSE CASE WHEN "
                + RECORDING_SUB_TYPE + " IS 0 THEN 2 ELSE 3 END END,"
                + RECORDING_STATE + "," + RECORDING_DELETED + ","
                + RECORDING_NAME + "," + REDUNDANT_FOR_TIME 
                + ",NULL,NULL,"
                + "0 FROM TRecordingOld");
        
        // Recording positions are merged into TLocation the same way as generator positions, but
        // with their altitude, and the link below matches on all three values.
        db.execSQL("CREATE TEMP TABLE TRecLocs (nLat DOUBLE,nLon DOUBLE,nAlt DOUBLE)");
        db.execSQL("INSERT INTO TRecLocs SELECT DISTINCT"
                + " " + RECORDING_LATITUDE + "," + RECORDING_LONGITUDE + "," + RECORDING_ALTITUDE 
                + " FROM TRecordingOld");
        db.execSQL("INSERT INTO TLocation (nLat,nLon,nAlt) SELECT nLat,nLon,nAlt FROM TRecLocs WHERE NOT EXISTS (SELECT 1 FROM TLocation WHERE TRecLocs.nLat=TLocation.nLat AND TRecLocs.nLon=TLocation.nLon AND TRecLocs.nAlt=TLocation.nAlt)");
        db.execSQL("DROP TABLE TRecLocs");
        db.execSQL("UPDATE TRecording SET _locationId=(SELECT TLocation._id FROM TLocation JOIN TRecordingOld ON TRecording._id=TRecordingOld._id WHERE nLat=nLatitude AND nLon=nLongitude AND nAlt=nAltitudeM)");
        
        // Only old stopwatch recordings get a timed detail row, carrying their distance, steps,
        // calories, active time and calibration fields, with the calibration state set to
        // UNDEFINED.
        db.execSQL("INSERT INTO TRecordingTimed SELECT"
                + " _id,"
                + RECORDING_DISTANCE + ","
                + RECORDING_STEPS + "," 
                + RECORDING_KILO_CALORIES + "," 
                + RECORDING_ACTIVE_TIME + "," 
                + RECORDING_CAN_USE_TO_CALIBRATE + "," 
                + RECORDING_CALIBRATION_PENDING + ","
                + RECORDING_CALIBRATED_DISTANCE + "," 
                + RecordingCalState.UNDEFINED.value()
                + " FROM TRecordingOld WHERE " 
                + RECORDING_TYPE + "=" + STOPWATCH_RECORDING_TYPE); 
        // Sleep recordings get a detail row that holds only the id; the sleep figures stay 0,
        // which the flag set below reports to callers.
        db.execSQL("INSERT INTO TRecordingSleep (_recordingId)"
                + " SELECT _id FROM TRecordingOld WHERE " 
                + RECORDING_TYPE + "=" + SLEEP_RECORDING_TYPE); 
        // sleep recording details are recalculated later
        needsSleepRecordingFixup = true;
        db.execSQL("DROP TABLE TRecordingOld");

        // Histogram rows are copied unchanged by position; their _recordingId values still match
        // because every recording kept its _id.
        db.execSQL("INSERT INTO " + RECORDING_HISTOGRAM_TABLE + " SELECT * FROM " + "TRecordingHistogramOld");

        // TAdmin ________________________________________
        db.execSQL("ALTER TABLE TAdmin RENAME TO TAdminOld");
        createAdminTable_rev38(db);
        // Eight admin fields are copied by position into revision 38; any other column of the old
        // admin table is discarded.
        db.execSQL("INSERT INTO TAdmin SELECT bIsSample,tLastSyncTime,bDefaultRecordingNameEnabled,szDefaultRecordingNameFormat,szDefaultBandNameFormat,bDefaultBandNameEnabled,nOffsetFromGmtSecsLastSync,bRMRCaloriesEnabled FROM TAdminOld");
        db.execSQL("DROP TABLE TAdminOld");
        // TLog is new at this revision and starts empty.
        createLogTable_rev38(db);
        
        // TSegment and TSegmentLocations are dropped only now, after every statement that read
        // segment data has run.
        db.execSQL("DROP TABLE TSegment");
        db.execSQL("DROP TABLE TSegmentLocations");
        
        db.execSQL("DROP TRIGGER IF EXISTS TRecording_delete");
        db.execSQL("DROP TRIGGER IF EXISTS TSegment_delete");
        
        // All old index names are cleared here. The current set names columns and tables that
        // later steps add, so onUpgrade creates it once the last step has run.
        dropAllOldIndices(db);
        
        // name counters
        to_38_helper(db, RECORDING_TABLE, RECORDING_NAME, GENERATOR_AUTO_NAME);
        // Each recording and generator row gets, in nAutoName, the last number found in its name.
        to_38_helper(db, GENERATOR_TABLE, GENERATOR_NAME, GENERATOR_AUTO_NAME);
    }

    // stores the last number found in each name into the auto-name counter column
    private void to_38_helper(SQLiteDatabase db,String table, String nameField, String autoField) {
        // Reads the id and name of every row with a non-empty name and writes the last digit run
        // into autoField. The split on non-digit runs turns "Band 12" into ["", "12"], giving 12,
        // "7 Walk" into ["7"], giving 7, and "Walk" into an empty array, giving 0, since Java
        // drops trailing empty strings. A digit run too long for a long makes Long.parseLong
        // throw.
        Cursor cursor = db.query(
                table,
                new String[] { ID, nameField },
                nameField + " IS NOT NULL AND " + nameField + "<>''",
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            String[] numbers = cursor.getString(1).split("[^0-9]+");
            long number = numbers.length > 0 ? Long.parseLong(numbers[numbers.length - 1]) : 0;
            ContentValues cv = new ContentValues();
            cv.put(autoField, number);
            db.update(
                    table,
                    cv,
                    ID + "=?",
                    new String[] { String.valueOf(cursor.getLong(0)) });
        }
    }

    /**
     * Creates TStatRec and appends tTimestamp to TLocation with default 0, so every location that
     * exists before this step reads 0.
     */
    private void to_39(SQLiteDatabase db) {
        createStatTable_rev39(db);
        db.execSQL("ALTER TABLE TLocation ADD COLUMN " + LOCATION_TIME_STAMP + " DOUBLE DEFAULT 0");
    }

    /**
     * Deletes a zero-offset band time entry only when the same timestamp also has a non-zero
     * entry: with rows (500, 0), (500, 3600) and (700, 0), only (500, 0) is removed, and (700, 0)
     * stays.
     */
    private void to_40(SQLiteDatabase db) {
        // drop zero-offset entries that duplicate a timestamp with a real offset
        String WhereClause = BANDTIME_OFFSET_FROM_GMT + " == 0 AND "
                + BANDTIME_TIMESTAMP + " in (SELECT " +BANDTIME_TIMESTAMP +
                " from "+ BANDTIME_TABLE +
                " WHERE " +BANDTIME_OFFSET_FROM_GMT + " != 0)";
        db.execSQL("DELETE FROM "+ BANDTIME_TABLE + " WHERE " + WhereClause);
    }

    private void to_41(SQLiteDatabase db) {
        createErrorTable_rev41(db);
    }
    
    /**
     * Appends nProtocolId and blobPduBits to TGenerator; existing rows read 0 and NULL in them.
     */
    private void to_42(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROTOCOL_ID + INTEGER_DEFAULT_0);
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PDU_BITS + BLOB +  " DEFAULT NULL");
    }
   
    private void to_43(SQLiteDatabase db) {
        createHwStatTable_rev43(db);
    }
    
    /**
     * Appends eSleepMeasurementSite with default 0, then sets WRIST for one list of platform ids
     * and MATTRESS for two others; generators on any other platform keep 0. TRecordingSleep gains
     * its three measurement columns in the order that revision 44 declares them.
     */
    private void to_44(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_SLEEP_MEASUREMENT_SITE 
                + INTEGER_DEFAULT_0);
        ContentValues cv = new ContentValues(); 
        cv.put(GENERATOR_SLEEP_MEASUREMENT_SITE, SleepMeasurementSite.WRIST.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_PLATFORM_ID + " in (7,8,12,13,14,15,16,51)", null);
        ContentValues cv1 = new ContentValues(); 
        cv1.put(GENERATOR_SLEEP_MEASUREMENT_SITE, SleepMeasurementSite.MATTRESS.value());
        db.update(GENERATOR_TABLE, cv1, GENERATOR_PLATFORM_ID + " in (?, ?)", new String[]{"253", "255"});
       
        db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN eMeasurementSite INTEGER DEFAULT "
                + SleepMeasurementSite.UNSUPPORTED.value());
        db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN nMeasurementSensitivity INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN nMeasurementType INTEGER DEFAULT 0");
    }

    /**
     * Appends the display and team name, both NULL until set, matching revision 45.
     */
    private void to_45(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + USER_TABLE + " ADD COLUMN " + USER_DISPLAY_NAME + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + USER_TABLE + " ADD COLUMN " + USER_TEAM_NAME + " TEXT DEFAULT NULL");
    }

    /**
     * Sets flags to exactly 2 on every user generator, replacing any other bits, then makes sure a
     * SERVER and an LB generator exist. Each block first updates the rows of the matching type and
     * inserts only when the update touched none, adding tCreateTime just for the insert; when two
     * rows of a type exist, both are updated.
     */
    private void to_46(SQLiteDatabase db) {
        // Make sure the show-in-devices flag is set for all user generators
        {
            ContentValues cv = new ContentValues();
            cv.put(GENERATOR_FLAGS, 2);
            db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=?", new String[]{String.valueOf(GenType.USER.value())});
        }
        // Make sure all required Generators exist
        {
            ContentValues cv = new ContentValues();
            cv.put(GENERATOR_NAME, "SERVER");
            cv.put(GENERATOR_IDENTIFIER, "SSSSSSSS");
            cv.put(GENERATOR_PLATFORM_ID, 251);
            cv.put(GENERATOR_USER_PRIORITY, -10);
            cv.put(GENERATOR_FLAGS, 2);
            int rowsAffected = db.update(GENERATOR_TABLE,cv,GENERATOR_TYPE + "=?", new String[]{String.valueOf(GenType.SERVER.value())});
            if (0 == rowsAffected) {
                // If we don't have a SERVER generator - create one
                cv.put(GENERATOR_CREATE_TIME, Time.time());
                db.insert(GENERATOR_TABLE,null,cv);
            }
        }
        {
            ContentValues cv = new ContentValues();
            cv.put(GENERATOR_NAME, "LB");
            cv.put(GENERATOR_IDENTIFIER, "303030303030");
            cv.put(GENERATOR_PLATFORM_ID, 253);
            cv.put(GENERATOR_UUID_BLE, "FF:FF:FF:00:00:00");
            cv.put(GENERATOR_USER_PRIORITY, 10001);
            cv.put(GENERATOR_FLAGS, 2);
            cv.put(GENERATOR_SLEEP_MEASUREMENT_SITE, SleepMeasurementSite.MATTRESS.value());
            int rowsAffected = db.update(GENERATOR_TABLE,cv,GENERATOR_TYPE + "=?", new String[]{String.valueOf(GenType.EMU_LOCAL.value())});
            if (0 == rowsAffected) {
                // If we don't have a LB generator - create one
                cv.put(GENERATOR_CREATE_TIME, Time.time());
                db.insert(GENERATOR_TABLE,null,cv);
            }
        }
    }
    
    /**
     * Appends eDfuFlavor defaulting to UNDEFINED and assigns a flavor per list of platform ids.
     * The same ContentValues is reused, and each put replaces the previous value under the same
     * key, so every update writes only its own flavor; platforms in no list keep UNDEFINED.
     */
    private void to_48(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_DFU_FLAVOR + " INTEGER DEFAULT "
                + GenDfuFlavor.UNDEFINED.value());

        ContentValues cv = new ContentValues();
        cv.put(GENERATOR_DFU_FLAVOR, GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_PLATFORM_ID + "=14", null);
        
        cv.put(GENERATOR_DFU_FLAVOR, GenDfuFlavor.MSP_2010.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_PLATFORM_ID + " in (0,6,7,12,13)", null);
        
        cv.put(GENERATOR_DFU_FLAVOR, GenDfuFlavor.DIRECT_BURN_2014.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_PLATFORM_ID + "=16", null);
        
        cv.put(GENERATOR_DFU_FLAVOR, GenDfuFlavor.UNSUPPORTED.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_PLATFORM_ID + " in (15,51,255,254,253,252,251)", null);
    }    

    /**
     * Appends eChannelType and then sets it by generator type: NONE for user and server,
     * LOCAL_WIRED for MXAE, WIRED for UP and BLE for BLE; any other type keeps 0. cv.clear()
     * between the groups keeps an earlier value from reaching a later update.
     */
    private void to_49(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_CHANNEL_TYPE + " INTEGER DEFAULT 0;");
        ContentValues cv = new ContentValues();
        // Set eChannelType field to GenChannelType.NONE for user and server generators
        cv.put(GENERATOR_CHANNEL_TYPE, GenChannelType.NONE.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=" + GenType.USER.value(), null);
        db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=" + GenType.SERVER.value(), null);
        // The flag update that follows ORs in bit 2 and keeps the other bits, so flags 5 become 7
        // and flags 2 stay 2, unlike to_46, which overwrites the whole field.
        cv.clear();
        // 1 << 1   show in devices
        db.execSQL("UPDATE " + GENERATOR_TABLE + " SET " + GENERATOR_FLAGS + "=" + GENERATOR_FLAGS + "|2 WHERE "
                + GENERATOR_TYPE + "=" + GenType.USER.value());
        //
        // Set eChannelType field for generators based on each Generator Type
        //
        cv.clear();
        cv.put(GENERATOR_CHANNEL_TYPE,GenChannelType.LOCAL_WIRED.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=" + GenType.MXAE.value(), null);
        
        cv.clear();
        cv.put(GENERATOR_CHANNEL_TYPE,GenChannelType.WIRED.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=" + GenType.UP.value(), null);

        cv.clear();
        cv.put(GENERATOR_CHANNEL_TYPE,GenChannelType.BLE.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=" + GenType.BLE.value(), null);
    }
    
    private void to_50(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_NEXT_DST_LAST_EPOCH_SENT + INTEGER_DEFAULT_1);
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_NEXT_DST_LAST_OFFSET_SENT + INTEGER_DEFAULT_0);
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_NEXT_DST_LAST_DST_FLAG_SENT + INTEGER_DEFAULT_0);
    }
    
    /**
     * Appends seven production columns with default -1, so every existing generator reads -1 in
     * each of them.
     */
    private void to_51(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROD_YEAR + INTEGER + " DEFAULT -1");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROD_MONTH + INTEGER + " DEFAULT -1");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROD_DAY + INTEGER + " DEFAULT -1");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROD_CONFIG + INTEGER + " DEFAULT -1");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROD_HARDWARE_REV + INTEGER + " DEFAULT -1");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROD_OTHER_INFO + INTEGER + " DEFAULT -1");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_PROD_TEST_INFO + INTEGER + " DEFAULT -1");
    }
    
    /**
     * Puts the EMU_LOCAL generators, the type to_46 gives the LB values, on the BLE channel.
     */
    private void to_52(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(GENERATOR_CHANNEL_TYPE, GenChannelType.BLE.value());
        db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=" + GenType.EMU_LOCAL.value(), null);
    }

    /**
     * Adds the threshold to TAdmin under the nSleepStopStepsThreshold name with default 250, plus
     * a generator dirty counter for it; to_54 renames the TAdmin column next.
     */
    private void to_53(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + ADMIN_TABLE + " ADD COLUMN " + ADMIN_SLEEP_STOP_STEPS_THRESHOLD_MISSPELLED + " INTEGER DEFAULT 250");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_DIRTY_SLEEP_STOP_STEP_THRESHOLD + INTEGER_DEFAULT_0);
    }
    
    private void to_54(SQLiteDatabase db) {
        // rebuild TAdmin to rename the sleep stop step threshold column
        db.execSQL("ALTER TABLE " + ADMIN_TABLE + " RENAME TO TAdminOld");
        createAdminTable_rev54(db);
        // Columns are selected by name from the old table and land by position in revision 54, so
        // the value under the old spelling fills nSleepStopStepThreshold, the last column.
        db.execSQL("INSERT INTO " + ADMIN_TABLE 
                + " SELECT " + ADMIN_IS_SAMPLE + "," + ADMIN_LAST_SYNC_TIME + ","
                + ADMIN_DEFAULT_RECORDING_NAME_ENABLED + "," + ADMIN_DEFAULT_RECORDING_NAME_FORMAT + ","
                + ADMIN_DEFAULT_BAND_NAME_FORMAT + "," + ADMIN_DEFAULT_BAND_NAME_ENABLED + ","
                + ADMIN_OFFSET_FROM_GMT_SECS_LAST_SYNC + "," + ADMIN_RMR_CALORIES_ENABLED + ","
                + ADMIN_SLEEP_STOP_STEPS_THRESHOLD_MISSPELLED
                + " FROM TAdminOld");
        db.execSQL("DROP TABLE TAdminOld");
    }    
    
    /**
     * Creates TExportable and fills it from existing data: finished sleep, nap and timed
     * recordings not pending deletion, non-redundant slots of five kinds whose generator is not
     * the server, and every user. It reads bDeletePend, so it has to run before to_60 replaces
     * that column. Sleep and nap entries share the SlotRecordingSleep item type but come from
     * different recordings, so their keys do not clash.
     */
    private void to_55(SQLiteDatabase db) {
        createExportableTable_rev55(db);

        // finished, not deleted recordings
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotRecordingSleep.value()
                + ",_id FROM TRecording WHERE eType=" + RecordingType.SLEEP.value() + " AND eState="
                + RecordingState.FINISHED.value() + " AND bDeletePend=0");
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotRecordingSleep.value()
                + ",_id FROM TRecording WHERE eType=" + RecordingType.NAP.value() + " AND eState="
                + RecordingState.FINISHED.value() + " AND bDeletePend=0");
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotRecordingTimed.value()
                + ",_id FROM TRecording WHERE eType=" + RecordingType.TIMED.value() + " AND eState="
                + RecordingState.FINISHED.value() + " AND bDeletePend=0");

        // non-redundant slots not coming from the server
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotMon.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.MONITOR.value() + " AND bRedundantForTime=0 AND TGenerator.eType != "
                + GenType.SERVER.value());
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotUserHeart.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.HEART_RATE.value() + " AND bRedundantForTime=0 AND TGenerator.eType != "
                + GenType.SERVER.value());
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotUserWeight.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.WEIGHT.value() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GenType.SERVER.value());
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotRespiration.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.RESPIRATION.value() + " AND bRedundantForTime=0 AND TGenerator.eType != "
                + GenType.SERVER.value());
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.SlotRMR.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.RMR.value() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GenType.SERVER.value());

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + DUType.UserConfig.value() + ",_id FROM TUser");
    }

    private void to_56(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE TExportable ADD COLUMN itemIdEx TEXT DEFAULT NULL");
    }

    private void to_57(SQLiteDatabase db) {
        createHardwarePersonalityTable_rev57(db);
    }

    private void to_58(SQLiteDatabase db) {
        // name formats use %d instead of %u
        ContentValues cv = new ContentValues();
        // Overwrites both format strings on every TAdmin row, whatever their current value, since
        // the update has no WHERE clause.
        cv.put(ADMIN_DEFAULT_RECORDING_NAME_FORMAT,"Timed Steps %d");
        cv.put(ADMIN_DEFAULT_BAND_NAME_FORMAT,"Band %d");
        db.update(ADMIN_TABLE, cv,null, null);
    }
    
    private void to_59(SQLiteDatabase db) {
        // Appends both MAC columns with an empty default, then copies szUuidBle into the BLE MAC
        // where it fits LIKE '__:__:__:__:__:__', in which each underscore stands for exactly one
        // character. "AA:BB:CC:DD:EE:FF" matches, while an empty or longer value does not and
        // keeps ''.
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_BLE_MAC_ADDRESS + TEXT + " DEFAULT ''");
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_WIFI_MAC_ADDRESS + TEXT + " DEFAULT ''");

        // copy the Generator's Uuid to the BLE MAC, if the pattern matches
        String sqlCommand="UPDATE " + GENERATOR_TABLE + " SET " + GENERATOR_BLE_MAC_ADDRESS +"="+ GENERATOR_UUID_BLE
                + " WHERE " + GENERATOR_UUID_BLE + " LIKE '__:__:__:__:__:__'";
        db.execSQL(sqlCommand);
    }
    
    private void to_60(SQLiteDatabase db) {
        
        // Rebuilds TRecording at revision 60 with SELECT *, so each bDeletePend value lands
        // unchanged in eDeleteState. The step then creates TServerDeleteNotes and removes the
        // TExportable entries whose eItemType lies between 10001 and 10003 inclusive.
        db.execSQL("ALTER TABLE " + RECORDING_TABLE + " RENAME TO TRecordingOld");
        createRecordingTable_rev60(db);
        db.execSQL("INSERT INTO " + RECORDING_TABLE + " SELECT * FROM TRecordingOld");
        db.execSQL("DROP TABLE TRecordingOld");

        createServerDeleteNotesTable_rev60(db);
        
        db.execSQL("DELETE FROM TExportable WHERE eItemType BETWEEN 10001 AND 10003");
    }

    private void to_61(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + ALARM_TABLE + " ADD COLUMN " + ALARM_IN_USE + INTEGER_DEFAULT_0);
        // bInUse starts as a copy of bIsEnabled, so an enabled alarm reads 1 in both columns and a
        // disabled one 0.
        db.execSQL("UPDATE " + ALARM_TABLE + " SET " + ALARM_IN_USE + "=" + ALARM_IS_ENABLED);
    }

    /**
     * Drops TServerDeleteNotes, which to_60 created, appends szJson to TExportable and creates the
     * revision 62 origin table.
     */
    private void to_62(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS TServerDeleteNotes");
        db.execSQL("ALTER TABLE TExportable ADD COLUMN szJson DEFAULT NULL");
        createServerRecordingOriginTable_rev62(db);
    }

    private void to_63(SQLiteDatabase db) {
        // Appends nLastUniqueServerRecordIdReceived, then rebuilds the origin table because
        // nFSUUID joins its primary key, which ALTER TABLE cannot change in SQLite.
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN nLastUniqueServerRecordIdReceived" + INTEGER_DEFAULT_0);

        db.execSQL("ALTER TABLE TServerRecordingOriginTable RENAME TO TOriginOld");

        createServerRecordingOriginTable_rev63(db);

        // existing rows get an FSUUID of 0
        db.execSQL("INSERT INTO TServerRecordingOriginTable SELECT szIdentifier,nHwPlatform,nBrandId,nModelId,0,nUniqueRecId,_recordingId,nServerDeviceId,tTimestamp FROM TOriginOld");

        db.execSQL("DROP TABLE TOriginOld");
    }

    private void to_64(SQLiteDatabase db) {
        // bAlertEnabled defaults to 1, so every user starts enabled; the update below then
        // switches it off and sets 60 minutes where the duration was 0. A user with duration 0
        // ends with enabled 0 and duration 60, while a duration of 45 is left alone.
        db.execSQL("ALTER TABLE " + USER_TABLE + " ADD COLUMN " + USER_ALERT_ENABLED + INTEGER_DEFAULT_1);

        // If the alert duration is zero, disable the alert.
        ContentValues cv = new ContentValues();
        cv.put(USER_ALERT_ENABLED, 0);
        cv.put(USER_ALERT_DURATION, 60);
        db.update(USER_TABLE, cv, USER_ALERT_DURATION + "=?", new String[]{"0"});
    }
    
    private void to_65(SQLiteDatabase db) {
        // the user generator identifier becomes the user uuid
        Cursor cursor = db.query(USER_TABLE, new String[]{USER_UUID},null,null,null,null,null,"1");
        // Requires at least one TUser row: moveToFirst returns false on an empty result, and
        // getString(0) would then throw. The first row's UUID becomes the identifier of every
        // user-type generator.
        cursor.moveToFirst();
        final String userUuidString = cursor.getString(0);
        ContentValues cv = new ContentValues();
        cv.put(GENERATOR_IDENTIFIER, userUuidString);
        db.update(GENERATOR_TABLE, cv, GENERATOR_TYPE + "=?", new String[]{String.valueOf(GenType.USER.value())});
    }

    private void to_66(SQLiteDatabase db) {

        // Creates the preferred time zone table and appends three time zone columns to TGenerator.
        // TAdmin is rebuilt keeping only the last sync time and offset, while the settings it held
        // move into a rebuilt TUser.
        createUserPreferredTimeZoneTable_rev66(db);
    
        // preferred time zone fields on each generator
        db.execSQL("ALTER TABLE TGenerator ADD COLUMN nMaxPreferredTimezones INTEGER DEFAULT 2");
        db.execSQL("ALTER TABLE TGenerator ADD COLUMN szPreferredTimezoneList TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE TGenerator ADD COLUMN bPreferredTimezonesEnabled INTEGER DEFAULT "
                + TriState.UNSET_FALSE.value());

        db.execSQL("ALTER TABLE " + ADMIN_TABLE + " RENAME TO TAdminOld");
        createAdminTable_rev66(db);
        db.execSQL("INSERT INTO " + ADMIN_TABLE + " (" + ADMIN_LAST_SYNC_TIME + ","
                      + ADMIN_OFFSET_FROM_GMT_SECS_LAST_SYNC +
                      ") SELECT "
                      + ADMIN_LAST_SYNC_TIME + ","
                      + ADMIN_OFFSET_FROM_GMT_SECS_LAST_SYNC
                      + " FROM TAdminOld");

        // user settings formerly in TAdmin move into TUser
        db.execSQL("ALTER TABLE " + USER_TABLE + " RENAME TO TUserOld");
        createUserTable_rev66(db);
        // The SELECT joins TUserOld and TAdminOld with no condition, so each user row pairs with
        // each admin row; with the single admin row that onCreate seeds, each user appears once
        // with that row's settings. Columns are named on both sides, so the new column order does
        // not matter. _id is not listed, so SQLite assigns new keys; tUserProfileTimestamp starts
        // at 0, and the band name settings fill the Gen name columns.
        db.execSQL("INSERT INTO TUser (tUserProfileTimestamp,szUUID,nUserHeightCm,tUserBirthTime,nUserWeightKg,bIsFemale,eAlertType,nAlertDayMask,nAlertStartTimeMins,nAlertStopTimeMins,nAlertDurationMins,nAlertThreshold,bAlertEnabled,eGoalType,nGoalStartTimeMins,nGoalStopTimeMins,nGoalThresholdCompleted,nGoalThresholdMajority,nGoalThresholdPartial,nGoalAerobicSteps,nGoalSleepSecs,nLightSleepThreshold,nAwakeThreshold,bNapUseMxCalculatedDuration,nNapMxCalculatedDurationSecs,nNapDefaultDurationSecs,nNapMaxDurationSecs,bDefaultRecordingNameEnabled,szDefaultRecordingNameFormat,bDefaultGenNameEnabled,szDefaultGenNameFormat,nSnoozeDurMins,bRMRCaloriesEnabled,nSleepStopStepThreshold,szDisplayName,szTeamName) SELECT 0,szUUID,nUserHeightCm,tUserBirthTime,nUserWeightKg,bIsFemale,eAlertType,nAlertDayMask,nAlertStartTimeMins,nAlertStopTimeMins,nAlertDurationMins,nAlertThreshold,bAlertEnabled,eGoalType,nGoalStartTimeMins,nGoalStopTimeMins,nGoalThresholdCompleted,nGoalThresholdMajority,nGoalThresholdPartial,nGoalAerobicSteps,nGoalSleepSecs,nLightSleepThreshold,nAwakeThreshold,bNapUseMxCalculatedDuration,nNapMxCalculatedDurationSecs,nNapDefaultDurationSecs,nNapMaxDurationSecs,bDefaultRecordingNameEnabled,szDefaultRecordingNameFormat,bDefaultBandNameEnabled,szDefaultBandNameFormat,nSnoozeDurMins,bRMRCaloriesEnabled,nSleepStopStepThreshold,szDisplayName,szTeamName FROM TUserOld,TAdminOld");
        // Both old tables are dropped only after the copy, since the SELECT reads from both.
        db.execSQL("DROP TABLE TUserOld");
        db.execSQL("DROP TABLE TAdminOld");
    }

    private void to_67(SQLiteDatabase db) {
        // add and update the new column in the generator table
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN " + GENERATOR_LAST_SUCCESSFUL_SYNC_TIME + INTEGER_DEFAULT_0);
        // Each generator's tLastSuccessfulSyncTime starts as its tLastSyncNewest. TAdmin then
        // takes the largest generator value: with 100 and 250 it gets 250, and with no generators
        // MAX returns NULL.
        db.execSQL("UPDATE " + GENERATOR_TABLE + " SET " + GENERATOR_LAST_SUCCESSFUL_SYNC_TIME + "=" + GENERATOR_LAST_SYNC_NEWEST);
        // add and update the new column in the admin table
        db.execSQL("ALTER TABLE " + ADMIN_TABLE + " ADD COLUMN " + ADMIN_LAST_SUCCESSFUL_SYNC_TIME + INTEGER_DEFAULT_0);
        db.execSQL("UPDATE " + ADMIN_TABLE + " SET " + ADMIN_LAST_SUCCESSFUL_SYNC_TIME + "=(SELECT MAX(" + GENERATOR_LAST_SUCCESSFUL_SYNC_TIME + ") FROM " + GENERATOR_TABLE + ")");
    }

    private void to_68(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        // these platforms are watches
        cv.put(GENERATOR_TYPE, GenType.WATCH.value());
        // Generators on the listed platform ids change their eType to WATCH; all other rows are
        // untouched.
        db.update(GENERATOR_TABLE, cv, GENERATOR_PLATFORM_ID + " IN (18,20,30,31,21,22)", null);
    }

    private void to_69(SQLiteDatabase db) {
        // If the first slot's time is not covered by TBandLocalTime, create a new entry there with the same time as the slot
        Cursor cursorSlot = db.query(SLOT_TABLE, new String[]{SLOT_TIME_STAMP, SLOT_OFFSET_GMT_SECS}, null, null, null, null, SLOT_TIME_STAMP, "1");
        // Finds the earliest slot by tTimestamp. getLong reads the DOUBLE timestamp as an integer
        // and drops any fraction, so 1000.7 becomes 1000. When no band time entry exists at or
        // before that time, one is added with the slot's own timestamp and offset; an empty TSlot
        // skips the whole step.
        if(cursorSlot.moveToNext()) {
            long timestamp = cursorSlot.getLong(0);
            int offset = cursorSlot.getInt(1);

            Cursor cursorBLT = db.query(BANDTIME_TABLE, new String[]{BANDTIME_TIMESTAMP}, BANDTIME_TIMESTAMP + " <= ?", new String[]{String.valueOf(timestamp)}, null, null, BANDTIME_TIMESTAMP, "1");
            if(cursorBLT.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put(BANDTIME_TIMESTAMP, timestamp);
                cv.put(BANDTIME_OFFSET_FROM_GMT, offset);
                db.insert(BANDTIME_TABLE, null, cv);
            }
            cursorBLT.close();
        }
        cursorSlot.close();
    }

    /**
     * Form used by the public index methods. Passing null makes indexSetup go through getDatabase,
     * so these methods open the helper when it has not been opened yet.
     */
    private boolean indexSetup(int flags) {
        return indexSetup(flags, null);
    }

    // creates the indices matching flags and drops all others
    private boolean indexSetup(int flags, SQLiteDatabase bareDb) {
        // A bare database, as during onCreate or onUpgrade, is wrapped in a new ActivityDatabase
        // instead of being fetched through getDatabase, which would reopen the helper. Each
        // IndexDef whose flags share a bit with the argument is created with IF NOT EXISTS and
        // every other one is dropped, so the set ends exactly as requested. kSyn keeps the six
        // slot, detail and origin indices and drops iTRecording1 to 5 and iTRecordingHisto; kApp
        // and -1 create all twelve; 0 drops all.
        ActivityDatabase db;
        if (bareDb == null) {
            db = getDatabase();
        } else {
            db = new ActivityDatabase(bareDb);
        }
        
        boolean retVal;
        if (db == null) {
            retVal = false;
        } else {
            retVal = true;
                
            for (int i = 0; retVal && i < indexDef.length; i++) {
                if ((indexDef[i].flags & flags) != 0) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS " 
                        + indexDef[i].indexName + 
                        " ON " + indexDef[i].tableName + "(" + indexDef[i].fields + ")");
                } else {
                    db.execSQL("DROP INDEX IF EXISTS " + indexDef[i].indexName);
                }
            } 
        }
        return retVal;
    }

    /**
     * Drops the names in obseleteIndices on the given database and returns true; with IF EXISTS,
     * running it again changes nothing.
     */
    private boolean dropObseleteIndices(SQLiteDatabase bareDb) {
        for (String indexName : obseleteIndices) {
            bareDb.execSQL("DROP INDEX IF EXISTS " + indexName);
        }
        return true;
    }
    
    /**
     * Switches to the sync set: afterwards the six kSyn indices exist and the six app-only indices
     * do not.
     */
    public boolean setIndicesForSync() {
        return indexSetup(IndexDef.kSyn);
    } 

    /**
     * Restores the app set; since every IndexDef carries kApp, this has the same result as
     * createAllIndices.
     */
    public boolean setIndicesForApp() {
        return indexSetup(IndexDef.kApp);
    } 

    /**
     * -1 has all bits set, so every definition matches and every index in indexDef is created.
     */
    public boolean createAllIndices() {
        return indexSetup(-1);
    }
        
    /**
     * 0 matches no definition, so every index in indexDef is dropped; the names in obseleteIndices
     * are not touched.
     */
    public boolean dropAllIndices() {
        return indexSetup(0);
    }

    /**
     * Package-private form for a database that is not yet reachable through getDatabase; onCreate
     * calls it.
     */
    boolean createAllIndices(SQLiteDatabase db) {
        return indexSetup(-1, db);
    } 

    /**
     * Describes one index: its name, its table, bit flags choosing the modes it belongs to, and
     * the comma-separated column list that indexSetup places verbatim between the parentheses of
     * CREATE INDEX.
     */
    private class IndexDef {
        /**
         * Bit values, so one definition can belong to both modes: kApp | kSyn is 3.
         */
        static final int kApp = 1; // indices used by the app
        static final int kSyn = 2; // indices used by synchronization

        final String indexName;
        final String tableName;
        final int flags;
        final String fields; // comma-separated list

        IndexDef(String indexName, String tableName, int flags, String fields) { 
            this.indexName = indexName;
            this.tableName = tableName;  
            this.flags = flags;
            this.fields = fields;
        }
    }
    
    /**
     * Has to be called before the first constructor call. The value is stored statically and used
     * by every helper created afterwards, while helpers already built keep the Context they were
     * given.
     */
    public static void setContext(Context c) {
        Log.d(kMe, "setContext: context=" + c);
        context = c;
    }
}
