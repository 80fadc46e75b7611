/*
 * Stands in for the normal sync helper while a band is in recovery. Construction sets up the
 * inherited fields without starting any sync, begin only sets flag bits, and almost every band
 * operation returns UNSUPPORTED_OPERATION. reprogramDevice hands the MXU to the sync stack and
 * runs the programming on a new thread, which sets flag 0x40 while it works. Teardown goes through
 * kill, which runs once per instance. A disconnect triggers kill at once unless that thread is
 * running; in that case the thread calls kill itself when it finishes.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABDefs.ABBandEventCode;
import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Generator;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandState;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ABException;
import com.telnonex.synchromesh.SyncHelper;
import com.telnonex.synchromesh.SyncHelperNotificationStateTracker;

/**
 * Recovery helper's job is to enable the client to pass reprogramDevice() to the synchro stack
 * allowing the normal method of recovering a bricked device.
 */
public class RecoveryHelper extends SyncHelper
{
	private static final Logger log = Logger.getLogger( RecoveryHelper.class );
	/**
	 * Set on the first kill and never cleared here, so kill's body runs at most once.
	 */
	private boolean killing;

	
	/**
	 * Same as the two-argument form with no band attached.
	 */
	public RecoveryHelper( Generator gen )
	{
		this( gen, null );
	}
	
	public RecoveryHelper( Generator gen, WirelessBand wb )
	{
		log.info( "Instnace RecoveryHelper" );
		_gen = gen;
		_asi = ActivityStoreInternal.getInstance();
		_notifyTracker = new SyncHelperNotificationStateTracker( this );
		setWirelessBand( wb );
		initProgressGlue();

		log.info( "RecoveryHelper init: _bInBackground = " + _bInBackground );
		_initSyncBackOff = 15; // default
	}

	public void disconnectedFromWirelessBand( WirelessBand wb )
	{
		// clear flags 0x18 and clean up unless the programming thread (0x40) is running
		_flags &= ~0x18;
		log.info( "Disconnected from band in BSL mode (" + _gen.bleMacAddress() + ")" );
		notify_disconnect();
		// While the programming thread is running, teardown is left to that thread, which calls
		// kill once reprogramming ends.
		if( (_flags & 0x40) == 0 )
		{
			kill();
		}
	}
	
	@Override
	public boolean needsMxu()
	{
		// recovery only happens if there's no mxu already
		return true;
	}
	
	@Override
	public void begin()
	{
		// Don't want to do any of the usual stuff that starts syncs...
		log.info( "RecoveryHelper begin " + this );
		// 0x16 sets bits 0x02, 0x04 and 0x10; a later disconnect clears 0x18, which removes 0x10
		// again and leaves 0x02 and 0x04.
		_flags |= 0x16;
	}
	
	/**
	 * Empty, so a sync request starts nothing in this helper.
	 */
	@Override
	public void sync()
	{
	}
	
	@Override
	public void syncMePingArrived()
	{
	}
	
	@Override
	public void connectabilityUpdated(Generator newGenerator)
	{
	}
	
	@Override
	public ABResult resetBandAndKill()
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public ABResult resetBand()
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public void disable()
	{
	}
	
	@Override
	public void enable()
	{
	}
	
	/**
	 * Synchronized together with the killing flag, so concurrent calls from the programming thread
	 * and the disconnect callback tear down only once.
	 */
	synchronized void kill()
	{
		if( !killing )
		{
			killing = true;
			log.info( "kill() requested for RecoveryHelper(" + this + ") -  " + _gen.bleMacAddress() );
			// The stack is killed only when bit 0x20 or 0x40 is set; called from the programming
			// thread, 0x40 is still set (0x40 & 0x60 = 0x40), so the stack is killed there.
			if( null != _syncStack && 0 != (_flags & 0x60))
			{
				_syncStack.kill();
			}
			_syncHelperControl.killMe( this, false );
		}
	}
	
	@Override
	public String serialNumber()
	{
		return "Not available in Recovery Mode";
	}
	
	@Override
	public String uuid()
	{
		return null;			// not known in recovery mode
	}
	
	/*
	 *  Operations not supported in recovery mode
	 */
	
	@Override
	public ABResult startRecordingOfType( ABRecordingType type )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public ABResult stopRecording()
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public ABResult enableLiveStepData( boolean yesno )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public ABResult enableVibrateOnLoss( boolean yesno )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public ABResult limitSyncDataToDaysPast( int daysPast )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}

	@Override
	public ABResult playUserAlert( int alert_id )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}

	@Override
	public ABResult dismissAlarmWithSnooze( boolean snooze )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}

	/**
	 * An MXU can only enter this helper through reprogramDevice.
	 */
	@Override
	public ABResult downloadMxu( byte[] mxu )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}

	@Override
	public void cancelFirmwareDownload()
	{
	}
	
	@Override
	public ABResult activateFirmware()
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}

	/*
	 * This method does the reprogramming of the device when in recovery mode,
	 * handing the MXU to the synchro stack and programming on a separate thread.
	 */
	@Override
	public ABResult reprogramDevice( final byte[] mxu )
	{
		ABResult res;
		if( null != _syncStack )
		{
			ABError rc = _syncStack.setMxu( _gen, mxu );
			if( rc == ABError.NOERR )
			{
				// run the programming on its own thread
				Thread rtt = new Thread()
				{
					@Override
					public void run()
					{
						_flags |= 0x40;
						log.info( "Recovery programming thread begins" );
						try
						{
							// A non-NOERR code is turned into an ABException so that both kinds of
							// failure share the cleanup below.
							ABError err =  _syncStack.reprogramDevice( true );
							if( err != ABError.NOERR )
							{
								throw new ABException( err );
							}
							firmware_download_complete();	// inherited
						}
						catch (ABException abe)
						{
							log.error( abe.err + " error recovery reprograming device" );
							notifyBandEvent( ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, abe.err );
							// On failure the MXU is dropped and a still-connected band is
							// disconnected.
							_syncStack.clearMxu();
							if( _wirelessBand.getState() == WirelessBandState.CONNECTED )
							{
								_wirelessBand.disconnect();
							}
						}
						// Runs after success and failure alike, while 0x40 is still set; because
						// the bit is cleared only afterwards, a disconnect arriving meanwhile
						// skips its own kill.
						kill();
						log.info( "Recovery programming thread exits" );
						_flags &= ~0x40;
					}
				};
				rtt.start();
			}
			res = ABResult.getResultForError( rc );
		}
		else	// no sync stack
		{
			res = ABResult.UN_INIT_ERR;
		}
		return res;
	}
	
	@Override
	public ABResult setSleepMeasurementSite( ABSleepMeasurementSite site )
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public ABResult enableMattressCalibrationMode()
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}
	
	@Override
	public ABResult disableMattressCalibrationMode()
	{
		return ABResult.getResultForError( ABError.UNSUPPORTED_OPERATION );
	}

	/**
	 * Undoes the initProgressGlue call made in the constructor.
	 */
	void destroy()
	{
		clearProgressGlue();
	}
}
