package com.telnonex.bandito.db;

import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABChargeInfo;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABErrorLogEvent;
import com.telnonex.activeband.ABHardwareStats;
import com.telnonex.activeband.ABMarkerTime;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.BatteryChargeRecord;
import com.telnonex.activitystorage.BatteryInfo;
import com.telnonex.activitystorage.DeviceHardwareStats;
import com.telnonex.activitystorage.GenChannelType;
import com.telnonex.activitystorage.GenDfuFlavor;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.SleepMeasurementSite;
import com.telnonex.activitystorage.Slot;
import com.telnonex.activitystorage.SlotCursor;
import com.telnonex.activitystorage.SlotLog;
import com.telnonex.activitystorage.SlotType;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.bandito.ABUtils;
import com.telnonex.firmware.ABFirmware;
import com.telnonex.firmware.ABFirmwareHelper;
import com.telnonex.firmware.ABFirmwarePackage;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ProtoPDUCheck;

import java.util.ArrayList;

/**
 A class that represents a physical ActiveBand device that has an affinity
 with this account.
 */
public class ABDeviceImpl implements ABDevice {

	private static final Logger log = Logger.getLogger(ABDeviceImpl.class);

	ABBandEventListener listener;
	/**
	 * Most getters and setters read or write this record in memory. Only the sleep measurement
	 * site methods persist it, through upsertGenerator.
	 */
	Generator _rec;
	final ABDatabaseImpl _database;

	/**
	 * Package-private so that callers go through createWithGenerator, which picks the BLE subclass
	 * instead.
	 */
	ABDeviceImpl(Generator rec, ABDatabaseImpl database) {
		_rec = rec;
		_database = database;
	}

	/**
	 * Returns the <tt>listener</tt> associated with this device.
	 *
	 * @return {@link ABBandEventListener}
	 */
	public ABBandEventListener listener() {
		return listener;
	}

	/**
	 * Sets a listener for a device.
	 *
	 * @param listener
	 * 	  {@link ABBandEventListener} for the device.
	 */
	public void setListener(ABBandEventListener listener) {
		this.listener = listener;
	}


	/**
	 * Get the user assigned name for this device.
	 *
	 * @return The user assigned name for this device.
	 */
	public String userName() {
		return _rec.name();
	}

	/**
	 * Get the priority of the device for the account.
	 *
	 * @return The device priority.
	 */
	public int userPriority() {
		return _rec.priority();
	}

	/**
	 * Sets the user assigned name.
	 *
	 * @param name
	 *	A user assigned name for the device.
	 */
	public void setUserName(String name) {
		_rec.setName(name);
	}

	/**
	 * Sets the device priority for this user.
	 *
	 * @param priority
	 *	The device priority.
	 */
	public void setUserPriority(int priority) {
		_rec.setPriority(priority);
	}

	/**
	 Return the serial number for the band.

	 @return The serial number.
	 */
	public String serialNumber() {
		return _rec.identifier();
	}

	/**
	 Return the firmware version for the band.

	 @return The firmware version.
	 */
	public String firmwareVersion() {
		return _rec.firmwareVersion();
	}

	/**
	 Get the body location of the device.

	 @return A {@link ABDefs.ABLocation} that identifies the body location of the device.
	 */
	public ABDefs.ABLocation location() {
		return ABUtils.makeABLocationFromActivityLocation(_rec.location());
	}

	/**
	 Get the type of the device.

	 @return A {@link ABDefs.ABDeviceType} that identifies the device type.
	 */
	public ABDefs.ABDeviceType type() {
		return ABDefs.ABDeviceType.fromValue(_rec.type().value());
	}

	/**
	 Get the hardware version of the device.

	 @return internal hardware build number.
	 */
	public int hardwareVersion() {
		return _rec.hwPlatformId();
	};

	/**
	 * Fetches custom user data stored for this device.
	 * @return the custom user data in byte buffer. Can be interpreted in any desired way by the user.
	 */
	@Override
	public byte[] userData() {
		return _rec.userData();
	}

	/**
	 * Stores custom user data for this device. Can be read back with the method
	 * userData().
	 * @param data the data in byte buffer. Can be interpreted in any desired way by the user.
	 */
	@Override
	public void setUserData(byte[] data) {
		_rec.setUserData(data);
	}

	/**
	 * Get the start time for the most recent sync operation. This may not
	 * have synced any data from the device.
	 *
	 * @return Date in seconds time UT since 1970.
	 */
	public int lastSyncTime() {
		// The record holds a wider time value. Casting to int keeps seconds since 1970 only while
		// they fit in 32 bits.
		return (int) _rec.lastSyncTimeUT();
	}

	public int lastSuccessfulSyncTime() {
		return (int) _rec.lastSuccessfulSyncTime();
	}

	/**
	 * Get the host time zone at the time of the most recent sync operation.
	 * This may not have synced any data from the device.
	 *
	 * @return the host time zone on last sync.
	 */
	public int lastSyncHostTimeZone() {
		return _rec.syncTimeRange().hostGmtOffsetLastSync;
	}

	/**
	 * Get the start time for oldest data synced in the most recent sync
	 * operation.
	 *
	 * @return Date in seconds time UT since 1970.
	 */
	public int lastSyncOldestRecTime() {
		return (int) _rec.lastSyncTimeOldestUT();
	}

	/**
	 * Get the band time zone for oldest data synced in the most recent sync
	 * operation.
	 *
	 * @return the band time zone for oldest synced data.
	 */
	public int lastSyncOldestRecTimeZone() {
		return _rec.syncTimeRange().gmtOffsetOldest;
	}

	/**
	 * Get the start time for newest data synced in the most recent sync
	 * operation.
	 *
	 * @return Date in seconds time UT since 1970.
	 */
	public int lastSyncNewestRecTime() {
		return (int) _rec.lastSyncTimeNewestUT();
	}

	/**
	 * Get the band time zone for newest data synced in the most recent sync
	 * operation.
	 *
	 * @return the band time zone for newest synced data.
	 */
	public int lastSyncNewestRecTimeZone() {
		return _rec.syncTimeRange().gmtOffsetNewest;
	}


	/**
	 * Get the band's battery level as last reported.
	 *
	 * @return the percentage of the band's battery life as last reported.
	 */
	public int batteryLevelPercent() {
		return _rec.batteryPercent();
	}

	/**
	 * Get the time when the last observed battery level value was received.
	 *
	 * @return Date in seconds time UT since 1970.
	 */
	public int batteryLevelTime() {
		return (int) _rec.batteryPercentTimeUT();
	}

	/**
	 * Get the host time zone for the newest battery level percentage.
	 *
	 * @return the host time zone offset
	 */
	public int batteryLevelHostTimeZone() {
		return _rec.batteryLevel().hostUtOffset;
	}

	/**
	 * Get the site at which sleep measurements are collected.
	 *
	 * @return the current sleep measurement site setting.
	 */
	public ABDefs.ABSleepMeasurementSite sleepMeasurementSite() {
		return ABDefs.ABSleepMeasurementSite.fromValue(_rec.sleepMeasurementSite().value());
	}

	/**
	 * Set the site at which sleep measurements are collected.
	 *
	 * @param msite The site to specify at which measurements will be taken currently, and moving forward.
	 *
	 * @return ABResult.OK if the setting was successfully made to the database. Note that this does not
	 *              mean that it has been synchronized to the band.
	 */
	public ABDefs.ABResult setSleepMeasurementSite(ABDefs.ABSleepMeasurementSite msite) {
		// UNSUPPORTED is rejected before the record is touched, so neither the record nor the
		// database is changed.
		if (msite == ABDefs.ABSleepMeasurementSite.UNSUPPORTED)
			return ABDefs.ABResult.PARAM_ERR;
		else if (!_rec.ok()) {
			return ABDefs.ABResult.GENERAL_ERROR;
		} else {
			SleepMeasurementSite site = SleepMeasurementSite.fromValue(msite.value());
			// The site is set on the in-memory record before the write. If upsertGenerator returns
			// 0, the record keeps the new site even though DB_ERROR is returned.
			_rec.setSleepMeasurementSite(site);
			ActivityStoreInternal asi = _database.astore();
			// A return of 0 from upsertGenerator is treated as a failed write. Success only means
			// the database holds the value; the band may still be unsynced.
			if (asi.genStore().upsertGenerator(_rec) == 0) {
				log.error("Attempt to write updated sleepMeasurementSite failed");
				return ABDefs.ABResult.DB_ERROR;
			} else {
				return ABDefs.ABResult.OK;
			}
		}
	}

	/**
	 * Set the site at which sleep measurements are collected to NOT_SET.
	 *
	 * @return ABResult.OK if the setting was successfully made to the database. Note that this does not
	 *              mean that it has been synchronized to the band.
	 */
	public ABDefs.ABResult resetSleepMeasurementSite() {
		if (!_rec.ok()) {
			return ABDefs.ABResult.GENERAL_ERROR;
		} else {
			// Same persistence rule as setSleepMeasurementSite, but the UNSUPPORTED check is
			// skipped because NOT_SET is always a valid value.
			_rec.setSleepMeasurementSite(SleepMeasurementSite.NOT_SET);
			ActivityStoreInternal asi = _database.astore();
			if (asi.genStore().upsertGenerator(_rec) == 0) {
				log.error("Attempt to write updated sleepMeasurementSite failed");
				return ABDefs.ABResult.DB_ERROR;
			} else {
				return ABDefs.ABResult.OK;
			}
		}
	}

	/**
	 * Return diagnostic information for the band and lifecycle.
	 *
	 * @return object containing diagnostic information.
	 */
	public ABDiagnostics diagnostics() {
		// Diagnostics come from the shared synchronizer, not from this device's record.
		return ABSynchronizer.getSynchronizer().diagnostics();
	}

	/**
	 * Gets the hardware battery info records for the requested time range.
	 *
	 * @param startTime Date in seconds time UT since 1970 for start of time range.
	 * @param endTime Date in seconds time UT since 1970 for end of time range.
	 *
	 * @return The battery events.
	 */
	public ABBatteryInfo[] batteryHistoryFromDate(int startTime, int endTime) {
		ActivityStoreInternal pDB = _database.astore();
		BatteryInfo records[] = pDB.getBatteryInfo(_rec.dbid(), startTime, endTime);
		ABBatteryInfo rc[];
		// A null result from the store becomes an empty array, so callers never get null.
		if (records == null)
			rc = new ABBatteryInfo[0];
		else {
			rc = new ABBatteryInfo[records.length];
			for (int inx = 0; inx < records.length; inx++) {
				BatteryInfo rec = records[inx];
				ABBatteryInfo destRec = new ABBatteryInfo();
				// Timestamps are narrowed to int seconds, in the same way as the other time
				// getters.
				destRec.date = (int) rec.timestamp;
				destRec.percentCharge = rec.percentCharge;
				destRec.voltage = rec.voltage;
				rc[inx] = destRec;
			}
		}
		return rc;
	}


	/**
	 * Gets the hardware charge info records for the requested time range.
	 *
	 * @param startTime Date in seconds time UT since 1970 for start of time range.
	 * @param endTime Date in seconds time UT since 1970 for end of time range.
	 *
	 * @return The battery charge events.
	 */
	public ABChargeInfo[] chargeHistoryFromDate(int startTime, int endTime) {
		ActivityStoreInternal pDB = _database.astore();
		BatteryChargeRecord records[] = pDB.getChargeInfo(_rec.dbid(), startTime, endTime);
		ABChargeInfo rc[];
		// Null from the store maps to an empty array, as in batteryHistoryFromDate.
		if (records == null)
			rc = new ABChargeInfo[0];
		else {
			rc = new ABChargeInfo[records.length];
			for (int inx = 0; inx < records.length; inx++) {
				BatteryChargeRecord rec = records[inx];
				ABChargeInfo destRec = new ABChargeInfo();
				destRec.date = (int) rec.date;
				destRec.isCharging = rec.isCharging;
				rc[inx] = destRec;
			}
		}
		return rc;
	}

	/**
	 * Hardware statistics records for the requested time range.
	 */
	@Override
	public ABHardwareStats[] hardwareStatisticsFromDate(int startTime, int endTime) {
		ActivityStoreInternal asi = _database.astore();
		DeviceHardwareStats stats[] = asi.getDeviceHardwareStats( _rec.dbid(), startTime, endTime );

		// Unlike the battery and charge histories, this method has no null check. It relies on
		// getDeviceHardwareStats returning an array.
		int nRet = stats.length;
		ABHardwareStats ret[] = new ABHardwareStats[nRet];

		for (int i=0;  i<nRet; i++)
		{
			ABHardwareStats dst;
			dst = new ABHardwareStats();
			DeviceHardwareStats src;
			src = stats[i];
			dst.timestamp		= src.timestamp;
			dst.gmtOffset		= src.gmtOffset;
			dst.vibratorOnSecs	= src.vibratorOnSecs;
			dst.ledOnSecs		= src.ledOnSecs;
			ret[i] = dst;
		}

		return ret;
	}

	/**
	Get the UT time of instances of a marker.

	@param marker Marker to be found.
	@param startTime Date in seconds time UT since 1970 for start of time range.
	@param endTime Date in seconds time UT since 1970 for end of time range.

	@return Array of dates, in UT seconds (one per marker).
	*/
	public int[] getTimesOfMarker(ABDefs.ABMarker marker, int startTime, int endTime) {
		return _database.getTimesOfMarker(marker, startTime, endTime, _rec.dbid());
	}

	/**
	 * Returns the error log events in the time range, skipping software boot reason codes.
	 * Each event has a timestamp showing the time of the error.
	 */
	@Override
	public ArrayList<ABErrorLogEvent> getErrorLogEventsFromTime(int startTime,	int endTime) {
		ActivityStoreInternal asi = _database.astore();
		ArrayList<ABErrorLogEvent> ret = new ArrayList<ABErrorLogEvent>();
		ArrayList<SlotType> slotTypes = new ArrayList<SlotType>();
		slotTypes.add(SlotType.LOG);
		// Only LOG slots for this device's dbid within the time range are requested. The cursor
		// must be closed once iteration ends.
		SlotCursor cursor = asi.slotStore().getSlots(slotTypes, startTime, endTime, false, true, _rec.dbid() );
		for (;;)
		{
			Slot slot;
			if (! cursor.moveToNext())
				break;
			slot = cursor.slot();
			// A null slot ends the loop as well as the end of the cursor. Any entries after it are
			// not read.
			if (slot == null)
				break;
			// The cast relies on the query asking only for SlotType.LOG.
			SlotLog slotLog = (SlotLog)slot;
			int code = slotLog.logCode();
			ABDefs.ABBandFaultCode enumCode = ABDefs.ABBandFaultCode.fromValue( code );
			// Software brown-out boot codes are skipped, so they never show up as error events.
			if ((enumCode  == ABDefs.ABBandFaultCode.BOOT_REASON_CODE_SOFTWARE_BOR) ||
					(enumCode == ABDefs.ABBandFaultCode.BOOT_REASON_CODE_SW_SLEEP_WAKEUP_BOR))
			{
				continue;
			}
			ABErrorLogEvent event = new ABErrorLogEvent();
			event.timestamp = (int)slotLog.getTimestamp();
			event.code = enumCode;
			ret.add( event );
		}
		// The cursor is closed only on the normal path. An exception inside the loop leaves it
		// open.
		cursor.close();
		return ret;
	}

	/**
	 Limits how many days into the past data is fetched from the device.

	 @param numDays The number of days of data to fetch.
	 */
	public ABDefs.ABResult limitSyncDataToDaysPast(int numDays) {
		return ABSynchronizer.getSynchronizer().limitSyncDataToDaysPast(numDays);
	}

	/**
	 For doing a quick check on whether an MXUPackage is compatible with this
	 ABDevice.

	 @param mxu The mxu package byte contents.
	 @return ABResult.OK if the firmware can be loaded into the device.
	 ABResult.PARAM_ERR if the content is NULL.
	 ABResult.DB_ERROR if the device record is not available.
	 ABResult.HW_VER_DIFFER if the hw version in the package differs from the actual.
	 ABResult.UNSUPPORTED_DEVICE if the device does not support the firmware update.
	 */
	public ABDefs.ABResult quickCheckMxuPackage(byte mxu[]) {
		return quickCheckMxuPackage(mxu, null);
	}

	/**
	 For doing a quick check on whether an MXUPackage is compatible with this
	 ABDevice.

	 @param mxu The mxu package byte contents.
	 @param outFirmwareVersion The package firmware version will be stored in string[0].
	 @return ABResult.OK if the firmware can be loaded into the device.
	 ABResult.PARAM_ERR if the content is NULL.
	 ABResult.DB_ERROR if the device record is not available.
	 ABResult.HW_VER_DIFFER if the hw version in the package differs from the actual.
	 ABResult.UNSUPPORTED_DEVICE if the device does not support the firmware update.
	 */
	public ABDefs.ABResult quickCheckMxuPackage(byte mxu[], String [] outFirmwareVersion) {
		ABFirmwarePackage pkg = new ABFirmwarePackage();
		ABFirmwareHelper helper = new ABFirmwareHelper();
		ABError rc = null;
		// A null package gives PARAM_ERR without any parsing. Every failure is mapped to an
		// ABResult at the end.
		if (mxu == null) {
			rc = ABError.PARAM_ERR;
		} else {
			rc = helper.mxuRamToPackage(mxu, pkg);
			if (rc == ABError.NOERR) {
				Generator gen = _rec;
				// DB_ERROR means no usable device record. The hardware platform id must equal the
				// package's HW_VER before the DFU flavor is looked at.
				if (gen == null || !gen.ok())
					rc = ABError.DB_ERROR;
				else {
					ABFirmware fw = pkg.getApplication();
					if (gen.hwPlatformId() != fw.getNumericValueForKey("HW_VER"))
						rc = ABError.HW_VER_DIFFER;
					else {
						// make sure we can support the stated situation(s)
						GenDfuFlavor flavor = gen.dfuFlavor();
						// UNDEFINED and UNSUPPORTED flavors can never take an update. For
						// download-and-activate, a nonzero protocol must also pass the
						// over-the-air store-and-burn PDU check. A protocol of 0 skips that check.
						if ((flavor == GenDfuFlavor.UNDEFINED) || (flavor == GenDfuFlavor.UNSUPPORTED))
							rc = ABError.UNSUPPORTED_DEVICE;
						else if (( flavor == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) &&
							(gen.protocol() != 0) && !new ProtoPDUCheck(gen.protocol(), gen.pduBits()).storeAndBurnOverTheAirDFU())
							rc = ABError.UNSUPPORTED_DEVICE;
						else
							rc = ABError.NOERR;
					}
				}
				// The version is reported whenever parsing succeeded, even if the compatibility
				// check failed. The meta file version is preferred, with the application's APP_VER
				// as the fallback.
				if (outFirmwareVersion != null && outFirmwareVersion.length > 0) {
					if (pkg.getMetaFile() != null) {
						outFirmwareVersion[0] = pkg.getMetaFile().firmwareVersion();
					} else {
						outFirmwareVersion[0] = pkg.getApplication().getStringValueForKey("APP_VER");
					}
				}
			}
		}
		return ABDefs.ABResult.getResultForError(rc) ;
	}

	/**
	 Updates the device firmware with the given package.

	 @param mxu The mxu package byte contents.
	 @return The result of the update request.
	 */
	public ABDefs.ABResult updateDeviceWithMxuPackage(byte mxu[]) {
		return ABSynchronizer.getSynchronizer().updateDeviceWithMxuPackage(mxu);
	}

	/**
	 @return True if the band supports Download and Activate.
	 */
	public boolean supportsDownloadAndActivate() {
		Generator gen = _rec;
		// This is false when the record is missing or not ok, not only when the flavor differs.
		return ((gen != null) && gen.ok() && (gen.dfuFlavor() == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE));
	}

	/**
	 Reset the band and delete the device, blocking until done.

	 @return The result of the reset.
	 */
	public ABDefs.ABResult resetBandDeleteDevice() {
		// Passing true asks the synchronizer to delete the device as well. The call blocks until
		// the reset completes.
		return ABSynchronizer.getSynchronizer().resetBandAndBlockUntilDone(true);
	}

	/**
	 Reset the band; same as resetBandDeleteDevice.

	 @return The result of the reset.
	 */
	public ABDefs.ABResult resetBand() {
		return resetBandDeleteDevice();
	}

	/**
	 Returns the instances of the given markers in the time range.

	 @param markers Array of markers to be found.
	 @param startTime Date in seconds time UT since 1970 for start of time range.
	 @param endTime Date in seconds time UT since 1970 for end of time range.
	 @return The marker events, each with a marker and its time.
	 */
	public ABMarkerTime[] getMarkersWithTime(ABDefs.ABMarker[] markers, int startTime, int endTime) {
		return _database.getMarkersWithTime(markers, startTime, endTime, _rec.dbid());
	}

	/**
	 * Returns the Brand Identifier for the device
	 */
	public int brandId() {
		return _rec.productionInfo().brandId();
	}

	/**
	 * Returns the Model Identifier for the device
	 */

	public int modelId() {
		return _rec.productionInfo().modelId();
	}

	/**
	 * True if device has unsynced information.
	 */
	public boolean needsSync() {
		// A device needs sync if any field is dirty or the next DST change is dirty.
		return (_rec.anyDirty() || _rec.nextDstChangeDirty());
	}

	// ----non-api------------------------------------

	public Generator asGenerator() {
		return _rec;
	}

	// BLE devices get the wireless implementation
	public static ABDevice createWithGenerator(Generator rec, ABDatabaseImpl database) {
		// BLE records get ABWirelessDeviceImpl, built without the database reference. All other
		// records get this class.
		return (rec.syncChannelType() == GenChannelType.BLE)?
				ABWirelessDeviceImpl.createWithGenerator(rec)
				: new ABDeviceImpl(rec, database);

	}
}
