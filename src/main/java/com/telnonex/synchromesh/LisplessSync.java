/*
 * Bridges a sync run to the band. Each call either reads or updates the stored Generator record,
 * or forwards a request through KitchenSync or GenProber, which report back through the listener
 * callbacks below. setGenerator must precede any call that uses gen. preRun clears calibrator, so
 * calibrate must run before getRecs. Each flag-clearing method follows one pattern: open a
 * transaction, reload gen, change it, upsert it, mark success only when the upsert affected a row,
 * and close the transaction in finally.
 */
package com.telnonex.synchromesh;

import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.Time;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.support.Logger;
import com.telnonex.types.band.NextDstChange;
import com.telnonex.types.band.messages.AbRequestSetRecFilter;
import com.telnonex.types.band.records.ABRecord;

import java.util.Calendar;

public class LisplessSync implements KitchenSyncListener {
	private static final Logger log = Logger.getLogger( LisplessSync.class );

	private final GenProber gp;
	private Generator gen;
	private final KitchenSync ks;
	private int syncDaysBack;

	private final ActivityStoreInternal asi;
	private final TimePeriod syncTimePeriod = new TimePeriod( 0L, 0L );
	private ABCalibrator calibrator;
	private final SyncProgressListener listener;

	
	/**
	 * Only asi is kept from this first calibrator's inputs; preRun discards the calibrator itself.
	 */
	public LisplessSync( ActivityStoreInternal _asi, KitchenSync _ks, GenProber _gp, SyncProgressListener _listener ) {
		asi = _asi; // needed for refreshes
		ks = _ks;
		gp = _gp;
		calibrator = new ABCalibrator(asi);
		listener = _listener;
	}
	
	public void setGenerator( Generator _gen ) {
		gen = _gen;
	}
	public void setSyncDaysBack( int _syncDaysBack ) {
		syncDaysBack = _syncDaysBack;
	}
	public int getSyncDaysBack() {
		return syncDaysBack;
	}
	
	
	/**
	 * Fills HelloInfo from the band before the transaction opens, so a probe failure touches no
	 * stored data. Returns the device clock in epoch seconds.
	 */
	public int hello( ABServices.HowTo ht ) throws ABException {
		ABServices.HelloInfo hi = new ABServices.HelloInfo();
		gp.hello( hi, ht);
		try {
			asi.beginTransaction();
			refreshGen();
			gen.updateFromHelloInfoContents(
					hi.firmwareVersionStr(),
					hi.batteryChargePercent,
					hi.deviceTimeEpochSecs,
					hi.deviceProtocolVersion,
					hi.pduBits,
					hi.prodInfo );
			// An upsert result of zero or less throws before setTransactionSuccessful, so the
			// finally closes the transaction without marking it successful.
			if( asi.genStore().upsertGenerator( gen ) <= 0 )
				throw new ABException(ABError.DB_ERROR);
			log.info( "Firmware: " + gen.firmwareVersion() + " Battery: " + gen.batteryPercent() );
			asi.setTransactionSuccessful();
		} finally {
			asi.endTransaction();
		}
		return hi.deviceTimeEpochSecs;
	}
	
	public void fsUuid( ABServices.HowTo ht ) throws ABException {
		gp.checkFilesystemUuid( gen, ht );
	}

	public void restoreToday( ABServices.HowTo ht ) throws ABException {
		ks.sendTodayData( gen, ht );
		// Saves gen directly, with no transaction or reload, after KitchenSync has sent today's
		// data.
		if( asi.genStore().upsertGenerator(gen) <= 0 )
			throw new ABException( ABError.DB_ERROR );
		
	}
	
	/**
	 * Dirty when the next daylight-saving change computed now differs from the one stored for this
	 * generator.
	 */
	public boolean nextDstDirty() {
		NextDstChange nextChangeNow = new NextDstChange();
		Time.nextDaylightSavingTimeChange( nextChangeNow );
		return !nextChangeNow.equals( gen.nextDstChange() );
	}

	/**
	 * The store keeps the last used ID, so next = last + 1. setNextRecId(100) stores 99 and
	 * nextRecId then gives 100; zero is stored as zero, after which nextRecId gives 1.
	 */
	public long nextRecId() {
		return gen.lastRecordId() + 1;
	}
	public void setNextRecId( long nextId ) {
		if( nextId != 0 )
			nextId = nextId - 1;
		gen.setLastRecordId(nextId);
	}
	public boolean goalDirty() {
		return gen.goalDirty();
	}
	/**
	 * Clears the flag on a freshly reloaded copy, so the other fields written back come from the
	 * store; the alert, alarm, nap and user methods below do the same.
	 */
	public void goalSent() throws ABException {
		try {
			asi.beginTransaction();
			refreshGen();
			gen.clearGoalDirty();
			if( asi.genStore().upsertGenerator(gen) <= 0 )
				throw new ABException( ABError.DB_ERROR );
			asi.setTransactionSuccessful();
		} finally {
			asi.endTransaction();
		}
	}

	public boolean alertDirty() {
		return gen.alertDirty();
	}
	public void alertSent() throws ABException {
		try {
			asi.beginTransaction();
			refreshGen();
			gen.clearAlertDirty();
			if( asi.genStore().upsertGenerator(gen) <= 0 )
				throw new ABException( ABError.DB_ERROR );
			asi.setTransactionSuccessful();
		} finally {
			asi.endTransaction();
		}
	}

	public boolean alarmDirty() {
		return gen.alarmDirty();
	}
	public void alarmSent() throws ABException {
		try {
			asi.beginTransaction();
			refreshGen();
			gen.clearAlarmDirty();
			if( asi.genStore().upsertGenerator(gen) <= 0 )
				throw new ABException( ABError.DB_ERROR );
			asi.setTransactionSuccessful();
		} finally {
			asi.endTransaction();
		}
	}

	public boolean napDirty() {
		return gen.napDirty();
	}
	public void napSent() throws ABException {
		try {
			asi.beginTransaction();
			refreshGen();
			gen.clearNapDirty();
			if( asi.genStore().upsertGenerator(gen) <= 0 )
				throw new ABException( ABError.DB_ERROR );
			asi.setTransactionSuccessful();
		} finally {
			asi.endTransaction();
		}
	}
	public boolean userItemsDirty() {
		return gen.userDirty();
	}
	public void userItemsSent() throws ABException {
		try {
			asi.beginTransaction();
			refreshGen();
			gen.clearUserDirty();
			if( asi.genStore().upsertGenerator(gen) <= 0 )
				throw new ABException( ABError.DB_ERROR );
			asi.setTransactionSuccessful();
		} finally {
			asi.endTransaction();
		}
	}
	public long recIdForTime( long t ) throws ABException {
		return ks.recordIdForTime(t);
	}
	public void setNextDst( ABServices.HowTo ht ) throws ABException {
		ks.sendNextDstChange( gen, ht );
	}
	public void sendHardwarePersonality() throws ABException {
		ks.sendHardwarePersonality( gen );
	}
	public void setTime( ABServices.HowTo ht ) throws ABException {
		ks.setActiveBandTimeToHostTime( ht );
	}
	public void setLoc( ABServices.HowTo ht ) throws ABException {
		ks.sendLocation( ht );
	}
	/**
	 * regDescs holds pairs, so four ints describe two registers. An empty or odd-length list
	 * throws PARAM_ERR before anything is sent.
	 */
	public void setRegs( ABServices.HowTo ht, int... regDescs ) throws ABException {
		if( regDescs.length == 0 || (regDescs.length & 1) != 0 )
			throw new ABException( ABError.PARAM_ERR );
		ks.sendRegisterSet( regDescs.length / 2, regDescs, ht );
	}
	public void setDefFilt( ABServices.HowTo ht ) throws ABException {
		// Only the record filter is set, to NO_ACC; the other SyncFilter fields keep their
		// defaults.
		SyncFilter f = new SyncFilter();
		f.recordFilter = AbRequestSetRecFilter.NO_ACC;
		ks.setFilter( f, ht );
	}
	public void setAlarms( ABServices.HowTo ht ) throws ABException {
		ks.sendAlarms( gen, ht );
	}
	public void setAlerts( ABServices.HowTo ht ) throws ABException {
		ks.sendAlerts( ht );
	}
	public void setGoals( ABServices.HowTo ht ) throws ABException {
		ks.sendGoals( ht );
	}
	public void setNaps( ABServices.HowTo ht ) throws ABException {
		ks.sendNaps( ht );
	}
	public void setUserItems( ABServices.HowTo ht ) throws ABException {
		ks.sendSleepStopStepThreshold( ht );
		ks.sendSleepMeasurementDetails(gen, ht);
	}
	public void setPreferredTz( ABServices.HowTo ht ) throws ABException {
		ks.sendPreferredTimezones( gen, ht );
	}
	public void setVibrateOnLoss( ABServices.HowTo ht ) throws ABException {
		// Reads the band's setting first and writes only when it differs from gen's.
		boolean was = ks.vibrateOnLoss( ht );
		boolean wanted = gen.vibrateOnLoss();
		if( was != wanted )
			ks.setVibrateOnLoss( wanted, ht );
	}
	public void setDnotes( ABServices.HowTo ht ) throws ABException {
		ks.sendDeleteNotes( gen, ht );
	}

	public void calibrate( ABServices.HowTo ht ) throws ABException {
		// Replaces the calibrator that getRecs checks.
		calibrator = ks.calibrate(gen, ht);
	}
	
	public void getRecs( long start, long maxRecs, ABServices.HowTo startHt, ABServices.HowTo getHt ) throws ABException {
		// Passes this object as the listener, so progress and time-range callbacks arrive here. A
		// calibrator that is not ready throws EXCEPTION without contacting the band.
		if( calibrator.ok() )
			ks.getRecords( this, null, gen, calibrator, start, maxRecs, startHt, getHt );
		else
			throw new ABException( ABError.EXCEPTION );
	}
	/**
	 * Both read the host's local time from the default Calendar, with the hour on a 24-hour clock.
	 */
	public int min() {
		return Calendar.getInstance().get( Calendar.MINUTE );
	}
	public int hour() {
		return Calendar.getInstance().get( Calendar.HOUR_OF_DAY );		
	}

	public void checkPromiscuity( ABServices.HowTo ht ) throws ABException {
		ks.checkPromiscuity( gen, ht );
	}

// Utilties
	
	void refreshGen() throws ABException {
		// Reloads by database ID and copies into the existing gen through assign, so every holder
		// of that object sees the fresh values. A missing or not-ok record throws DB_ERROR.
		Generator _gen = asi.genStore().getGeneratorById(gen.dbid());
		if( _gen == null || !_gen.ok() )
			throw new ABException( ABError.DB_ERROR );
		gen.assign(_gen);
	}
	
	public void preRun() throws ABException {
		// Resets per-run state, the reported time range and the calibrator, before reloading gen.
		syncTimePeriod.end = 0;
		syncTimePeriod.start = 0;
		calibrator = null;
		refreshGen();
	}

	public void postRun() throws ABException {
		refreshGen();
	}
	
// Callbacks from KitchenSync
	@Override
	public void kitchenSyncNotifyCooked( ABRecord rec, int percentProgress, boolean matchesCurrFilter, 
			Object state ) {
		// Only the progress percentage is used; the record and the filter flag are ignored here.
		listener.notifyProgress( percentProgress );
	}
	
	@Override
  	public void kitchenSyncNotifySyncTimeRange( TimePeriod r, Object state ) {
		// Copies the bounds into this object's own period instead of keeping r.
		syncTimePeriod.start = r.start;
		syncTimePeriod.end = r.end;
	}
	
	@Override
	public void notifyFirmwareDownloadProgress( int percentProgress ) {
		listener.notifyFirmwareDownloadProgress(percentProgress);
	}

	 void notifyUserSent() {
		log.info("notify-user-sent");
		listener.userConfigSent();
	}
}
