/*
 * Models one activity data source (wired or BLE band, watch, remote PIR sensor, or a local
 * generator) and its row in the TGenerator table. The static factory turns a reported hardware
 * version into a configured instance, or null for system singletons, and the Cursor constructor
 * rebuilds one from a query joined to TLocation and TBlob. getContentValues writes it back, and
 * static_initializer must run first so the column aliases the Cursor constructor reads exist.
 * Sleep site, preferred time zones and their enabled flag fall back to the owning or default user
 * while unset. Dirty counters and the next DST change record what still has to be pushed to the
 * device.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnonex.types.TriState;
import com.telnonex.types.band.NextDstChange;
import com.telnonex.types.band.ProductionInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class Generator {

	// SPECIAL HARDWARE VALUES
	public static int HardwareVersion_LocalGen = 0xff;
	/**
	 * These values line up with the special cases in factory: 0xfe (254) and 0xfb (251) only log a
	 * warning and return null. 0xff (255) builds an MXAE generator.
	 */
	public static int HardwareVersion_UserGen = 0xfe;
	public static int HardwareVersion_EmuLocalGen = 0xfd;
	public static int HardwareVersion_EmuM7M8 = 0xfc;
	public static int HardwareVersion_Server = 0x00fb;
	public static int HardwareVersion_Undefined = 0x00fa;
	public static int HardwareVersion_SystemBase = 200;

	private static final String kMe = "Generator";

	private GenType type;
	private GenChannelType channelType;
	private GenDfuFlavor dfuFlavor;
	private String identifier;
	private String name;
	private long id; // db id
	private long userId;
	private long lastUniqueRecIdReceived;
	private long lastUniqueServerRecIdReceived;
	private int storageUUID;
	private int userPriority;
	private ActivityLocation location;
	private long locationId;
	private byte[] userData = new byte[0];
	private SyncTimeRange syncTimeRange = new SyncTimeRange();
	private long lastSuccessfulSync;
	private int flags;
	private SleepMeasurementSite sleepMeasurementSite;
	private String uuidBle;
	private String firmwareVer;
	private int platformId;
	private int protocolId;
	private byte[] pduBits;
	private long createTime;
	private int autoName;
	private boolean invalid;
	
	private int maxPreferredTimezones;
	private PreferredTimeZoneIdList timeZoneIdList = new PreferredTimeZoneIdList();
	private TriState preferredTimezonesEnabled = TriState.UNSET_FALSE;
	
	private BatteryLevel batteryLevel = new BatteryLevel();
	private String bleMacAddress;
	private String wifiMacAddress;
	
	/**
	 * Dirty counters range from 0 to 2 and count pending pushes. Five of them start at 1, so an
	 * instance built by a private constructor reports alarm, goal, alert, nap and user settings as
	 * dirty, while dirtyCal starts at 0.
	 */
	private int dirtyAlarm = 1;
	private int dirtyGoal = 1;
	private int dirtyAlert = 1;
	private int dirtyNap = 1;
	private int dirtyCal;
	private int dirtyUser = 1;
	
	private NextDstChange nextDst = new NextDstChange();
	/**
	 * Returns the stored object itself, not a copy, so changes made by the caller show up in later
	 * comparisons and saves.
	 */
	public NextDstChange nextDstChange () { return nextDst; }

	private ProductionInfo productionInfo = new ProductionInfo();	
	
	long blobId;
	
	// priorities
	public static final int LOWEST_SYSTEM_PRIORITY = 20000;
	/**
	 * Smaller numbers rank higher: user priorities run from 1 (highest) to 10000 (lowest). System
	 * priorities extend the scale from -20000 to 20000.
	 */
	public static final int LOWEST_USER_PRIORITY = 10000;
	public static final int HIGHEST_USER_PRIORITY = 1;
	public static final int HIGHEST_SYSTEM_PRIORITY = -20000;
	public static final int SERVER_GENERATOR_PRIORITY = -10;
	
	// flags
	private static final int FLAG_VIBRATE_ON_LOSS = 1;
	/**
	 * Bit masks OR-ed into flags and persisted as nFlags. The value 8 is not used by any mask
	 * here.
	 */
	static final int FLAG_HIDE_FROM_USER = 2;
	private static final int FLAG_DELETE_AFTER_RESET = 4;
	private static final int FLAG_SYNC_DISABLED = 16;

	// DB Join stuff:
	private static final ArrayList<String> s_cols = new ArrayList<String>();
    /**
     * Shared by every instance. static_initializer fills both: the select list with _G aliases and
     * the joined table name mapped to its join condition.
     */
    private static final HashMap<String,String> s_join = new HashMap<String,String>();


	/**
	 * Builds generators identified only by serial, such as wired and MXAE types. The caller
	 * supplies the channel type. Time zone support is off: max 0 and an explicit FALSE, so
	 * preferredTimezonesEnabled() does not fall back to the user.
	 */
	private Generator(GenType type,
		              GenChannelType channelType,
		              String identifier, 
		              ActivityLocation location,
		              int platformId,
		              int protocolId,
		              byte[] pduBits)
	{
		this.type = type;
		this.channelType = channelType;
		this.identifier = identifier;
		this.location = location;
		this.platformId = platformId;
		this.protocolId = protocolId;
		// The array is cloned so later changes to the caller's buffer do not leak in. A null
		// pduBits throws NullPointerException here, which is why factory substitutes a zero array.
		this.pduBits = pduBits.clone();
		this.createTime = Time.time();

		this.maxPreferredTimezones = 0;
		this.preferredTimezonesEnabled = TriState.FALSE;		
		
		// skipChecks is true because the checked path would refuse UNSUPPORTED and would refuse
		// any site for MXAE. Without it, those defaults would leave the field null.
		switch (type) {
		case BLE: setSleepMeasurementSite(SleepMeasurementSite.WRIST, true); break;
		case MXAE: setSleepMeasurementSite(SleepMeasurementSite.MATTRESS, true); break;
		case EMU_LOCAL: setSleepMeasurementSite(SleepMeasurementSite.MATTRESS, true); break;
		case SERVER: setSleepMeasurementSite(SleepMeasurementSite.UNSUPPORTED, true); break;
		case USER: setSleepMeasurementSite(SleepMeasurementSite.UNSUPPORTED, true); break;
		case WIRED: setSleepMeasurementSite(SleepMeasurementSite.UNSUPPORTED, true); break;
		case UNDEFINED: setSleepMeasurementSite(SleepMeasurementSite.UNSUPPORTED, true); break;
		case EMU_M7: setSleepMeasurementSite(SleepMeasurementSite.UNSUPPORTED, true); break;
		default: setSleepMeasurementSite(SleepMeasurementSite.UNSUPPORTED, true); break;
		}
		
	}
	
	/**
	 * Builds BLE-reachable hardware (bands, watches, PIR sensors). The MAC address fills both
	 * uuidBle and bleMacAddress, and the channel is always BLE. Two preferred time zones are
	 * allowed, and the enabled state starts UNSET_FALSE, so it resolves through the user until
	 * set.
	 */
	private Generator(GenType type, 
			          String serial, 
			          String bleMacAddress, 
			          String bleName, 
			          ActivityLocation location,
			          int platformId,
			          String firmwareVer,
			          int protocolId,
			          byte[] pduBits)
	{
		this.type = type;
		this.uuidBle = bleMacAddress;
		identifier = serial;
		this.bleMacAddress = bleMacAddress;
		this.name = bleName;
		this.location = location;
		this.platformId = platformId;
		this.firmwareVer = firmwareVer;
		this.protocolId = protocolId;
		this.pduBits = pduBits.clone();
		this.type = type;
		// default sync channel type for BLE hardware is BLE
		channelType = GenChannelType.BLE;
		createTime = Time.time();
		syncTimeRange = new SyncTimeRange();

		// Sets WRIST for every type built here. factory then overrides it per type: NOT_SET for
		// bands and watches, REMOTE for the PIR sensor.
		setSleepMeasurementSite(SleepMeasurementSite.WRIST, true);
		
		this.maxPreferredTimezones = 2;
		this.preferredTimezonesEnabled = TriState.UNSET_FALSE;
	}

	/**
	 * Fields are filled by assign. Its sync range, battery level, location and user data are the
	 * same objects as in rhs.
	 */
	public Generator(final Generator rhs)
	{
		assign(rhs);
	}
	
	/**
	 * Reads columns by their _G aliases, so the query must use db_columns_() and the
	 * TLocation/TBlob joins from db_join_map_().
	 */
	Generator(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndex("_id_G"));
		// A zero id means the row did not come from TGenerator, so construction fails rather than
		// produce an unsaved-looking object.
		if (id == 0)
			throw new AssertionError();
		userId = cursor.getLong(cursor.getColumnIndex("_userId_G"));
		locationId = cursor.getLong(cursor.getColumnIndex("_locationId_G"));
		blobId = cursor.getLong(cursor.getColumnIndex("_blobId_G"));
		identifier = cursor.getString(cursor.getColumnIndex("szIdentifier_G"));
		autoName = cursor.getInt(cursor.getColumnIndex("nAutoName_G"));
		name = cursor.getString(cursor.getColumnIndex("szGeneratorName_G"));
		lastUniqueRecIdReceived = cursor.getLong(cursor
				.getColumnIndex("nLastUniqueRecordIdReceived_G"));
		lastUniqueServerRecIdReceived = cursor.getLong(cursor
				.getColumnIndex("nLastUniqueServerRecordIdReceived_G"));
		invalid = cursor.getInt(cursor.getColumnIndex("bInvalid_G")) != 0;
		storageUUID = cursor.getInt(cursor.getColumnIndex("nStorageUUID_G"));
		userPriority = cursor.getInt(cursor.getColumnIndex("nUserPriority_G"));
		// The type must be set before ok() is checked. An eType value that maps to UNDEFINED
		// aborts with the raw integer and the name/identifier in the message.
		setType(GenType.fromValue(cursor.getInt(cursor.getColumnIndex("eType_G"))));
		if (!ok()) {
			final int typeInt = cursor.getInt(cursor.getColumnIndex("eType_G"));
			throw new AssertionError("Building generator " + name + " ("+identifier+") from cursor got type = " + typeInt + " -> " + GenType.fromValue(typeInt));
		}
		setSyncChannelType(GenChannelType.fromValue(cursor.getInt(cursor
				.getColumnIndex("eChannelType_G"))));
		set_dfu_flavor(GenDfuFlavor.fromValue(cursor.getInt(cursor.getColumnIndex("eDfuFlavor_G"))));
		// The sync range is filled before the location below, because the location takes
		// syncTimeRange.lastSync as its timestamp.
		syncTimeRange.lastSync = cursor.getLong(cursor
				.getColumnIndex("tLastSyncTime_G"));
		syncTimeRange.hostGmtOffsetLastSync = cursor.getInt(cursor
				.getColumnIndex("nHostGmtOffsetLastSync_G"));
		syncTimeRange.r.start = cursor.getLong(cursor
				.getColumnIndex("tLastSyncOldest_G"));
		syncTimeRange.gmtOffsetOldest = cursor.getInt(cursor
				.getColumnIndex("nGmtOffsetOldest_G"));
		syncTimeRange.r.end = cursor.getLong(cursor
				.getColumnIndex("tLastSyncNewest_G"));
		syncTimeRange.gmtOffsetNewest = cursor.getInt(cursor
				.getColumnIndex("nGmtOffsetNewest_G"));
		lastSuccessfulSync = cursor.getLong(cursor
				.getColumnIndex("tLastSuccessfulSyncTime_G"));
		platformId = cursor.getInt(cursor.getColumnIndex("nPlatformId_G"));
		protocolId = cursor.getInt(cursor.getColumnIndex("nProto_G"));
		pduBits = cursor.getBlob(cursor.getColumnIndex("blobPduBits_G"));
		createTime = cursor.getLong(cursor.getColumnIndex("tCreate_G"));
		flags = cursor.getInt(cursor.getColumnIndex("nFlags_G"));
		sleepMeasurementSite = SleepMeasurementSite.fromValue(cursor
				.getInt(cursor.getColumnIndex("msite_G")));
		uuidBle = cursor.getString(cursor.getColumnIndex("szUuidBle_G"));
		batteryLevel.batteryPercent = cursor.getInt(cursor
				.getColumnIndex("nBatteryLevel_G"));
		batteryLevel.timestamp = cursor.getLong(cursor
				.getColumnIndex("tBatteryLevel_G"));
		batteryLevel.hostUtOffset = cursor.getInt(cursor
				.getColumnIndex("nHostGmtOffsetBatteryLevel_G"));
		// Latitude, longitude and altitude come from the joined TLocation row.
		location = new ActivityLocation(cursor.getDouble(cursor.getColumnIndex("nLat_G")),
				                        cursor.getDouble(cursor.getColumnIndex("nLon_G")),
				                        cursor.getDouble(cursor.getColumnIndex("nAlt_G")),
				                        syncTimeRange.lastSync);
		// userData comes from the joined TBlob row through blob_G.
		userData = cursor.getBlob(cursor.getColumnIndex("blob_G"));
		firmwareVer = cursor.getString(cursor.getColumnIndex("szFirmwareVer_G"));
		dirtyAlarm = cursor.getInt(cursor.getColumnIndex("nDirtyAlarm_G"));
		dirtyGoal = cursor.getInt(cursor.getColumnIndex("nDirtyGoal_G"));
		dirtyAlert = cursor.getInt(cursor.getColumnIndex("nDirtyAlert_G"));
		dirtyNap = cursor.getInt(cursor.getColumnIndex("nDirtyNap_G"));
		dirtyCal = cursor.getInt(cursor.getColumnIndex("nDirtyCal_G"));
		// The user dirty counter is persisted in the nDirtySleepStopStepThreshold column.
		// getContentValues writes it back there.
		dirtyUser = cursor.getInt(cursor.getColumnIndex("nDirtySleepStopStepThreshold_G"));
		// The flag column is stored as 0/1. Any nonzero value reads as willBeDst true.
		nextDst = new NextDstChange(cursor.getInt(cursor.getColumnIndex("nNextDstEpoch_G")),
				                    cursor.getInt(cursor.getColumnIndex("nNextDstOfs_G")),
				                    cursor.getInt(cursor.getColumnIndex("nNextDstFlag_G")) != 0);
		productionInfo.assign(cursor.getInt(cursor.getColumnIndex("nProdYear_G")),
				              cursor.getInt(cursor.getColumnIndex("nProdMonth_G")),
				              cursor.getInt(cursor.getColumnIndex("nProdDay_G")),
				              cursor.getInt(cursor.getColumnIndex("nProdHardwareRev_G")),
				              cursor.getInt(cursor.getColumnIndex("nProdConfig_G")),
				              cursor.getInt(cursor.getColumnIndex("nProdTestInfo_G")),
				              cursor.getInt(cursor.getColumnIndex("nProdOtherInfo_G")));
		bleMacAddress = cursor.getString(cursor.getColumnIndex("szBleMacAddress_G"));
		wifiMacAddress = cursor.getString(cursor.getColumnIndex("szWifiMacAddress_G"));

		// The stored string is handed to PreferredTimeZoneIdList for parsing. getContentValues
		// stores timeZoneIdList.toString() in the same column.
		String identifierList = cursor.getString(cursor.getColumnIndex("szTimezoneList_G"));
		timeZoneIdList = new PreferredTimeZoneIdList(identifierList);
		maxPreferredTimezones = cursor.getInt(cursor.getColumnIndex("nMaxPreferredTimezones_G"));
		int islt = cursor.getInt(cursor.getColumnIndex("bPreferredTimezonesEnabled_G"));
		preferredTimezonesEnabled = TriState.fromValue(islt);		
	}
	
	/**
	 * Validity is judged only by type. A cleared instance (UNDEFINED) is not ok, which is also
	 * what the Cursor constructor enforces.
	 */
	public boolean ok() { return type() != GenType.UNDEFINED; }

	/**
	 * clear() runs after the dirty counters are set to 1, so the result has every counter at 0,
	 * type UNDEFINED and ok() false.
	 */
	public Generator() { super(); this.dirtyAlarm = 1; this.dirtyGoal = 1; this.dirtyAlert = 1; this.dirtyNap = 1; this.dirtyUser = 1; clear();}
	
	/**
	 * Resets identity and state to empty values, with identifier and name as "" and location,
	 * userData, pduBits and firmwareVer as null. lastSuccessfulSync, maxPreferredTimezones,
	 * timeZoneIdList and preferredTimezonesEnabled are not touched and keep their values.
	 */
	public void clear()
	{
		id = 0; // db id
		userId = 0;
		locationId = 0;
		blobId = 0;
		type = GenType.UNDEFINED;
		channelType = GenChannelType.UNDEFINED;
		dfuFlavor = GenDfuFlavor.UNDEFINED;
		identifier = "";
		name = "";
		lastUniqueRecIdReceived = 0;
		lastUniqueServerRecIdReceived = 0;
		storageUUID = 0;
		userPriority = 0;
		location = null;
		userData = null;
		syncTimeRange.clear();
		platformId = 0;
		protocolId = 0;
		pduBits = null;
		createTime = 0;
		autoName = 0;
		invalid = false;
		firmwareVer = null;
		flags = 0;
		sleepMeasurementSite = SleepMeasurementSite.UNSUPPORTED;
		uuidBle = null;
		bleMacAddress = null;
		wifiMacAddress = null;
		batteryLevel.clear();
		dirtyAlarm = 0;
		dirtyGoal = 0;
		dirtyAlert = 0;
		dirtyNap = 0;
		dirtyCal = 0;
		dirtyUser = 0;
		nextDst.clear();
		productionInfo.clear();
	}
	
	/**
	 * A zero field in info means "not supplied". Only nonzero parts overwrite, each together with
	 * its own GMT offset. Example: info with lastSync 5000 and r.start 0 updates lastSync and its
	 * offset, and keeps the old oldest time and offset.
	 */
	public void updateLastSyncTimes(SyncTimeRange info)
	{
		if (info.lastSync != 0)
		{
			syncTimeRange.lastSync = info.lastSync;
			syncTimeRange.hostGmtOffsetLastSync = info.hostGmtOffsetLastSync;
		}
		if (info.r.start != 0)
		{
			syncTimeRange.r.start = info.r.start;
			syncTimeRange.gmtOffsetOldest = info.gmtOffsetOldest;
		}
		if (info.r.end != 0)
		{
			syncTimeRange.r.end = info.r.end;
			syncTimeRange.gmtOffsetNewest = info.gmtOffsetNewest;
		}
	}

	/**
	 * Stamps the sync with the current host time and host offset, leaving the oldest/newest range
	 * alone.
	 */
	public void updateLastSyncTime()
	{
		syncTimeRange.lastSync = Time.time();
		syncTimeRange.hostGmtOffsetLastSync = Time.hostGmtOffset();
	}

	/**
	 * Applies a device hello: firmware, protocol and capabilities replace the stored ones, and the
	 * battery reading gets the device's epoch time plus the current host offset. pduBits must be
	 * non-null because it is cloned. prodInfo is kept by reference, not copied.
	 */
	public void updateFromHelloInfoContents(String firmwareVersion,
			int batteryChargePercent, int deviceTimeEpochSecs, int protocolId,
			byte[] pduBits, ProductionInfo prodInfo) {
		firmwareVer = firmwareVersion;
		this.protocolId = protocolId;
		this.pduBits = pduBits.clone();

		BatteryLevel level = new BatteryLevel();
		level.batteryPercent = batteryChargePercent;
		level.timestamp = deviceTimeEpochSecs;
		level.hostUtOffset = Time.hostGmtOffset();
		setBatteryLevel(level);
		
		productionInfo = prodInfo;		
	}

	// use this instead of deleting and resurrecting a generator.
	// Copies srcGen, assigns a new createTime, clears the flags and sets the given BLE MAC address.
	public void rebirthBleFrom(Generator srcGen, String newBleMacAddress) {
		// Everything from srcGen is kept, including id and record counters. Only validity,
		// creation time, flags, MAC address and name change.
		assign(srcGen);

		invalid = false;
		createTime = Time.time();

		flags = 0;
		setBleMacAddress(newBleMacAddress);
		// A null name is stored as SQL NULL by getContentValues.
		name = null; // not official, so let user define a proper name
	}

	/**
	 * Copies srcGen as the start of a fresh row: id 0 and zeroed record counters, with goal,
	 * alert, alarm and nap each bumped one step. Example: a copied alarm counter of 1 becomes 2,
	 * so two clears are needed before it stops reporting dirty.
	 */
	public void initFromJustInvalidated(final Generator srcGen) {
		assign(srcGen);

		id = 0; // needs to change
		lastUniqueRecIdReceived = 0; // reset these
		lastUniqueServerRecIdReceived = 0; // reset these

		invalid = false;
		createTime = Time.time();

		setGoalDirty();
		setAlertDirty();
		setAlarmDirty();
		setNapDirty();
	}

	/**
	 * Two switches on the same masked hardware version: the first picks the type and constructor,
	 * the second the DFU flavor. An unknown version throws before reaching the second. The
	 * singleton versions 251 to 254 log a warning and return null, so callers must handle null.
	 */
	public static Generator factory(int bandHardwareVersion,
			String deviceSerialNumber, int deviceProtocolVersion,
            String firmwareVersionString, ActivityLocation loc, String bleID, final byte[] deviceCaps) {

		// Null inputs become empty values, so the constructors always receive non-null strings and
		// a non-null location.
		if (loc == null)
			loc = new ActivityLocation();
		if (bleID == null)
			bleID = new String();

		if (deviceSerialNumber == null)
			deviceSerialNumber = new String();
		if (firmwareVersionString == null)
			firmwareVersionString = new String();

		// Only the low byte counts. Example: 0x10E masks to 14, which gives a BLE generator with
		// flavor SYNC_PROTO_DOWNLOAD_AND_ACTIVATE. A protocol version of 0x105 is stored as 5.
		final int hwVersion = bandHardwareVersion & 0xff;
		final int protoVersion = deviceProtocolVersion & 0xff;

		Generator genRet = null;

		byte[] caps = deviceCaps;
		if (caps == null) {
            // A null capability array becomes 16 zero bytes, because both constructors clone
            // pduBits and would fail on null.
            caps = new byte[16];
		}
		switch (hwVersion) {
    		case 0:
    		case 6:
    		    // wired
    		    {
    		        genRet = new Generator(GenType.WIRED,
    		                GenChannelType.WIRED,
    		                deviceSerialNumber,
    		                loc,
    		                hwVersion,
    		                protoVersion,
    		                caps);
    		    }
    		    break;

    		// After building the MXAE generator, control runs on into the 253 block, which logs
    		// its warning and breaks. genRet stays set, so 255 still returns an MXAE generator
    		// with channel WIRED.
    		case 255: // special Local Generator
    		{
    		    // MXAE
    		    genRet = new Generator(
    		            GenType.MXAE,
    		            GenChannelType.WIRED,
    		            deviceSerialNumber,
    		            loc,
    		            hwVersion,
    		            protoVersion,
                        caps);
    		}
    		// Fall through now intentionally.

    		case 253: // emulated local ble
    		{
    		    // dont create - singleton
    		    Log.w(kMe, "emulated local BLE band is a system singleton");
    		}
    		break;

    		case 7:
    		case 8:
    		case 12:
    		case 13:
    		case 14:
    		case 15:
    		case 16:
    		case 51:
    		{
    		    genRet = new Generator(GenType.BLE,
    		            deviceSerialNumber, // serial
    		            bleID, // BLE MAC address
    		            new String(), // name
    		            loc,
    		            hwVersion, // hardware Version
    		            firmwareVersionString, // firmware Version
    		            protoVersion, // protocol Version
    		            caps);// pduBits
    		    // NOT_SET replaces the constructor's WRIST, so sleepMeasurementSite() resolves
    		    // through the owning user until a site is chosen.
    		    genRet.setSleepMeasurementSite(SleepMeasurementSite.NOT_SET, true);
    		}
    		break;

    		case 17: // pir sensor
                 {
                     genRet = new Generator(GenType.REMOTE_PIR,
                                             deviceSerialNumber, // serial
                                             bleID, // BLE MAC address
                                             new String(), // name
                                             loc,
                                             hwVersion, // hardware Version
                                             firmwareVersionString, // firmware Version
                                             protoVersion, // protocol Version
                                             caps);// pduBits
                     // The PIR sensor gets the fixed REMOTE site, not a user-resolved one.
                     genRet.setSleepMeasurementSite(SleepMeasurementSite.REMOTE, true);
                 }
                 break;

    		case 18:
    		case 20:
    		case 21:
    		case 22:
    		case 30:
    		case 31:
    		{
    		    genRet = new Generator(
    		            GenType.WATCH,
    		            deviceSerialNumber,
    		            bleID,
    		            new String(), // name
    		            loc,
    		            hwVersion, // hardware Version
    		            firmwareVersionString,
    		            protoVersion,
    		            caps);
    		    genRet.setSleepMeasurementSite(SleepMeasurementSite.NOT_SET, true);
    		}
    		break;

    		case 251: // server side generator
    		{
    		    // not created here
    		    Log.w(kMe, "server generator is a system singleton");
    		}
    		break;

    		case 254: // user
    		{
    		    // dont create - singleton
    		    Log.w(kMe, "user generator is a system singleton");
    		}
    		break;

    		case 252: // emulated internal phone band
    		{
    		    // dont create - singleton
    		    Log.w(kMe, "emulated internal phone band is a system singleton");
    		}
    		break;

            default: {
    		    // Control does not reach the flavor switch for an unlisted version. Example:
    		    // hwVersion 9 throws here with "Unknown generator hardware version 9".
    		    throw new AssertionError("Unknown generator hardware version "+hwVersion);
    		}
		}

		// The DFU flavor is chosen by a separate switch on the same masked value. Versions not
		// listed here get UNDEFINED through the default.
		GenDfuFlavor flavor;
		// Example traces: 7 and 12 map to MSP_2010, 16 and the watch versions map to
		// DIRECT_BURN_2014, and 8, 15, 17 and 51 map to UNSUPPORTED.
		switch (hwVersion) {
        	case 0:
        	case 6:
        	case 7:
        	{
        	    flavor = GenDfuFlavor.MSP_2010;
        	}
        	break;
        	case 8:
        	case 15:
        	{
        		flavor = GenDfuFlavor.UNSUPPORTED;
        	}
        	break;
        	case 12:
        	case 13:
        	{
        	    flavor = GenDfuFlavor.MSP_2010;
        	}
        	break;

        	case 14:
        	{
        	    flavor = GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE;
        	}
        	break;

        	case 16:
        	{
        		flavor = GenDfuFlavor.DIRECT_BURN_2014;
        	}
        	break;
        	case 17: // pir sensor
            {
                flavor = GenDfuFlavor.UNSUPPORTED;
            }
            break;
        	case 18:
        	case 20:
        	case 21:
        	case 22:
        	case 30:
        	case 31:
        	{
        	    flavor = GenDfuFlavor.DIRECT_BURN_2014;
        	}
        	break;

        	case 51:
        	{
        	    flavor = GenDfuFlavor.UNSUPPORTED;
        	}
        	break;

        	case 251:
        	case 252:
        	case 253:
        	case 254:
        	case 255:
        	{
        	    flavor = GenDfuFlavor.UNSUPPORTED;
        	}
        	break;

        	default:
        	{
        		flavor = GenDfuFlavor.UNDEFINED;
        	}
    	}
		// system singletons are not created here
		if (genRet != null)
			genRet.set_dfu_flavor(flavor);

		return genRet;
	}

	public GenType type() {
		return type;
	}

	/**
	 * Package-private. The Cursor constructor uses it before calling ok().
	 */
	void setType(GenType t) {
		type = t;
	}

	public GenChannelType syncChannelType() {
		return channelType;
	}

	public void setSyncChannelType(GenChannelType e) {
		channelType = e;
	}

	/**
	 * MXAE counts as a local emulation alongside EMU_LOCAL.
	 */
	public boolean isLocalEmu() {
		return (type == GenType.EMU_LOCAL) || (type == GenType.MXAE);
	}

	public boolean isServer() {
		return type == GenType.SERVER;
	}

	public String identifier() {
		return identifier;
	}

	/**
	 * The same field as identifier(). setSerial changes both views.
	 */
	public String serial() {
		return identifier;
	}

	public void setSerial(final String identifier) {
		this.identifier = identifier;
	}

	/**
	 * The tuple combines serial, hardware platform id, brand and model from production info, and
	 * the storage UUID.
	 */
	public GeneratorIdentity identityTuple() {
		return new GeneratorIdentity(serial(), hwPlatformId(), productionInfo().brandId(),productionInfo().modelId(), uuidFs());
	}

	public String name() {
		return name;
	}

	public void setName(String n) {
		name = n;
		// A zero auto-name number makes getContentValues store nAutoName as NULL.
		autoName = 0; // custom name
	}

	public long lastRecordId() {
		return lastUniqueRecIdReceived;
	}

	public long incAndGetLastRecId() {
		// Pre-increment: a stored 41 becomes 42 and 42 is returned, so the returned id is the one
		// just reserved.
		return ++lastUniqueRecIdReceived;
	}

	public void setLastRecordId(long n) {
		Log.d("LASTRECID", "lastRecordId was " + lastUniqueRecIdReceived + ", setting to " + n);
		lastUniqueRecIdReceived = n;
	}

	/**
	 * Recomputes the counter from stored data as the larger of the highest unique record id in
	 * TSlot and in TRecording for this generator's db id. The instance must already have its row
	 * id. Example: slot max 120 and recording max 95 give 120, whatever the counter was before.
	 */
	void setLastRecordId(ActivityStore store) {
		final long slotUniqueRecId = store.db.longForQuery("SELECT MAX(nUniqueRecId) FROM TSlot WHERE _generatorId = ?", new String[] {String.valueOf(id)});
		final long recordingUniqueRecId = store.db.longForQuery("SELECT MAX(nUniqueRecId) FROM TRecording WHERE _generatorId = ?", new String[] {String.valueOf(id)});

		Log.d(kMe, "setLastRecordId:lastUniqueRecIdReceived=" + lastUniqueRecIdReceived + ",slotUniqueRecId=" + slotUniqueRecId + ",recordingUniqueRecId=" + recordingUniqueRecId + ",id=" + id);

		lastUniqueRecIdReceived = Math.max(slotUniqueRecId, recordingUniqueRecId);
	}

	public long lastServerRecordId() {
		return lastUniqueServerRecIdReceived;
	}

	public void setLastServerRecordId(long n) {
		lastUniqueServerRecIdReceived = n;
	}

	public int uuidFs() {
		return storageUUID;
	}

	public void setUuidFs(int u) {
		storageUUID = u;
	}

	public int priority() {
		return userPriority;
	}

	/**
	 * Values above 10000 clamp to 10000 and negatives become 1. Zero passes through unchanged, and
	 * setAsDeleted relies on that. Example: 15000 becomes 10000 and -3 becomes 1.
	 */
	public void setPriority (int p) {
		if (p > LOWEST_USER_PRIORITY) p = LOWEST_USER_PRIORITY;
		else if (p < 0) p = HIGHEST_USER_PRIORITY;
		userPriority = p;
	}

	public ActivityLocation location() { return location; }

	/**
	 * locationId is reset so getContentValues writes 0 for _locationId until setLocationId records
	 * a row for the new location.
	 */
	public void setLocation(ActivityLocation l) { location = l; locationId = 0; }

	public byte[] userData() { return userData; }

	public void setUserData(byte[] d) { userData = d; }

	public byte[] pduBits() { return pduBits; }

	public void setPduBits(byte[] pduBits) { this.pduBits = pduBits; }

	public long lastSyncTimeUT() { return syncTimeRange.lastSync; }
	/**
	 * The Saved variants add the offset stored with the reading. The HLT variants add the current
	 * host offset instead. Example: lastSync 1000 with a stored offset of 3600 gives 4600 here,
	 * and 1000 plus today's offset from lastSyncTimeHLT.
	 */
	public long lastSyncTimeSavedHLT() { return syncTimeRange.lastSync + syncTimeRange.hostGmtOffsetLastSync; }
	public long lastSyncTimeHLT() { return syncTimeRange.lastSync + Time.hostGmtOffset(); }
	public long lastSyncTimeOldestUT() { return syncTimeRange.r.start; }
	/**
	 * Adds the offset captured for the oldest synced time rather than a host offset.
	 */
	public long lastSyncTimeOldestBLT() { return syncTimeRange.r.start + syncTimeRange.gmtOffsetOldest; }
	public long lastSyncTimeOldestHLT() { return syncTimeRange.r.start + Time.hostGmtOffset(); }
	public long lastSyncTimeNewestUT() { return syncTimeRange.r.end; }
	public long lastSyncTimeNewestBLT() { return syncTimeRange.r.end + syncTimeRange.gmtOffsetNewest; }
	public long lastSyncTimeNewestHLT() { return syncTimeRange.r.end + Time.hostGmtOffset(); }
	public SyncTimeRange syncTimeRange() { return syncTimeRange; }
	/**
	 * Only the last sync time is zeroed. Its offset and the oldest/newest range stay.
	 */
	void clearLastSyncTime() { syncTimeRange.lastSync = 0; }
	public long lastSuccessfulSyncTime() { return lastSuccessfulSync; }
	public void setLastSuccessfulSyncTime(long epochSecs) { lastSuccessfulSync = epochSecs; }

	public int hwPlatformId() { return platformId; }
	public void setHwPlatformId(int platformId) {this.platformId = platformId;}
	public int protocol() { return protocolId; }
	public void setProtocol(int protocolId) {this.protocolId = protocolId;}
	long createTime() { return createTime; }
	public boolean invalid() { return invalid; }
	public void setInvalid() { invalid = true; }
	public void clearInvalid() { invalid = false; }
	String uuidBle() { return uuidBle; }
	void setUuidBle(String s) { uuidBle = s; }
	public String bleMacAddress() { return bleMacAddress; }
	public void setBleMacAddress(final String s) { bleMacAddress = s; }
	public String wifiMacAddress() { return wifiMacAddress; }
	public void setWifiMacAddress(final String s) { wifiMacAddress = s; }
	public String firmwareVersion() { return firmwareVer; }
	public void setFirmwareVersion(String firmwareVer) {this.firmwareVer = firmwareVer;}

	/**
	 * Computes the upcoming DST change now and reports dirty when it differs from the last one
	 * stored. A DST boundary passing or a time zone change therefore marks it dirty without any
	 * setter being called.
	 */
	public boolean nextDstChangeDirty() {
		final NextDstChange nextChangeNow = new NextDstChange();
		Time.nextDaylightSavingTimeChange(nextChangeNow);
		return !nextChangeNow.equals(nextDst);
	}

	public void setNextDstChange(final NextDstChange nc) { nextDst = nc; }
	/**
	 * Clears the stored change, so the next nextDstChangeDirty compares the computed change
	 * against a cleared value.
	 */
	public void setNextDstChangeDirty() { nextDst.clear(); }


	// dirty:
	public boolean alarmDirty() { return dirtyAlarm != 0; }
	/**
	 * Set increments up to a cap of 2 and clear decrements down to 0, so a change made while a
	 * push is pending survives one clear. Example: 1, then set gives 2, then clear gives 1, and it
	 * is still dirty.
	 */
	public void setAlarmDirty() { ++dirtyAlarm; if (dirtyAlarm > 2) dirtyAlarm = 2; }
	public void clearAlarmDirty() { if (dirtyAlarm > 0) --dirtyAlarm; }
	public boolean goalDirty() { return dirtyGoal != 0; }
	public void setGoalDirty() { ++dirtyGoal; if (dirtyGoal > 2) dirtyGoal = 2; }
	public void clearGoalDirty() { if (dirtyGoal > 0) --dirtyGoal; }
	public boolean alertDirty() { return dirtyAlert != 0; }
	public void setAlertDirty() { ++dirtyAlert; if (dirtyAlert > 2) dirtyAlert = 2; }
	public void clearAlertDirty() { if (dirtyAlert > 0) --dirtyAlert; }
	public boolean napDirty() { return dirtyNap != 0; }
	public void setNapDirty() { ++dirtyNap; if (dirtyNap > 2) dirtyNap = 2; }
	public void clearNapDirty() { if (dirtyNap > 0) --dirtyNap; }
	public boolean calDirty() { return dirtyCal != 0; }
	public void setCalDirty() { ++dirtyCal; if (dirtyCal > 2) dirtyCal = 2; }
	public void clearCalDirty() { if (dirtyCal > 0) --dirtyCal; }
	public boolean userDirty() { return dirtyUser != 0; }
	public void setUserDirty() { ++dirtyUser; if (dirtyUser > 2) dirtyUser = 2; }
	public void clearUserDirty() { if (dirtyUser > 0) --dirtyUser; }

	/**
	 * Bitwise OR of non-negative counters is nonzero exactly when at least one counter is nonzero.
	 */
	public boolean anyDirty() { return (dirtyAlarm
			| dirtyGoal
			| dirtyAlert
			| dirtyNap
			| dirtyCal
			| dirtyUser) != 0; }

	/**
	 * Each counter moves one step toward 2, so one call does not cancel a pending count already at
	 * 1.
	 */
	public void setAllDirty()
	{
		setAlarmDirty();
		setGoalDirty();
		setAlertDirty();
		setNapDirty();
		setCalDirty();
		setUserDirty();
	}

	// flags:
	public void setSyncDisabled() { flags |= FLAG_SYNC_DISABLED; }
	/**
	 * Clears only the sync-disabled bit. Other flag bits keep their state.
	 */
	public void setSyncEnabled() { flags &= ~FLAG_SYNC_DISABLED; }
	public boolean syncDisabled() { return(flags & FLAG_SYNC_DISABLED) != 0; }
	public boolean syncEnabled() { return(flags & FLAG_SYNC_DISABLED) == 0; }

	public void setVibrateOnLossOn() { flags |= FLAG_VIBRATE_ON_LOSS; }
	public void setVibrateOnLossOff() { flags &= ~FLAG_VIBRATE_ON_LOSS; }
	public boolean vibrateOnLoss() { return (flags & FLAG_VIBRATE_ON_LOSS) != 0; }

	public void setHideFromUserOn() { flags |= FLAG_HIDE_FROM_USER; }
	public void setHideFromUserOff() { flags &= ~FLAG_HIDE_FROM_USER; }
	public boolean hideFromUser() { return (flags & FLAG_HIDE_FROM_USER) != 0; }

	public void setDeleteAfterReset() { flags |= FLAG_DELETE_AFTER_RESET; }
	public void clearDeleteAfterReset() { flags &= ~FLAG_DELETE_AFTER_RESET; }
	public boolean deleteAfterReset() { return (flags & FLAG_DELETE_AFTER_RESET) != 0; }

	public int batteryPercent() { return batteryLevel.batteryPercent; }
	/**
	 * timestamp is widened to long before the offsets below are added.
	 */
	public long batteryPercentTimeUT() { return (long) batteryLevel.timestamp; }
	public long batteryPercentTimeSavedHLT() { return (long) batteryLevel.timestamp + batteryLevel.hostUtOffset; }
	public long batteryPercentTimeHLT() { return (long) batteryLevel.timestamp + Time.hostGmtOffset(); }
	public BatteryLevel batteryLevel() { return batteryLevel; }
	void setBatteryLevel(final BatteryLevel bl) { this.batteryLevel = bl; }

	public long dbid() { return id; }
	public long userId() { return userId; }
	public long locationId() { return locationId; }

	public SleepMeasurementSite sleepMeasurementSite() { return sleepMeasurementSite(true); }
	/**
	 * When the stored site is NOT_SET and recurse is true, the site comes from the owning user, or
	 * the default user when userId is 0. A missing user raises AssertionError. With recurse false
	 * the raw stored value, possibly NOT_SET, is returned.
	 */
	public SleepMeasurementSite sleepMeasurementSite(final boolean recurse)
	{
		SleepMeasurementSite site;
		if ((sleepMeasurementSite == SleepMeasurementSite.NOT_SET) && recurse)
		{
			final ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
			User user;

			if (userId != 0)
				user = asi.userStore().getUserById(userId);
			else
				user = asi.userStore().defaultUser();

			if (user == null)
				throw new AssertionError();

			site = user.sleepMeasurementSite();
		}
		else
			site = sleepMeasurementSite;

		return site;
	}

	public void setSleepMeasurementSite(final SleepMeasurementSite site) { setSleepMeasurementSite(site, false); }
	/**
	 * Without skipChecks, UNSUPPORTED is ignored, and so is any site for WIRED, MXAE, EMU_M7 and
	 * SERVER types. The call then leaves the old value silently.
	 */
	public void setSleepMeasurementSite(final SleepMeasurementSite site, final boolean skipChecks)
	{
			if (skipChecks || ((site != SleepMeasurementSite.UNSUPPORTED)
					&& (type != GenType.WIRED)
					&& (type != GenType.MXAE)
					&& (type != GenType.EMU_M7)
					&& (type != GenType.SERVER)))

				sleepMeasurementSite = site;
	}

	public void setAutoNameNumber(int n) { autoName = n; }
	public int autoNameNumber() { return autoName; }

	public void setProductionInfo(ProductionInfo prodInfo) {
		productionInfo = prodInfo;
	}
	public ProductionInfo productionInfo() {
		return productionInfo;
	}

	public void setPreferredTimeZoneIdList(final PreferredTimeZoneIdList timeZoneIdList) { this.timeZoneIdList = timeZoneIdList; }
	public PreferredTimeZoneIdList preferredTimeZoneIdList() { return preferredTimeZoneIdList(true); }
	/**
	 * An empty list stands for "not set": with recurse it falls back to the owning or default
	 * user's list, and a missing user raises AssertionError.
	 */
	public PreferredTimeZoneIdList preferredTimeZoneIdList(final boolean recurse)
	{
		PreferredTimeZoneIdList list;
		if ((timeZoneIdList.size() == 0) && recurse)
		{
			final ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
			User user;

			if (userId != 0)
				user = asi.userStore().getUserById(userId);
			else
				user = asi.userStore().defaultUser();

			if (user == null)
				throw new AssertionError();

			list = user.timezoneIdList();
		}
		else
			list = timeZoneIdList;

		return list;
	}

	public void setMaxPreferredTimezones(int n) { maxPreferredTimezones = n; }
	public int maxPreferredTimezones() { return maxPreferredTimezones; }

	public void setPreferredTimezonesEnabled(final TriState ts) { preferredTimezonesEnabled = ts; }
	/**
	 * A boolean always yields a set state, unlike resetPreferredTimezonesEnabled, which restores
	 * the unset default.
	 */
	public void setPreferredTimezonesEnabled(final boolean b) { preferredTimezonesEnabled = TriState.fromBool(b); }
	public void resetPreferredTimezonesEnabled() { preferredTimezonesEnabled = TriState.UNSET_FALSE; }

	public TriState preferredTimezonesEnabled() { return preferredTimezonesEnabled(true); }
	/**
	 * An unset state resolves from the owning or default user's boolean setting when recurse is
	 * true. A missing user raises AssertionError.
	 */
	public TriState preferredTimezonesEnabled(final boolean recurse)
	{
		TriState state;
		if (preferredTimezonesEnabled.notSet() && recurse)
		{
			final ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
			User user;

			if (userId != 0)
				user = asi.userStore().getUserById(userId);
			else
				user = asi.userStore().defaultUser();

			if (user == null)
				throw new AssertionError();

			state = TriState.fromBool(user.preferredTimezonesEnabled());
		}
		else
			state = preferredTimezonesEnabled;

		return state;
	}

	/**
	 * Marks the generator invalid, drops delete-after-reset, sets priority 0 and clears the
	 * auto-name. Example: "Band" becomes "Band-DELETED", and a null or empty name becomes
	 * "DELETED".
	 */
	public void setAsDeleted() {
		setInvalid();
		clearDeleteAfterReset();
		setPriority(0);
		setAutoNameNumber(0);
		if (name() != null && name().length() > 0)
			setName(name() + "-DELETED");
		else
			setName("DELETED");
	}

	/**
	 * Example: counters 1,0,2,0,0,1 give "A:1 G:0 L:2 N:0 C:0 U:1".
	 */
	public String dirtyString()
	{
		return "A:" + dirtyAlarm + " G:" + dirtyGoal + " L:" + dirtyAlert + " N:" + dirtyNap + " C:" + dirtyCal + " U:" + dirtyUser;
	}

	/**
	 * Shifts user priorities by 20000 into a non-negative range. Zero (unset) is first replaced by
	 * 20001, placing it below every system priority. Example: 5 gives 20005, and 0 gives 40001.
	 */
	public static int resolverPriorityFromUserPriority (int userPri)
	{
	  if (userPri == 0) userPri = LOWEST_SYSTEM_PRIORITY + 1;
	  return userPri + Math.abs(HIGHEST_SYSTEM_PRIORITY);
	}

	public GenDfuFlavor dfuFlavor() {
		return dfuFlavor;
	}

	/**
	 * Copies every field, including id, so the result is saved over rhs's row unless id is changed
	 * afterwards.
	 */
	public void assign(final Generator rhs)
	{
		id = rhs.id;
		userId = rhs.userId;
		locationId = rhs.locationId;
		blobId = rhs.blobId;
		type = rhs.type;
		channelType = rhs.channelType;
		dfuFlavor = rhs.dfuFlavor;
		identifier = rhs.identifier;
		name = rhs.name;
		lastUniqueRecIdReceived = rhs.lastUniqueRecIdReceived;
		lastUniqueServerRecIdReceived = rhs.lastUniqueServerRecIdReceived;
		storageUUID = rhs.storageUUID;
		userPriority = rhs.userPriority;
		location = rhs.location;
		userData = rhs.userData;
		// syncTimeRange, batteryLevel, location and userData are assigned by reference, so later
		// changes through either instance show up in both.
		syncTimeRange = rhs.syncTimeRange;
		platformId = rhs.platformId;
		protocolId = rhs.protocolId;
		// pduBits, nextDst and the time zone list get their own copies, unlike the shared
		// references above.
		pduBits = rhs.pduBits != null ? rhs.pduBits.clone() : null;
		createTime = rhs.createTime;
		autoName = rhs.autoName;
		invalid = rhs.invalid;
		firmwareVer = rhs.firmwareVer;
		flags = rhs.flags;
		sleepMeasurementSite = rhs.sleepMeasurementSite;
		uuidBle = rhs.uuidBle;
		bleMacAddress = rhs.bleMacAddress;
		wifiMacAddress = rhs.wifiMacAddress;
		batteryLevel = rhs.batteryLevel;
		dirtyAlarm = rhs.dirtyAlarm;
		dirtyGoal = rhs.dirtyGoal;
		dirtyUser = rhs.dirtyUser;
		dirtyAlert = rhs.dirtyAlert;
		dirtyNap = rhs.dirtyNap;
		dirtyCal = rhs.dirtyCal;
		nextDst = new NextDstChange(rhs.nextDst);
		// productionInfo keeps its own object and takes rhs's values through its assign.
		productionInfo.assign(rhs.productionInfo);

		timeZoneIdList = new PreferredTimeZoneIdList(rhs.timeZoneIdList);
		maxPreferredTimezones = rhs.maxPreferredTimezones;
		preferredTimezonesEnabled = rhs.preferredTimezonesEnabled;
	}

	void set_dfu_flavor(final GenDfuFlavor flavor) {
		this.dfuFlavor = flavor;
	}

	void setId(final long id) {
		this.id = id;
	}

	void setUserId(final long userId) {
		this.userId = userId;
	}

	void setLocationId(final long locationId) {
		this.locationId = locationId;
	}

	void setBlobId(final long blobId) {
		this.blobId = blobId;
	}

	String getTableName()
	{
		return "TGenerator";
	}

	ContentValues getContentValues()
	{
		return getContentValues(userId, locationId, blobId);
	}

	/**
	 * The override ids let a caller write this generator with other user, location or blob keys
	 * without changing the instance. Column names here are the table's own names, not the _G
	 * aliases the Cursor constructor reads.
	 */
	ContentValues getContentValues(final long overrideUserId, final long overrideLocId, final long overrideBlobId)
	{
		final ContentValues cv = new ContentValues();

		cv.put("_userId", overrideUserId);
		cv.put("_locationId", overrideLocId);
		cv.put("_blobId", overrideBlobId);
		cv.put("szIdentifier", identifier);
		// Zero means a custom name and is stored as NULL. Any other number is stored as is.
		if (autoName == 0)
			cv.putNull("nAutoName");
		else
			cv.put("nAutoName", autoName);
		cv.put("szGeneratorName", name);
		cv.put("nLastUniqueRecordIdReceived", lastUniqueRecIdReceived);
		cv.put("nLastUniqueServerRecordIdReceived", lastUniqueServerRecIdReceived);
		cv.put("bInvalid", invalid ? 1 : 0);
		cv.put("nStorageUUID", storageUUID);
		cv.put("nUserPriority", userPriority);
		cv.put("eType", type.value());
		cv.put("tLastSyncTime", lastSyncTimeUT());
		cv.put("tLastSuccessfulSyncTime", lastSuccessfulSync);
		cv.put("nPlatformId", platformId);
		cv.put("nProtocolId", protocolId);
		cv.put("blobPduBits", pduBits);
		cv.put("tCreateTime", createTime());
		cv.put("nFlags", flags);
		cv.put("eSleepMeasurementSite", sleepMeasurementSite.value());
		cv.put("szUuidBle", uuidBle);
		cv.put("tLastSyncOldest", lastSyncTimeOldestUT());
		cv.put("tLastSyncNewest", lastSyncTimeNewestUT());
		cv.put("nHostGmtOffsetLastSync", syncTimeRange.hostGmtOffsetLastSync);
		cv.put("nGmtOffsetOldest", syncTimeRange.gmtOffsetOldest);
		cv.put("nGmtOffsetNewest", syncTimeRange.gmtOffsetNewest);
		cv.put("nBatteryLevel", batteryPercent());
		cv.put("tBatteryLevel", batteryPercentTimeUT());
		cv.put("nHostGmtOffsetBatteryLevel", batteryLevel.hostUtOffset);
		cv.put("szFirmwareVer", firmwareVersion());
		cv.put("nDirtyAlarm", dirtyAlarm);
		cv.put("nDirtyGoal", dirtyGoal);
		cv.put("nDirtyAlert", dirtyAlert);
		cv.put("nDirtyNap", dirtyNap);
		cv.put("nDirtyCal", dirtyCal);
		cv.put("nDirtySleepStopStepThreshold", dirtyUser);
		cv.put("eDfuFlavor", dfuFlavor.value());
		cv.put("eChannelType", channelType.value());
		// The next DST change is stored in the ...LastSent columns, which the Cursor constructor
		// reads back as nNextDstEpoch_G, nNextDstOfs_G and nNextDstFlag_G.
		cv.put("nNextDstLastEpochSent", nextDst.tEpoch);
		cv.put("nNextDstLastOffsetSent", nextDst.gmtOffset);
		cv.put("nNextDstLastDstFlagSent", nextDst.willBeDst ? 1 : 0);
		cv.put("nProdYear", productionInfo.year());
		cv.put("nProdMonth", productionInfo.month());
		cv.put("nProdDay", productionInfo.day());
		cv.put("nProdConfig", productionInfo.brandId());
		cv.put("nProdHardwareRev", productionInfo.hardwareRevision());
		cv.put("nProdTestInfo", productionInfo.testInfo());
		cv.put("nProdOtherInfo", productionInfo.modelId());
		cv.put("szPreferredTimezoneList", timeZoneIdList.toString());
		cv.put("nMaxPreferredTimezones", maxPreferredTimezones);
		// The TriState is stored as its integer value, which TriState.fromValue restores when the
		// row is read.
		cv.put("bPreferredTimezonesEnabled", preferredTimezonesEnabled.value());
		cv.put("szBleMacAddress", bleMacAddress);
		cv.put("szWifiMacAddress", wifiMacAddress);

		return cv;
	}

	String getWhereString()
	{
		return "_id=?";
	}

	/**
	 * Pairs with getWhereString to target this generator's own row. A zero id matches no row.
	 */
	String[] getWhereArgs()
	{
		return new String[] { String.valueOf(id) };
	}

    /**
     * Return the shared static collections themselves, so callers see whatever static_initializer
     * has added.
     */
    static ArrayList<String> db_columns_() { return s_cols; }
    static HashMap<String,String> db_join_map_() { return s_join; }

	/**
	 * Appends to the shared lists, so the Cursor constructor can only find its _G columns after
	 * this has run. A second call would add every entry again.
	 */
	static void static_initializer()
	{
		s_cols.add("TGenerator._id AS _id_G");
		s_cols.add("TGenerator._userId AS _userId_G");
		s_cols.add("TGenerator._locationId AS _locationId_G");
		s_cols.add("TGenerator._blobId AS _blobId_G");
		s_cols.add("TGenerator.eType AS eType_G");
		s_cols.add("TGenerator.eChannelType AS eChannelType_G");
		s_cols.add("TGenerator.bInvalid AS bInvalid_G");
		s_cols.add("TGenerator.nAutoName AS nAutoName_G");
		s_cols.add("TGenerator.tCreateTime AS tCreate_G");
		s_cols.add("TGenerator.szIdentifier AS szIdentifier_G");
		s_cols.add("TGenerator.szGeneratorName AS szGeneratorName_G");
		s_cols.add("TGenerator.nLastUniqueRecordIdReceived AS nLastUniqueRecordIdReceived_G");
		s_cols.add("TGenerator.nLastUniqueServerRecordIdReceived AS nLastUniqueServerRecordIdReceived_G");
		s_cols.add("TGenerator.nUserPriority AS nUserPriority_G");
		s_cols.add("TGenerator.szFirmwareVer AS szFirmwareVer_G");
		s_cols.add("TGenerator.szUuidBle AS szUuidBle_G");
		s_cols.add("TGenerator.tLastSyncTime AS tLastSyncTime_G");
		s_cols.add("TGenerator.tLastSuccessfulSyncTime AS tLastSuccessfulSyncTime_G");
		s_cols.add("TGenerator.tLastSyncOldest AS tLastSyncOldest_G");
		s_cols.add("TGenerator.tLastSyncNewest AS tLastSyncNewest_G");
		s_cols.add("TGenerator.nHostGmtOffsetLastSync AS nHostGmtOffsetLastSync_G");
		s_cols.add("TGenerator.nGmtOffsetOldest AS nGmtOffsetOldest_G");
		s_cols.add("TGenerator.nGmtOffsetNewest AS nGmtOffsetNewest_G");
		s_cols.add("TGenerator.nFlags AS nFlags_G");
		s_cols.add("TGenerator.eSleepMeasurementSite AS msite_G");
		s_cols.add("TGenerator.nPlatformId AS nPlatformId_G");
		s_cols.add("TGenerator.nStorageUUID AS nStorageUUID_G");
		s_cols.add("TGenerator.nBatteryLevel AS nBatteryLevel_G");
		s_cols.add("TGenerator.tBatteryLevel AS tBatteryLevel_G");
		s_cols.add("TGenerator.nHostGmtOffsetBatteryLevel AS nHostGmtOffsetBatteryLevel_G");
		s_cols.add("TGenerator.nDirtyAlarm AS nDirtyAlarm_G");
		s_cols.add("TGenerator.nDirtyGoal AS nDirtyGoal_G");
		s_cols.add("TGenerator.nDirtyAlert AS nDirtyAlert_G");
		s_cols.add("TGenerator.nDirtyNap AS nDirtyNap_G");
		s_cols.add("TGenerator.nDirtyCal AS nDirtyCal_G");
		s_cols.add("TGenerator.nDirtySleepStopStepThreshold AS nDirtySleepStopStepThreshold_G");
		s_cols.add("TGenerator.nProtocolId AS nProto_G");
		s_cols.add("TGenerator.blobPduBits AS blobPduBits_G");
		s_cols.add("TGenerator.eDfuFlavor AS eDfuFlavor_G");
		s_cols.add("TGenerator.nNextDstLastEpochSent   AS nNextDstEpoch_G");
        s_cols.add("TGenerator.nNextDstLastOffsetSent  AS nNextDstOfs_G"  );
        s_cols.add("TGenerator.nNextDstLastDstFlagSent AS nNextDstFlag_G" );
        s_cols.add("TGenerator.nProdYear as nProdYear_G");
        s_cols.add("TGenerator.nProdMonth as nProdMonth_G");
        s_cols.add("TGenerator.nProdDay as nProdDay_G");
        s_cols.add("TGenerator.nProdConfig as nProdConfig_G");
        s_cols.add("TGenerator.nProdHardwareRev as nProdHardwareRev_G");
        s_cols.add("TGenerator.nProdOtherInfo as nProdOtherInfo_G");
        s_cols.add("TGenerator.nProdTestInfo as nProdTestInfo_G");
        s_cols.add("TGenerator.szPreferredTimezoneList as szTimezoneList_G");
        s_cols.add("TGenerator.nMaxPreferredTimezones as nMaxPreferredTimezones_G");
        s_cols.add("TGenerator.bPreferredTimezonesEnabled as bPreferredTimezonesEnabled_G");
        
        s_cols.add("TGenerator.szBleMacAddress as szBleMacAddress_G");
        s_cols.add("TGenerator.szWifiMacAddress as szWifiMacAddress_G");
        
		// These columns come from the joined tables. Their rows are attached through the join
		// conditions in s_join below.
		s_cols.add("TLocation.nLat AS nLat_G");
		s_cols.add("TLocation.nLon AS nLon_G");
		s_cols.add("TLocation.nAlt AS nAlt_G");
		s_cols.add("TLocation.tTimestamp AS tLoc_G");
		s_cols.add("TBlob.blob AS blob_G");

		// Keys are the joined table names and values their ON conditions, linking TGenerator's
		// _locationId and _blobId to those tables' _id.
		s_join.put("TLocation", "TGenerator._locationId=TLocation._id");
		s_join.put("TBlob", "TGenerator._blobId=TBlob._id");
	}
}
