/*
 * Wraps a stored User record as an ABUserConfig by copying its scalar fields and wrapping its
 * goal, alarm, alert, nap and profile records in the matching Impl adapters. Instances are built
 * with createWithUserStoreObject, changed through the interface, and turned back into a User with
 * asUserStoreObject, which asks each adapter for its own store record. Time zone lists are
 * resolved through ZoneHome and kept as persistent ids, while sync state is read from the shared
 * ActivityStoreInternal.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABActiveAlert;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABPowerNap;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABUserProfile;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.PreferredTimeZoneIdList;
import com.telnonex.activitystorage.SleepMeasurementSite;
import com.telnonex.activitystorage.TZInfoVector;
import com.telnonex.activitystorage.User;
import com.telnonex.activitystorage.ZoneHome;

public class ABUserConfigImpl implements ABUserConfig {
	private long 						_id;
	private ABUserProfileImpl 			_user;
	private ABGoalImpl 					_goal;
	private ABSmartAlarmManifestImpl 		_alarms;
	private ABActiveAlertImpl				_alert;
	private ABPowerNapImpl				_nap;
	private String 						_uuid;
	private long 						_timestamp;
	private boolean 						_defaultRecordingNameEnabled;
	private String						_recordingNameFormat;
	private boolean						_defaultGenNameEnabled;
	private String						_genNameFormat;
	private ABSleepMeasurementSite 		_sleepMeasurementSite;
	private boolean						_RMREnabled;
	private int							_sleepStopStepThreshold;
	private boolean 					_preferredTimezonesEnabled;
	private PreferredTimeZoneIdList 	_timezoneIdList;


	/**
	 * The snooze duration is held by the alarm manifest adapter rather than a field here, and the
	 * sleep site is mapped between the two enums by numeric value.
	 */
	private ABUserConfigImpl(User rec) {
		_id						= rec.id();
		_user 					= new ABUserProfileImpl(rec.profile);
		_goal					= new ABGoalImpl(rec.goal);
		_alarms					= new ABSmartAlarmManifestImpl(rec.alarms, rec.snoozeDurMins());
		_alert					= new ABActiveAlertImpl(rec.alert);
		_nap					= new ABPowerNapImpl(rec.nap);
		_uuid					= rec.uuid();
		_timestamp				= rec.timestamp();
		_defaultRecordingNameEnabled 	= rec.defaultRecordingNameEnabled();
		_recordingNameFormat			= rec.defaultRecordingNameFormat();
		_defaultGenNameEnabled	= rec.defaultGenNameEnabled();
		_genNameFormat			= rec.defaultGenNameFormat();
		_sleepMeasurementSite	= ABSleepMeasurementSite.fromValue(rec.sleepMeasurementSite().value());
		_RMREnabled 			= rec.rmrEnabled();
		_sleepStopStepThreshold = rec.sleepStopStepThreshold();
		_preferredTimezonesEnabled 	= rec.preferredTimezonesEnabled();
		_timezoneIdList			= rec.timezoneIdList();
	}

	@Override public ABUserProfile		user() { return _user; }
	@Override public ABGoal				goal() { return _goal; }
	@Override public ABSmartAlarmManifest	alarms() { return _alarms; }
	@Override public ABActiveAlert	alert() { return _alert; }
	@Override public ABPowerNap		nap() { return _nap; }
	/**
	 * Each setter casts to the concrete Impl class, so an argument of any other implementation
	 * throws ClassCastException; asUserStoreObject needs the Impl types to produce store records.
	 */
	@Override public void				setUser(ABUserProfile user) { _user = (ABUserProfileImpl)user; }	
	@Override public void				setGoal(ABGoal goal) { _goal = (ABGoalImpl)goal; }
	@Override public void				setAlarms(ABSmartAlarmManifest alarms) { _alarms = (ABSmartAlarmManifestImpl)alarms; }
	@Override public void				setAlert(ABActiveAlert alert) { _alert = (ABActiveAlertImpl)alert; } 
	@Override public void				setNap(ABPowerNap nap) { _nap = (ABPowerNapImpl)nap; } 

	@Override public ABSleepMeasurementSite sleepMeasurementSite() { return _sleepMeasurementSite; }
	/**
	 * null and UNSUPPORTED both give PARAM_ERR and leave the current site unchanged.
	 */
	@Override public ABResult setSleepMeasurementSite(ABSleepMeasurementSite site)
	{
		ABResult result;
		if (site == null || site == ABSleepMeasurementSite.UNSUPPORTED)
			result = ABResult.PARAM_ERR;
		else
		{
			_sleepMeasurementSite = site;
			result = ABResult.OK;
		}
		return result;
	}

	@Override public boolean 						worldTimezoneSupport() { return _preferredTimezonesEnabled; }
	@Override public ABResult 						setWorldTimezoneSupport(boolean enabled)
	{
		_preferredTimezonesEnabled = enabled;
		return ABResult.OK;
	}

	/**
	 * Expands the stored id list into a TZInfoVector and returns the zone names in that order; an
	 * empty list gives an empty array.
	 */
	@Override public String[]							worldTimezonePriorityList() 
	{
    	TZInfoVector tziv = _timezoneIdList.asTZInfoVector();
    	String[] ret = new String[tziv.size()];
    	for (int i = 0; i < ret.length; ++i)
    		ret[i] = tziv.get(i).name();
    	return ret;
	}

	/**
	 * Both steps must succeed before the stored list is replaced: names ZoneHome cannot resolve
	 * give PARAM_ERR, a failure to assign persistent ids gives DB_ERROR, and either way the
	 * previous list stays.
	 */
	@Override public ABResult 						setWorldTimezonePriorityList(String[] timezoneNameArray)
	{
    	TZInfoVector tziv = new TZInfoVector();
    	ZoneHome zh = new ZoneHome(ActivityStoreInternal.getInstance());
    	ABResult result;
    	if (!zh.ianaNamesToTZInfoVector(timezoneNameArray, tziv))
    		result = ABResult.PARAM_ERR;
    	else if (!zh.setPersistentIdsOnTZInfoVector(tziv))
    		result = ABResult.DB_ERROR;
    	else
    	{
    		// Only ids are kept; worldTimezonePriorityList resolves them back to names.
    		_timezoneIdList = tziv.asIdList();
    		result = ABResult.OK;
    	}
    	return result;
	}

	public long		id() 						{ return _id; }
	public void 	setId(long theId) 			{ _id = theId; }

	/**
	 * Answers from the store-wide DataAccessManager check for any dirty generator, not from this
	 * object's fields.
	 */
	@Override public boolean needsSync() {
    	ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
    	DataAccessManager dam = new DataAccessManager(asi);
    	return dam.generatorsAnyDirty();
	}

	/**
	 * Mirrors the constructor: the snooze duration is read back from the alarm adapter and the
	 * site is converted by numeric value.
	 */
	public User	asUserStoreObject()	{
 	User user = new User(
			_id,
			_goal.asUserStoreObject(),
			_alert.asUserStoreObject(),
			_alarms.asUserStoreObject(),
			_alarms.getSnoozeDurationMins(),
			_nap.asUserStoreObject(),
			_user.asUserStoreObject(),
			_uuid,
			_timestamp,
			_defaultRecordingNameEnabled,
			_recordingNameFormat,
			_defaultGenNameEnabled,
			_genNameFormat,
			SleepMeasurementSite.fromValue(_sleepMeasurementSite.value()),
			_RMREnabled,
			_sleepStopStepThreshold,
			_preferredTimezonesEnabled,
			_timezoneIdList
			);
	return user;
	}



	/**
	 * The only way to build an instance, since the constructor is private.
	 */
	public static ABUserConfig createWithUserStoreObject(User rec) {
		return new ABUserConfigImpl(rec);
	}
	
	
	
}
