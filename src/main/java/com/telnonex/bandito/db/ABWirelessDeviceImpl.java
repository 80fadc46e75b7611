/*
 * Wraps one band record (the generator) and its sync helper, and exposes the band's status,
 * commands, hand alignment, world-timezone settings, firmware updates and in-progress recording
 * lookup. Instances are cached in a static list keyed by the generator's database id and guarded
 * by that list's own lock. createWithGenerator returns the cached instance or builds a new one,
 * while createForRecovery always builds an uncached instance around a recovery helper. Most
 * methods forward to the sync helper and return a default such as false, -1, null or UN_INIT_ERR
 * once shDying has cleared it. Timezone and sync-enable settings change the generator record in
 * memory and write it back through the activity store's generator store.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABDefs.ABBandEventCode;
import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;
import com.telnonex.activeband.ABDefs.ABSyncInterval;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABHand;
import com.telnonex.activeband.ABRecording;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.GenDfuFlavor;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.PreferredTimeZoneIdList;
import com.telnonex.activitystorage.RecordingCursor;
import com.telnonex.activitystorage.RecordingFetchFlags;
import com.telnonex.activitystorage.RecordingState;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.TZInfoVector;
import com.telnonex.activitystorage.ZoneHome;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.SyncHelper;
import com.telnonex.synchromesh.SyncHelperControl;
import com.telnonex.synchromesh.SyncHelperListener;
import com.telnonex.types.TriState;

import java.util.ArrayList;

/**
 * Device is an intermediary wrapper class that provides information about the
 * virtual device underlying the sync process.
 */
public class ABWirelessDeviceImpl extends ABDeviceImpl implements ABWirelessDevice, SyncHelperListener {

	/** The logger. */
	private static final Logger log = Logger.getLogger( ABWirelessDeviceImpl.class );

	/** The singletons. */
	private static final ArrayList<ABWirelessDeviceImpl> singletons = new ArrayList<ABWirelessDeviceImpl>();

	/**
	 * Instantiates a new device.
	 */
	private ABWirelessDeviceImpl( Generator gen, WirelessBand wb ) {
		// Passes forRecovery as false, so the instance uses the normal sync helper and joins the
		// shared list.
		this( gen, wb, false );
	}

	/**
	 * Asks the SyncHelperControl singleton for a recovery or normal helper for this generator. It
	 * then takes the record, registers as listener and hands over the band, in that order.
	 */
	private ABWirelessDeviceImpl( Generator gen, WirelessBand wb, boolean forRecovery ){
		super( gen, ABDatabaseImpl.getSingleton() );

		if( forRecovery ) {
			syncHelper = SyncHelperControl.get().recoveryHelperForGenerator( gen );
		} else {
			syncHelper = SyncHelperControl.get().syncHelperForGenerator( gen );
		}

		// _rec is replaced with the helper's own generator rather than the gen argument, so the
		// device and its helper work on the same record.
		_rec = syncHelper.getGen();
		// Registration is what routes shNotifyEvent and shDying back to this instance; without it
		// the device would keep using a helper that has died.
		syncHelper.addListener( this);
		// Must come after syncHelper is assigned, because setWirelessBand forwards the band to the
		// helper.
		setWirelessBand(wb);

		// Each normal instance adds itself to the shared list under its lock. Recovery devices
		// are kept out, so createWithGenerator never returns a recovery instance.
		if( !forRecovery ) {
			synchronized( singletons ) {
				singletons.add( this );
			}
		}
	}

	//-----------------------------------------------------------------------
	// Members
	//-----------------------------------------------------------------------
	/** Synchronization Helper. */
	private SyncHelper syncHelper;
	private WirelessBand band;
	
	/**
	 * A null band is ignored and leaves the helper's current band as it is. A band with an empty
	 * UUID logs a warning and throws AssertionError; in the constructor this happens before the
	 * instance is added to the shared list.
	 */
	private void setWirelessBand(WirelessBand wb) {
		if(wb != null) {
			if(wb.getUUID().length() == 0) {
				log.warn("In ABWirelessDeviceImpl init, device uuid is not valid");
				throw new AssertionError();
			} else {
				syncHelper.setWirelessBand(wb);
			}
		}
	}

	//===========================================================================================
	// ABDevice
	//-----------------------------------------------------------------------
	@Override
	public boolean connecting()
	{
		// Every status query here follows the same pattern: after shDying has nulled the helper,
		// it answers false instead of throwing.
		return syncHelper==null ? false : syncHelper.connecting();
	}
	
	@Override
	public boolean connected()
	{
		return syncHelper==null ? false : syncHelper.connected(); 
	}
	
	
	
	@Override
	public boolean resetting()
	{
		return syncHelper==null ? false : syncHelper.resetting();
	}
	
	
	
	@Override
	public boolean syncEnabled()
	{
		return syncHelper==null ? false : syncHelper.enabled();
	}

	
	
	@Override
	public boolean syncing()
	{
		return syncHelper==null ? false : syncHelper.syncing();
	}
	
	

	@Override
	public boolean sendingMxu()
	{
		return syncHelper==null ? false : syncHelper.sendingMxu();
	}
	
	

	@Override
	public boolean hasMxu()
	{
		return syncHelper==null ? false : syncHelper.hasMxu();
	}
	
	

	@Override
	public boolean needsMxu()
	{
		return syncHelper==null ? false : syncHelper.needsMxu();
	}
	
	

	@Override
	public boolean diagnosticMode()
	{
		return syncHelper==null ? false : syncHelper.diagnosticMode();
	}
	
	

	/**
	 * Live steps mode.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean liveStepsMode()
	{
		return syncHelper==null ? false : syncHelper.liveStepsMode();
	}
	
	

	@Override
	public boolean vibrateOnLoss()
	{
		return syncHelper==null ? false : syncHelper.vibrateOnLoss();
	}
	
	

	@Override
	public int syncPercentDone()
	{
		// Returns -1 when no helper is left, so callers can tell "no helper" apart from a sync at
		// 0 percent.
		return syncHelper==null ? -1 : syncHelper.percentDone();
	}
	
	

	@Override
	public int mxuPercentDone()
	{
		return syncHelper==null ? -1 : syncHelper.mxuPercentDone();
	}
	
	

	@Override
	public void setVibrateOnLoss( boolean yn )
	{
		if( syncHelper!=null ) syncHelper.enableVibrateOnLoss( yn );
	}
	
	

	@Override
	public ABRecordingType recordingInProgress()
	{
		return syncHelper==null ? null : syncHelper.recordingInProgress();
	}
	
	@Override
	public String uuid() {
		// Gives an empty string once the helper is gone. Otherwise it reads the UUID from the band
		// the helper currently holds.
		return syncHelper!=null ? syncHelper.wirelessBand().getUUID() : new String();
	}

	@Override
	public boolean supportsDownloadAndActivate() {
		// Returns false and logs an error when the record is missing or not ok. It returns true
		// only when the generator's DFU flavor is SYNC_PROTO_DOWNLOAD_AND_ACTIVATE.
		boolean rc = false;
		Generator gen = _rec;
		if (gen == null || !gen.ok()) {
			log.error("Generator is bad in ABWirelessDeviceImpl.supportsDownloadAndActivate()");
		}
		if (gen != null && gen.ok()) {
		    rc = gen.dfuFlavor() == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE;
		}
		return rc;
	}

	/**
	 * Diagnostics.
	 *
	 * @return the AB diagnostics
	 */
	@Override
	public ABDiagnostics diagnostics()
	{
		return syncHelper==null ? null : syncHelper.diagnostics();
	}

	@Override
	public ABResult beginHandAlignment() {
		// The begin and adjust commands in this group get an ABError from the helper and map it to
		// an ABResult through getResultForError. They return UN_INIT_ERR without a helper.
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError( syncHelper.beginHandAlignment() );
	}
	 
	//-----------------------------------------------------------------------
	// Call Notification
	//-----------------------------------------------------------------------
	@Override
	public ABResult beginCallNotification()
	{
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.watchCallNotification());
	}
	public ABResult begindisablepairing_request()
	{
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.watchdisablepairingrequest());
	}
	@Override
	public ABResult begin_set_register_32(int raw)
	{
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.set_register_32( raw ));
	}

	@Override
	public ABResult beginSMSNotification()
	{
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.watchSMSNotification());
	}

	@Override
	public ABResult beginkilldirect_v30()
	{
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.killdirect_v30());
	}
    @Override
    public ABResult beginkilldirect_v18()
    {
           return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.killdirect_v18());
    }
    @Override
    public ABResult beginsetpower3()
    {
           return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.setpower3());
    }
    @Override
    public ABResult beginsetpower2()
    {
           return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.setpower2());
    }
    public ABResult beginsignalpower()
    {
           return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError(syncHelper.setsignalpower());
    }
	@Override
	public ABResult adjustHandAlignmentBySteps( ABHand hand, byte value) {
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError( syncHelper.adjustHandAlignment( hand, value ) );
	}

	@Override
	public ABResult adjustHandAlignmentByDegrees (ABHand hand, int degrees) {
		// Converts degrees into motor steps for the given hand and sends them as one signed byte.
		ABResult rc = ABResult.GENERAL_ERROR;

		if( syncHelper==null ) {
			rc = ABResult.UN_INIT_ERR;
		} else {
			int stepsPerRevolution;
			// HOUR and DAY take 120 steps per revolution, which is 3 degrees a step. MINUTE and
			// PROGRESS take 180, which is 2 degrees a step. Any other hand returns PARAM_ERR at
			// once.
			switch (hand) {
			case HOUR:
			case DAY:
				stepsPerRevolution = 120;
				break;
			case MINUTE:
			case PROGRESS:
				stepsPerRevolution = 180;
				break;
			default:
				rc = ABResult.PARAM_ERR;
				return rc;
			}

			// Integer division truncates toward zero. For example, 90 degrees on MINUTE gives
			// 90*180/360 = 45 steps, and 2 degrees on HOUR gives 240/360 = 0 steps, which is
			// rejected below.
			int dial_steps = degrees *stepsPerRevolution / 360;

			if (dial_steps == 0) {
				rc = ABResult.PARAM_ERR;
			} else if (dial_steps < -128 || dial_steps > 127) {
				rc = ABResult.PARAM_ERR; //we'll get an overflow error if we try
			} else {
				com.telnonex.synchromesh.ABError result = syncHelper.adjustHandAlignment( hand, (byte)dial_steps );
				rc = ABResult.getResultForError(result);
			}
		}

		return rc;
	}

	@Override
	public ABResult saveHandAlignment() {
		return syncHelper==null ? ABResult.UN_INIT_ERR : ABResult.getResultForError( syncHelper.saveHandAlignment() );
	}

	@Override
	public boolean worldTimezoneSupport () {
		return _rec.preferredTimezonesEnabled().bool();
	}

	@Override
	public ABResult setWorldTimezoneSupport (boolean enable) {
		// The flag is changed on the in-memory record first and then upserted. An upsert result of
		// 0 is treated as failure and returns DB_ERROR, but the in-memory record keeps the new
		// value.
		ABResult rc = ABResult.OK;
		if (!_rec.ok()) {
		    rc = ABResult.GENERAL_ERROR;
		} else {
		    _rec.setPreferredTimezonesEnabled(enable);
	        ActivityStoreInternal asi = _database.astore();
	        if (asi.genStore().upsertGenerator(_rec) == 0) {
	            log.error("Attempt to write updated PreferredTimezonesEnabled failed");
	            rc = ABResult.DB_ERROR;
	        }
		}
		return rc;
	}

	@Override
	public ABResult resetWorldTimezoneSupport () {
		ABResult rc = ABResult.OK;
		if (!_rec.ok()) {
		    rc = ABResult.GENERAL_ERROR;
		} else {
		    // Returns the setting to the UNSET_FALSE tri-state instead of writing a plain boolean.
		    // The rest of the method matches setWorldTimezoneSupport.
		    _rec.setPreferredTimezonesEnabled(TriState.UNSET_FALSE);
	        ActivityStoreInternal asi = _database.astore();
	        if (asi.genStore().upsertGenerator(_rec) == 0) {
	            log.error("Attempt to write updated PreferredTimezonesEnabled failed");
	            rc = ABResult.DB_ERROR;
	        }
		}
		return rc;
	}

	@Override
	public String[] worldTimezonePriorityList() {
	    // Expands the generator's stored zone id list into zone info entries, so that the names
	    // can be read from them.
	    TZInfoVector tziv = _rec.preferredTimeZoneIdList().asTZInfoVector();
	    // The array gets one name per vector entry. Names come out in the stored
	    // priority order.
	    String ret[] = new String[tziv.size()];
	    for (int i = 0; i < ret.length; i++) ret[i] = tziv.get(i).name();
	    return ret;
	}

	@Override
	public ABResult setWorldTimezonePriorityList(String[] timezoneNameArray) {
		// Works in three stages. First, names that cannot be turned into zone info give PARAM_ERR.
		// Second, failing to attach persistent ids gives DB_ERROR. In both of these cases the
		// record is left untouched. Only after both succeed is the id list stored on the record
		// and upserted.
		TZInfoVector tziv = new TZInfoVector();
		ZoneHome zh = new ZoneHome(ActivityStoreInternal.getInstance());
		ABResult rc;
		if (!zh.ianaNamesToTZInfoVector(timezoneNameArray,tziv)) {
			rc = ABResult.PARAM_ERR;
		} else if (!zh.setPersistentIdsOnTZInfoVector(tziv)) {
			rc = ABResult.DB_ERROR;
		} else {
			_rec.setPreferredTimeZoneIdList(tziv.asIdList());
		    ActivityStoreInternal asi = _database.astore();
		    if (asi.genStore().upsertGenerator(_rec) == 0) {
		        log.error("Attempt to write updated PreferredTimeZoneIdList failed");
		        rc = ABResult.DB_ERROR;
		    } else {
		    	rc = ABResult.OK;
		    }
		}
	    return rc;
	}

	@Override
	public ABResult resetWorldTimezonePriorityList() {
		ABResult rc = ABResult.OK;
	    // Clears the priority list by storing an empty id list, then upserts the record the same
	    // way as the setters.
	    _rec.setPreferredTimeZoneIdList(new PreferredTimeZoneIdList());
        ActivityStoreInternal asi = _database.astore();
        if (asi.genStore().upsertGenerator(_rec) == 0) {
            log.error("Attempt to write updated PreferredTimeZoneIdList failed");
            rc = ABResult.DB_ERROR;
        }
	    return rc;
	}

	/**
	 * Posts the work to the central executor, so the SYNC_START event reaches this device's
	 * listener and the synchronizer's band event listener off the caller's thread, in that order.
	 */
	private void notifySyncBegin()
	{
		ExecutorLoggingService.getCentralExecutor().submit( new Runnable()  {
			@Override
			public void run() {
				ABBandEvent ev = ABBandEvent.createWithEvent( ABBandEventCode.SYNC_START, ABWirelessDeviceImpl.this );
				listener.bandEvent( ev );
				ABSynchronizer.getSynchronizer().bandEventListener().bandEvent( ev );
			}} );
	}
	
	//===========================================================================================
	// `createWithGenerator'
	//-----------------------------------------------------------------------
	/**
	 * Gets the singleton for the generator, creating it if needed.
	 * 
	 * @param gen the generator
	 * @param dev the wireless band
	 * @return the singleton
	 */
	public static ABWirelessDeviceImpl createWithGenerator( Generator gen, WirelessBand dev ) {
		// The search and the insertion both run under the same lock, so two concurrent callers for
		// one generator get the same instance. The constructor takes this lock again, which Java
		// allows because monitors are reentrant.
		synchronized( singletons ) {

			for( ABWirelessDeviceImpl s : singletons ) {
				if( s._rec.dbid() == gen.dbid() ) {
					// A cached instance gets the new band forwarded to its helper; a null band
					// leaves the helper's band unchanged.
					s.setWirelessBand(dev);
					return s;
				}
			}

			return new ABWirelessDeviceImpl( gen, dev );
		}
	}
	
	//===========================================================================================
	// `createWithGenerator' for Non-Recording Functions
	//-----------------------------------------------------------------------
	public static ABWirelessDeviceImpl createWithGenerator( Generator gen ) {
		// Like the two-argument form, except that a cached instance's band is left alone and a new
		// instance starts without a band.
		synchronized( singletons ) {

			for( ABWirelessDeviceImpl s : singletons ) {
				if( s._rec.dbid() == gen.dbid() ) return s;
			}

			return new ABWirelessDeviceImpl( gen, null );
		}
	}
	
	//===========================================================================================
	// `createForRecovery'
	//-----------------------------------------------------------------------
	public static ABWirelessDeviceImpl createForRecovery( Generator gen, WirelessBand dev )
	{
		// This always builds a new instance and never looks for an existing one. The constructor
		// does not add it to the shared list.
		ABWirelessDeviceImpl recoveryDevice = new ABWirelessDeviceImpl( gen, dev, true );
		// Recovery instances are never found by createWithGenerator, so each caller owns the
		// instance it gets here.
		return recoveryDevice;
	}
	

	//===========================================================================================
	// Management Methods
	//-----------------------------------------------------------------------
	/**
	 * Term
	 */
	public static void term()
	{
		// Only empties the cache. Instances already handed out stay registered with their helpers,
		// and later lookups build fresh instances.
		synchronized( singletons ) {
			singletons.clear();
		}
	}

	WirelessBand wirelessBand() {
		// Returns null once the helper has died.
		return syncHelper == null ? null : syncHelper.wirelessBand();
	}

	@Override
	public void shNotifyEvent( SyncHelper sh, ABBandEventCode event, Object... params ) {
		// Events are dropped when no listener is set. Only the first two params are passed on:
		// with one param, p2 is null, and a third or later param is ignored.
		if (listener!=null) {
			Object p1 = ( params.length>0 ) ? params[0] : null;
			Object p2 = ( params.length>1 ) ? params[1] : null;
			listener.bandEvent( ABBandEvent.createWithEvent( event, this, p1, p2 ) );
		}
	}

	@Override
	public void shDying( SyncHelper sh ) {
		// Only the helper this device holds may report its death. The record is then replaced with
		// a new empty Generator and the helper reference is cleared, so later calls take their
		// no-helper branches.
		if( syncHelper != sh ) throw new AssertionError();
		_rec = new Generator();
		syncHelper = null;
	}
	
	@Override
	public ABResult setSleepMeasurementSite( ABSleepMeasurementSite msite )
	{
		// The base class stores the site. A sync is started only when that store succeeds and a
		// helper is still present, so the band picks up the change.
		ABResult ret = super.setSleepMeasurementSite( msite );

		if( ret==ABResult.OK && syncHelper!=null ) syncHelper.sync();

		return ret;
	}

	@Override
	public void setAdvertisedName(String newName) {
		
	}

	@Override
	public void sync()
	{
		if( syncHelper!=null ) syncHelper.sync();
	}

	public void begin() {
		if( syncHelper!=null ) syncHelper.begin();
	}

	public void connectabilityUpdated( Generator gen ) {
		if( syncHelper!=null ) syncHelper.connectabilityUpdated( gen );
	}

	/**
	 * Both branches change the record's sync flag and upsert it before telling the helper. The
	 * record is therefore written even when no helper is left.
	 */
	@Override
	public void setSyncEnabled( boolean enabled ) {
		if( enabled ) {
			Generator pGen = _rec;
			pGen.setSyncEnabled();
	        _database.astore().genStore().upsertGenerator( pGen );
	        if( syncHelper!=null ) syncHelper.enable();
		}
		else {
			Generator pGen = _rec;
			pGen.setSyncDisabled();
			_database.astore().genStore().upsertGenerator( pGen );
			if( syncHelper!=null ) syncHelper.disable();
		}
	}

	//===========================================================================================
	// COMMANDS
	//-----------------------------------------------------------------------
	@Override
	public ABResult resetBandDeleteDevice()
	{
		// These commands return the helper's ABResult as it is, without the error mapping used by
		// the alignment commands.
		return syncHelper==null ? ABResult.UN_INIT_ERR : syncHelper.resetBandAndKill();
	}
	
	/**
	 * Reset.
	 *
	 * @return the aB result
	 */
	@Override
	public ABResult resetBand()
	{
		return syncHelper==null ? ABResult.UN_INIT_ERR : syncHelper.resetBand();
	}
	
	/**
	 * Starts the recording of activities
	 * return An ABDefs.ABResult for the start recording call.
	 */
	@Override
	public ABResult startRecordingOfType(ABRecordingType typ) {
		return syncHelper==null ? ABResult.UN_INIT_ERR : syncHelper.startRecordingOfType(typ);
	}

	/**
	 * Stops the recording of activities
	 * return An ABDefs.ABResult for the stop recording call.
	 */
	@Override
	public ABResult stopRecording() {
		return syncHelper==null ? ABResult.UN_INIT_ERR : syncHelper.stopRecording();
	}

    /**
     * Enables or disables recording of live steps while not recording
     * return An ABDefs.ABResult for the enable call.
     */
	@Override
	public ABResult enableLiveStepData(boolean enabled) {
		return syncHelper==null ? ABResult.UN_INIT_ERR : syncHelper.enableLiveStepData(enabled);
	}
	
	@Override
	public ABResult limitSyncDataToDaysPast(int days) {
		return syncHelper==null ? ABResult.UN_INIT_ERR : syncHelper.limitSyncDataToDaysPast(days);
	}
	
	@Override
	public ABResult playUserAlert( int code ) {
		// Any code below 10, including negative codes, is forwarded to the helper. Codes of 10 or
		// more give PARAM_ERR.
		return ( syncHelper==null ) ? ABResult.UN_INIT_ERR : ( code<10 ) ? syncHelper.playUserAlert( code ) : ABResult.PARAM_ERR;
	}

	@Override
    public ABResult dismissAlarmWithSnooze( boolean snooze ) {
	    return ( syncHelper==null ) ? ABResult.UN_INIT_ERR : syncHelper.dismissAlarmWithSnooze( snooze );
    }
    
	//===========================================================================================
    // FIRMWARE UPDATING
    //-----------------------------------------------------------------------
    /**
      * Download firmware from an Mxu package to the band.
      *
      * This can be canceled by passing in a null argument.
      *
	  * @param mxu the data to download
      *
	  * @return an ABDefs.ABResult telling the status of the operation
	  */
	 @Override
	public ABResult downloadFirmwareFromMxuPackage(byte[] mxu) {
		ABResult rc = ABResult.OK;
		// The support check comes first, so UNSUPPORTED_DEVICE takes priority. A null package
		// cancels a running download and returns OK.
		if (!supportsDownloadAndActivate()) {
			rc = ABResult.UNSUPPORTED_DEVICE;
		} else if (mxu == null) {
			syncHelper.cancelFirmwareDownload();
		} else {
			rc = syncHelper.downloadMxu(mxu);
		}
		return rc;
	}

	/**
	* During firmware download, this will activate the firmware. This
	* results in rebooting the band.
	*
	* @return an ABResult for the ABDevice#activateFirmware call
	*/
    @Override
	 public ABResult activateFirmware() {
		// Activation uses the same capability check as the download.
		return supportsDownloadAndActivate() ? syncHelper.activateFirmware() :
			                                   ABResult.UNSUPPORTED_DEVICE;
	}

    /**
     * Updates the device with an Mxu package.
     *
	 * @param mxuData data to reprogram the device with
     *
	 * @return an ABResult for the ABDevice#updateDeviceWithMxuPackage call
     */
	@Override
	public ABResult updateDeviceWithMxuPackage( byte[] mxuData ) {
		return syncHelper==null ? ABResult.UN_INIT_ERR : syncHelper.reprogramDevice(mxuData);
	}

	/**
	 * Set the background sync interval for syncing changes from the database up
	 * to the device.
	 * 
	 * @param interval
	 */
	@Override
	public void setBackgroundSyncInterval(ABSyncInterval interval) {
		// The interval is stored statically on ABSynchronizer, so it applies to every device, not
		// just this one.
		ABSynchronizer.setBackgroundSyncInterval( interval );
	}

	@Override
	public ABSyncInterval backgroundSyncInterval() {
		return ABSynchronizer.backgroundSyncInterval();
	}

	@Override
	public ABResult setMattressCalibrationEnabled( boolean enabled ) {
		ABResult rc;
		// UN_INIT_ERR takes priority. Otherwise the flag chooses the helper's enable or disable
		// call.
		if (syncHelper==null) {
			rc = ABResult.UN_INIT_ERR;
		} else if (enabled) {
			rc = syncHelper.enableMattressCalibrationMode();
		} else {
			rc = syncHelper.disableMattressCalibrationMode();
		}
		return rc;
	}

	@Override
	public ABRecording inProgressRecording() {
		ABRecording recOut = null;
	    Generator gen = _rec;
	    // Throws AssertionError when the generator record is not ok, instead of returning null.
	    if( !gen.ok() ) throw new AssertionError( "Where is the generator?" );
	    ArrayList<RecordingType> vType = new ArrayList<RecordingType>();
		vType.add( RecordingType.TIMED );
		vType.add( RecordingType.SLEEP );
		vType.add( RecordingType.NAP );
		ArrayList<RecordingState> vState = new ArrayList<RecordingState>();
		vState.add( RecordingState.IN_PROGRESS );
		vState.add( RecordingState.PAUSED );
		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		// Queries this generator's recordings of type timed, sleep or nap that are in progress or
		// paused. The remaining arguments are passed exactly as written.
		RecordingCursor csr = asi.recordingStore().getRecordings( vType, 0L, 0L, Integer.MAX_VALUE, 0, false, false, RecordingFetchFlags.DEFAULT_FETCH, vState, gen.dbid() );
		if( csr.moveToFirst() ) {
			recOut = ABRecordingImpl.createWithRecording( csr.recording(), ABDatabaseImpl.getSingleton() );
			// At most one match is allowed: a second row throws AssertionError, and no rows leaves
			// the result null.
			if( csr.moveToNext() ) throw new AssertionError( "Multiple in progress recordings detected!!  Uh Oh" );
		}
		return recOut;
	}
}
