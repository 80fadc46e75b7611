/*
 * Holds one user's settings and profile as a mutable object and maps it to and from one row of the
 * TUser table. A row is read through a Cursor whose columns carry the `_U` aliases listed by
 * db_select_string. It is written back through getContentValues under the plain column names, and
 * getWhereString with getWhereArgs picks the row by id. Goal, Alert, Nap and Profile are filled
 * field by field from that row. The alarm list has no column here and is filled in afterwards by
 * UserCursor from a separate TAlarm query.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * User meta data and preferences, stored in the TUser table.
 */
public class User {
	/**
	 * Row id of the TUser record; getWhereArgs binds it and UserCursor uses it to look up this
	 * user's alarms.
	 */
	public long id;
	private String uuid;
	public long timestamp() { return timestamp; }
	/**
	 * Loaded from tUserProfileTimestamp, but getContentValues never writes this field and stamps
	 * the current time instead.
	 */
	private long timestamp; //!< Last modified time stamp.
	/**
	 * Nested settings objects start as fresh instances so that the Cursor constructor and copyFrom
	 * can call their setters and copyFrom without null checks.
	 */
	public Goal goal = new Goal();
	public Alert alert = new Alert();
	public Nap nap = new Nap();
	/**
	 * No TUser column holds alarms; this stays an empty list after the Cursor constructor until
	 * UserCursor.user replaces it.
	 */
	public SmartAlarmList alarms = new SmartAlarmList();
	public Profile profile = new Profile();
	private boolean defaultRecordingNameEnabled; //!< default: false. Whether recording names use the preferred format.
	private String defaultRecordingNameFormat; //!< User preferred recording name format. Eg: "first last - MMM-dd-yyyy hh:mm".
	private boolean defaultGenNameEnabled;
	private String defaultGenNameFormat;
	/**
	 * Starts as NOT_SET, a value the one-argument setter refuses, so NOT_SET can come back only
	 * through clear, copyFrom, the constructors or the two-argument setter with skipChecks true.
	 */
	private SleepMeasurementSite sleepMeasurementSite = SleepMeasurementSite.NOT_SET;
	private boolean rmrEnabled;
	private int sleepStopStepThreshold;
	private boolean preferredTimezonesEnabled;
    public int snoozeDurMins;
    /**
     * Package-private; clear, copyFrom and the Cursor constructor replace this list with a new one
     * rather than changing the existing one.
     */
    PreferredTimeZoneIdList timezoneIdList = new PreferredTimeZoneIdList();
	
	public long id() { return id; }
	public String uuid() { return uuid; }
	public Goal goal() { return goal; }
	public Alert alert() { return alert; }
	public Nap nap() { return nap; }
	public SmartAlarmList alarms() { return alarms; }
	public Profile profile() { return profile; }
	public boolean defaultRecordingNameEnabled() { return defaultRecordingNameEnabled; }
	public String defaultRecordingNameFormat() {return defaultRecordingNameFormat;}
    public boolean defaultGenNameEnabled() { return defaultGenNameEnabled; }
    public String defaultGenNameFormat() { return defaultGenNameFormat; }
    public int snoozeDurMins() { return snoozeDurMins; }
    public SleepMeasurementSite sleepMeasurementSite() {return sleepMeasurementSite;}
    public boolean rmrEnabled() {return rmrEnabled;}
    public int sleepStopStepThreshold() {return sleepStopStepThreshold;}
	public boolean preferredTimezonesEnabled() {return preferredTimezonesEnabled;}
    public PreferredTimeZoneIdList timezoneIdList() { return timezoneIdList; }
	
	////////////////////////////////////////////////////////////////////////////
	// Setters
	////////////////////////////////////////////////////////////////////////////
	public void setId(long id) { this.id = id; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    /**
     * These setters store the reference given, so afterwards the caller and this User share the
     * same object.
     */
    public void setGoal(Goal goal) { this.goal = goal; }
    public void setAlert(Alert alert) { this.alert = alert; }
    public void setNap(Nap nap) { this.nap = nap; }
    public void setAlarms(SmartAlarmList alarms) { this.alarms = alarms; }
    public void setProfile(Profile profile) { this.profile = profile; }
    public void setDefaultRecordingNameEnabled(boolean defaultRecordingNameEnabled) { this.defaultRecordingNameEnabled = defaultRecordingNameEnabled; }
    public void setDefaultRecordingNameFormat(String defaultRecordingNameFormat) { this.defaultRecordingNameFormat = defaultRecordingNameFormat; }
    public void setDefaultGenNameEnabled(boolean defaultGenNameEnabled) { this.defaultGenNameEnabled = defaultGenNameEnabled; }
    public void setDefaultGenNameFormat(String defaultGenNameFormat) { this.defaultGenNameFormat = defaultGenNameFormat; }
    public void setSnoozeDurMins(int snoozeDurMins) { this.snoozeDurMins = snoozeDurMins; }
    public void setRmrEnabled(boolean rmrEnabled) { this.rmrEnabled = rmrEnabled; }
    public void setSleepStopStepThreshold(int sleepStopStepThreshold) { this.sleepStopStepThreshold = sleepStopStepThreshold; }
    public void setPreferredTimezonesEnabled(boolean preferredTimezonesEnabled) { this.preferredTimezonesEnabled = preferredTimezonesEnabled; }
    public void setTimezoneIdList(PreferredTimeZoneIdList timezoneIdList) { this.timezoneIdList = timezoneIdList; }
    
    /**
     * Validating form: it passes skipChecks as false, so UNSUPPORTED or NOT_SET leaves the current
     * site unchanged.
     */
    public void setSleepMeasurementSite(SleepMeasurementSite sleepMeasurementSite)
    {
    	setSleepMeasurementSite(sleepMeasurementSite, false);
    }
    
    /**
     * The method returns nothing and raises no error, so a caller cannot tell a refused value from
     * a stored one. The Cursor constructor passes true so that a stored row loads as it stands.
     */
    public void setSleepMeasurementSite(SleepMeasurementSite sleepMeasurementSite, boolean skipChecks)
    {
    	if (!skipChecks &&
    		(sleepMeasurementSite == SleepMeasurementSite.UNSUPPORTED ||
    		 sleepMeasurementSite == SleepMeasurementSite.NOT_SET))
    	{
    		// Unsupported and unset sites are ignored unless checks are skipped
    		return;
    	}
    	else
    		this.sleepMeasurementSite = sleepMeasurementSite;
    }
    
    /**
     * Same effect as setRmrEnabled; the name follows the bRMRCaloriesEnabled column the flag maps
     * to.
     */
    public void setRMRCaloriesEnabled(boolean enabled)
    {
    	setRmrEnabled(enabled);
    }

    ////////////////////////////////////////////////////////////////////////////
	// Constructors and functions
	////////////////////////////////////////////////////////////////////////////
	public User() {
	}

	/**
	 * Field initializers run before this body, so copyFrom finds non-null Goal, Alert, Nap and
	 * Profile objects to copy into.
	 */
	public User(User src) {
		copyFrom(src);
	}

	/**
	 * Stores every argument as given, with no copying and no check on the sleep site. The new User
	 * shares the passed objects with the caller, and any null passed for them stays null.
	 */
	public User(long id, Goal goal, Alert alert, SmartAlarmList alarms, int snoozeDurMins, Nap nap, Profile profile,
			String uuid, long timestamp, boolean defaultRecordingNameEnabled, String defaultRecordingNameFormat,
			boolean defaultGenNameEnabled, String defaultGenNameFormat, SleepMeasurementSite sleepMeasurementSite,
			boolean rmrEnabled, int sleepStopStepThreshold, boolean preferredTimezonesEnabled,
			PreferredTimeZoneIdList tzList) {
		this.id = id;
		this.uuid = uuid;
		this.timestamp = timestamp;
		this.goal = goal;
		this.alert = alert;
		this.nap = nap;
		this.alarms = alarms;
		this.profile = profile;
		this.defaultRecordingNameEnabled = defaultRecordingNameEnabled;
		this.defaultRecordingNameFormat = defaultRecordingNameFormat;
		this.defaultGenNameEnabled = defaultGenNameEnabled;
		this.defaultGenNameFormat = defaultGenNameFormat;
		this.snoozeDurMins = snoozeDurMins;
		this.sleepMeasurementSite = sleepMeasurementSite;
		this.rmrEnabled = rmrEnabled;
		this.sleepStopStepThreshold = sleepStopStepThreshold;
		this.preferredTimezonesEnabled = preferredTimezonesEnabled;
		timezoneIdList = tzList;
	}
	
	/**
	 * Leaves the object in the same state as new User(). It replaces the nested objects and the
	 * time-zone list instead of clearing them, so code still holding the old instances sees no
	 * change.
	 */
	public void clear() {
		id = 0;
		uuid = null;
		timestamp = 0;

		goal = new Goal();
		alert = new Alert();
		nap = new Nap();
		alarms = new SmartAlarmList();
		profile = new Profile();
		
		defaultRecordingNameEnabled = false;
		defaultRecordingNameFormat = null;

		defaultGenNameEnabled = false;
		defaultGenNameFormat = null;
		
        snoozeDurMins = 0;
		
        sleepMeasurementSite = SleepMeasurementSite.NOT_SET;
        
        rmrEnabled = false;
        sleepStopStepThreshold = 0;
        
        preferredTimezonesEnabled = false;
        timezoneIdList = new PreferredTimeZoneIdList();
	}
	
	/**
	 * Goal, Alert, Nap and Profile are copied into this object's existing instances through their
	 * own copyFrom. The alarm and time-zone lists are replaced with new lists built from src's.
	 * src must be non-null.
	 */
	public void copyFrom(User src) {
		id = src.id;
		alert.copyFrom(src.alert);
		goal.copyFrom(src.goal);
		nap.copyFrom(src.nap);
		profile.copyFrom(src.profile);
		alarms = new SmartAlarmList(src.alarms);
        snoozeDurMins = src.snoozeDurMins;
		uuid = src.uuid;
		timestamp = src.timestamp;
		
		defaultRecordingNameEnabled = src.defaultRecordingNameEnabled;
		defaultRecordingNameFormat = src.defaultRecordingNameFormat;
	
		defaultGenNameEnabled = src.defaultGenNameEnabled;
		defaultGenNameFormat = src.defaultGenNameFormat;
		
        snoozeDurMins = src.snoozeDurMins;
		
        sleepMeasurementSite = src.sleepMeasurementSite;
        
        rmrEnabled = src.rmrEnabled;
        sleepStopStepThreshold = src.sleepStopStepThreshold;
        
        preferredTimezonesEnabled = src.preferredTimezonesEnabled;
        timezoneIdList = new PreferredTimeZoneIdList(src.timezoneIdList);
	}
	
	/**
	 * Compares only snooze duration, sleep measurement site, sleep-stop step threshold and the
	 * time-zone list, the last through PreferredTimeZoneIdList.equals. Ids, names, flags and the
	 * nested Goal, Alert, Nap and Profile are ignored. rhs must be non-null.
	 */
	public boolean topLevelSyncablesEqual(User rhs) {
		return snoozeDurMins == rhs.snoozeDurMins &&
			sleepMeasurementSite == rhs.sleepMeasurementSite &&
	        sleepStopStepThreshold == rhs.sleepStopStepThreshold &&
	        timezoneIdList.equals(rhs.timezoneIdList);
	}

    /**
     * Name of the table whose columns the projection, content values and where clause below refer
     * to.
     */
    static String getTableName() { return "TUser"; }

    /**
     * Projection for loading a User: each column gets a `_U` alias, and the Cursor constructor
     * looks columns up only by those aliases. A column added here must therefore be read there
     * under exactly the same alias, including its case, as with szPreferredTimeZoneList_U.
     */
    public static String[] db_select_string() {
        return new String[] {
                "_id AS _id_U",
                "tUserProfileTimestamp AS tUserProfileTimestamp_U",
                "szUUID AS szUUID_U",
                "nUserHeightCm AS nUserHeightCm_U",
                "tUserBirthTime AS tUserBirthTime_U",
                "nUserWeightKg AS nUserWeightKg_U",
                "bIsFemale AS bIsFemale_U",
                "eAlertType AS eAlertType_U",
                "nAlertDayMask AS nAlertDayMask_U",
                "nAlertStartTimeMins AS nAlertStartTimeMins_U",
                "nAlertStopTimeMins AS nAlertStopTimeMins_U",
                "nAlertDurationMins AS nAlertDurationMins_U",
                "nAlertThreshold AS nAlertThreshold_U",
                "bAlertEnabled AS bAlertEnabled_U",
                "eGoalType AS eGoalType_U",
                "nGoalStartTimeMins AS nGoalStartTimeMins_U",
                "nGoalStopTimeMins AS nGoalStopTimeMins_U",
                "nGoalThresholdCompleted AS nGoalThresholdCompleted_U",
                "nGoalThresholdMajority AS nGoalThresholdMajority_U",
                "nGoalThresholdPartial AS nGoalThresholdPartial_U",
                "nGoalAerobicSteps AS nGoalAerobicSteps_U",
                "nGoalSleepSecs AS nGoalSleepSecs_U",
                "nLightSleepThreshold AS nLightSleepThreshold_U",
                "nAwakeThreshold AS nAwakeThreshold_U",
                "bNapUseMxCalculatedDuration AS bNapUseMxCalculatedDuration_U",
                "nNapMxCalculatedDurationSecs AS nNapMxCalculatedDurationSecs_U",
                "nNapDefaultDurationSecs AS nNapDefaultDurationSecs_U",
                "nNapMaxDurationSecs AS nNapMaxDurationSecs_U",
                "bDefaultRecordingNameEnabled AS bDefaultRecordingNameEnabled_U",
                "szDefaultRecordingNameFormat AS szDefaultRecordingNameFormat_U",
                "bDefaultGenNameEnabled AS bDefaultGenNameEnabled_U",
                "szDefaultGenNameFormat AS szDefaultGenNameFormat_U",
            	"nSnoozeDurMins AS nSnoozeDurMins_U",
            	"eSleepMeasurementSite AS eSleepMeasurementSite_U",
                "bRMRCaloriesEnabled AS bRMRCaloriesEnabled_U",
                "nSleepStopStepThreshold AS nSleepStopStepThreshold_U",
            	"bPreferredTimezonesEnabled AS bPreferredTimezonesEnabled_U",
            	"szPreferredTimezoneList AS szPreferredTimeZoneList_U",
            	"szDisplayName AS szDisplayName_U",
            	"szTeamName AS szTeamName_U"
        };
    }
	
	/**
	 * Reads the row at the cursor's current position, so the caller must have positioned it on a
	 * valid row selected with db_select_string. Integer flags read as true for any non-zero value,
	 * and enum codes go through each type's fromValue.
	 */
	User(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id_U"));
		uuid = c.getString(c.getColumnIndex("szUUID_U"));
		timestamp = c.getLong(c.getColumnIndex("tUserProfileTimestamp_U"));
		profile.setHeightCm(c.getDouble(c.getColumnIndex("nUserHeightCm_U")));
		profile.setBirthTime(c.getLong(c.getColumnIndex("tUserBirthTime_U")));
		profile.setWeightKg(c.getDouble(c.getColumnIndex("nUserWeightKg_U")));
		profile.setIsFemale(c.getInt(c.getColumnIndex("bIsFemale_U")) != 0);
		
		alert.setType(AlertType.fromValue(c.getInt(c.getColumnIndex("eAlertType_U"))));
		alert.setEnabled(c.getInt(c.getColumnIndex("bAlertEnabled_U")) != 0);
		alert.setDayMask(c.getInt(c.getColumnIndex("nAlertDayMask_U")));
		alert.setStartTimeMins(c.getInt(c.getColumnIndex("nAlertStartTimeMins_U")));
		alert.setStopTimeMins(c.getInt(c.getColumnIndex("nAlertStopTimeMins_U")));
		alert.setDurationMins(c.getInt(c.getColumnIndex("nAlertDurationMins_U")));
		alert.setThreshold(c.getInt(c.getColumnIndex("nAlertThreshold_U")));

		goal.setType(GoalType.fromValue(c.getInt(c.getColumnIndex("eGoalType_U"))));
		goal.setStartTimeMins(c.getInt(c.getColumnIndex("nGoalStartTimeMins_U")));
		goal.setStopTimeMins(c.getInt(c.getColumnIndex("nGoalStopTimeMins_U")));
		goal.setThresholdCompleted(c.getInt(c.getColumnIndex("nGoalThresholdCompleted_U")));
		goal.setThresholdMajorityComplete(c.getInt(c.getColumnIndex("nGoalThresholdMajority_U")));
		goal.setThresholdPartialComplete(c.getInt(c.getColumnIndex("nGoalThresholdPartial_U")));
		goal.setSleepSecs(c.getInt(c.getColumnIndex("nGoalSleepSecs_U")));
		
		nap.setUseCalculatedDuration(c.getInt(c.getColumnIndex("bNapUseMxCalculatedDuration_U")) != 0);
		nap.setCalculatedDurationSecs(c.getInt(c.getColumnIndex("nNapMxCalculatedDurationSecs_U")));
		nap.setDefaultDurationSecs(c.getInt(c.getColumnIndex("nNapDefaultDurationSecs_U")));
		nap.setMaxDurationSecs(c.getInt(c.getColumnIndex("nNapMaxDurationSecs_U")));

		setDefaultRecordingNameEnabled(c.getInt(c.getColumnIndex("bDefaultRecordingNameEnabled_U")) != 0);
		setDefaultRecordingNameFormat(c.getString(c.getColumnIndex("szDefaultRecordingNameFormat_U")));
		setDefaultGenNameEnabled(c.getInt(c.getColumnIndex("bDefaultGenNameEnabled_U")) != 0);
		setDefaultGenNameFormat(c.getString(c.getColumnIndex("szDefaultGenNameFormat_U")));
        setSnoozeDurMins(c.getInt(c.getColumnIndex("nSnoozeDurMins_U")));
		// Passing true keeps whatever site the row holds, including NOT_SET and UNSUPPORTED, which
		// the one-argument setter would drop.
		setSleepMeasurementSite(SleepMeasurementSite.fromValue(c.getInt(c.getColumnIndex("eSleepMeasurementSite_U"))), true);
		setRMRCaloriesEnabled(c.getInt(c.getColumnIndex("bRMRCaloriesEnabled_U")) != 0);
		setSleepStopStepThreshold(c.getInt(c.getColumnIndex("nSleepStopStepThreshold_U")));
		setPreferredTimezonesEnabled(c.getInt(c.getColumnIndex("bPreferredTimezonesEnabled_U")) != 0);
        // Parsed back from the single text column that getContentValues fills with
        // timezoneIdList.toString().
        timezoneIdList = new PreferredTimeZoneIdList(c.getString(c.getColumnIndex("szPreferredTimeZoneList_U")));
		
		// Display name and team name belong to Profile but are stored as separate TUser columns.
		profile.setDisplayName(c.getString(c.getColumnIndex("szDisplayName_U")));
		profile.setTeamName(c.getString(c.getColumnIndex("szTeamName_U")));
	}

	/**
	 * Builds the values for inserting or updating this user's row, under plain column names rather
	 * than the `_U` aliases. Booleans are written as 1 or 0 and enums as value(). Every nested
	 * object and the time-zone list must be non-null, because their getters are called
	 * unconditionally.
	 */
	ContentValues getContentValues()
	{
		ContentValues ret = new ContentValues();

		ret.put("_id", id);
		// Integer division by 1000 turns milliseconds into whole seconds, e.g. 5,999 ms becomes 5,
		// so saving a User always marks it as modified now.
		ret.put("tUserProfileTimestamp", System.currentTimeMillis()/1000);
		ret.put("szUUID", uuid);
		ret.put("nUserHeightCm", profile.heightCm());
		ret.put("tUserBirthTime", profile.birthTime());
		ret.put("nUserWeightKg", profile.weightKg());
		ret.put("bIsFemale", profile.isFemale() ? 1 : 0);
		ret.put("eAlertType", alert.type().value());
		ret.put("nAlertDayMask", alert.dayMask());
		ret.put("nAlertStartTimeMins", alert.startTimeMins());
		ret.put("nAlertStopTimeMins", alert.stopTimeMins());
		ret.put("nAlertDurationMins", alert.durationMins());
		ret.put("nAlertThreshold", alert.threshold());
		ret.put("bAlertEnabled", alert.enabled() ? 1 : 0);
		ret.put("eGoalType", goal.type().value());
		ret.put("nGoalStartTimeMins", goal.startTimeMins());
		ret.put("nGoalStopTimeMins", goal.stopTimeMins());
		ret.put("nGoalThresholdCompleted", goal.thresholdCompleted());
		ret.put("nGoalThresholdMajority", goal.thresholdMajorityComplete());
		ret.put("nGoalThresholdPartial", goal.thresholdPartialComplete());
		ret.put("nGoalAerobicSteps", 0);
		ret.put("nGoalSleepSecs", goal.sleepSecs());
		ret.put("nLightSleepThreshold", 0);
		ret.put("nAwakeThreshold", 0);
		ret.put("bNapUseMxCalculatedDuration", nap.useCalculatedDuration() ? 1 : 0);
		ret.put("nNapDefaultDurationSecs", nap.defaultDurationSecs());
		ret.put("nNapMaxDurationSecs", nap.maxDurationSecs());
		
		ret.put("nNapMxCalculatedDurationSecs", nap.calculatedDurationSecs());
		ret.put("bDefaultRecordingNameEnabled", defaultRecordingNameEnabled ? 1 : 0);
		ret.put("szDefaultRecordingNameFormat", defaultRecordingNameFormat);
		ret.put("bDefaultGenNameEnabled", defaultGenNameEnabled ? 1 : 0);
		ret.put("szDefaultGenNameFormat", defaultGenNameFormat);
        ret.put("nSnoozeDurMins", snoozeDurMins);
		ret.put("eSleepMeasurementSite", sleepMeasurementSite.value());
		ret.put("bRMRCaloriesEnabled", rmrEnabled ? 1 : 0);
		ret.put("nSleepStopStepThreshold", sleepStopStepThreshold);
		ret.put("bPreferredTimezonesEnabled", preferredTimezonesEnabled ? 1 : 0);
		ret.put("szPreferredTimeZoneList", timezoneIdList.toString());
		
		ret.put("szDisplayName", profile.displayName());
		ret.put("szTeamName", profile.teamName());
		
		return ret;
	}

	/**
	 * The single placeholder is filled from getWhereArgs with this user's id.
	 */
	static String getWhereString()
	{
		return "_id=?";
	}

	/**
	 * Gives the id as decimal text for the one placeholder, e.g. id 42 gives the array {"42"}.
	 */
	String[] getWhereArgs()
	{
		return new String[] {String.valueOf(id)};
	}
}
