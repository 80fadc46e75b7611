/*
 * Pushes the app's stored user and device settings to a band and pulls recorded data back, sitting
 * between the activity store (asi) and the band link (services). Most send methods share one
 * pattern: take an optional HowTo or build a default, give it this instance's timeout scaler, read
 * the default user or a Generator, turn the values into a band config or register write, and raise
 * any non-NOERR result as an ABException, with NAK tolerated in some. getRecords is the stateful
 * path: it stores an ABDatabaseInserter, listener and blob in fields, then passes this object to
 * services as the ABServicesListener, so notifyRecord, startReqRecords and hereComeRecords route
 * each callback into that inserter while records arrive. Changes to a Generator, such as dirty
 * flags, the next DST change, calibration state and deletion after reset, are written back with
 * upsertGenerator, where a count of zero or less counts as a database error.
 */
package com.telnonex.synchromesh;

import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Alert;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.GenChannelType;
import com.telnonex.activitystorage.GenStore;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.Goal;
import com.telnonex.activitystorage.Nap;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingCursor;
import com.telnonex.activitystorage.SleepMeasurementSite;
import com.telnonex.activitystorage.SmartAlarmList;
import com.telnonex.activitystorage.SyncTimeRange;
import com.telnonex.activitystorage.TZInfoVector;
import com.telnonex.activitystorage.Time;
import com.telnonex.activitystorage.TimeZoneInfo;
import com.telnonex.activitystorage.User;
import com.telnonex.activitystorage.ZoneHome;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.InOutParam;
import com.telnonex.support.lang.OutParam;
import android.util.Pair;
import com.telnonex.types.RestoreTodayData;
import com.telnonex.types.TimeZoneConfig;
import com.telnonex.types.band.NextDstChange;
import com.telnonex.types.band.records.ABRecord;

import java.util.ArrayList;

/** Wraps ABServices calls used when syncing a band.
 * Some wrap a single ABServices call, others combine several
 * ABServices calls with data from the activity store.
 */
public class KitchenSync implements ABServicesListener {

	private static final Logger log = Logger.getLogger(KitchenSync.class);
	private final ActivityStoreInternal asi;
	private final ABServices services;
	private final ActivityLocation loc;
	/**
	 * Set by getRecords before the transfer starts and read by the listener callbacks below; set
	 * back to null only after a successful transfer.
	 */
	private ABDatabaseInserter inserter;
	/**
	 * Receives cooked records, the final sync time range and firmware download progress; set by
	 * getRecords.
	 */
	private KitchenSyncListener listener;
	/**
	 * Opaque value handed back unchanged with each listener notification.
	 */
	private Object callbackBlob;
	/**
	 * Multiplier given to each HowTo through setTimeoutScaler in most methods; starts at 1.0 and
	 * changes only through setTimeoutScaler.
	 */
	private double scaler;

	public KitchenSync(ActivityStoreInternal asi, ABServices services, ActivityLocation loc) {
		this.asi = asi;
		this.services = services;
		this.loc = loc;
		scaler = 1.0;
    }

	/** Tests if the application is the same one that last synced a given band.
	 * This is done by a hash of the default user's UUID stored on the band.
	 * If the hash differs from what the app knows, the band is promiscuous,
	 * all data in the band's generator is set dirty and the app's hash
	 * is written to the band.
	 * 
	 * @param gen a valid generator instance
	 * @throws ABException
	 */
	void checkPromiscuity(Generator gen, ABServices.HowTo... optHt)
			throws ABException {
		// The caller may pass one HowTo; otherwise a default one is made. Either way it receives
		// this instance's scaler, so a caller-supplied HowTo is changed in place. The same pattern
		// opens most methods below.
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		final User user = asi.userStore().defaultUser();
		if (user == null) {
			throw new ABException(ABError.DB_ERROR);
		}

		// Masking keeps the low 16 bits so the value can be compared with getSyncStateReg, which
		// masks the register the same way. Example: a hashCode of 0x1234ABCD gives 0xABCD, and a
		// negative hashCode such as -1 gives 0xFFFF, never a negative number.
		final int myHash = user.uuid().hashCode() & 0x0000ffff; // need only
		// share the 16
		// least
		// significant
		// bits with the
		// band
		final int deviceHash = getSyncStateReg(ht);

		final boolean bPromisc = (myHash != deviceHash);
		if (bPromisc) {

			log.info(
					"Promiscuity check: Device has been UNFAITHFUL (me != them -> 0x%x != 0x%x)",
					myHash, deviceHash);

			// Set everything dirty
			gen.setAllDirty();

			// The dirty flags are saved before the new hash goes to the band. If this write fails,
			// the method throws with the band's old hash intact, so the next check still finds a
			// mismatch and marks everything dirty again.
			final long nUpdated = asi.genStore().upsertGenerator(gen);
			if (nUpdated <= 0) {
				throw new ABException(ABError.DB_ERROR);
			}

			log.info("Everything set dirty: %s", gen.dirtyString());

			// Update promiscuity hash on device
			setSyncStateReg(myHash, ht);
			log.info("Updated hash saved on device");
		} else {
			// I'm true to this band.
			log.info(
					"Promiscuity check: Device has been faithful (me == them -> 0x%x == 0x%x)",
					myHash, deviceHash);
		}
	}

	public void sendLocation(ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);
		ABError err;

		// Current location
		if (loc.coordValid) {
			// The third argument is fixed at 0.0. When coordValid is false nothing is sent and no
			// exception is raised, so the sync carries on.
			err = services.storeLocation(loc.latitude, loc.longitude, 0.0, ht);
			if (err != ABError.NOERR)
				throw new ABException(err);
		} else {
			log.info("Current location is not valid, did NOT try to send");
		}
	}

	public void setActiveBandTimeToHostTime (ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		// Any result other than NOERR, NAK included, becomes an exception here.
		ABError err = services.setActiveBandTimeToHostTime(ht);
		if (err != ABError.NOERR) {
			throw new ABException(err);
		}
	}

  public void sendRegisterSet (int entryCount, int[] entries, ABServices.HowTo... optHt) throws ABException {
    final ABServices.HowTo ht;
    if (optHt.length >= 1) {
      ht = optHt[0];
    } else {
      ht = new ABServices.HowTo();
    }
    ht.setTimeoutScaler(scaler);
    ABError err;

    // entries holds entryCount (register, value) pairs laid out flat, so twice entryCount slots
    // are needed. Example: entryCount 3 needs 6 slots and writes the pairs at indices 0/1, 2/3 and
    // 4/5. An array of length 5 is rejected before anything is sent, and slots past the sixth are
    // ignored.
    int entries_len = entryCount * 2;
    if (entries_len > entries.length) throw new IllegalArgumentException();
    
    for (int i = 0; i < entries_len; i += 2) {
      // Each pair is written in its own call. A failure stops the loop, and the writes made before
      // it stay on the band.
      err = services.setControlRegister(entries[i], entries[i + 1], null,
        new ABServices.HowTo[] { ht });

      // Bail out on failure
      if (err != ABError.NOERR) {
        throw new ABException(err);
      }
    }
  }

	public int getSyncStateReg(ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}

		// The one-element array is the out slot for the register value; it starts at zero.
		final int[] outDeviceHash = new int[1];
		ABError err = services.getControlRegister(
				BandRegisterKeys.FP_REGISTER_APP_SYNC_STATE, outDeviceHash, ht);
		// NAK is accepted rather than thrown. In that case the returned value is whatever the slot
		// holds, which is zero unless services wrote to it.
		if (err != ABError.NOERR && err != ABError.NAK) {
			throw new ABException(err);
		}

		// Only the low 16 bits are returned, matching the mask applied to the user hash in
		// checkPromiscuity.
		return outDeviceHash[0] & 0x0000ffff;
	}

	/**
	 * 
	 * @param stateHash
	 *            The value to set the sync state register to
	 * @throws ABException
	 */
	public void setSyncStateReg(int stateHash, ABServices.HowTo... optHt)
			throws ABException {
		// Writes the value as given, with no masking; checkPromiscuity passes a hash that is
		// already cut to 16 bits.
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}

		ABError err = services.setControlRegister(BandRegisterKeys.FP_REGISTER_APP_SYNC_STATE,
				stateHash, null, new ABServices.HowTo[] { ht });
		// NAK is tolerated here, as in getSyncStateReg.
		if (err != ABError.NOERR && err != ABError.NAK) {
			throw new ABException(err);
		}
	}
	
	public boolean vibrateOnLoss(ABServices.HowTo... optHt) throws ABException {
		boolean rv = false;
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}

		// testRegisterBit fills the OutParam with whether the vibrate-on-loss bit is set in the
		// BLE notification mask register.
		OutParam<Boolean> out = new OutParam<Boolean>();
		testRegisterBit(BandRegisterKeys.FP_REGISTER_BLE_NOTIFICATION_MASK, BandRegisterKeys.FP_BLE_NOTIFICATION_MASK_BIT_VIBRATE_ON_LOSS, out);
		// out always holds a value by this point, because testRegisterBit either sets it or
		// throws.
		rv = out.get().booleanValue();
		return rv;
	}
	
	public void setVibrateOnLoss(boolean bSet, ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}

		// Delegates to setClearNotifyBit with the literal bit 0x0000010. The bit is set when bSet
		// is true and cleared otherwise.
		setClearNotifyBit (0x0000010, bSet, ht);
	}

	public void setFilter(SyncFilter filter, ABServices.HowTo... optHt)
			throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		// The second argument is passed as null, and NAK is treated as success.
		ABError err = services.setFilter(filter, null, ht);
		if (err != ABError.NOERR && err != ABError.NAK) {
			throw new ABException(err);
		}
	}

	/**
	 * Sends the alarms currently configured by the application to the device.
	 * For BLE devices the snooze duration is sent as well.
	 * 
	 * @param gen
	 *            A generator corresponding to the device
	 * @throws ABException
	 */
	public void sendAlarms(Generator gen, ABServices.HowTo... optHt)
			throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		final User user = asi.userStore().defaultUser();
		if (user == null) {
			throw new ABException(ABError.DB_ERROR);
		}

		// alarmsOfType(1) selects the default user's alarms of that type, and the whole list is
		// sent in one call.
		final SmartAlarmList list = user.alarms().alarmsOfType(1);
		ABError err = services.sendSmartAlarmConfig(list, ht);
		if (err != ABError.NOERR) {
			throw new ABException(err);
		}
		if (gen.syncChannelType() == GenChannelType.BLE) {
			// Test snooze duration, forcing to 255 if > 255
			int iSnooze = user.snoozeDurMins();
			// Snooze is capped at 255 before the register write, and only for BLE generators.
			// Example: 300 minutes sends 255, while 20 sends 20. The result of this write is only
			// logged, so a failure here does not fail sendAlarms.
			int iSent = Math.min(255, iSnooze);
			err = services.setControlRegister(BandRegisterKeys.FP_REGISTER_SMART_ALARM_SNOOZE_DURATION_MINS,
					iSent, null, new ABServices.HowTo[] { ht });
			log.info("Set duration result " + err);
		}
	}

	/*
	 * Alerts
	 */

	public void sendAlerts(ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		final User user = asi.userStore().defaultUser();
		if (user == null) {
			throw new ABException(ABError.DB_ERROR);
		}

		// A disabled alert is sent as a default config
		final AlertConfig alert = new AlertConfig();
		// Fields are copied only when the alert is enabled; otherwise the newly built AlertConfig
		// goes out unchanged. type and dayMask are narrowed to byte, which keeps their low 8 bits.
		if (user.alert().enabled()) {
			final Alert userAlert = user.alert();
			alert.type = (byte) userAlert.type().value();
			alert.dayMask = (byte) userAlert.dayMask();
			alert.startTimeMins = userAlert.startTimeMins();
			alert.stopTimeMins = userAlert.stopTimeMins();
			alert.durationMins = userAlert.durationMins();
			alert.threshold = userAlert.threshold();
		}

		final ABError err = services.sendAlertConfig(alert, ht);
		if (err != ABError.NOERR) {
			throw new ABException(err);
		}
	}

	/*
	 * Goals
	 */

	public void sendGoals(ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		final User user = asi.userStore().defaultUser();
		if (user == null) {
			throw new ABException(ABError.DB_ERROR);
		}

		final GoalConfig goal = new GoalConfig();

		final Goal userGoal = user.goal();
		// Every field is copied, with no enabled check. The user's three thresholds map in rising
		// order to yellow flash, green flash and solid green.
		goal.type = (byte) userGoal.type().value();
		goal.startTimeMins = userGoal.startTimeMins();
		goal.stopTimeMins = userGoal.stopTimeMins();
		goal.yellowFlashThreshold = userGoal.thresholdPartialComplete();
		goal.greenFlashThreshold = userGoal.thresholdMajorityComplete();
		goal.greenSolidThreshold = userGoal.thresholdCompleted();

		ABError err = services.sendGoalConfig(goal, ht);
		if (err != ABError.NOERR) {
			throw new ABException(err);
		}
		// The sleep goal is sent only after the goal config succeeds, and only when the device
		// protocol reports support. Otherwise the step is logged and skipped without error.
		if (!services.deviceProtoSupport().sleepGoal()) {
			log.info("Device doesn't support set sleep goal - skipped");
		} else {
			// Adding 30 before the integer division rounds seconds to the nearest minute. Example:
			// 28,829 s gives 28,859 / 60 = 480, while 28,830 s gives 28,860 / 60 = 481.
			err = services.sendSleepGoal((userGoal.sleepSecs() + 30) / 60); // round
																			// to
																			// nearest
																			// minute
			if (err != ABError.NOERR) {
				throw new ABException(err);
			}
		}
	}

	/*
	 * Nap config
	 */

	public void sendNaps(ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		final User user = asi.userStore().defaultUser();
		if (user == null) {
			throw new ABException(ABError.DB_ERROR);
		}

		final FullpowerNapConfig nap = new FullpowerNapConfig();

		final Nap userNap = user.nap();
		// The default duration sent is the calculated one when useCalculatedDuration is set, and
		// the stored default otherwise. The maximum is always copied as stored.
		nap.defaultDurationSecs = (userNap.useCalculatedDuration() ? userNap
			.calculatedDurationSecs() : userNap.defaultDurationSecs());
		nap.maxDurationSecs = userNap.maxDurationSecs();
		final ABError err = services.sendFullpowerNapConfig(nap, ht);
		if (err != ABError.NOERR) {
			throw new ABException(err);
		}

	}

	/*
	 * Misc / Single value set cmds
	 */

	public void sendSleepStopStepThreshold(ABServices.HowTo... optHt)
			throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		final User user = asi.userStore().defaultUser();
		if (user == null) {
			throw new ABException(ABError.DB_ERROR);
		}

		int value = user.sleepStopStepThreshold();
		ABError err = services.setControlRegister(
				BandRegisterKeys.FP_REGISTER_SLEEP_RECORDING_AUTO_STOP_STEP_TRHESHOLD, value, null,
				new ABServices.HowTo[] { ht });
		// old firmwares will return NAK, and that's okay by us
		if (err == ABError.NAK) {
			log.warn("sendSleepStopStepThreshold got NAK, assuming old firmware and ignoring error");
			err = ABError.NOERR;
		}

		if (err != ABError.NOERR) {
			throw new ABException(err);
		}
	}

	public void sendDeleteNotes(Generator generator, ABServices.HowTo... optHt)
			throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}
		ht.setTimeoutScaler(scaler);

		// The store returns the recordings marked deleted for this generator's dbid; null means
		// the query failed.
		final RecordingCursor cursor = asi.recordingStore().deletedRecordings(
				generator.dbid());
		if (cursor == null) {
			throw new ABException(ABError.DB_ERROR);
		}
		// The cursor is copied into a list and closed before any band traffic, so it is not held
		// open during the per-recording calls.
		final ArrayList<Recording> vec = cursor.vector();
		cursor.close();

		for (int i = 0; i < vec.size(); i++) {
			final Recording rec = vec.get(i);
			// Each recording is marked by its unique id. The first failure throws, and recordings
			// already marked stay marked on the band.
			ABError err = services.markRecordingDeleted(rec.getUniqueId(), ht);
			if (err != ABError.NOERR) {
				throw new ABException(err);
			} else {
				try {
					// A 100 ms pause follows each successful mark. An interrupt only cuts the
					// pause short, and the loop continues.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Send today's data if supported by the band. Restores steps, cals, distance
	 * and sleepMins.
	 * 
	 * @throws ABException
	 */
	public void sendTodayData(Generator generator, ABServices.HowTo... optHt)
			throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo();
		}

		log.info("Try to restore today");

		// When restore-today is unsupported, the method only logs and returns normally.
		if (!services.deviceProtoSupport().restoreToday()) {
			log.info("Device doesn't support restore today data");
		} else {
			log.warn("Device supports it. So here we go.");

			ht.setTimeoutScaler(scaler);
			final RestoreTodayData todayRec = new RestoreTodayData();
			// DataAccessManager fills todayRec with the generator's totals for today so far. A
			// false result is reported as a database error before anything is sent.
			final DataAccessManager dam = new DataAccessManager(asi);
			if (!dam.getTodayDataSoFar(todayRec, generator)) {
				throw new ABException(ABError.DB_ERROR);
			}

			ABError err = services.restoreTodayData(todayRec, ht);
			if (err != ABError.NOERR) {
				throw new ABException(err);
			}
			log.info(
					"Restored steps: %d calories: %d distance: %d sleepMins: %d",
					todayRec.totalDaySteps, todayRec.totalDayCalories,
					todayRec.totalDayDistanceM, todayRec.totalDaySleepMins);
		}
	}

	/**
	 * Send the time of the next DST change to band (and store to Generator),
	 * if the band supports it.
	 * 
	 * @throws ABException
	 *             if the next DST change can't be determined, SQL error
	 *             or time notification to the band fails
	 */
	public void sendNextDstChange(final Generator generator,
			final ABServices.HowTo ht) throws ABException {
		// Unlike most methods here, ht is required rather than optional. An unsupported device
		// only causes a log line.
		if (!services.deviceProtoSupport().nextDstChange()) {
			log.info("Device doesn't support setting time ofnext DST change");
		} else {
			log.info("Sending time of next DST change");
			ht.setTimeoutScaler(scaler);
			final NextDstChange nextChange = new NextDstChange();
			// Time fills nextChange with the upcoming transition. A false result means none could
			// be determined and ends in GENERAL_ERR.
			if (!Time.nextDaylightSavingTimeChange(nextChange)) {
				throw new ABException(ABError.GENERAL_ERR);
			}
			log.info(nextChange.toString());
			// send the newly found next dst change to the band
			ABError result = services.setNextDstChange(nextChange);
			if (result != ABError.NOERR) {
				throw new ABException(result);
			} else {
				// set it in the generator
				generator.setNextDstChange(nextChange);
				// and write it to the db
				final long nUpdated = asi.genStore().upsertGenerator(generator);
				if (nUpdated <= 0) {
					throw new ABException(ABError.DB_ERROR);
				}
			}
		}
	}

	/**
	 * Send the preferred timezones to the band, if the device supports it
	 * and the generator has them switched on.
	 * 
	 * @throws ABException
	 */
	public void sendPreferredTimezones(final Generator generator, ABServices.HowTo ht) throws ABException {
		log.info("Try to send preferred timezones");
		if (!services.deviceProtoSupport().preferredTimezones()) {
			log.info("Device doesn't support setting of preferred timezones");
		}
		else {
			log.info("Device supports it...");
			// The generator's flag is read only once device support is confirmed. Either refusal
			// returns normally after a log line.
			if (!generator.preferredTimezonesEnabled().bool()) {
				log.info("...but app has it switched OFF, so skipping.");
			}
			else {
				log.info("...and app has it switched ON, so here we go.");
				// ask ActivityStore for vector of preferred timezone for a user/device pair
				TZInfoVector vecTZI = new ZoneHome(asi).timezoneInfoVectorForTransmission(generator);
				// An empty vector raises an AssertionError, not an ABException, so callers that
				// catch only ABException will not catch it.
				if (vecTZI.size() == 0) {
					log.warn("WTF?? timezone info vector is empty!! Skip send.");
					throw new AssertionError("WTF?? timezone info vector is empty!! Skip send.");
				}
				else {
					// convert to the configs sent to the band
					int count = vecTZI.size();
					final TimeZoneConfig[] vecXmit = new TimeZoneConfig[count];
					// Each TimeZoneInfo is converted at the same index, so the band receives the
					// configs in the order ZoneHome returned them.
					for (int i = 0; i < count; i++)
						vecXmit[i] = vecTZI.get(i).asTimeZoneConfig();
				
					// send it to the band
					ABError err = services.setTimeZones(vecXmit, ht);
	
					if (err != ABError.NOERR) {
						throw new ABException(err);
					}
					else {
						log.info("Sent TimeZoneInfos:");
						// The list is logged only after the band accepts it.
						for (TimeZoneInfo tzi : vecTZI)
							log.info(tzi.toString());
					}
				}
			}
		}
	}

	/**
	 * Configure the sleep measurement site stored in the generator, if it is supported.
	 */
	public void sendSleepMeasurementDetails(Generator generator, ABServices.HowTo... optHt) throws ABException {
		SleepMeasurementSite site = generator.sleepMeasurementSite();
		// A generator whose site is UNSUPPORTED is skipped with a log line; any other site goes to
		// the overload below.
		if (site == SleepMeasurementSite.UNSUPPORTED) {
			log.info("Device does not support setting sleep measurement details");
		}
		else {
			sendSleepMeasurementDetails (site, generator, optHt);
		}
	}
	
	/**
	 * Configure the given sleep measurement site on the band.
	 */
	public void sendSleepMeasurementDetails(SleepMeasurementSite site, Generator generator, ABServices.HowTo... optHt)
			throws ABException {
		if (site == SleepMeasurementSite.UNSUPPORTED) {
			log.warn("Measurement site value of 'unsupported' passed to setSleepMeasurementDetails, doing nothing");			
		}
		else {
			// The location register is written first. A NAK here is read as no support and ends
			// the method without error, while the later writes treat NAK as a failure.
			ABError rc = services.setControlRegister(BandRegisterKeys.FP_REGISTER_MEASUREMENT_LOCATION, site.value());
			if (rc == ABError.NAK) {
				log.info("Device does not support setting sleep measurement details (sez Device NAK)");
			}
			else {
				if (rc != ABError.NOERR) {
					throw new ABException(rc);
				}
				else if (site == SleepMeasurementSite.WRIST || site == SleepMeasurementSite.PAJAMA_CLIP) {
					// Wrist and pajama clip both use measurement type 1.
					log.info ("Setting sleep measurement type to " + site);
					rc = services.setControlRegister(BandRegisterKeys.FP_REGISTER_SLEEP_MEASUREMENT_TYPE, 1);
					if (rc != ABError.NOERR) {
						throw new ABException(rc);
					}
				}
				else if (site == SleepMeasurementSite.PILLOW_CLIP) {
					// Pillow clip uses type 0 followed by a sensitivity of 50. Any other site
					// leaves type and sensitivity untouched after the location write.
					log.info("Setting sleep measurement type to pillow");
					rc = services.setControlRegister(BandRegisterKeys.FP_REGISTER_SLEEP_MEASUREMENT_TYPE, 0);
					if (rc != ABError.NOERR) {
						throw new ABException(rc);
					}
					rc = services.setControlRegister(BandRegisterKeys.FP_REGISTER_SLEEP_MEASUREMENT_SENSITIVITY, 50);
					if (rc != ABError.NOERR) {
						throw new ABException(rc);
					}
				}
			}
		}		
	}

	public void sendHardwarePersonality(final Generator generator) throws ABException {
		ABError abErr;
		ABServices.HelloInfo info = new ABServices.HelloInfo();
		// hello fills info with the band's flags. The HowTo here is built from {5} and has no
		// scaler applied.
		abErr = services.hello(info, false, new ABServices.HowTo[] { new ABServices.HowTo(new int[] { 5 }) });
		if (abErr != ABError.NOERR)
			throw new ABException(abErr);
	
		// Personality data goes out only when the flags share at least one bit with 0x00240000.
		// Each (int, byte[]) pair from the store is then sent in list order.
		if ((info.flags & 0x00240000) != 0) {
			for (Pair<Integer, byte[]> data : asi.getHardwarePersonality(generator)) {
				services.sendHardwarePersonality(data.first.intValue(), data.second);
			}
		}

	}

	public ABCalibrator calibrate(Generator gen, ABServices.HowTo... optHt)
			throws ABException {
		if (gen == null) {
			throw new ABException(ABError.PARAM_ERR);
		}

		final ABServices.HowTo ht;
		if (optHt.length >= 1)
			ht = optHt[0];
		else
			ht = new ABServices.HowTo();
		ht.setTimeoutScaler(scaler);

		final ABCalibrator abCalibrator = new ABCalibrator(asi.userStore()
				.defaultUserId(), services, asi, gen.dbid(), ht);
		// calibrate receives the generator's calDirty flag. Only after it succeeds is the flag
		// cleared and persisted, so a failed calibration leaves the flag set for the next attempt.
		final ABError error = abCalibrator.calibrate(gen.calDirty());
		if (error != ABError.NOERR)
			throw new ABException(error);

		if (gen.calDirty()) { // Band is calibrated but not stored in database
								// (as calDirty)
			gen.clearCalDirty();
			final long nUpdated = asi.genStore().upsertGenerator(gen);
			if (nUpdated <= 0) {
				throw new ABException(ABError.DB_ERROR);
			}
		}

		// The returned calibrator is the type that getRecords takes as its cal argument.
		return abCalibrator;
	}

	/**
	 * Resets the currently attached device to factory default state. The
	 * generator for the currently attached device is marked to be deleted
	 * after the reset.
	 * 
	 * @throws ABException
	 */
	public void resetBand() throws ABException {
		// The connection is opened only to read the serial number, and it is closed again before
		// the generator lookup.
		final ABError abError = services.open();
		if (abError != ABError.NOERR)
			throw new ABException(abError);
		log.info("resetBand() get serial number");
		final String activeBand = services.getDeviceSerialNumber();
		// An empty serial is reported as NOCOMM.
		if (activeBand.length() == 0) {
			throw new ABException(ABError.NOCOMM);
		} else {
			services.close();
			final GenStore gs = asi.genStore();
			// The serial is the key used to find the generator. A missing or not-ok generator
			// gives NOT_FOUND.
			final Generator gen = gs.getGeneratorByIdentifier(activeBand);
			if (gen != null && gen.ok()) {
				// Setting deleteAfterReset here tells resetBand(gen) to mark the generator deleted
				// once the band is erased.
				gen.setDeleteAfterReset();
				// Pause before reopening the connection for the reset
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// nothing
				}
				// resetBand(gen) opens its own connection after the pause.
				resetBand(gen);
			} else {
				throw new ABException(ABError.NOT_FOUND);
			}
		}
	}

	public void resetBand(Generator gen) throws ABException {
		// Requires an ok generator. Any ABException raised inside is logged, the connection is
		// closed, and the same exception is rethrown.
		if (!gen.ok())
			throw new AssertionError();
		try {
			log.info("Start band reset...");

			if (gen.syncChannelType() == GenChannelType.WIRED) {
				log.info("Start wired band erase...");
				ABError err = services.open();
				if (err != ABError.NOERR) {
					throw new ABException(err);
				}

				ABServices.HelloInfo info = new ABServices.HelloInfo();
				err = services.hello(info, false, new ABServices.HowTo[] { new ABServices.HowTo(
						new int[] { 5 }) });
				if (err != ABError.NOERR) {
					throw new ABException(err);
				}

				// The wired path will not erase unless the connected band's serial equals the
				// generator's; a mismatch gives NO_BANDS_FOUND.
				if (!info.deviceSerialNumber.equals(gen.serial())) {
					throw new ABException(ABError.NO_BANDS_FOUND);
				}

				// The erase uses its own HowTo, built from {60}, with no scaler applied.
				ABServices.HowTo ht = new ABServices.HowTo(new int[] { 60 });
				err = services.setControlRegister(
						BandRegisterKeys.FP_REGISTER_ERASE_FLASH, BandRegisterKeys.FP_REGISTER_ERASE_FLASH_KEY, null,
						new ABServices.HowTo[] { ht });
				if (err != ABError.NOERR) {
					throw new ABException(err);
				}

				log.info("Back from band erase - set time");
				// The time is set after the erase, while the connection is still open.
				err = services.setActiveBandTimeToHostTime();
				if (err != ABError.NOERR) {
					throw new ABException(err);
				}

				log.info("time set");
				// Only when deleteAfterReset is set is the generator marked deleted, renamed and
				// saved. A failed save throws before the reboot is sent.
				if (gen.deleteAfterReset()) {
					GenStore gs = asi.genStore();
					gen.setAsDeleted();
					gen.setName("USER RESET"); // Invalidate generator
					log.info("inval gen");
					if (gs.upsertGenerator(gen) <= 0L)
						throw new ABException(ABError.DB_ERROR);
				}

				// Reboot band
				log.info("Reboot band...");
				// The reboot is the last register write, and its result is not read before the
				// connection closes.
				services.setControlRegister(BandRegisterKeys.FP_REGISTER_REBOOT, BandRegisterKeys.FP_REGISTER_REBOOT_KEY);

				services.close();
				log.info("Reset Complete");
			} else if (gen.syncChannelType() == GenChannelType.BLE) {
				log.info("Start BLE band erase...");
				ABError err = services.open();
				if (err != ABError.NOERR) {
					throw new ABException(err);
				}

				// The BLE path uses the deferred erase key and has no hello, serial check, time
				// set or reboot step.
				ABServices.HowTo ht = new ABServices.HowTo(new int[] { 60 });
				// Result is not checked
				err = services.setControlRegister(
						BandRegisterKeys.FP_REGISTER_ERASE_FLASH, BandRegisterKeys.FP_REGISTER_DEFERRED_ERASE_FLASH_KEY,
						null, new ABServices.HowTo[] { ht });

				// Generator invalidation works the same way as in the wired path.
				if (gen.deleteAfterReset()) {
					GenStore gs = asi.genStore();
					gen.setAsDeleted();
					gen.setName("USER RESET"); // Invalidate generator
					log.info("inval gen");
					if (gs.upsertGenerator(gen) <= 0L)
						throw new ABException(ABError.DB_ERROR);
				}

				services.close();

				log.info("Reset Complete");
			} else {
				// Any other channel type is refused with UNSUPPORTED_DEVICE. The catch below
				// handles this case too, closing the connection.
				log.error("Don't know how to reset a band with this sync channel type: " + gen.syncChannelType());
				throw new ABException(ABError.UNSUPPORTED_DEVICE);
			}
		} catch (ABException e) {
			log.error("Error in resetBand: " + e.err, e);
			services.close();
			throw e;
		}
	}

	/**
	 * If a time threshold is given and the band's record id at that time is
	 * greater than the given record id, replaces the record id with it.
	 */
	public void maybeChangeRecordIdForTimeLimit(long tThreshold,
			InOutParam<Long> inoutId) throws ABException {
		// A threshold of 0 leaves the id unchanged. Example: id 100 with a band id of 250 at the
		// threshold becomes 250, while a band id of 80 leaves 100, so the start only ever moves
		// forward.
		if (inoutId == null) {
			throw new ABException(ABError.PARAM_ERR);
		} else if (tThreshold != 0) {
			final long bandRecordIdAtThreshold = recordIdForTime(tThreshold);
			if (bandRecordIdAtThreshold > inoutId.get()) {
				log.info("Using \"filtered\" record start");
				inoutId.set(bandRecordIdAtThreshold);
			}
		}
	}

	public long recordIdForTime(long tThreshold) throws ABException {
		final long[] bandRecordIdAtThreshold = new long[1];
		final int[] ignoreTimeOfLast = new int[1];
		bandRecordIdAtThreshold[0] = 0L;
		// The threshold is narrowed to int for the call. The record-id slot starts at 0, and
		// neither the time-of-last slot nor the call's return value is read.
		services.getAvailableRecordsAfterTime((int) tThreshold,
				bandRecordIdAtThreshold, ignoreTimeOfLast);
		return bandRecordIdAtThreshold[0];
	}

	public void getRecords(KitchenSyncListener listener, Object callbackBlob,
			Generator generator, ABCalibrator cal, long startRecordId,
			long maxRecords, ABServices.HowTo... optHt) throws ABException {
		// The first optional HowTo starts the transfer and the second is used for each get.
		// Defaults are built from {15} and {3}, and both get the scaler.
		final ABServices.HowTo htStart;
		if (optHt.length >= 1) {
			htStart = optHt[0];
		} else {
			htStart = new ABServices.HowTo(new int[] { 15 });
		}
		final ABServices.HowTo htGet;
		if (optHt.length >= 2) {
			htGet = optHt[1];
		} else {
			htGet = new ABServices.HowTo(new int[] { 3 });
		}
		htStart.setTimeoutScaler(scaler);
		htGet.setTimeoutScaler(scaler);

		final ABDatabaseInserter inserter = new ABDatabaseInserter(asi,
				generator, cal);
		// startSync must succeed before any record arrives, because the callbacks feed this
		// inserter.
		if (!inserter.startSync()) {
			throw new ABException(ABError.DB_ERROR);
		}

		// Kept for the ABServicesListener callbacks
		this.inserter = inserter;
		this.listener = listener;
		this.callbackBlob = callbackBlob;
		try {
			// This object is passed as the listener, so its callback methods below receive the
			// records and requests during the transfer.
			services.getMultipleRecordsRaw((ABServicesListener) this,
					startRecordId, maxRecords, htStart, htGet);
		} catch (ABException e) {
			log.error("getRecords() error/cancel: " + e.err, e);

			// Cancel if a user cancelled the cooking
			inserter.endSync(e.err == ABError.CANCEL, false, null);
			// The inserter is flushed and waited on before the rethrow, so queued records are
			// handled before the caller sees the error.
			inserter.flushAndNotify().blockUntilDone();
			throw e;
		}

		final SyncTimeRange timeRange = new SyncTimeRange();
		// endSync fills timeRange. If it fails, the inserter is still flushed before DB_ERROR is
		// reported.
		if (!inserter.endSync(true, true, timeRange)) {
			inserter.flushAndNotify().blockUntilDone();
			throw new ABException(ABError.DB_ERROR);
		}

		inserter.flushAndNotify().blockUntilDone();
		// The field is cleared only on success, after the flush. The inserter then stops
		// consuming, and the listener receives the synced range.
		this.inserter = null;
		inserter.stopConsuming();
		listener.kitchenSyncNotifySyncTimeRange(timeRange.r, callbackBlob);
	}

	public void getRecords(KitchenSyncListener listener, Object callbackBlob,
			Generator generator, ABCalibrator cal, long startRecordId)
			throws ABException {
		// Reads every record from startRecordId on, passing Long.MAX_VALUE as the limit.
		getRecords(listener, callbackBlob, generator, cal, startRecordId,
				Long.MAX_VALUE);
	}

	public void getRecords(KitchenSyncListener listener, Object callbackBlob,
			Generator generator, ABCalibrator cal) throws ABException {
		// Starts from record id 0 with no limit.
		getRecords(listener, callbackBlob, generator, cal, 0, Long.MAX_VALUE);
	}

	@Override
	public void notifyRecord(ABRecord rec, int percentDone, boolean isLast)
			throws ABException {
		// Each record goes to the inserter before the listener hears of it, and isLast is passed
		// to both.
		inserter.processRecord(rec, isLast, null);
		listener.kitchenSyncNotifyCooked(rec, percentDone, isLast,
				callbackBlob);
	}

	@Override
	public void startReqRecords(long reqRecId) throws ABException {
		// An error left by earlier record processing stops the transfer before more records are
		// requested.
		ABError e = inserter.peekLastError();
		if (e != ABError.NOERR) {
			throw new ABException(e);
		}
		e = inserter.datacomRequestingMoreRecords(reqRecId);
		if (e != ABError.NOERR) {
			throw new ABException(e);
		}
	}

	@Override
	public void hereComeRecords() throws ABException {
		// Any non-NOERR answer from the inserter aborts the transfer through an ABException.
		final ABError e = inserter.hereComeRecords();
		if (e != ABError.NOERR) {
			throw new ABException(e);
		}
	}

	@Override
	public void notifyFirmwareDownloadProgress(int percent) {
		// Forwarded to the listener stored by the last getRecords call.
		listener.notifyFirmwareDownloadProgress(percent);
	}

	public void testRegisterBit(int nReg, int nBit, OutParam<Boolean> pbOut,
			ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo(new int[] { 4 });
		}
		ht.setTimeoutScaler(scaler);

		// nReg is cast to byte for the call and must be below 256, and nBit must fit in 16 bits.
		// Failing either check raises an AssertionError, not an ABException.
		if (nReg >= 256)
			throw new AssertionError();
		if (nBit > 65535)
			throw new AssertionError();
		if (pbOut == null)
			throw new AssertionError();

		ABError err;
		int[] bits = new int[1];
		err = services.getControlRegister((byte) nReg, bits,
				ht);
		if (err != ABError.NOERR)
			throw new ABException(err);
		// nBit acts as a mask, so the result is true if any of its bits is set. Example: a
		// register value of 0x0013 with nBit 0x0010 gives true, and with nBit 0x0004 gives false.
		pbOut.set (((bits[0] & nBit) != 0));
	}

	public void setClearNotifyBit(int nBit, boolean bSet,
			ABServices.HowTo... optHt) throws ABException {
		final ABServices.HowTo ht;
		if (optHt.length >= 1) {
			ht = optHt[0];
		} else {
			ht = new ABServices.HowTo(new int[] { 4 });
		}
		ht.setTimeoutScaler(scaler);

		if (nBit > 65535)
			throw new AssertionError();

		// Set and clear go to separate registers with the same bit value, and the current mask is
		// not read first.
		if (bSet) {
			// Set bit
			ABError err = services.setControlRegister(
					BandRegisterKeys.FP_REGISTER_BLE_NOTIFICATION_MASK_SET, nBit, null,
					new ABServices.HowTo[] { ht });
			if (err != ABError.NOERR) {
				throw new ABException(err);
			}
		} else {
			ABError err = services.setControlRegister(
					BandRegisterKeys.FP_REGISTER_BLE_NOTIFICATION_MASK_CLEAR, nBit, null,
					new ABServices.HowTo[] { ht });
			if (err != ABError.NOERR) {
				throw new ABException(err);
			}
		}
	}

	public void setTimeoutScaler(double scale) {
		// Affects only HowTo objects prepared by later calls.
		scaler = scale;
	}

}
