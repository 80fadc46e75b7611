/*
 * Wraps one band connection, an ABServices built on the given channel, and runs high-level
 * operations on the band through it. The three sync methods drive LisplessSync through a fixed
 * series of steps between setGenerator/preRun and postRun. Firmware work is handed to BurningMan,
 * and one-shot register and command writes go to ABServices or KitchenSync. Nearly every public
 * method turns an ABException into a returned ABError code. Shared state is the ActivityLocation
 * object handed to the collaborators, plus a background-sync start time and a ping-interval smear
 * that several methods reset.
 */
package com.telnonex.synchromesh;

import android.util.Log;

import com.telnonex.activeband.ABHand;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.SleepMeasurementSite;
import com.telnonex.bandito.Config;
import com.telnonex.firmware.BurningMan;
import com.telnonex.firmware.dfu_enums.NextExpectedAppearance;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;
import com.telnonex.types.commandstatus.CommandStatus;
import com.telnonex.types.commandstatus.CommandStatusIDs;
import com.telnonex.types.commandstatus.CommandStatusIntervalRequestData;

import java.util.Random;

public class SyncStack {
	
	private static final Logger log = Logger.getLogger(SyncStack.class);

	/**
	 * Every register write, command write, hello and cancel in this class goes through this
	 * object. Each constructor opens it as its last step, and destroy closes it.
	 */
	private final ABServices services;
	
	/**
	 * The field is final and the same object is handed to GenProber and KitchenSync, so each sync
	 * passes its new location in with assign instead of replacing the reference. The second
	 * constructor shares this object across two stacks.
	 */
	private final ActivityLocation currentLocation;
	
	/**
	 * Target of every firmware call (setMxu, sendFirmware, activateFirmware, reprogramDevice). The
	 * second constructor builds it from another stack's BurningMan.
	 */
	private final BurningMan burningMan;

	/**
	 * Used directly for resetBand, the sleep measurement site and notification-mask bit reads and
	 * writes. The same instance is also handed to LisplessSync.
	 */
	private final KitchenSync ks;

	/**
	 * Runs the individual sync steps for the three sync methods and setTime. Each use must be
	 * preceded by setGenerator and preRun.
	 */
	private final LisplessSync lispless;
	
	/**
	 * Used only to pick the smeared background ping interval.
	 */
	private final Random rand;

	/**
	 * Value of System.currentTimeMillis taken when backgroundSync starts. It is 0 after
	 * construction and after every clear_smear.
	 */
	private long lastBgSyncStart;

	private int lastBackgroundPingMeSmear;	// smeared background ping-me interval in minutes, 0 if none yet

	/**
	 * Receives firmware download progress and completion from sendFirmware and reprogramDevice.
	 * The same listener is also passed to LisplessSync.
	 */
	private SyncProgressListener listener;

	private boolean useV2ConnectionRequestForForegroundAndBackgroundSyncToo = true;
	

	/**
	 * Builds a fresh BurningMan from the activity store, then GenProber, KitchenSync and
	 * LisplessSync on top of the new services. The listener is stored and also given to
	 * LisplessSync.
	 */
	public SyncStack( ABChannel inChannel, ActivityStoreInternal asi, ActivityLocation location, SyncProgressListener listener )
	{
		this.currentLocation = location;
		
		services = new ABServices( inChannel, ABServices.PlatformType.ON_IPHONE );
		burningMan = new BurningMan( asi, services, inChannel );
		
		GenProber genProber = new GenProber( asi, services, currentLocation );
		ks = new KitchenSync( asi, services, currentLocation );
		lispless = new LisplessSync( asi, ks, genProber, listener );

		this.rand = new Random();
		this.listener = listener;
		
		// Opened only after every collaborator holds its reference to services.
		services.open();
	}
	
	/**
	 * Creates a stack on another channel that shares the location, listener
	 * and firmware state of an existing stack.
	 */
	SyncStack( ABChannel inChannel, ActivityStoreInternal asi, SyncStack stack )
	{
		this.currentLocation = stack.currentLocation;
		this.listener = stack.listener;

		services = new ABServices( inChannel, ABServices.PlatformType.ON_IPHONE );
		// Firmware state comes from the other stack's BurningMan. Services, KitchenSync, GenProber
		// and Random are new for this channel. lastBgSyncStart and the smear are not copied, so
		// both start at 0.
		burningMan = new BurningMan( services, inChannel, stack.burningMan );
		
		GenProber genProber = new GenProber( asi, services, currentLocation );
		ks = new KitchenSync( asi, services, currentLocation );
		lispless = new LisplessSync( asi, ks, genProber, listener );

		this.rand = new Random();
		
		services.open();
	}
	
	/**
	 * Closes the band connection opened in the constructor. The stack issues no more band calls
	 * through services after this.
	 */
	void destroy()
	{
		if( services != null )
		services.close();
	}
	

	/**
	 * Full sync: it pushes every setting unconditionally, may skip ahead by the stored number of
	 * sync days, then pulls records. It returns NOERR or the error of the first failing step.
	 */
	public ABError bigfastSync( Generator gen, ActivityLocation loc ) throws ABException
	{
		// Clears both the smear and lastBgSyncStart. A later enableSyncMePingsAtBackgroundRate
		// therefore chooses a new smear.
		clear_smear();
		currentLocation.assign( loc );

		long timeStart = System.currentTimeMillis();
		log.info( "==" );
		log.info( "== BIGFAST SYNC BEGIN == ('%s' %s_%d)", gen.name(), gen.serial(), gen.dbid() );
		log.info( "== " + gen.bleMacAddress() );
		log.info( "Location: " + currentLocation );
		
		ABError rc = ABError.NOERR ;
		
		// setGenerator and preRun sit outside the try, as does postRun below. An ABException from
		// any of them propagates to the caller instead of becoming the returned code.
		lispless.setGenerator( gen );
		lispless.preRun();
		
		try
		{
			// HowTo(5) is shared by almost every step. Record retrieval uses its own HowTo(30) and
			// HowTo(10).
			int nDefTimeo = 5;
			ABServices.HowTo howtoDefault = new ABServices.HowTo( nDefTimeo );

			//======= generator level properties
			
			int bandTime = 0;
			
			lispless.setTime(howtoDefault);
			if ( lispless.nextDstDirty() )
				lispless.setNextDst(howtoDefault);
			lispless.setPreferredTz(howtoDefault);

			lispless.fsUuid(howtoDefault);

			// The band time returned by hello is kept only to compute the skip-ahead record below.
			// If hello throws, no later step runs.
			bandTime = lispless.hello(howtoDefault);
			lispless.sendHardwarePersonality();

			lispless.setLoc(howtoDefault);
			lispless.setRegs(howtoDefault, 0x1A, 0x1);
			lispless.setDefFilt(howtoDefault);
			lispless.checkPromiscuity(howtoDefault);
			// Goals, alerts, alarms, naps and user items are each sent here without checking their
			// dirty flags, and each is followed by its matching ...Sent call. foregroundSync and
			// backgroundSync send only the dirty ones.
			lispless.setGoals(howtoDefault);
			lispless.goalSent();
			lispless.setAlerts(howtoDefault);
			lispless.alertSent();
			lispless.setAlarms(howtoDefault);
			lispless.alarmSent();
			lispless.setNaps(howtoDefault);
			lispless.napSent();
			
			lispless.setUserItems(howtoDefault);
			lispless.userItemsSent();
			
			lispless.notifyUserSent();
			lispless.setDnotes(howtoDefault);
			lispless.setVibrateOnLoss(howtoDefault); 	
			
			lispless.calibrate(howtoDefault);

			int syncDaysBack = lispless.getSyncDaysBack();
			
			log.debug( "nextRecId = " + lispless.nextRecId() );
			log.debug( "syncDaysBack = " + syncDaysBack );
			if ( syncDaysBack > 0 )
			{
				// skip ahead to the record at the start of the requested number of days back
				long bandRecId = lispless.recIdForTime(bandTime-((syncDaysBack+1)*86400));
				log.debug( "recIdForTime = " + bandRecId );
				// nextRecId only ever moves forward here, so records already synced are not
				// fetched again.
				if ( bandRecId > lispless.nextRecId() )
				{
					log.debug( "changing next rec ID" );
					lispless.setNextRecId(bandRecId);
				}
			}

			// Fetches from the stored next record to the open end, Long.MAX_VALUE, using a
			// HowTo(30) and a HowTo(10).
			lispless.getRecs(lispless.nextRecId(), Long.MAX_VALUE, new ABServices.HowTo( 30 ), new ABServices.HowTo( 10 ));
			
			lispless.restoreToday(howtoDefault);
		}
		catch( ABException e )
		{
			// The first failing step ends the try, so none of the later steps run. Its error
			// becomes the result.
			log.error( "SyncStack got exception " + e.err, e );
			rc = e.err;
		}
		
		// Runs whether or not a step failed.
		lispless.postRun();

		log.info( "==  BIGFAST SYNC END  == result: %s ('%s' %s_%d) elapsed: %f",
				rc, gen.name(), gen.serial(), gen.dbid(), (System.currentTimeMillis() - timeStart)/1000f );

		// The days-back request is cleared only after a fully successful sync. After a failure,
		// the next sync retries the same skip-ahead.
		if ( rc==ABError.NOERR )
			lispless.setSyncDaysBack(0);

		log.info( "==" );
		return rc;
	}

	
	/**
	 * Same step order as bigfastSync, except that it uses no days-back skip and sends settings
	 * only when dirty. It uses timeouts built from HowTo(3), (5), (10) and (30).
	 */
	public ABError foregroundSync( Generator gen, ActivityLocation loc ) throws ABException
	{
		clear_smear();
		currentLocation.assign( loc );

		long timeStart = System.currentTimeMillis();
		log.info( "==" );
		log.info( "== FOREGROUND SYNC BEGIN == ('%s' %s_%d)", gen.name(), gen.serial(), gen.dbid() );
		log.info( "== " + gen.bleMacAddress() );
		log.info( "Location: " + currentLocation );
		
		ABError rc = ABError.NOERR;

		lispless.setGenerator( gen );
		lispless.preRun();

		try
		{
			// HowTo(3) is used only for vibrate-on-loss, HowTo(10) for alarms and the second
			// record argument, and HowTo(30) for calibrate and the first record argument.
			final ABServices.HowTo howtoVery = new ABServices.HowTo(3);
			final ABServices.HowTo howtoFast = new ABServices.HowTo( 5 );
			final ABServices.HowTo howtoNormal = new ABServices.HowTo(10);
			final ABServices.HowTo howtoSlow = new ABServices.HowTo( 30 );

			//============ generator level properties
			
			lispless.setTime(howtoFast);

			lispless.fsUuid(howtoFast);
			
			// The band time returned here is discarded because there is no days-back skip in this
			// method.
			lispless.hello(howtoFast);
			
			if ( lispless.nextDstDirty() )
				lispless.setNextDst(howtoFast);
			lispless.setPreferredTz(howtoFast);

			lispless.sendHardwarePersonality();	// sent every time	
			lispless.setDefFilt(howtoFast);
			lispless.checkPromiscuity(howtoFast);

			// Each setting block runs only when its dirty flag is set, and the ...Sent call
			// follows only if the send did not throw.
			if ( lispless.goalDirty() )
			{
				lispless.setGoals(howtoFast);
				lispless.goalSent();
			}
			
			if ( lispless.alertDirty() )
			{
				lispless.setAlerts(howtoFast);
				lispless.alertSent();
			}
			
			if ( lispless.alarmDirty() )
			{
				lispless.setAlarms(howtoNormal);
				lispless.alarmSent();
			}
			
			if ( lispless.napDirty() )
			{
				lispless.setNaps(howtoFast);
				lispless.napSent();
			}
			
			if ( lispless.userItemsDirty() )
			{
				lispless.setUserItems(howtoFast);
				lispless.userItemsSent();
			}

			lispless.notifyUserSent();
			lispless.setDnotes(howtoFast);
			lispless.setVibrateOnLoss(howtoVery); 	
			lispless.calibrate(howtoSlow);

			log.debug( "nextRecId = " + lispless.nextRecId() );

			lispless.getRecs(lispless.nextRecId(), Long.MAX_VALUE, howtoSlow, howtoNormal);

			lispless.restoreToday(howtoFast);
		}
		catch( ABException e )
		{
			log.error( "SyncStack got exception " + e.err, e );
			rc = e.err;
		}

		lispless.postRun();
		
		log.info( "==  FOREGROUND SYNC END  == result: %s ('%s' %s_%d) elapsed: %f",
				rc, gen.name(), gen.serial(), gen.dbid(), (System.currentTimeMillis() - timeStart)/1000f );
		log.info( "==" );
		
		// As in bigfastSync, a successful sync clears any pending days-back request.
		if ( rc==ABError.NOERR )
			lispless.setSyncDaysBack(0);
		
		return rc;
	}

	
	/**
	 * Lightest sync: hello is skipped unless lispless.min() is 0, settings are sent only when
	 * dirty, and records are fetched with HowTo(90) and HowTo(15).
	 */
	public ABError backgroundSync( Generator gen, ActivityLocation loc ) throws ABException
	{
		// Recorded before anything can fail, so lastBgSyncStartTime reports attempts, not
		// successes. The smear is not cleared here, so the chosen background ping interval
		// survives across background syncs.
		lastBgSyncStart = System.currentTimeMillis();
		currentLocation.assign( loc );
		
		long timeStart = System.currentTimeMillis();
		log.info( "==" );
		log.info( "== BACKGROUND SYNC BEGIN == ('%s' %s_%d)", gen.name(), gen.serial(), gen.dbid() );
		log.info( "== " + gen.bleMacAddress() );
		log.info( "Location: " + currentLocation );
		

		ABError rc = ABError.NOERR;
		
		lispless.setGenerator( gen );
		lispless.preRun();
		
		try
		{
			final ABServices.HowTo noop = new ABServices.HowTo(3);
			final ABServices.HowTo howtoFast = new ABServices.HowTo(5);
			final ABServices.HowTo howtoNormal = new ABServices.HowTo(10);
			final ABServices.HowTo howtoSlowish = new ABServices.HowTo(15);
			final ABServices.HowTo howtoVerySlow = new ABServices.HowTo(30);
			final ABServices.HowTo howtoForegroundRecs = new ABServices.HowTo(90);
			
			//================ generator level properties
			
			lispless.fsUuid(howtoFast);
			lispless.setTime(howtoFast);
			lispless.setPreferredTz( howtoFast );

			// hello runs only when lispless.min() is 0, using HowTo(15).
			if ( lispless.min() == 0 )
				lispless.hello(howtoSlowish);
			
			lispless.sendHardwarePersonality();
			
			lispless.checkPromiscuity(howtoFast);

			if ( lispless.goalDirty() )
			{
				lispless.setGoals(howtoFast);
				lispless.goalSent();
			}
			
			if ( lispless.alertDirty() )
			{
				lispless.setAlerts(howtoFast);
				lispless.alertSent();
			}
			
			if ( lispless.alarmDirty() )
			{
				lispless.setAlarms(howtoNormal);
				lispless.alarmSent();
			}
			
			if ( lispless.napDirty() )
			{
				lispless.setNaps(howtoFast);
				lispless.napSent();
			}
			
			if ( lispless.userItemsDirty() )
			{
				lispless.setUserItems(howtoFast);
				lispless.userItemsSent();
			}
			
			// nextDst is checked here after the other dirty settings, whereas the other two syncs
			// send it near the start.
			if ( lispless.nextDstDirty() )
				lispless.setNextDst(howtoFast);

			lispless.notifyUserSent();
			lispless.setDefFilt(howtoFast);
			lispless.setDnotes(howtoFast);
			lispless.setVibrateOnLoss(howtoFast);			
			lispless.calibrate(howtoVerySlow);
			
			log.debug( "nextRecId = " + lispless.nextRecId() );

			// The first HowTo is HowTo(90), longer than either other sync uses for records.
			lispless.getRecs( lispless.nextRecId(), Long.MAX_VALUE, howtoForegroundRecs, howtoSlowish );

			lispless.restoreToday(howtoFast);
		}
		catch( ABException e )
		{
			log.error( "SyncStack got exception " + e.err, e );
			rc = e.err;
		}

		lispless.postRun();

		log.info( "==  BACKGROUND SYNC END  == result: %s ('%s' %s_%d) elapsed: %f",
				rc, gen.name(), gen.serial(), gen.dbid(), (System.currentTimeMillis() - timeStart)/1000f );
		log.info( "==" );

		// This method never calls setSyncDaysBack, so a pending days-back value stays set after a
		// background sync.
		return rc;
	}

	
	/**
	 * Delegates to KitchenSync and returns NOERR, or the error carried by the ABException.
	 */
	public ABError resetBand( Generator gen )
	{
		ABError e = ABError.NOERR;
		
		try
		{
			ks.resetBand(gen);
		}
		catch( ABException x )
		{
			e = x.err;
		}
		
		return e;
	}


	/**
	 * Loads the firmware image into BurningMan for the given generator. The result of initialize
	 * is returned as is.
	 */
	public ABError setMxu( Generator gen, byte[] mxu )
	{
		return burningMan.initialize( gen, mxu );
	}

	
	/**
	 * True when BurningMan reports that it holds a firmware image.
	 */
	boolean hasMxu()
	{
		return burningMan.notEmpty();
	}
	
	
	public void clearMxu()
	{
		burningMan.clear();
	}
	
	
	public ABError sendFirmware()
	{
		return sendFirmware( false );
	}
	
	/**
	 * Sends the loaded image through BurningMan with the arguments 60 and HowTo(5). Progress goes
	 * to the listener on each report, and completion is signalled only when BurningMan reports
	 * that it downloaded the firmware.
	 */
	public ABError sendFirmware( boolean force )
	{
		ABError rc = ABError.NOERR;
		
		try
		{
			final boolean firmwareDownloaded = burningMan.sendFirmwareForFlip( new ProgressReporter.ProgressFunction() {
				@Override
				public void reportProgress( int progress )
				{
					listener.notifyFirmwareDownloadProgress( progress );
				}
			}, 60, new ABServices.HowTo( 5 ) );
			
			// A false result with no exception returns NOERR without any completion notice.
			if ( firmwareDownloaded )
				listener.notifyFirmwareDownloadComplete();
		}
		catch( ABException e )
		{
			rc = e.err;
			log.error( "sendFirmware failed with " + e.err, e );
		}
		
		return rc;
	}
	
	
	/**
	 * Returns NOERR unless BurningMan throws, in which case it returns that exception's error
	 * code.
	 */
	public ABError activateFirmware()
	{
		ABError rc = ABError.NOERR;
		
		try
		{
			burningMan.activateFirmware();
		}
		catch( ABException ex )
		{
			rc = ex.err;
		}
		
		return rc;
	}

	
	/**
	 * bslOnline selects FP_NEW_DFU, otherwise FP_SYNC, and progress is forwarded to the listener
	 * as in sendFirmware.
	 */
	public ABError reprogramDevice( boolean bslOnline )
	{
		ABError rc;
		
		try
		{
			final BurningMan.RemoteProtocol protocol = bslOnline ? 
					BurningMan.RemoteProtocol.FP_NEW_DFU :
					BurningMan.RemoteProtocol.FP_SYNC;
			
			burningMan.reprogramDevice( protocol, new ProgressReporter.ProgressFunction() {
				@Override
				public void reportProgress( int progress )
				{
					listener.notifyFirmwareDownloadProgress( progress );
				}
			} );
			// NOERR is set only once reprogramDevice returns normally.
			rc = ABError.NOERR;
		}
		catch( ABException abe )
		{
			rc = abe.err;
		}
		
		return rc;
	}

	
	/**
	 * Read straight from BurningMan's firmware state.
	 */
	NextExpectedAppearance nextExpectedAppearance()
	{
		return burningMan.nextExpectedAppearance();
	}
	
	
	public void cancel()
	{
		log.debug( "SyncStack got cancel" );
		// Only cancels the services connection; the sync state in LisplessSync is not touched
		// here.
		services.cancel();
		log.debug( "SyncStack cancel done" );
	}

	
	public void kill()
	{
		log.debug( "SyncStack got kill" );
		services.cancel();
		log.debug( "SyncStack kill done" );
	}	

	
	public ABError enableSyncMePings()
	{
		return enableSyncMePings(1);
	}
	
	/**
	 * Writes the interval in minutes to the update-request modulus register. Values above 60
	 * return PARAM_ERR without touching the band, no lower bound is checked, and 0 is what
	 * disableSyncMePings writes.
	 */
	ABError enableSyncMePings(int min)
	{
		ABError rc;
		
		if ( min>60 ) 
			rc = ABError.PARAM_ERR;
		else
		{
			rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BLE_UPDATE_REQ_MODULUS_M, min );
			
			if ( rc==ABError.NOERR )
				log.info( "Sync me pings every " + min + " minutes" );
			else
				log.error( "error setting sync me ping interval: " + rc );
		}
		
		return rc;
	}
	
	
	/**
	 * Enable 'sync me' pings at the foreground rate
	 * 
	 * @return {@link ABError#NOERR} if the ping me was set successfully,
	 *         {@link ABError#PARAM_ERR} if the foreground rate was invalid,
	 *         and an appropriate Activeband error otherwise.
	 */
	public ABError enableSyncMePingsAtForegroundRate()
	{
		// Clearing first means the next background-rate call chooses a new smear.
		clear_smear();
		return enableSyncMePings( Config.getForegroundSyncInterval() );
	}
	
	
	/**
	 * Enable 'sync me' pings at the background rate
	 * 
	 * @return {@link ABError#NOERR} if the ping me was set successfully,
	 *         {@link ABError#PARAM_ERR} if the background rate was invalid,
	 *         and an appropriate Activeband error otherwise.
	 */
	public ABError enableSyncMePingsAtBackgroundRate()
	{
		// Example: a configured rate of 20 with no smear yet draws rand.nextInt(5) + 16, say 18,
		// and stores it. Later calls reuse 18 until clear_smear runs.
		int modulo = Config.getBackgroundSyncInterval();
		
		// A 20 minute rate is smeared to a random 16..20 minutes,
		// which is reused until the smear is cleared.
		int newModulo;
		if ( modulo == 20 )
		{
			if ( lastBackgroundPingMeSmear==0 )
			{
				newModulo = rand.nextInt( 5 ) + 16;
				log.info( "Background modulo smeared from 20 to " + newModulo );
				lastBackgroundPingMeSmear = newModulo;
			}
			else
			{
				newModulo = lastBackgroundPingMeSmear;
			}
		}
		else
		{
			// Any rate other than 20 is written as is and also clears the smear and
			// lastBgSyncStart.
			newModulo = modulo;
			clear_smear();
		}
		
		return enableSyncMePings( newModulo );
	}

	
	/**
	 * Writing 0 goes through the same >60 check, so this never returns PARAM_ERR.
	 */
	public ABError disableSyncMePings()
	{
		return enableSyncMePings( 0 );
	}

	
	/**
	 * The configured fastest rate must be at least 8, or an AssertionError is thrown. It tries the
	 * V2 command when the hardware supports it, and falls back to V1 with the foreground rate.
	 */
	public ABError setForegroundConnectionInterval()
	{
		final int fastest = Config.getFastestConnectRate();
		
		if ( fastest < 8 )
		    throw new AssertionError();
		final int setting = fastest;
	
		// Starting from NAK makes hardware without V2 skip straight to the V1 write below.
		ABError rc = ABError.NAK;
		if ( supportsV2ConnectionParameters() )
		{
			final CommandStatus cs = new CommandStatus();
			cs.id = CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL_V2;
			final int max = setting;
			// Example: fastest 30 gives max 30, min max(10, 8) = 10 and latency min(100 − 6, 10) =
			// 10. Latency drops below 10 only when the setting is above 187; for example, 200
			// gives 3000/200 − 6 = 9.
			final int min = Math.max( max - 20, 8 );
			final int latency = Math.min( 3000/setting - 6, 10 );
			log.debug( "BKC DEBUG Setting min to " + min + " and max to " + max + ", latency to " + latency + " and timeout to 3000" );
			Log.d( "RATTE_foreground:", "BKC DEBUG Setting min to " + min + " and max to " + max + ", latency to " + latency + " and timeout to 3000" );
			cs.data = new CommandStatusIntervalRequestData( min, max, latency, 3000 );
			rc = services.writeCommandReg( cs );
		}
	
		// A NAK or UNSUPPORTED_OPERATION from V2, or a skipped V2, leads to a V1 write of the
		// foreground connect rate.
		if ( rc==ABError.UNSUPPORTED_OPERATION || rc==ABError.NAK )
		{
			log.error( "setForegroundConnectionInterval V2 got " + rc + ", trying V1 interface" );
			Log.d( "RATTE_background:", "setForegroundConnectionInterval V2 got " + rc + ", trying V1 interface" );
			final int interval = Config.getForegroundConnectRate();
			useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
			rc = services.writeCommandReg16( CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL, interval );
		}
	
		// Success on hardware without V2 is reported as OVERLAPPING rather than NOERR. Success on
		// V2 hardware, even through the V1 fallback, returns NOERR. The hardware version is read
		// again for this check.
		if ( rc!=ABError.NOERR )
		{
			log.error( "setForegroundConnectionInterval got " + rc );
			Log.d( "RATTE_foreground:", "setForegroundConnectionInterval got " + rc );
		}
		else if ( !supportsV2ConnectionParameters() )
			rc = ABError.OVERLAPPING;
		
		return rc;
	}


	/**
	 * The fastest rate is read only to enforce the same minimum of 8. V2 uses fixed values and V1
	 * uses the background connect rate.
	 */
	public ABError setBackgroundConnectionInterval()
	{
		final int fastest = Config.getFastestConnectRate();
		
		if ( fastest < 8 )
		    throw new AssertionError();

		ABError rc = ABError.NAK;
		if ( supportsV2ConnectionParameters() )
		{
			final CommandStatus cs = new CommandStatus();
			cs.id = CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL_V2;
			log.debug( "BKC DEBUG Setting min to 1000 and max to 1000, latency to 0 and timeout to 4000" );
			log.debug( "BKC DEBUG Setting min to 1000 and max to 1000, latency to 0 and timeout to 4000" );
			Log.d( "RATTE_background:", "BKC DEBUG Setting min to 1000 and max to 1000, latency to 0 and timeout to 4000" );
			// Arguments follow the logged order: min 1000, max 1000, latency 0, timeout 4000.
			cs.data = new CommandStatusIntervalRequestData( 1000, 1000, 0, 4000 );
			rc = services.writeCommandReg( cs );
		}
		
		if ( rc==ABError.UNSUPPORTED_OPERATION || rc==ABError.NAK )
		{
			log.error( "setBackgroundConnectionInterval V2 got " + rc + ", trying V1 interface" );
			Log.d( "RATTE_background:", "setBackgroundConnectionInterval V2 got " + rc + ", trying V1 interface" );
			final int interval = Config.getBackgroundConnectRate();
			useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
			rc = services.writeCommandReg16( CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL, interval );
		}

		if ( rc!=ABError.NOERR )
		{
			log.error( "setBackgroundConnectionInterval got " + rc );
			Log.d( "RATTE_background:", "setBackgroundConnectionInterval got " + rc );
		}
		else if ( !supportsV2ConnectionParameters() )
			rc = ABError.OVERLAPPING;
	
		return rc;
	}


	/**
	 * Same V2 min/max calculation as the foreground method but with latency 0, and the V1 fallback
	 * writes the fastest rate itself. Example: fastest 8 gives min max(−12, 8) = 8 and max 8.
	 */
	public ABError setFastestConnectionInterval()
	{
		final int fastest = Config.getFastestConnectRate();
		
		if ( fastest < 8 )
		    throw new AssertionError();
		final int setting = fastest;
	
		ABError rc = ABError.NAK;
		if ( supportsV2ConnectionParameters() )
		{
			final CommandStatus cs = new CommandStatus();
			cs.id = CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL_V2;
			final int max = setting;
			final int min = Math.max( max - 20, 8 );
			log.debug( "BKC DEBUG Setting min to " + min + " and max to " + max + ", latency to 0 and timeout to 3000" );
			cs.data = new CommandStatusIntervalRequestData( min, max, 0, 3000 );
			rc = services.writeCommandReg( cs );
		}
	
		if ( rc==ABError.UNSUPPORTED_OPERATION || rc==ABError.NAK )
		{
			log.error( "setFastestConnectionInterval V2 got " + rc + ", trying V1 interface" );
			final int interval = fastest;
			useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
			rc = services.writeCommandReg16( CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL, interval );
		}
	
		if ( rc!=ABError.NOERR )
			log.error( "setFastestConnectionInterval got " + rc );
		else if ( !supportsV2ConnectionParameters() )
			rc = ABError.OVERLAPPING;
		
		return rc;
	}
	

	/**
	 * Does not read Config and has no minimum check. V2 asks for min 30, max 50, latency 0 and
	 * timeout 8000, and V1 falls back to 50. The same OVERLAPPING rule applies.
	 */
	public ABError setFasterThanFastConnectionInterval()
	{
		ABError rc = ABError.NAK;
		if ( supportsV2ConnectionParameters() )
		{
			final CommandStatus cs = new CommandStatus();
			cs.id = CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL_V2;
			cs.data = new CommandStatusIntervalRequestData( 30, 50, 0, 8000 );
			rc = services.writeCommandReg( cs );
		}
	
		if ( rc==ABError.UNSUPPORTED_OPERATION || rc==ABError.NAK )
		{
			final int interval = 50;
			useV2ConnectionRequestForForegroundAndBackgroundSyncToo = false;
			rc = services.writeCommandReg16( CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL, interval );
		}
	
		if ( rc!=ABError.NOERR )
			log.error( "setFasterThanFastConnectionInterval got " + rc );
		else if ( !supportsV2ConnectionParameters() )
			rc = ABError.OVERLAPPING;
		
		return rc;
	}

	/**
	 * Reads the band's hardware version on each call, keeping only the low byte. An ABException
	 * leaves the version at −1, which counts as no V2 support.
	 */
	private boolean supportsV2ConnectionParameters()
	{
		int hardwareVersion = -1;
		try {
			hardwareVersion = services.hardwareVersion() & 0xFF; 
		}
		catch( ABException e ) {}
		
		log.error( "hardware version: " + hardwareVersion );
		// Example: a version of 0x0110 masks to 16, which is above 14, so V2 is used. A version of
		// 14 or less takes the V1 path.
		return hardwareVersion > 14;
	}
	

	/**
	 * Writes the fixed value 79 to the notification-mask set register and logs any failure.
	 */
	public ABError enableAllNotifications()
	{
		ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BLE_NOTIFICATION_MASK_SET, 79 );
		
		if ( rc!=ABError.NOERR )
			log.error( "enableAllNotifications got " + rc );
		
		return rc;
	}
	
	
	/**
	 * Reads the recording control register into out using HowTo(4). startRecordingOfType and
	 * stopRecording write the same register.
	 */
	public ABError readRecordingInProgressState( int[] out )
	{
		ABServices.HowTo ht = new ABServices.HowTo( 4 );

		ABError rc = services.getControlRegister( BandRegisterKeys.FP_REGISTER_CONTROL_RECORDING, out, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "readRecordingInProgressState got " + rc );

		return rc;
	}
	

	public ABError startRecordingOfType( RecordingType recType )
	{
		ABError rc;
		int val;
		// TIMED writes 2, SLEEP 1 and NAP 3, and stopRecording writes 0. Any other constant
		// returns PARAM_ERR without a band write, and a null recType throws NullPointerException
		// from the switch.
		switch( recType )
		{
			case TIMED:
				val = 2;
				break;
			case SLEEP:
				val = 1;
				break;
			case NAP:
				val = 3;
				break;
			default:
				log.error( "Unknown recording type " + recType );
				rc = ABError.PARAM_ERR;
				return rc;
		}
		
		log.info( "startRecordingOfType(" + recType + ")" );
		final ABServices.HowTo ht = new ABServices.HowTo( 4 );
		rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_CONTROL_RECORDING, val, null, ht );
		if ( rc!=ABError.NOERR )
			log.error( "startRecordingOfType got " + rc );
		
		return rc;
	}

	
	public ABError stopRecording()
	{
		log.info( "stopRecording()" );
		final ABServices.HowTo ht = new ABServices.HowTo( 4 );
		ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_CONTROL_RECORDING, 0, null, ht );
		if ( rc!=ABError.NOERR )
			log.error( "stopRecording got " + rc );
		
		return rc;
	}
	

	/**
	 * Tests the workout-steps bit of the notification mask through KitchenSync. The result is left
	 * in out only when NOERR is returned.
	 */
	public ABError readLiveStepsMode( OutParam<Boolean> out )
	{
		log.info( "readLiveStepsMode()" );
		ABError rc = testRegisterBit( BandRegisterKeys.FP_REGISTER_BLE_NOTIFICATION_MASK, BandRegisterKeys.FP_BLE_NOTIFICATION_MASK_BIT_REPORT_WORKOUT_STEPS, out );
		
		if ( rc!=ABError.NOERR )
			log.error( "readLiveStepsMode got " + rc );
		
		return rc;
	}
	
	
	/**
	 * Sets or clears the same workout-steps bit that readLiveStepsMode tests.
	 */
	public ABError enableLiveStepData( boolean enable )
	{
		log.info( "enableLiveStepData(" + enable + ")" );
		ABError rc = setClearNotifBit( BandRegisterKeys.FP_BLE_NOTIFICATION_MASK_BIT_REPORT_WORKOUT_STEPS, enable );
		if ( rc!=ABError.NOERR )
			log.error( "enableLiveStepData got " + rc );
		
		return rc;
	}
	

	/**
	 * Reads the register that setPowerMode, setpower2 and setpower3 write.
	 */
	public ABError readPowerMode( int[] out )
	{
		final ABServices.HowTo ht = new ABServices.HowTo( 4 );
		ABError rc = services.getControlRegister( BandRegisterKeys.FP_REGISTER_BAND_POWER_MODE, out, ht );
		if ( rc!=ABError.NOERR )
			log.error( "readPowerMode got " + rc );
		
		return rc;
	}
	

	public ABError setPowerMode( int nVal )
	{
		// Only 1 and 2 are accepted here; anything else throws AssertionError. setpower3 and
		// setpower2 write their named constants to this register without this check.
		if ( nVal<1 || nVal>2 )
		    throw new AssertionError();
		log.info( "setPowerMode(" + nVal + ")" );
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BAND_POWER_MODE, nVal, null, ht );
		if ( rc!=ABError.NOERR )
			log.error( "setPowerMode got " + rc );
	
		return rc;
	}
	
	
	/**
	 * Same bit test as readLiveStepsMode but for the vibrate-on-loss bit.
	 */
	public ABError readVibrateOnLossState( OutParam<Boolean> out )
	{
		log.info( "readVibrateOnLossState()" );
		ABError rc = testRegisterBit( BandRegisterKeys.FP_REGISTER_BLE_NOTIFICATION_MASK, BandRegisterKeys.FP_BLE_NOTIFICATION_MASK_BIT_VIBRATE_ON_LOSS, out );
		
		if ( rc!=ABError.NOERR )
			log.error( "readVibrateOnLossState got " + rc );
		
		return rc;
	}

	
	public ABError enableVibrateOnLoss( boolean enable )
	{
		log.info( "enableVibrateOnLoss(" + enable + ")" );
		ABError rc = setClearNotifBit( BandRegisterKeys.FP_BLE_NOTIFICATION_MASK_BIT_VIBRATE_ON_LOSS, enable );
		if ( rc!=ABError.NOERR )
			log.error( "enableVibrateOnLoss got " + rc );
		
		return rc;
	}
	

	/**
	 * Writes nVal to the test-mode control register unchecked.
	 */
	public ABError setTestMode( int nVal )
	{
		log.info( "setTestMode(" + nVal + ")" );
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_TEST_MODE_CONTROL, nVal, null, ht );
		if ( rc!=ABError.NOERR )
			log.error( "setTestMode got " + rc );
		
		return rc;
	}

	
	/**
	 * Sends only the site, with null as the second argument and HowTo(2), and turns a failure into
	 * its error code.
	 */
	public ABError setSleepMeasurementSite( SleepMeasurementSite site )
	{
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		ABError e;
		
		try
		{
			ks.sendSleepMeasurementDetails(site, null, ht);
			e = ABError.NOERR;
		}
		catch( ABException x )
		{
			log.warn( "setSleepMeasurementDetails got exception", x );
			e = x.err; 
		}
		
		return e;
	}

	
	public ABError dismissAlarm()
	{
		return dismissAlarm( false );
	}
	
	
	public ABError dismissAlarm( boolean withSnooze )
	{
		log.info( "dismissAlarm(snooze=" + withSnooze + ")" );
		final ABServices.HowTo ht = new ABServices.HowTo( 4 );
		// Chooses the snooze or stop value for the alarm dismiss register; the no-argument
		// overload passes false, so it stops.
		int val = withSnooze ? BandRegisterKeys.FP_REGISTER_VALUE_SMART_ALARM_SNOOZE : BandRegisterKeys.FP_REGISTER_VALUE_SMART_ALARM_STOP;
		ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_SMART_ALARM_DISMISS_CONTROL, val, null, ht);
		if ( rc!=ABError.NOERR )
			log.error( "dismissAlarm got " + rc );

		return rc;
	}

	
	/**
	 * Runs only the time step of a sync, inside setGenerator/preRun/postRun.
	 */
	public ABError setTime( Generator gen )
	{
		ABError rc = ABError.NOERR;
		
		try
		{
			lispless.setGenerator( gen );
			lispless.preRun();
			
			// The inner catch lets postRun still run after a setTime failure. The outer catch
			// covers setGenerator, preRun and postRun. If setTime and postRun both fail, postRun's
			// error overwrites setTime's.
			try
			{
				lispless.setTime( new ABServices.HowTo( 5 ) );
			}
			catch( ABException e )
			{
				log.error( "SyncStack got exception " + e.err, e );
				rc = e.err;
			}
			
			lispless.postRun();
		}
		catch( ABException e )
		{
			log.error( "SyncStack got exception " + e.err, e );
			rc = e.err;
		}
		
		if ( rc!=ABError.NOERR )
			log.error( "setTime got " + rc );
		
		return rc;
	}
	
	
	/**
	 * Writes n to the play-user-alert register unchecked.
	 */
	public ABError playUserAlert( int n )
	{
		log.info( "playUserAlert(" + n + ")" );
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_UI_PLAY_USER_ALERT, n, null, ht );
		if ( rc!=ABError.NOERR )
			log.error( "playUserAlert got " + rc );
		
		return rc;
	}
	

	/**
	 * Writes a fixed value to the clock hand adjust register. adjustHandAlignment and
	 * saveHandAlignment write the same register with other values.
	 */
	public ABError beginHandAlignment()
	{
		log.info( "beginHandAlignment" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = 0xFF00;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_CLOCK_ADJUST_HANDS, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "beginHandAlignment got " + rc );
		
		return rc;
	}

	/**
	 * Writes the new-call value to the external notification register. watchSMSNotification writes
	 * the new-message value to the same register.
	 */
	public ABError watchCallNotification()
	{
		log.info( "BeginCallNotification" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = BandRegisterKeys.FP_EXTERNAL_NOTIFICATION_NEW_CALL;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_EXTERNAL_NOTIFICATION, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "CallNotification got " + rc );
		
		return rc;
	}
	
	/**
	 * Writes 0 to the ANCS category activation register.
	 */
	public ABError watchdisablepairingrequest()
	{
		log.info( "BeginCallNotification" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = 0x0;
		final ABError rc = services.setControlRegister( BandRegisterKeys.MMT_REGISTER_ANCS_CATEGORY_ACTIVATION, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "CallNotification got " + rc );
		
		return rc;
	}

	/**
	 * Writes value unchecked to the BLE sleep timeout register.
	 */
	public ABError set_register_32( int value )
	{
		log.info( "set_register_32" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BLE_SLEEP_TIMEOUT_S, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "set_register_32 got " + rc );
		
		return rc;
	}
	
	public ABError watchSMSNotification()
	{
		log.info( "BeginSMSNotification" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = BandRegisterKeys.FP_EXTERNAL_NOTIFICATION_NEW_MESSAGE;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_EXTERNAL_NOTIFICATION, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "SMSNotification got " + rc );
		
		return rc;
	}
	/**
	 * Writes 2 to the clean disconnect mode register. killdirect_v18 writes the named
	 * disconnect-sleep-once constant to the same register.
	 */
	public ABError killdirect_v30()
	{
		log.info( "killdirect" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = 0x2;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BLE_CLEAN_DISCONNECT_MODE, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "killdirect got " + rc );
		
		return rc;
	}
	public ABError killdirect_v18()
	{
		log.info( "killdirect" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = BandRegisterKeys.FP_REGISTER_VALUE_DISCONNECT_SLEEP_ONCE;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BLE_CLEAN_DISCONNECT_MODE, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "killdirect got " + rc );
		
		return rc;
	}
	
	public ABError setpower3()
	{
		log.info( "setpower3" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = BandRegisterKeys.FP_REGISTER_VALUE_BAND_POWER_MODE_3;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BAND_POWER_MODE, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "setpower3 got " + rc );
		
		return rc;
	}
	public ABError setpower2()
	{
		log.info( "setpower2" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = BandRegisterKeys.FP_REGISTER_VALUE_BAND_POWER_MODE_2;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BAND_POWER_MODE, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "setpower2 got " + rc );
		
		return rc;
	}
	
	/**
	 * Writes a fixed value to the TX output power register.
	 */
	public ABError setsignalpower()
	{
		log.info( "setsignalpower" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = 0xFF04;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_BLE_TX_OUTPUT_POWER_NEG_DBM, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "setsignalpower got " + rc );
		
		return rc;
	}
	
	public ABError adjustHandAlignment( ABHand hand, int steps )
	{
		log.info( "adjustHandAlignment" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		// Hand value in the high byte and steps in the low byte, each masked to 8 bits. Example:
		// hand value 2 with steps −3 gives 0x200 | 0xFD = 0x2FD.
		final int value = (hand.value()&0xFF)<<8 | (steps&0xFF);
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_CLOCK_ADJUST_HANDS, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "adjustHandAlignment got " + rc );
		
		return rc;		
	}
	
	public ABError saveHandAlignment()
	{
		log.info( "saveHandAlignment" );
		
		final ABServices.HowTo ht = new ABServices.HowTo( 2 );
		final int value = 0xFF01;
		final ABError rc = services.setControlRegister( BandRegisterKeys.FP_REGISTER_CLOCK_ADJUST_HANDS, value, null, ht );
		
		if ( rc!=ABError.NOERR )
			log.error( "saveHandAlignment got " + rc );
		
		return rc;
	}

	
	public ABServices.HelloInfo getHelloInfo()
	{
		return getHelloInfo( true );
	}
	
	
	/**
	 * Fills a new HelloInfo from services.hello. No error is returned, so a failed hello shows
	 * only in what the object holds. The no-argument overload asks for the cached form.
	 */
	public ABServices.HelloInfo getHelloInfo( boolean cached )
	{
		final ABServices.HelloInfo hi = new ABServices.HelloInfo();
		services.hello( hi, cached );
		
		return hi;
	}
	

	/**
	 * Writes the name as a string command with HowTo(30) and logs the result whether it succeeded
	 * or not.
	 */
	public ABError setAdvertisedName( String newName )
	{
		final ABServices.HowTo ht = new ABServices.HowTo( 30 );
		final ABError rc = services.writeCommandRegStr( CommandStatusIDs.ID_BLE_SET_BAND_ADVERTISED_NAME, newName, ht );
		
		log.info( "set name to " + newName + " got " + rc );
		
		return rc;
	}
	
	
	/**
	 * Returns the live connection itself, so calls made on it bypass this class's error handling.
	 */
	public ABServices svcsForDiagnostics()
	{
		return services;
	}
	

	/**
	 * The stored value is consumed by the next bigfastSync and cleared after a successful bigfast
	 * or foreground sync.
	 */
	public void setSyncDaysBack( int n )
	{
		lispless.setSyncDaysBack( n );
	}
	
	/**
	 * the last time a background sync started, or 0 if unknown
	 */
	public long lastBgSyncStartTime()
	{
		return lastBgSyncStart;
	}
	
	/**
	 * 0 means no smear is currently chosen; otherwise it is a value from 16 to 20.
	 */
	public int lastPingMeSmear()
	{
		return lastBackgroundPingMeSmear;
	}
	
	
	/**
	 * Turns KitchenSync's exception-based bit test into a returned error code.
	 */
	private ABError testRegisterBit( int bReg, int bMask, OutParam<Boolean> out )
	{
		ABError rc;

		try
		{
			ks.testRegisterBit( bReg, bMask, out );
			rc = ABError.NOERR;
		}
		catch( ABException e )
		{
			rc = e.err;
		}
		
		return rc;
	}
	
	/**
	 * Same conversion for setting or clearing a notification-mask bit.
	 */
	private ABError setClearNotifBit( int bMask, boolean set )
	{
		ABError rc;
		
		try
		{
			ks.setClearNotifyBit( bMask, set );
			rc = ABError.NOERR;
		}
		catch( ABException e )
		{
			rc = e.err;
		}
		
		return rc;
	}
	
	/**
	 * Resets both values, so lastBgSyncStartTime reads 0 after any bigfast or foreground sync,
	 * after a foreground-rate ping change, and after a background rate other than 20.
	 */
	private void clear_smear()
	{
		lastBgSyncStart = 0;
		lastBackgroundPingMeSmear = 0;
	}
}
