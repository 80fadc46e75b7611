/*
 * Runs one sync session with a band over an ABServices channel. go opens the channel, then works
 * through fixed steps in order: hello and generator update, time, location, optional register set,
 * filter, alarms and related settings, calibration, record pull and today's data. Each step is
 * reported to a SynchroProgressCallback through one shared SynchroProgressInfo. A callback
 * returning false throws with the info's callbackErrorCode, and go closes the channel and returns
 * that error. GenProber and KitchenSync share this object's store, services and location, and
 * pulled records come back through the KitchenSyncListener methods.
 */
package com.telnonex.synchromesh;

import android.util.Log;

import com.telnonex.activeband.BandStats;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.GenChannelType;
import com.telnonex.activitystorage.GenStore;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingCursor;
import com.telnonex.activitystorage.SmartAlarmList;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.activitystorage.User;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.InOutParam;
import com.telnonex.types.band.records.ABRecord;

@SuppressWarnings("javadoc")
public class ABSynchromesh implements RecordProcessor, KitchenSyncListener
{
	private static final Logger log = Logger.getLogger(ABSynchromesh.class);
	/**
	 * Seed meaning resume after the generator's last stored record.
	 */
	public static final int SYNC_SEED_NEW = -1;
	/**
	 * Seed meaning pull from record id 0; any other seed value is used as the start id itself.
	 */
	private static final int SYNC_SEED_ALL = 0;
	private ActivityLocation currentLocation = new ActivityLocation();
	/**
	 * Per-pull state read by newRecordFromBand; it must be set before processRecord is called.
	 */
	private GetMultiJob job;
	private final ActivityStoreInternal store;
	private final ABServices services;
	private final GenProber genProber;
	private final KitchenSync kitchenSync;
	/**
	 * Volatile so that a cancel() made on another thread is seen by newRecordFromBand while
	 * records arrive.
	 */
	private volatile boolean cancel;

	/**
	 * GenProber and KitchenSync are built over the same store, services and location, so they act
	 * on one channel and one database.
	 */
	public ABSynchromesh(ABChannel inChannel, String activityStoreName, ABServices.PlatformType platformType, ActivityLocation location)
	{
		currentLocation = location;
		this.store = ABDatabaseImpl.getSingleton().astore();
		this.services = new ABServices(inChannel, platformType);
		this.genProber = new GenProber(this.store, this.services, currentLocation);
		this.kitchenSync = new KitchenSync(this.store, this.services, currentLocation);
	}
	/**
	 * Only this object's field changes; GenProber and KitchenSync keep the location object given
	 * to the constructor.
	 */
	void setCurrentLocation(ActivityLocation location)
	{
		currentLocation = location;
	}
	/**
	 * The constructor is private, so only these ten step instances exist, numbered 1 to 10 in the
	 * order go reports them.
	 */
	public static class ProgressMessage {
		public static final int INIT_CODE = 1;
		public static final int SENT_HELLO_CODE = 2;
		public static final int SENT_TIME_CODE = 3;
		public static final int SENT_REGISTER_SET_CODE = 4;
		public static final int SENT_FILTER_CODE = 5;
		public static final int SENT_ALARMS_ALERTS_GOALS_CODE = 6;
		public static final int CALIBRATED_CODE = 7;
		public static final int PULLING_RECORDS_CODE = 8;
		public static final int SENT_GOODBYE_CODE = 9;
		public static final int TERM_CODE = 10;

		public static final ProgressMessage INIT = new ProgressMessage(INIT_CODE);
		public static final ProgressMessage SENT_HELLO = new ProgressMessage(SENT_HELLO_CODE);
		public static final ProgressMessage SENT_TIME = new ProgressMessage(SENT_TIME_CODE);
		public static final ProgressMessage SENT_REGISTER_SET = new ProgressMessage(SENT_REGISTER_SET_CODE);
		public static final ProgressMessage SENT_FILTER = new ProgressMessage(SENT_FILTER_CODE);
		public static final ProgressMessage SENT_ALARMS_ALERTS_GOALS = new ProgressMessage(SENT_ALARMS_ALERTS_GOALS_CODE);
		public static final ProgressMessage CALIBRATED = new ProgressMessage(CALIBRATED_CODE);
		public static final ProgressMessage PULLING_RECORDS = new ProgressMessage(PULLING_RECORDS_CODE);
		public static final ProgressMessage SENT_GOODBYE = new ProgressMessage(SENT_GOODBYE_CODE);
		public static final ProgressMessage TERM = new ProgressMessage(TERM_CODE);
		/**
		 * Alias of TERM, whose code 10 equals the number of steps.
		 */
		public static final ProgressMessage _TOTAL_SYNC_STEPS_ = TERM;

		public int getCode() {
			return MESSAGE;
		}

		/**
		 * Maps a step number back to its instance; any code outside 1 to 10 yields null.
		 */
		ProgressMessage getMessageFromCode(int code)
		{
			ProgressMessage message = null;
			switch(code)
			{
			case INIT_CODE:
				message = ProgressMessage.INIT;
				break;
			case SENT_HELLO_CODE:
				message = ProgressMessage.SENT_HELLO;
				break;
			case SENT_TIME_CODE:
				message = ProgressMessage.SENT_TIME;
				break;
			case SENT_REGISTER_SET_CODE:
				message = ProgressMessage.SENT_REGISTER_SET;
				break;
			case SENT_FILTER_CODE:
				message = ProgressMessage.SENT_FILTER;
				break;
			case SENT_ALARMS_ALERTS_GOALS_CODE:
				message = ProgressMessage.SENT_ALARMS_ALERTS_GOALS;
				break;
			case CALIBRATED_CODE:
				message = ProgressMessage.CALIBRATED;
				break;
			case PULLING_RECORDS_CODE:
				message = ProgressMessage.PULLING_RECORDS;
				break;
			case SENT_GOODBYE_CODE:
				message = ProgressMessage.SENT_GOODBYE;
				break;
			case TERM_CODE:
				message = ProgressMessage.TERM;
				break;
			default:
				break;
			}
			return message;
		}

		private final int MESSAGE;
		private ProgressMessage(int message)
		{
			MESSAGE = message;
		}
	}
	/**
	 * Mutable record shared with the callback. go fills the progress fields, and the callback may
	 * set callbackErrorCode, bandRegisters, filter and recordStartTime, which go reads at later
	 * steps.
	 */
	public class SynchroProgressInfo {
		public ABSynchromesh synchro;
		public int percentRecordXferDone;
		public ProgressMessage msg;
		/**
		 * Set to CANCEL before a callback; a callback that returns false may overwrite it to
		 * choose the error go returns.
		 */
		public ABError callbackErrorCode;
		public ABRecord rec;
		public boolean last;
		public boolean deviceInaugural;
		public int totalDevicesInDatabase;
		public byte[] ref;
		public ABServices.HelloInfo helloInfo = new ABServices.HelloInfo();
		public SyncFilter filter = new SyncFilter();
		public TimePeriod syncRange; // assigned together with the goodbye progress message
		/**
		 * Flat register/value pairs read after the SENT_TIME callback; for example {10, 1, 11, 0}
		 * is two pairs.
		 */
		public int[] bandRegisters;
		/**
		 * Read after the CALIBRATED callback to move the start record id.
		 */
		public int recordStartTime;
		/**
		 * Leaves msg and recordStartTime as they are, and sets helloInfo and filter to null rather
		 * than to new objects.
		 */
		void reset() {
			callbackErrorCode = ABError.NOERR;
			percentRecordXferDone = 0;
			rec = null;
			last = false;
			deviceInaugural = false;
			totalDevicesInDatabase = 0;
			ref = null;
			helloInfo = null;
			filter = null;
			synchro = null;
			syncRange = null;
			bandRegisters = null;
		}
	}
	public interface SynchroProgressCallback {
		public boolean progressUpdated(SynchroProgressInfo spi);
	}

	/**
	 * Both helpers turn a condition or error code into the ABException that go's catch converts
	 * into its return value.
	 */
	private static void throwIf(boolean cond, ABError err) throws ABException {
		if (cond)
			throw new ABException(err);
	}
	private static void throwIfErr(ABError err) throws ABException {
		if (err != ABError.NOERR)
			throw new ABException(err);
	}

	/**
	 * Returns the open error without any callback if the channel cannot open; otherwise returns
	 * the error carried by the first ABException, or NOERR after the full sequence. The exception
	 * path and the normal path both close the channel.
	 */
	ABError go(long userId, final int recordSeed, final SynchroProgressCallback callback, final byte[] ref, Generator existingGen) {
		final SynchroProgressInfo synchroInfo = new SynchroProgressInfo();
		synchroInfo.synchro = this;
		synchroInfo.ref = ref;
		synchroInfo.callbackErrorCode = ABError.CANCEL;
		ABError rc = services.open();
		if (rc == ABError.NOERR) {
			synchroInfo.msg = ProgressMessage.INIT;
			// The channel opened just above is closed when the callback refuses INIT.
			if (!callback.progressUpdated(synchroInfo)) {
				rc = closeAndExit(synchroInfo.callbackErrorCode);
				return rc;
			}
			try {
				// A usable existing generator must be of the BLE channel type, or the call fails
				// with PARAM_ERR; a BLE one reaches the AssertionError, so the steps below run
				// only when existingGen is null or not ok().
				if (existingGen != null && existingGen.ok()) {
					throwIf(existingGen.syncChannelType() != GenChannelType.BLE, ABError.PARAM_ERR);
					throw new AssertionError("Unreachable code, I say!");
				}
				genProber.hello(synchroInfo.helloInfo);
				// Wrapped in an array so that inaugural can hand back the device count along with
				// its boolean result.
				int[] genCount = new int[1];
				if (genProber.inaugural(new int[][]{genCount})) {
					synchroInfo.deviceInaugural = true;
					synchroInfo.totalDevicesInDatabase = genCount[0];
				}
				synchroInfo.msg = ProgressMessage.SENT_HELLO;
				Log.d("BKC DEBUG", "Progress: SENT_HELLO ");
				throwIf(!callback.progressUpdated(synchroInfo), synchroInfo.callbackErrorCode);
				log.debug("BKC DEBUG: " + synchroInfo.helloInfo.deviceSerialNumber);
				log.debug("BKC DEBUG: " + ((int)synchroInfo.helloInfo.bandHardwareVersion));
				// The generator for the reported hardware version is updated with the hello fields
				// and upserted; an upsert result of 0 or less aborts with DB_ERROR.
				Generator generator = genProber.generator(synchroInfo.helloInfo.bandHardwareVersion);
				generator.updateFromHelloInfoContents(synchroInfo.helloInfo.firmwareVersionStr(),
						synchroInfo.helloInfo.batteryChargePercent,
						synchroInfo.helloInfo.deviceTimeEpochSecs,
						synchroInfo.helloInfo.deviceProtocolVersion,
						synchroInfo.helloInfo.pduBits, synchroInfo.helloInfo.prodInfo);
				throwIf(store.genStore().upsertGenerator(generator) <= 0, ABError.DB_ERROR);

				kitchenSync.setActiveBandTimeToHostTime();
				synchroInfo.msg = ProgressMessage.SENT_TIME;
				throwIf(!callback.progressUpdated(synchroInfo), synchroInfo.callbackErrorCode);

				kitchenSync.sendLocation();

				// Skipped when the callback left bandRegisters null or empty; the length is halved
				// because the entries are register/value pairs.
				if (synchroInfo.bandRegisters != null && synchroInfo.bandRegisters.length != 0) {
					kitchenSync.sendRegisterSet(synchroInfo.bandRegisters.length / 2, synchroInfo.bandRegisters);
					synchroInfo.msg = ProgressMessage.SENT_REGISTER_SET;
					throwIf(!callback.progressUpdated(synchroInfo), synchroInfo.callbackErrorCode);
				}

				// The callback may have replaced filter at any earlier step.
				kitchenSync.setFilter(synchroInfo.filter);
				synchroInfo.msg = ProgressMessage.SENT_FILTER;
				throwIf(!callback.progressUpdated(synchroInfo), synchroInfo.callbackErrorCode);

				kitchenSync.sendAlarms(generator);
				kitchenSync.sendAlerts();
				kitchenSync.sendGoals();
				kitchenSync.sendNaps();
				kitchenSync.sendDeleteNotes(generator);
				synchroInfo.msg = ProgressMessage.SENT_ALARMS_ALERTS_GOALS;
				throwIf(!callback.progressUpdated(synchroInfo), synchroInfo.callbackErrorCode);

				ABCalibrator calibrator = kitchenSync.calibrate(generator);
				synchroInfo.msg = ProgressMessage.CALIBRATED;
				throwIf(!callback.progressUpdated(synchroInfo), synchroInfo.callbackErrorCode);
				// the starting record id may be updated for the requested start time
				// prior to making the records request to the band
				long dwStartRecordId = recordSeed == SYNC_SEED_NEW
					? generator.lastRecordId() + 1
						: recordSeed == SYNC_SEED_ALL ? 0 : recordSeed;
				// With SYNC_SEED_NEW and lastRecordId() 41, the start is 42; SYNC_SEED_ALL gives
				// 0; a seed of 500 gives 500, and the time limit may still rewrite it.
				InOutParam<Long> inoutStartRecordId = new InOutParam<Long>(dwStartRecordId);
				kitchenSync.maybeChangeRecordIdForTimeLimit(synchroInfo.recordStartTime, inoutStartRecordId);
				dwStartRecordId = inoutStartRecordId.get();
				// Index 0 holds the info and index 1 the callback; both notify methods cast in
				// this order.
				Object[] callbackBlob = new Object[]{synchroInfo, callback};

				// sendTodayData runs only if getRecords returns without throwing.
				kitchenSync.getRecords(this, callbackBlob, generator, calibrator, dwStartRecordId);
    			kitchenSync.sendTodayData(generator);
			} catch (ABException e) {
				log.error("Sychromesh error/cancel: " + e.err, e);
				rc = closeAndExit(e.err);
				return rc;
			}

			log.info("Sychromesh exit OK");
			rc = closeAndExit(ABError.NOERR);
		}
		return rc;
	}
	
	/**
	 * Per-record progress on go's shared info. callbackErrorCode is reset to CANCEL so that a
	 * refusal does not return a code left over from an earlier step.
	 */
	@Override
	public void kitchenSyncNotifyCooked(ABRecord rec, int percentDone, boolean last, Object blob) throws ABException
	{
		Object[] array = (Object[])blob;
		SynchroProgressInfo spi = (SynchroProgressInfo)array[0];
		SynchroProgressCallback callback = (SynchroProgressCallback)array[1];
		spi.msg = ProgressMessage.PULLING_RECORDS;
		spi.callbackErrorCode = ABError.CANCEL;
		spi.rec = rec;
		spi.percentRecordXferDone = percentDone;
		spi.last = last;
		throwIf(!callback.progressUpdated(spi), spi.callbackErrorCode);
	}
	/**
	 * Reports the synced period at 100 percent, closes the channel (a close error aborts), then
	 * reports TERM. callbackErrorCode keeps the value it last held.
	 */
	@Override
	public void kitchenSyncNotifySyncTimeRange(TimePeriod timePeriod, Object blob) throws ABException
	{
		Object[] array = (Object[])blob;
		SynchroProgressInfo spi = (SynchroProgressInfo)array[0];
		SynchroProgressCallback callback = (SynchroProgressCallback)array[1];
		spi.syncRange = timePeriod;
		spi.msg = ProgressMessage.SENT_GOODBYE;
		spi.percentRecordXferDone = 100;
		throwIf(!callback.progressUpdated(spi), spi.callbackErrorCode);

		// finish it all up
		throwIfErr(services.close());
		spi.msg = ProgressMessage.TERM;
		throwIf(!callback.progressUpdated(spi), spi.callbackErrorCode);
	}
	@Override
	public void notifyFirmwareDownloadProgress(int percentDone)
	{

	}
	/**
	 * NOERR when KitchenSync throws nothing; otherwise the error from its exception.
	 */
	public ABError resetBand()
	{
		ABError rc = ABError.NOERR;
		try {
			kitchenSync.resetBand();
		} catch (ABException abe) {
			log.error("Sychromesh reset error/cancel: " + abe.err, abe);
			rc = abe.err;
		}
		return rc;
	}
	public ABError resetBand(Generator gen)
	{
		ABError rc = ABError.NOERR;
		try {
			kitchenSync.resetBand(gen);
		} catch (ABException abe) {
			log.error("Sychromesh reset with generator error/cancel: " + abe.err, abe);
			rc = abe.err;
		}
		return rc;
	}

	/**
	 * The overloads below fill in, in turn, no existing generator, no ref, an always-accepting
	 * callback and SYNC_SEED_NEW.
	 */
	public ABError go(long userId, final int recordSeed, final SynchroProgressCallback callback, final byte[] ref) {
		return go(userId, recordSeed, callback, ref, null);
	}

	ABError go(long userId, final int recordSeed, final SynchroProgressCallback callback) {
		return go(userId, recordSeed, callback, null);
	}

	ABError go(long userId, final int recordSeed) {
		return go(userId, recordSeed, new SynchroProgressCallback() {
			@Override
			public boolean progressUpdated(SynchroProgressInfo spi) {
				return true;
			}
		});
	}

	public ABError go(long userId) {
		return go(userId, SYNC_SEED_NEW);
	}

	/**
	 * Only the first call reaches services.cancel(); later calls see the flag and do nothing.
	 */
	public void cancel() {
		if (!cancel) {
			cancel = true;
			services.cancel();
		}
	}
	public BandStats stats() {
		return services.stats();
	}
	/**
	 * Returns err unchanged; the result of close() is ignored.
	 */
	private ABError closeAndExit(ABError err) {
		services.close();
		return err;
	}

	/**
	 * Sends goodbye before closing, and returns err whatever either call yields.
	 */
	private ABError goodbyeCloseAndExit(ABError err) {
		services.goodbye();
		return closeAndExit(err);
	}

	/**
	 * A missing user gives DB_ERROR and nothing is sent. Otherwise it sends alarms, goal, alert
	 * and nap settings in that order and stops at the first result that is not NOERR.
	 */
	private ABError sendAlarmsAlertsAndGoals(long userId) {
		User user = store.userStore().getUserById(userId);
		ABError rc;
		if (user == null)
			rc = ABError.DB_ERROR;
		else {
			GoalConfig gc = new GoalConfig();
			gc.type = (byte) user.goal.type().value();
			gc.startTimeMins = user.goal.startTimeMins();
			gc.stopTimeMins = user.goal.stopTimeMins();
			gc.yellowFlashThreshold = user.goal.thresholdPartialComplete();
			gc.greenFlashThreshold = user.goal.thresholdMajorityComplete();
			gc.greenSolidThreshold = user.goal.thresholdCompleted();
			SmartAlarmList smartAlarms = user.alarms.alarmsOfType(1);
			AlertConfig ac = new AlertConfig();
			ac.type = (byte) user.alert.type().value();
			ac.dayMask = (byte) user.alert.dayMask();
			ac.startTimeMins = user.alert.startTimeMins();
			ac.stopTimeMins = user.alert.stopTimeMins();
			ac.durationMins = user.alert.durationMins();
			ac.threshold = user.alert.threshold();
			FullpowerNapConfig npc = new FullpowerNapConfig();
			// Uses the calculated nap duration when the user opted for it, and the fixed default
			// otherwise.
			npc.defaultDurationSecs = user.nap.useCalculatedDuration() ? user.nap.calculatedDurationSecs() : user.nap.defaultDurationSecs();
			npc.maxDurationSecs = user.nap.maxDurationSecs();

			rc = services.sendSmartAlarmConfig(smartAlarms);
			if (rc == ABError.NOERR) {
				rc = services.sendGoalConfig(gc);
				if (rc == ABError.NOERR) {
					rc = services.sendAlertConfig(ac);
					if (rc == ABError.NOERR) {
						rc = services.sendFullpowerNapConfig(npc);
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Per-recording results are not checked, so the method returns NOERR whenever the cursor
	 * exists.
	 */
	private ABError sendDeleteNotes(long genId) {
		RecordingCursor curs = store.recordingStore().deletedRecordings(genId);
		if (curs == null)
			throw new AssertionError();
		while (curs.moveToNext()) {
			Recording rec = curs.recording();
			services.markRecordingDeleted(rec.getUniqueId());
		}
		curs.close();
		return ABError.NOERR;
	}

	/**
	 * regVals must have even length; {10, 1, 11, 0} sets register 10 to 1 and then register 11 to
	 * 0, and the loop stops after the first failure.
	 */
	private ABError sendRegisterSet(int[] regVals) {
		ABError rc = ABError.NOERR;
	    int numRegisterPairs = regVals.length;
	    for(int jj=0; jj<numRegisterPairs && (rc == ABError.NOERR); jj+=2)
	    {
	    	log.info("Setting register: " + regVals[jj] + " to " + regVals[jj+1]);
	    	rc = services.setControlRegister(regVals[jj], regVals[jj+1]);
	    }
	    return rc;
	}
	
	/**
	 * Nothing changes if the band's id cannot be read or is 0. If the saved id differs from the
	 * band's, the generator is replaced and the replacement takes the band's id; a saved 0 simply
	 * adopts the band's id.
	 */
	private ABError checkFilesystemUuid(String serialNumber, long genId)
	{
		ABError rc = ABError.NOERR;
		boolean done = false;
		GenStore gs = store.genStore();
		Generator gen = gs.getGeneratorById(genId);
		int savedUuid = gen.uuidFs();
		int[] bandoUuid = new int[1];
		// register 19 holds the band's filesystem uuid
		if (services.getControlRegister(BandRegisterKeys.FP_REGISTER_FILESYS_UUID, bandoUuid) != ABError.NOERR || bandoUuid[0] == 0)
			done = true;
		if (!done) {
			// Saved 7 and band 9 gives a new generator with id 9; saved 9 and band 9 changes
			// nothing.
			if (savedUuid != 0 && savedUuid != bandoUuid[0]) {
				DataAccessManager dam = new DataAccessManager(store);
				gen = dam.invalidateAndNewGenerator(gen);
				if (gen == null || !gen.ok()) {
					Log.d("BKC DEBUG", "FAILURE 1");
					rc = ABError.DB_ERROR; done = true;
				} else savedUuid = 0;
			}
		}
		if (!done) {
			if (savedUuid == 0) {
				gen.setUuidFs(bandoUuid[0]);
				if (gs.upsertGenerator(gen) <= 0) {
					Log.d("BKC DEBUG", "FAILURE 2");
					rc = ABError.DB_ERROR;
				}
			}
		}
		return rc;
	}

	/**
	 * Sends only when a location with valid coordinates is set.
	 */
	private ABError sendLocation() {
		ABError rc = ABError.NOERR;
		if (this.currentLocation != null && this.currentLocation.coordValid) {
			rc = services.storeLocation(this.currentLocation.latitude, this.currentLocation.longitude, 0);
		}
		if (rc != ABError.NOERR) {
			// send location to band failed - non-fatal error..
			log.info("Send location to band failed (" + rc.toString() + ")...continuing anyway");
			rc = ABError.NOERR;
		}
		return rc;
	}
	/**
	 * Whole seconds since the Unix epoch, truncated to int.
	 */
	private static int gmtEpochNow() {
		return (int) (System.currentTimeMillis() / 1000);
	}
	/**
	 * The record is inserted before cancel is checked, so it is stored even while cancelling. The
	 * method returns true to keep pulling only when the callback accepts and both the insert
	 * result and the inserter's last error are NOERR.
	 */
	private boolean newRecordFromBand(ABRecord rec_in, int percentDone, boolean last)
	{
		boolean result = true;
        final long[] val_out = new long[1];
        ABError err = job.dbInserter.processRecord(rec_in, last, val_out);
        job.lastRecordSeen = val_out[0];
		final ABRecord rec = rec_in;
		// A fresh info for each record, so the callback here gets none of go's ref or hello data.
		SynchroProgressInfo spi = new SynchroProgressInfo();
		if (cancel)
			return false;
		spi.msg = ProgressMessage.PULLING_RECORDS;
		spi.callbackErrorCode = ABError.CANCEL;
		spi.rec = rec;
		spi.percentRecordXferDone = percentDone;
		spi.last = last;
		if (job.callback.progressUpdated(spi)) {
			job.result = err;
			result = false;
            if (err == ABError.NOERR)
            	if (job.dbInserter.getLastError() == ABError.NOERR)
            		result = true;
		}
		else {
			job.result = ABError.CANCEL;
			result = false;
		}
		return result;
	}

	/**
	 * Package access to the channel and store this object was built with.
	 */
	ABServices svc()
	{
		return services;
	}

	ActivityStoreInternal store()
	{
		return store;
	}

    @Override
    public boolean processRecord(ABRecord rawRec, int percentDone, boolean last) {
        return newRecordFromBand(rawRec, percentDone, last);
    }
}
