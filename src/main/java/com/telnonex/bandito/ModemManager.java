/*
 * Runs band syncs and resets on a background worker thread and passes the sync engine's progress
 * to one application listener. A caller sets the database name, and optionally the location and
 * sync window, then calls syncWithBand or a reset method. Each of these builds a BandThread, which
 * takes the active channel, creates an ABSynchromesh and runs it with this singleton as the
 * progress callback. progressUpdated turns the engine's stage codes into percentages and device
 * details for the listener. Blocking calls join the worker and return its result from the shared
 * bandThreadResults field; non-blocking calls get it through syncCompleted or bandResetCompleted.
 */
package com.telnonex.bandito;

import android.util.Log;

import com.telnonex.activeband.BandStats;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ABServices;
import com.telnonex.synchromesh.ABSynchromesh;

/**
 * One shared instance is both the application's entry point and the listener and progress callback
 * handed to the sync engine.
 */
public class ModemManager
		implements ModemListener, ABSynchromesh.SynchroProgressCallback
{
   private static final Logger log = Logger.getLogger(ModemManager.class);

	private static ModemManager singleton;
	/**
	 * Creates the instance on first use; synchronized so two threads calling at once cannot create
	 * two.
	 */
	public synchronized static ModemManager getSingleton()
	{
		if (singleton == null)
			singleton = new ModemManager();
		return singleton;
	}

	// Storage for callback interface.
	private ModemManagerListener listener;
	public void setModemManagerListener(ModemManagerListener l) {listener = l;}

	// Database name
	private String databaseName;
	public void setDatabaseName(String name) {databaseName = name;}

	// How far back should a sync go?  Default is 30 days, but
	// an application can set this however it likes.
	private int syncDaysInPast = 30;
	/**
	 * Also decides whether a sync is limited in time: with 0, stage 3 of progressUpdated clears
	 * the record time filter instead of setting a start time.
	 */
	public void syncDaysInPast(int v) {syncDaysInPast = v;}

	// Where are things going down?
	private ActivityLocation currentLocation = new ActivityLocation();
	// Sets the location used for new activities; must not be null.
	public void setCurrentLocation(ActivityLocation al)
	{
		if (al == null)
			throw new NullPointerException();
		currentLocation = al;
	}
	public ActivityLocation getCurrentLocation()
	{
		return currentLocation;
	}

	// Worker thread for syncing, resets.
	private BandThread thread;
	// Sync engine.
	private ABSynchromesh synchro;

	private int totalRecords;

	private boolean requestStopSync;

	// Statistics for the current sync.
	private BandStats stats = new BandStats();

	/**
	 * Written by the worker thread and read by a blocking caller only after join, which makes the
	 * worker's last write visible.
	 */
	private ABError bandThreadResults;


	// Start a synch with the band.
	//    userId -- id of user to sync
	//    showVolumeWarning -- Boolean.TRUE to show the volume warning
	//             on modem channels.
	//    block -- true for blocking behaviour, false for
	//             nonblocking behaviour (returns right away,
	//             completion message passed to the listener's syncCompleted
	//		method.
	public ABError syncWithBand(int userId, Object showVolumeWarning, boolean block)
	{
		ABError retval = ABError.NOERR;

		if (databaseName == null)
			retval = ABError.FILE_NOT_FOUND;
		else
		{
			// progressUpdated counts records into this object, so it is cleared before a new
			// worker starts.
			stats.clear();
			thread = new BandThread();
			thread.whatToDo = BandThread.SYNC;
			thread.userId   = userId;
			thread.platformType = ABServices.PlatformType.ON_OTHER_MOBILE;
			thread.nonBlockingMode = !block;
			// Only Boolean.TRUE turns the warning on; null or Boolean.FALSE leave it off.
			thread.showVolumeWarning = (showVolumeWarning == Boolean.TRUE);
			thread.start();
		   // In non-blocking mode the outcome arrives later through the listener's syncCompleted,
		   // sent from the worker's finally block.
		   if (!block)
      		retval = ABError.NOERR;
			else
   		{
   			try
   			{
   				thread.join();
   				retval = bandThreadResults;
   			}
   			catch (InterruptedException ex)
    			{
   				retval = ABError.SYNC_THREAD_EXCEPTION;
   				log.warn("SYNC_THREAD_EXCEPTION from syncBand join: " + ex);

					StackTraceElement[] ste = ex.getStackTrace();
					for (int i=0; i<ste.length; i++)
						log.warn(ste[i].toString());
   			}
   		}
   	}
		return retval;
	}

	public ABError reprogramDeviceWithMxuPackage(byte[] mxuData)
	{
		return ABError.GENERAL_ERR;
	}

	/**
	 * Resets the band without a generator and otherwise follows the same blocking and non-blocking
	 * rules as syncWithBand, reporting through bandResetCompleted when non-blocking.
	 */
	public ABError resetBand(boolean block)
	{
		ABError retval = ABError.NOERR;

		if (databaseName == null)
			retval = ABError.FILE_NOT_FOUND;
		else
		{
			thread = new BandThread();
			thread.whatToDo = BandThread.RESET;
			thread.platformType = ABServices.PlatformType.ON_OTHER_MOBILE;
			thread.nonBlockingMode = !block;
			thread.start();
	      if (!block)
   	      retval = ABError.NOERR;
			else
	      {
   	      try
      	   {
         	   thread.join();
            	retval = bandThreadResults;
	         }
   	      catch (InterruptedException ex)
      	   {
         	   retval = ABError.SYNC_THREAD_EXCEPTION;
            	log.warn("SYNC_THREAD_EXCEPTION from resetBand join: " + ex);
	         }
   	   }
   	}
		return retval;
	}

	// Reset the band.  generator is your
	//    totally generic registers set.
	//    block -- true for blocking behaviour, false for
	//             nonblocking behaviour (returns right away,
	//             completion message passed to the listener's bandResetCompleted
	//		method.
	public ABError resetBandWithGenerator(Generator generator, boolean block)
	{
		ABError retval = ABError.NOERR;

		if (generator == null)
			retval = ABError.PARAM_ERR;
		else if (databaseName == null)
			retval = ABError.FILE_NOT_FOUND;
		else
		{
			thread = new BandThread();
			thread.whatToDo = BandThread.RESET;
			thread.platformType = ABServices.PlatformType.ON_OTHER_MOBILE;
			thread.nonBlockingMode = !block;
			// The worker gets its own copy, so the caller's object is not touched while the reset
			// runs.
			thread.generator = new Generator(generator);
			thread.start();
	      if (!block)
   	      retval = ABError.NOERR;
			else
	      {
   	      try
      	   {
         	   thread.join();
            	retval = bandThreadResults;
	         }
   	      catch (InterruptedException ex)
      	   {
         	   retval = ABError.SYNC_THREAD_EXCEPTION;
	            log.warn("SYNC_THREAD_EXCEPTION from resetBand join: " + ex);
   	      }
   	      // Copies the worker's generator back into the caller's object after the join, so the
   	      // caller's object ends up matching the worker's copy.
   	      generator.assign(thread.generator);
      	}
   	}
		return retval;
	}

	/**
	 * Locks the manager so the finishing worker cannot clear synchro between the null check and
	 * cancel; returns true whether or not a sync was running.
	 */
	public boolean cancelSyncInProgress()
	{
		synchronized(this)
		{
			if (synchro != null)
				synchro.cancel();
			return true;
		}
	}

	/**
	 * Private, so getSingleton is the only way to obtain an instance.
	 */
	private ModemManager()
	{
		;
	}

	/**
	 * The starting method fills in these fields before start(); range is filled in later by stage
	 * 10 of progressUpdated and handed to syncCompleted.
	 */
	private class BandThread extends Thread
	{
		public static final int SYNC  = 0;
		public static final int RESET = 1;
		int userId;
		boolean nonBlockingMode;
		int whatToDo;
		ABServices.PlatformType platformType;
		boolean showVolumeWarning;
		Generator generator;
		TimePeriod range;

		// Being a worker thread which calls out via the ModemListener
		// interface, make sure that any exception
		// is caught by us and turned into some sort of communication,
		// instead of having it generate an invisible death dive.
		public void run()
		{
			// Set in advance so that an exception thrown before a real result is stored leaves
			// SYNC_THREAD_EXCEPTION.
			bandThreadResults = ABError.SYNC_THREAD_EXCEPTION;
			ABChannel channel = ChannelSelector.getChannelSelector().getActiveChannel();
			try
			{
				if (channel == null)
				{
					stats.clear();
					bandThreadResults = ABError.NO_BANDS_FOUND;
				}
				else if (whatToDo == SYNC)
				{
		   		log.debug("STARTING SYNC");
		  			if (channel.type() == ABChannel.ChannelType.Modem)
		  			{
   		  			ABModemChannel mc = (ABModemChannel)channel;
   		  			mc.setShowVolumeWarning(showVolumeWarning);
   		  		}
		  			double start = System.currentTimeMillis() / 1e3;

					stats.clear();
					notifyPercentComplete(0.0f);
		   		synchro = new ABSynchromesh(channel, databaseName, platformType, currentLocation);
		   		if (synchro != null)
		   		{
		   			// Because the singleton is passed as the callback, progressUpdated runs on
		   			// this worker thread while go is running.
		   			bandThreadResults = synchro.go(userId, -1, ModemManager.getSingleton(), null);

							stats.deltaSecs = System.currentTimeMillis() / 1e3 - start;
							// totalRecords was counted by stage 8 of progressUpdated; for example,
							// 300 records in 12 s give 25 records per second and 0.04 s per
							// record. With zero records, secPerRec becomes Infinity.
							stats.recPerSec = stats.totalRecords / stats.deltaSecs;
							stats.secPerRec = stats.deltaSecs / stats.totalRecords;

							// The engine's stats object replaces the local one but keeps the
							// timing and count measured here.
							BandStats oldStats = stats;
							stats = synchro.stats();

							log.debug("Stats: " + String.valueOf(stats));

							log.debug("oldStats: " + oldStats);

							if (stats != null && oldStats != null)
							{
								stats.deltaSecs     = oldStats.deltaSecs;
								stats.totalRecords  = oldStats.totalRecords;
								stats.recPerSec     = oldStats.recPerSec;
								stats.secPerRec     = oldStats.secPerRec;

			   	   	   log.info(stats.toString());
			   	   }
		   	   	// The bar reaches 100 only on success.
		   	   	if (bandThreadResults == ABError.NOERR)
			   	        notifyPercentComplete(100.0f);
			   	   log.debug("SYNC DONE");
		   	   }
		   	   else
		   	      bandThreadResults = ABError.NOMEM;
				}
				else if (whatToDo == RESET)
				{
		   		log.debug("STARTING RESET");
		   		notifyPercentComplete(0.0f);
		   		synchro = new ABSynchromesh(channel, databaseName, platformType, currentLocation);
		   		if (synchro == null)
		   			bandThreadResults = ABError.NOMEM;
		   		else
		   		{
			   		if (generator != null)
		   				bandThreadResults = synchro.resetBand(generator);
					 	else
						 	bandThreadResults = synchro.resetBand();
					 	if (bandThreadResults == ABError.NOERR)
					 		notifyPercentComplete(100.0f);
					 	log.debug("RESET DONE");
				 	}
				}
				else
				{
		   		bandThreadResults = ABError.SYNC_THREAD_EXCEPTION;
		   		log.error("Unknown whatToDo code: " + whatToDo);
		   	}
		 	}
		 	catch (Exception ex)
		 	{
				Log.e("BKC DEBUG", "SYNC_THREAD_EXCEPTION: EXCEPTION IN MODEM MANAGER WORKER THREAD: " + ex, ex);
		      if (ex.toString().length() > 3500)
		      {
					Log.e("BKC DEBUG", "Stack trace in case it got chopped:");
		         for (StackTraceElement ste : ex.getStackTrace())
		            Log.e("BKC DEBUG", "    " + ste);
	         }
				bandThreadResults = ABError.SYNC_THREAD_EXCEPTION;
				channel.close();
		 	}
			finally
		 	{
		 		// Uses the same lock as cancelSyncInProgress, so clearing synchro and a cancel
		 		// cannot interleave.
		 		synchronized(ModemManager.this)
		 		{
		 			synchro = null;
		 		}
		 		// Blocking callers get the result from the join instead, so the listener is told
		 		// only in non-blocking mode.
		 		if (nonBlockingMode)
		 		{
					if (whatToDo == SYNC)
			 			notifySyncComplete(bandThreadResults, range);
			 		else
			 			notifyBandResetComplete(bandThreadResults);
			 	}
			 	log.debug("Exiting worker thread");
		 	}
		}
	}

	// Passes the connected device's details to the listener.
	// Returns false if the listener asked to stop the sync.
	private boolean notifyConnectedDeviceInfo(ABSynchromesh.SynchroProgressInfo syncInfo)
	{
		boolean ret = true;

		if (listener != null)
		{
	      ConnectedDeviceInfo info = new ConnectedDeviceInfo();

	      info.inaugural           = syncInfo.deviceInaugural;
			// Bit 0x10000 of the hello flags sets the low-battery field.
			info.deviceHasLowBattery = (syncInfo.helloInfo.flags & 0x10000) != 0;
	      info.totalDevicesInDatabase = syncInfo.totalDevicesInDatabase;


	      info.serialNumber 	     = new String(syncInfo.helloInfo.deviceSerialNumber);
	      info.firmwareVersionMajor = syncInfo.helloInfo.firmwareVersionMajor;
	      info.firmwareVersionMinor = syncInfo.helloInfo.firmwareVersionMinor;
	      info.firmwareVersionBuild = syncInfo.helloInfo.firmwareBuildNumber;
	      info.hardwareVersion      = syncInfo.helloInfo.bandHardwareVersion;
	      info.batteryChargePercent = syncInfo.helloInfo.batteryChargePercent;
	      info.deviceTimeEpochSecs  = syncInfo.helloInfo.deviceTimeEpochSecs;
	      info.offsetFromGmtSecs    = syncInfo.helloInfo.offsetFromGmtSecs;

			listener.setConnectedDeviceInfo(info);
			// The listener may set modemManagerShouldStopSync; its inverted value becomes the
			// return value.
			ret = info.modemManagerShouldStopSync ? false : true;
	   }
	   return ret;
	}

	private void notifyPercentComplete(float percent)
	{
		log.warn("PERCENT: " + percent);

		if (listener != null)
			listener.setModemTransferProgressBarValue(percent);
	}

	private void notifySyncComplete(ABError result)
	{
		notifySyncComplete(result, null);
	}

	private void notifySyncComplete(ABError result, TimePeriod range)
	{
		if (listener != null)
			listener.syncCompleted(result, range);
		// Clears the worker reference once the result has been delivered.
		thread = null;
	}

	private void notifyBandResetComplete(ABError result)
	{
		if (listener != null)
			listener.bandResetCompleted(result);
		thread = null;
	}

	BandStats bandStats()
	{
		return stats;
	}

	/**
	 * Forwarded straight to the listener and dropped when none is set, like the two forwarders
	 * below.
	 */
	public void passAnimateModemTxLED()
	{
		if (listener != null)
			listener.animateModemTxLED();
	}

	public void passAnimateModemRxLED()
	{
		if (listener != null)
			listener.animateModemRxLED();
	}

	public void audioSessionInterrupt(int interruptionState)
	{
		if (listener != null)
			listener.audioSessionInterrupt(interruptionState);
	}

	/**
	 * The engine calls this with a stage code; each known stage moves the bar forward, and some
	 * also fill in fields of info. Unknown codes are ignored and return true; the result is false
	 * only when the listener asks to stop at stage 2.
	 */
	public boolean progressUpdated(ABSynchromesh.SynchroProgressInfo info)
	{
		boolean ret = true;

		// Maps sync progress codes onto a 0..100 percentage.
		switch(info.msg.getCode())
		{
			case 1:
				notifyPercentComplete(0.0f);
				// Besides resetting the bar, stage 1 hands a fixed register list back through
				// info.
				info.bandRegisters = new int[] {26, 1};
			break;
			case 2:
				// The listener's stop request goes back to the engine, and the bar is not
				// advanced.
				ret = notifyConnectedDeviceInfo(info);
				if (ret)
	   			notifyPercentComplete(1.0f);
			break;
			case 3:
				notifyPercentComplete(2.0f);

				if (info.helloInfo.deviceTimeEpochSecs != 0 && syncDaysInPast != 0)
					info.recordStartTime = info.helloInfo.deviceTimeEpochSecs - (syncDaysInPast + 1) * (24 * 60 * 60);
				else
					info.filter.timeFilter = 0;
			break;
			case 4:
				notifyPercentComplete(3.0f);
			break;
			case 5:
				notifyPercentComplete(4.0f);
			break;
			case 6:
				notifyPercentComplete(5.0f);
			break;
			case 7:
				notifyPercentComplete(6.0f);
			break;
			case 8:
				// Each stage-8 call counts one record for the rate figures the worker computes.
				stats.totalRecords++;
				// A value of 50 gives 6 + 0.9 × 50 = 51, and 100 gives 96.
				notifyPercentComplete((float) (6.0f + 0.90f * info.percentRecordXferDone));
			break;
			case 9:
				notifyPercentComplete(98.0f);
			break;
			case 10:
				// Stored on the worker so its finally block can pass the range to syncCompleted;
				// skipped when no worker is recorded.
				if (thread != null)
				  thread.range = info.syncRange;
				notifyPercentComplete(100.0f);
			break;
		}
		return ret;
	}
}
