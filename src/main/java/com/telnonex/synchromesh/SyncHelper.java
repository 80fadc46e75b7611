/*
 * Runs the connection, sync and firmware lifecycle for one band. Public calls and wireless band
 * callbacks become events that are queued on a single-threaded dispatch executor and handed one at
 * a time to the HSMSync state machine. The machine calls back into the hsm_* methods, which drive
 * the band through SyncStack and post further events. Main, delayed and postponed lists mirror
 * every queued event under _eventsQueueLock, so pending events can be searched and turned into
 * no-ops in place, while the _flags bits hold the state that the query methods report. begin()
 * must follow construction, because the dispatch queue stays blocked until begin() notifies it or
 * ten seconds pass. Alarm notifications, forwarding of missed calls, messages and new mail to the
 * band, and the IMAP helpers behind that are also kept here.
 */
package com.telnonex.synchromesh;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABHand;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.GenDfuFlavor;
import com.telnonex.activitystorage.GenType;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.SleepMeasurementSite;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.bandito.ABDiagnosticsImpl;
import com.telnonex.bandito.ABSynchronizerImpl;
import com.telnonex.bandito.ABUtils;
import com.telnonex.bandito.ABWirelessChannel;
import com.telnonex.bandito.Config;
import com.telnonex.bandito.RecoveryHelper;
import com.telnonex.bandito.UniqueID2WirelessBand;
import com.telnonex.bandito.WBMAccess;
import com.telnonex.bandito.db.ABDeviceImpl;
import com.telnonex.bandito.db.ABRecordingImpl;
import com.telnonex.bandwireless.WirelessAPICapabilities;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandListener;
import com.telnonex.bandwireless.WirelessBandState;
import com.telnonex.firmware.ABFirmware;
import com.telnonex.firmware.dfu_enums.NextExpectedAppearance;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;
import com.telnonex.support.broadcaster.BroadcastListener;
import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;
import com.telnonex.support.lang.OutParam;
import com.telnonex.types.FPError;
import com.telnonex.types.band.messages.AbRequestWriteCommandReg;
import com.telnonex.types.band.messages.AbResponse;
import com.telnonex.types.commandstatus.CommandStatus;
import com.valvator.applications.chronometer.NotificationService;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ScreenNotificationANCS;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.MimeMessage;

@SuppressWarnings("unused")
public class SyncHelper implements WirelessBandListener, BroadcastListener
{
	/**
	 * Keeps one IMAP folder in IDLE on its own thread. Each pass reopens the folder and its store
	 * through ensureOpen, so a dropped connection is re-established on the next pass, until kill()
	 * clears running.
	 */
	public static class IdleThread extends Thread
	{
	    /**
	     * Volatile so the loop in run() sees a kill() made from another thread without further
	     * locking.
	     */
	    private volatile boolean running = true;
	    private final Folder folder;

	    public IdleThread(Folder folder) 
	    {
	        this.folder = folder;
	    }

	    /**
	     * Only the first call does anything; later calls return at the running check. Closing an
	     * open folder ends a blocked idle() call, so the loop wakes, sees running is false and
	     * exits.
	     */
	    public synchronized void kill() 
	    {
	        Log.d("STOP", "STOP the thread"); 
	        if (!running) 
	        {
	            return;
	        }
	        this.running = false;
	        if (this.folder.isOpen()) 
	        {
	            close(folder);
	        }
	    }

	    @Override
	    public void run() 
	    {
	        // Every exception, including a failed connect or open in ensureOpen, is printed and
	        // followed by a 100 ms pause, so the thread retries for as long as running stays true
	        // instead of exiting on the first error.
	        while (this.running) 
	        {
	            try {
	                SyncHelper.ensureOpen(this.folder);
	                System.out.println("enter idle");
	                ((IMAPFolder) this.folder).idle();
	            } 
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	                try { Thread.sleep(100); } catch (InterruptedException ie) { ie.printStackTrace(); }
	            } 
	        }
	    }
	}

	 
	private static final Logger log = Logger.getLogger(SyncHelper.class);
	private static final String FP_LOG_MODULE_ID = "SHLP";
	private static final String KEY_RESTART_INTENT = "w";
	/**
	 * Static, so one mail watcher is shared by all SyncHelper instances; checking() starts a new
	 * mail task only when this is null or its thread has ended.
	 */
	public static IdleThread idleThread;
	/**
	 * Static as well; notifyUser_alarm releases any earlier player before creating a new looping
	 * one, so only the newest alarm sound is held here.
	 */
	public static MediaPlayer player = null;
	
	/**
	 * Bit flags combined in _flags; each is a distinct power of two so several can be set
	 * together, for example F_INITED | F_ENABLED | F_CONNECTED gives 0x0016, which the all-three
	 * mask checks in resetBand and diagnostics test for.
	 */
	protected final static int F_INITING		= 0x0001;
	protected final static int F_INITED			= 0x0002;
	protected final static int F_ENABLED		= 0x0004;
	protected final static int F_CONNECTING		= 0x0008;
	protected final static int F_CONNECTED		= 0x0010;
	protected final static int F_SYNCING		= 0x0020;
	protected final static int F_MXU			= 0x0040;
	protected final static int F_RESETTING		= 0x0080;
	protected final static int F_DIAG			= 0x0100;
	protected final static int F_UNREACH		= 0x0200;
	protected final static int F_ESCHATON		= 0x0400;
	protected final static int F_DISCONNECTING	= 0x0800;
	protected final static int F_PARADOX		= 0x1000;
	protected final static int F_ALIGN_HANDS    = 0x2000;
	private   final static int LONG_BACKGROUND	= 1000;

	/**
	 * Read by the public query methods above and by the guards in the command methods; set and
	 * cleared by begin(), the hsm_* callbacks and the WirelessBand callbacks.
	 */
	protected int _flags; // Private versions of public enable(), connected(), etc
	
	protected Generator _gen; // Internal version of Generator, not handed back to the world
	protected ActivityLocation _loc = new ActivityLocation();
	protected ActivityStoreInternal _asi;
	protected WirelessBand _wirelessBand;
	protected BandConfigData _bandConfigData = new BandConfigData();
	protected HSMSync _sm;
	protected SyncStack _syncStack;
	protected SyncHelperNotificationStateTracker _notifyTracker;
	protected SyncHelperControl _syncHelperControl;
	protected ABFirmware _firmware;
	protected final ArrayList<SyncHelperListener> listeners = new ArrayList<SyncHelperListener>();

	protected String _desiredAdvertisedName;
	private SharedPreferences prefs;
	/**
	 * One-shot hints read by getDelayInterval and hsm_query. Each is cleared once it has supplied
	 * its delay, so it affects a single reconnect.
	 */
	private boolean bleJustTurnedOn;
	private boolean connectionAttemptFailed;
	private boolean intentionalDisconnect;
	/**
	 * Absolute deadline in System.currentTimeMillis() terms, or 0 when none; while it lies ahead,
	 * getDelayInterval returns the remaining time and hsm_stop_delay leaves the pending delay
	 * running.
	 */
	private long requiredTimeoutTime;
	
	/**
	 * delayFuture holds the connect delay scheduled by hsm_delay_for_connect so a new delay can
	 * cancel the old one; connectTimeoutFuture is only ever cancelled, by
	 * hsm_stop_connect_timeout.
	 */
	private Future connectTimeoutFuture;
	private Future delayFuture;
	/**
	 * Monitor that the first dispatch task waits on; begin() notifies it to let queued events run.
	 */
	private final Object initialStateMachineBlock = new Object();

	/**
	 * Cleared on each connect and set after any connection interval request other than IFAST; a
	 * second request on the same link then forces a reconnect on platforms that cannot change the
	 * rate live.
	 */
	private boolean intervalRequestMade;
	/**
	 * Seconds before the next bigfast sync retry. It starts at 15 and doubles per retry: 15, 30,
	 * 60 and so on up to 7680, so ten retries are scheduled; at 15360 the band is disabled
	 * instead.
	 */
	protected int _initSyncBackOff;
	/**
	 * Default notification sound, played in a loop by notifyUser_alarm.
	 */
	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	IMAPStore store=null;
	Folder inbox=null;
	private Handler handler=new Handler(Looper.getMainLooper());
	boolean isConnected=false;
	private BroadcastReceiver ancsReceiver;
	/**
	 * Set by inBackground and inForeground; read by hsm_query, the power mode check and the
	 * connect and platform command paths.
	 */
	protected boolean _bInBackground;
	protected boolean _bLiveSteps;
	/**
	 * Guards the three event lists and in-place rewrites of their events' codes.
	 */
	protected final Object _eventsQueueLock = new Object();
	/**
	 * Each queue holds Events in the order their Runnables were submitted. Main-queue Runnables
	 * remove index 0 and delayed ones their own event (or a flushed placeholder), so adds and
	 * removes must stay paired one to one.
	 */
	protected final ArrayList<HSMBase.Event> _delayedEventsQ = new ArrayList<HSMBase.Event>();
	/**
	 * Holds events raised before init or juggled by the state machine; hsm_state_changed reposts
	 * them in order, and begin() discards any left from before it runs.
	 */
	protected final ArrayList<HSMBase.Event> _postponedEventsQ = new ArrayList<HSMBase.Event>();
	/**
	 * One entry per Runnable submitted by post(HSMBase.Event); in_flight and flush_in_flight
	 * search it.
	 */
	protected final ArrayList<HSMBase.Event> _mainEventsQ = new ArrayList<HSMBase.Event>();
	/**
	 * Handed to the WirelessBand as its user executor, so band callbacks run on this one thread
	 * rather than on the callers' threads.
	 */
	protected ExecutorLoggingService _wbDispatchQ;
	/**
	 * Serialises writes of the cached recording type so they apply in submit order.
	 */
	protected ExecutorLoggingService _ramBackDispatchQ;
	/**
	 * Static mail credentials filled in by the mail task and reused by ensureOpen when a dropped
	 * store must reconnect.
	 */
	static String username,password;
	private Exception mex;
	
	/**
	 * Subscription that delivers recording and global config broadcasts to broadcastEvent;
	 * destroy() unsubscribes.
	 */
	protected Broadcaster _bcastAdapter;
	
	/**
	 * Adapts SyncStack progress callbacks into band events and remembers the last percentages so
	 * percentDone() and mxuPercentDone() can answer without asking the band.
	 */
	private class ProgressGlue implements SyncProgressListener
	{
		private final SyncHelper m_sh;
		private int lastPercentDone;
		private int lastMxuPercentDone;

		ProgressGlue(SyncHelper sh)
		{
			m_sh = sh;
			lastPercentDone = 0;
		}
		
		int percentDone() { return lastPercentDone; }
		int mxuPercentDone() { return lastMxuPercentDone; }

		@Override
		public void notifyProgress(int percentDone)
		{
			// Only a change is forwarded, so a sync reporting the same percent repeatedly sends
			// one SYNC_PROGRESS event; for example 40, 40, 41 sends 40 and 41.
			if (percentDone != lastPercentDone)
			{
				m_sh.percentDone(percentDone);
				lastPercentDone = percentDone;
			}
		}
		
		@Override
		public void userConfigSent()
		{
			m_sh.user_config_sent();
		}
		
		@Override
		public void notifyFirmwareDownloadProgress(int percentDone)
		{
			// Unlike sync progress, every firmware value is forwarded, repeats included.
			m_sh.firmware_percent_done(percentDone);
			lastMxuPercentDone = percentDone;
		}

		@Override
		public void notifyFirmwareDownloadComplete()
		{
			m_sh.firmware_download_complete();
		}
	}
	
	protected ProgressGlue _progressGlue;

	
	// * * * * * * *
	// Sychronous event dispatch
	// Just use the executor...
	protected ExecutorLoggingService _smDispatchQ;

		
	public boolean enabled()
	{
		return (_flags & F_ENABLED) != 0;
	}
	
	public boolean connecting()
	{
		return (_flags & F_CONNECTING) != 0;
	}
	
	public boolean connected()
	{
		return (_flags & F_CONNECTED) != 0;
	}
	
	public boolean syncing()
	{
		return (_flags & F_SYNCING) != 0;
	}
	
	public boolean sendingMxu()
	{
		return (_flags & F_MXU) != 0;
	}
	
	/**
	 * Reports false until a SyncStack exists, which happens only once a wireless band has been
	 * set.
	 */
	public boolean hasMxu() 
	{
		return _syncStack != null ? _syncStack.hasMxu() : false;
	}

	public boolean needsMxu() 
	{
		return _sm.parkedForMxu();
	}

	public boolean resetting()
	{
		return (_flags & F_RESETTING) != 0;
	}
	
	public boolean diagnosticMode()
	{
		return (_flags & F_DIAG) != 0;
	}
	
	/**
	 * Goes through bandConfigData(), which first refreshes the cached config from the band when
	 * one is attached.
	 */
	public boolean liveStepsMode() {
		return bandConfigData().liveStepMode();
	}
	
	public boolean vibrateOnLoss() 
	{
		return _gen.vibrateOnLoss();
	}
	
	public int percentDone() 
	{
		return _progressGlue.percentDone();
	}
	
	public int mxuPercentDone() 
	{
		return _progressGlue.mxuPercentDone();
	}
	
	private boolean disconnecting() {
		return (_flags & F_DISCONNECTING) != 0;
	}

	void user_config_sent() 
	{
		log.info("Sending SYNC_USER_CONFIG_SENT");
		notifyBandEvent(ABDefs.ABBandEventCode.SYNC_USER_CONFIG_SENT);
	}
	
	/**
	 * Returns the cached type kept by the ram-back queue: UNKNOWN after construction or a
	 * disconnect, PENDING while a start or stop is under way, then whatever the band reports.
	 */
	public ABDefs.ABRecordingType recordingInProgress() 
	{
		return bandConfigData().recordingType();
	}

	public ABServices svcsForDiagnostics() 
	{
		return _syncStack != null ? _syncStack.svcsForDiagnostics() : null;
	}
	
	public SyncHelper()
	{
		// nothing
	}

	/**
	 * <p>Returns the autoTag.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	private static String autotag() 
	{
		// The depth of 4 assumes autotag is called directly from a one-argument post helper or
		// hsm_juggle, so the tag names the method and line of the frame at that depth; calling it
		// from anywhere else changes which frame is reported.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		String autoTag = String.format("%s line %d",ste.getMethodName(),ste.getLineNumber());
		return autoTag;
	}
	
	/**
	 * <p>post.</p>
	 *
	 * @param event a int.
	 */
	private void post(int event)
	{
		// Tags the event with its caller so logged events show where they came from.
		post(event,autotag());
	}
	
	/**
	 * <p>post.</p>
	 *
	 * @param event a int.
	 * @param tag a {@link java.lang.String} object.
	 */
	private void post(int event, String tag)
	{
		post(new HSMBase.Event(event, tag));
	}

	/**
	 * <p>post.</p>
	 *
	 * @param ev a {@link com.telnonex.synchromesh.HSMBase.Event} object.
	 */
	private void post(HSMBase.Event ev)
	{
		// After destroy() the queue is null, so the event is dropped; an error with a stack trace
		// is logged unless this helper is a RecoveryHelper.
		if (_smDispatchQ == null)
		{
			if (! (this instanceof RecoveryHelper))
				log.error("Attempt to schedule a job after destroy!",new RuntimeException());
		}
		else
		{
			synchronized (_eventsQueueLock)
			{
				// The event is listed before its Runnable is submitted so the Runnable always
				// finds an entry. Tasks run in submit order on the single dispatch thread, so
				// remove(0) takes the oldest listed event.
				_mainEventsQ.add(ev);
			}
			_smDispatchQ.submit(new Runnable(){ @Override public void run() 
			{
				HSMBase.Event event;
				synchronized (_eventsQueueLock) 
					{ event = _mainEventsQ.remove(0); }
				// EV_NOP marks a flushed event; it is only logged
				if(event.event!=HSMSync.EV_NOP)
					_sm.processEvent(event);
				else
					log.info(event.toString());
			}});
		}
	}
	
	/**
	 * <p>post_after.</p>
	 *
	 * @param secs a int.
	 * @param event a int.
	 */
	private void post_after(int secs, int event)
	{
		post_after(secs, event, autotag() );
	}
	
	/**
	 * <p>post_after.</p>
	 *
	 * @param secs a int.
	 * @param event a int.
	 * @param tag a {@link java.lang.String} object.
	 */
	private void post_after(int secs, int event, final String tag )
	{
		final HSMBase.Event e = new HSMBase.Event( event, tag );
		synchronized( _eventsQueueLock )
		{
			e.delayed = true;
			e.delaySecs = secs;
			_delayedEventsQ.add( e );
		}

		Runnable r = new Runnable() { @Override public void run()
		{
			HSMBase.Event event;
			// Each timer takes its own event, whatever the delay. Once flushed, its event is gone
			// and a placeholder is taken from index 0 instead.
			synchronized( _eventsQueueLock )
			{
				// Matching is by identity, so two pending delays of the same code each take their
				// own event; a flushed event is no longer present, so the search falls through to
				// index 0.
				int i = 0;
				while( i < _delayedEventsQ.size() && _delayedEventsQ.get( i ) != e )
					i++;
				event = _delayedEventsQ.remove( i < _delayedEventsQ.size() ? i : 0 );
			}
			if( event.event != HSMSync.EV_NOP )
				_sm.processEvent( event );
			else
				log.info( event.toString() );
		} };

		// Scheduled on the same single thread as post(), so a delayed event is processed between
		// main events and never at the same time as one.
		_smDispatchQ.schedule( r, secs, TimeUnit.SECONDS );
	}
	
	/**
	 * <p>post_pone.</p>
	 *
	 * @param event a int.
	 */
	private void post_pone(int event)
	{
		post_pone(event,autotag());
	}
	
	/**
	 * <p>post_pone.</p>
	 *
	 * @param event a int.
	 * @param tag a {@link java.lang.String} object.
	 */
	private void post_pone(int event, String tag)
	{
		// Nothing is submitted here; the event waits until hsm_state_changed reposts it, or until
		// begin() clears the list.
		synchronized (_eventsQueueLock)
		{
			HSMBase.Event e = new HSMBase.Event(event, tag);
			e.postponed = true;
			_postponedEventsQ.add(e);
		}
	}

	/**
	 * <p>flush_delayed_events.</p>
	 */
	private void flush_delayed_events()
	{
		log.info("Flush");
		synchronized( _eventsQueueLock )
		{
			// The count is kept so that each pending timer Runnable still finds an element to
			// remove. For example, 3 pending delays become 3 EV_NOP placeholders that are only
			// logged when they fire.
			int n = _delayedEventsQ.size();

			if( n != 0 )
			{
				// After the refill, in_flight no longer matches any of the flushed events, so
				// callers may post fresh ones of the same codes.
				_delayedEventsQ.clear();
				while( n-- > 0 )
					_delayedEventsQ.add( new HSMBase.Event( HSMSync.EV_NOP, "flush_delayed_events" ) );
			}
		}
	}
	
	/**
	 * <p>in_flight.</p>
	 *
	 * @param event a int.
	 * @return a boolean.
	 */
	private boolean in_flight(int event)
	{
		// Covers all three lists, so an event held back before init counts as pending; events
		// already rewritten to EV_NOP no longer match.
		synchronized(_eventsQueueLock)
		{
			for (HSMBase.Event ev : _mainEventsQ)
				if (ev.event == event) return true;

			for( HSMBase.Event ev: _delayedEventsQ )
				if( ev.event == event ) return true;
			
			for( HSMBase.Event ev: _postponedEventsQ )
				if( ev.event == event ) return true;

			return false;
		}
	}
	
	/**
	 * <p>not_in_flight.</p>
	 *
	 * @param event a int.
	 * @return a boolean.
	 */
	private boolean not_in_flight(int event) { return !in_flight(event); }

	/**
	 * <p>flush_in_flight.</p>
	 *
	 * @param event a int.
	 */
	private void flush_in_flight( int event )
	{
		// Matching events are rewritten to EV_NOP in place rather than removed. Removing them would
		// leave their Runnables taking the wrong event or failing on an empty list.
		synchronized( _eventsQueueLock )
		{
			int qLength;
			qLength = _mainEventsQ.size();
			for( int i = 0; i < qLength; i++ )
			{
				HSMBase.Event ev = _mainEventsQ.get(i);
				if (event == ev.event) 
					ev.event = HSMSync.EV_NOP;
			}

			qLength = _delayedEventsQ.size();
			for( int i = 0; i < qLength; i++ )
			{
				HSMBase.Event ev = _delayedEventsQ.get( i );
				if( event == ev.event )
					ev.event = HSMSync.EV_NOP;
			}

			qLength = _postponedEventsQ.size();
			for( int i = 0; i < qLength; i++ )
			{
				HSMBase.Event ev = _postponedEventsQ.get( i );
				if( event == ev.event )
					ev.event = HSMSync.EV_NOP;
			}
		}
	}
	
	private void init_hsm_begin()
	{log.info("HSM Init Begins");
		_flags |= F_INITING;
		
		// _sm.init() is queued behind the blocking task added in the constructor, so it runs only
		// after begin() notifies or the ten-second wait ends. F_INITED is set by init_hsm_end
		// before init has actually run, but any event posted meanwhile is queued after init.
		_smDispatchQ.submit(new Runnable() { @Override public void run() { _sm.init(); } });
		
	}
	private void init_hsm_end()
	{
		// The new value is built in a local and stored with one write, so a reader sees either the
		// old flags or the new ones.
		int tempFlags = _flags;
		tempFlags &= ~F_INITING;
		tempFlags |= F_INITED;
		_flags = tempFlags;
		log.info("HSM Init Completed. Thunderbirds are go.");
	}
	private void init_hsm()
	{
		init_hsm_begin();
		init_hsm_end();
	}

	/**
	 * Flags are zeroed first so every F_INITED check fails for later calls. Listeners hear shDying
	 * under the lock and are then cleared, so band event tasks queued earlier find their listener
	 * gone and skip delivery.
	 */
	private void release_sequence()
	{
		log.info("Release sequence for "+_gen.name()+" "+_gen.serial());
		_flags = 0;		
		synchronized( listeners )
		{
			for( SyncHelperListener it: listeners )
				it.shDying( this );
			listeners.clear();
		}
		destroy();
	}
	
	/**
	 * The write goes through the ram-back queue so recording-type updates land in the order they
	 * were requested.
	 */
	void forceUpdateRecordingInProgressRamBack(final ABDefs.ABRecordingType type)
	{
		if ((_ramBackDispatchQ != null) || !(this instanceof RecoveryHelper))
		{
		_ramBackDispatchQ.submit(new Runnable(){ @Override public void run() 
			{ bandConfigData().setRecordingType(type); }});
		}
	}
	
	/**
	 * Runs on the dispatch queue because it talks to the band; on a read error the cached live
	 * step mode is left as it was.
	 */
	void updateLiveStepsRamBack()
	{
		_smDispatchQ.submit(new Runnable(){ @Override public void run()
			{
				OutParam<Boolean> live = new OutParam<Boolean>();
				if (_syncStack != null)
				{
					ABError rc = _syncStack.readLiveStepsMode(live);
					if (rc == ABError.NOERR)
					{
						if (live.get())
							{ bandConfigData().setLiveStepMode(); }
						else
							{ bandConfigData().clearLiveStepMode(); }
					}
					else
						log.error("ERROR READING LIVE STEP DATA: " + rc);
				}
			}});
	}
	/**
	 * Reads the band's recording state on the dispatch queue and forwards the mapped type to the
	 * ram-back queue, so the cache changes one hop later; a failed read stores UNKNOWN.
	 */
	private Future update_recording_in_progress_ram_back()
	{
		return _smDispatchQ.submit(new Runnable(){ @Override public void run()
		{ 
			if (_syncStack != null)
			{
				int[] val = new int[1];
				ABError rc = _syncStack.readRecordingInProgressState(val);
				if (rc == ABError.NOERR)
				{
					ABDefs.ABRecordingType type;
					
					// Band values map as 1 to SLEEP, 2 to TIMED_STEP and 3 to POWER_NAP; anything
					// else, 0 included, becomes NONE. For example a reply of 2 caches TIMED_STEP.
					if (1 == val[0])
						type = ABDefs.ABRecordingType.SLEEP;
					else if (2 == val[0])
						type = ABDefs.ABRecordingType.TIMED_STEP;
					else if (3 == val[0])
						type = ABDefs.ABRecordingType.POWER_NAP;
					else
						type = ABDefs.ABRecordingType.NONE;
					forceUpdateRecordingInProgressRamBack(type);
				}
				else
 				{
					log.error("ERROR READING REC IN-PROGRESS STATE: " + rc);
					forceUpdateRecordingInProgressRamBack(ABDefs.ABRecordingType.UNKNOWN);
 				}
			}
		}});
	}

	private void update_ram_backs()
	{
		updateLiveStepsRamBack();
		update_recording_in_progress_ram_back();
	}
	
	/**
	 * Checks run on the caller's thread in this order and the first failure wins: not inited or no
	 * SyncStack gives UN_INIT_ERR, sync disabled gives NOCOMM, bootloader mode without the
	 * override gives BUSY_ERROR, and a band not connected gives NOCOMM unless the generator is a
	 * local emulator.
	 */
	private ABError grab_hot_channel()
	{
		return grab_hot_channel( false );
	}
	
	private ABError grab_hot_channel( boolean yesYesIKnowItIsInBslMode )
	{
		ABError e;
		
		if ((_flags & F_INITED) == 0) e = ABError.UN_INIT_ERR;
		else if (_syncStack == null) e= ABError.UN_INIT_ERR;
		else if ((_flags & F_ENABLED) == 0) e = ABError.NOCOMM;
		else if( !bandConfigData().inBSL() || yesYesIKnowItIsInBslMode)
		{
			if (_wirelessBand != null && (_wirelessBand.getState() == WirelessBandState.CONNECTED || _gen.isLocalEmu()))
			{
				// A running sync or firmware send is cancelled so the caller's command can use the
				// link next.
				if ((_flags & (F_SYNCING | F_MXU)) != 0)
					_syncStack.cancel();
				e= ABError.NOERR;
			}
			else e = ABError.NOCOMM;
		}
		else e= ABError.BUSY_ERROR;
		return e;
	}
	
	int get_current_powermode()
	{
		return bandConfigData().powerMode();
	}

	/**
	 * <p>check_and_maybe_set_band_power_mode.</p>
	 */
	private void check_and_maybe_set_band_power_mode()
	{
		log.info("check_and_maybe_set_band_power_mode");
		
		// Skipped while disconnected or while the app is in the background.
		if (_wirelessBand != null && _wirelessBand.getState() == WirelessBandState.CONNECTED && !_bInBackground)
		{
			int val = get_current_powermode();
			log.info("CURRENT POWER MODE: %d ",val);
			int wantMode;

			// Mode 3 is chosen when background suspend is enabled; any other case picks 2.
			if( hsm_query( SyncDefs.HSMSituationQuery.NOW_IN_BG_SUSPEND ) )
				wantMode = 3;
			else if (Config.getBackgroundSyncInterval() == 0 && hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BACKGROUND))
				wantMode = 2;
			else
				wantMode = 2;
			
			log.info("Check power mode: have: %d == want: %d ??", bandConfigData().powerMode(), wantMode);
			if (bandConfigData().powerMode() != wantMode  && grab_hot_channel() == ABError.NOERR)
			{					
				final int i = wantMode;
				// The mode is checked again on the queue, since earlier queued work may have
				// changed it, and no command is sent while the band is in bootloader mode.
				_smDispatchQ.submit(new Runnable(){ @Override public void run() 
				{
					log.info("Power mode block runs");
					if (bandConfigData().powerMode() != i && !bandConfigData().inBSL() )
					{					
						_syncStack.setPowerMode(i);
					}
				}});
			}
			else
				log.info("Mode same or grab hot channel error");
		}
	}
	
	/**
	 * <p>setBandConfig.</p>
	 *
	 * @param cfg a {@link com.telnonex.synchromesh.BandConfigData} object.
	 */
	void setBandConfig( final BandConfigData cfg )
	{
		// Called on each band sign-on. The reported mode, bootloader or application, is compared
		// with the appearance SyncStack expects next to decide whether a firmware update
		// succeeded, failed or is still required.
		log.info("setBandConfig" );
		// Drops any pending EV_FAIL, because a sign-on has now arrived.
		flush_in_flight( HSMSync.EV_FAIL );

		// Requires a SyncStack; a sign-on before a band has been set would fail here.
		NextExpectedAppearance expecting = _syncStack.nextExpectedAppearance();

		if( cfg.inBSL() ) // received valid BSL mode signon	
		{
			log.info("Device is in BSL mode");
			// The config is stored on the dispatch queue, so the event posted after it sees the
			// new config when it is processed.
			_smDispatchQ.submit( new Runnable() { @Override public void run() { _bandConfigData = cfg;}});

			// Bootloader sign-on while the new application was expected means the update did not
			// boot; the stored MXU is dropped and the failure reported.
			if( expecting == NextExpectedAppearance.APP_NEW )
			{
				log.error( "Expected app to boot up after DFU but still in BSL." );
				_syncStack.clearMxu();
				post( HSMSync.EV_BSL_UNEXPECTED );
				
				notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, ABError.DFU_FP_NO_APP_SIGN_ON );
			}
			else if( expecting == NextExpectedAppearance.APP_OLD )
			{
				log.error( "Device in DFU mode has appeared out of the blue" );
				post( HSMSync.EV_BSL_UNEXPECTED );

				notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_UPDATE_REQUIRED );
			}
			else if( expecting == NextExpectedAppearance.BSL )
			{
				// Bootloader was expected: with an MXU stored the download proceeds; without one
				// an earlier update is taken to have failed and a new image is requested.
				if( !_syncStack.hasMxu() )
				{
					log.info("Assume previous DFU error. Waiting for .mxu");

					post( HSMSync.EV_BSL_UNEXPECTED );
					
					notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_UPDATE_REQUIRED );
				}
				else
					post( HSMSync.EV_BSL_CONNECTED );
			}
			else
			{
				throw new AssertionError( "NextExpectedAppearance enum must have changed because it wasn't BSL." );
			}
		}
		else // received valid app mode signon
		{
			log.info("Device is in APPLICATION mode");
			// Application sign-on while bootloader was expected. With no MXU stored the update is
			// taken as done; with one stored the reprogram is failed and the MXU dropped.
			if( expecting == NextExpectedAppearance.BSL )
			{
				if( !_syncStack.hasMxu() ) // if there's no .mxu in place, assume we have our new firmware in place!
				{
					log.error("Device in app mode after DFU failure! Assume app is OK and continue!");

					_smDispatchQ.submit( new Runnable() { @Override public void run() { _bandConfigData = cfg; bandConfigDataUpdated();}});
					post( HSMSync.EV_OK );
				}
				else
				{
					log.error("Expected device to come up BSL mode, but it did not. Failing reprogram.");
					_syncStack.clearMxu();

					notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, ABError.DFU_FP_NO_BSL_SIGN_ON );
				}
			}
			else if( expecting == NextExpectedAppearance.APP_NEW )
			{
				log.info("First app sign on after update");
				
				_syncStack.clearMxu();
				
				firmware_download_complete();
				
				_smDispatchQ.submit( new Runnable() { @Override public void run() { _bandConfigData = cfg; bandConfigDataUpdated();}});				
				post( HSMSync.EV_OK );
			}
			else if( expecting == NextExpectedAppearance.APP_OLD )
			{
				_smDispatchQ.submit( new Runnable() { @Override public void run() { _bandConfigData = cfg; bandConfigDataUpdated();}});
				post( HSMSync.EV_OK );
			}
			else
			{
				throw new AssertionError( "NextExpectedAppearance enum must have changed because it wasn't APP_OLD." );
			}
		}
	}
	
	/**
	 * Runs on the dispatch queue right after a new config is stored.
	 */
	private void bandConfigDataUpdated() 
	{
		check_and_maybe_set_band_power_mode();
		
		// If the band reports its time is not set, mark goals, alerts, alarms etc. dirty so they are sent again
		if (bandConfigData().timeNotSet())
		{
			log.warn("Time not set on band. Will send goals, alerts, alarms.");
			_gen.setGoalDirty();
			_gen.setAlertDirty(); 
			_gen.setAlarmDirty();
			_gen.setNapDirty(); 
			_gen.setNextDstChangeDirty();
			// An upsert returning 0 is only logged; the dirty flags stay set in memory.
			if (_asi.genStore().upsertGenerator( _gen ) == 0)
				log.error("Attempt to write updated dirty count at set band config failed");
		}
	}

	private void percentDone(int percentDone)
	{
		log.info("Progress %d%%", percentDone);
		notifyBandEvent(ABDefs.ABBandEventCode.SYNC_PROGRESS,new Integer(percentDone));
	}

	private void firmware_percent_done( int percentDone )
	{
		log.info("Firmware progress " + percentDone );
		notifyBandEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_PROGRESS,new Integer(percentDone));
	}

	/**
	 * <p>firmware_download_complete.</p>
	 */
	protected void firmware_download_complete()
	{
		log.info("Posting FIRMWARE_DOWNLOAD_COMPLETE");
		stopDownloadingFirmware();
		// For download-and-activate generators the state machine is told the firmware buffer is
		// now empty.
		if( _gen.dfuFlavor() == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE )
		{
			post( HSMSync.EV_FIRMWARE_EMPTY );
		}
		notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_COMPLETE );
	}
	
	/**
	 * Turns any pending EV_FIRMWARE_FULL into a no-op so no further transfer is started.
	 */
	private void stopDownloadingFirmware() { flush_in_flight( HSMSync.EV_FIRMWARE_FULL ); }

	@Override
	public void broadcastEvent( PortEvent e, Object extra )
	{
		// For recording broadcasts the extra is the recording id as a Long.
		switch ( e )
		{
			case IN_PROGRESS_RECORDING_START:
			case IN_PROGRESS_RECORDING_STOP:
				{	
					Long longExtra = (Long)extra;
					log.info("'%s' sees recording start/stop, id: %d", _gen.name(), longExtra );
					Recording recording = _asi.recordingStore().getRecordingById(longExtra);
					// The recording must exist, be valid and belong to this band's generator; any
					// other recording is passed over.
					if ((recording != null) && recording.ok() && (recording.getGeneratorId() == _gen.dbid()))
					{// the recording must belong to this band's generator
						ABDefs.ABBandEventCode code;
						if (e == PortEvent.IN_PROGRESS_RECORDING_START)
							code = ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST;
						else
							code = ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST;
						log.info("'%s' fires %s", _gen.name(), code);
						ABDatabaseImpl abdb = ABDatabaseImpl.getSingleton();
						notifyBandEvent(code, ABRecordingImpl.createWithRecording(recording, abdb));
					}
					else
					{
						log.info("'%s' passes on recording start/stop", _gen.name() );
					}
				}
				break;
				
			case GLOBAL_CONFIG_CHANGE:
				check_and_maybe_set_band_power_mode();
				break;
				
			default:
				break;
		}
	}

	
	/**
	 * <p>Constructor for SyncHelper.</p>
	 *
	 * @param gen a {@link com.telnonex.activitystorage.Generator} object.
	 */
	public SyncHelper(Generator gen)
	{
		this(gen, null);
	}
	
	/**
	 * <p>Constructor for SyncHelper.</p>
	 *
	 * @param gen a {@link com.telnonex.activitystorage.Generator} object.
	 * @param device a {@link com.telnonex.bandwireless.WirelessBand} object.
	 */
	private SyncHelper(Generator gen, WirelessBand device)
	{
		// Construction order matters: the dispatch queue is created and blocked before anything
		// can post, progress glue exists before setWirelessBand builds the SyncStack that takes
		// it, and the recording type starts as UNKNOWN.
		_gen = new Generator(gen);
		_asi = ActivityStoreInternal.getInstance();
		_sm = new HSMSync(this);
		_notifyTracker = new SyncHelperNotificationStateTracker(this);
		
		_smDispatchQ = new ExecutorLoggingService(Executors.newScheduledThreadPool(1) ); // Single-threaded dispatch queue
		
		// Holds the dispatch queue until begin() releases it (or 10 seconds pass)
		_smDispatchQ.submit(new Runnable(){@Override public void run(){ try{ synchronized (initialStateMachineBlock) { initialStateMachineBlock.wait(10000); } }catch (InterruptedException e){} }});		

		_wbDispatchQ = new ExecutorLoggingService(Executors.newSingleThreadExecutor()); // Single-threaded wireless band dispatch queue
		
		_ramBackDispatchQ = new ExecutorLoggingService(Executors.newSingleThreadExecutor()); // Single-threaded ram back dispatch queue
		
		_bcastAdapter = Broadcaster.get();
		_bcastAdapter.subscribe( this );
		
		initProgressGlue();
		
		setWirelessBand(device);
		
		// Marks the cached recording type UNKNOWN until a band read replaces it.
		forceUpdateRecordingInProgressRamBack(ABDefs.ABRecordingType.UNKNOWN);
		
		// First bigfast retry waits 15 seconds; see hsm_retry_bigfast_sync.
		_initSyncBackOff = 15;
	} 
		
	/**
	 * <p>initProgressGlue.</p>
	 */
	protected void initProgressGlue()
	{ _progressGlue = new ProgressGlue(this); }
	
	/**
	 * <p>clearProgressGlue.</p>
	 */
	protected void clearProgressGlue()
	{ _progressGlue = null; }
	
	/**
	 * <p>destroy.</p>
	 */
	void destroy()
	{
		log.info("destroy SyncHelper");
		// Flushing first leaves each pending timer a placeholder to remove, so timers that still
		// fire only log.
		flush_delayed_events();
		
		if (_wirelessBand != null)
		{
			_wirelessBand.setBandListener(null);
			_wirelessBand.setUserExecutor(null);
			_wirelessBand.shutdown();
		}
		_wirelessBand = null;

		_notifyTracker = null;
		
		_bcastAdapter.unsubscribe( this );
		_bcastAdapter = null;
		
		// Nulling the queue fields makes any later post() log an error rather than submit work.
		_smDispatchQ.shutdownNow();
		_smDispatchQ = null;
		
		_wbDispatchQ.shutdownNow();
		_wbDispatchQ = null;
		
		_ramBackDispatchQ.shutdownNow();
		_ramBackDispatchQ = null;
		
		_syncStack = null;
		
		_asi = null;
		_sm = null;
		
		clearProgressGlue();
		_progressGlue = null;
	}
		
	/**
	 * <p>Setter for the field <code>syncHelperControl</code>.</p>
	 *
	 * @param sch a {@link com.telnonex.synchromesh.SyncHelperControl} object.
	 */
	public void setSyncHelperControl(SyncHelperControl sch)
	{
		_syncHelperControl = sch;
	}
	
	/**
	 * <p>Getter for the field <code>gen</code>.</p>
	 *
	 * @return a {@link com.telnonex.activitystorage.Generator} object.
	 */
	public Generator getGen() { return _gen; }

	/**
	 * <p>Setter for the field <code>wirelessBand</code>.</p>
	 *
	 * @param band a {@link com.telnonex.bandwireless.WirelessBand} object.
	 */
	public void setWirelessBand(WirelessBand band)
	{
		// Setting the same band again does nothing. Otherwise the old band is detached and shut
		// down before the new one is wired in.
		if (_wirelessBand != band)
		{
			if (_wirelessBand != null)
			{
				_wirelessBand.setBandListener(null);
				_wirelessBand.setUserExecutor(null);
				_wirelessBand.shutdown();
				_wirelessBand = null;
			}
			
			if (band != null)
			{
				_wirelessBand = band;
				_wirelessBand.setBandListener(this);
				
				// The wireless band may already hold config data, so initialize bandConfigData from it now
				_bandConfigData.update(_wirelessBand.getConfigData());
					
				// The band's UUID is stored as the generator's MAC address and persisted only when
				// it changed; it must not be null here.
				String newMacAddress = _wirelessBand.getUUID();
				String oldMacAddress = _gen.bleMacAddress();
				if (! newMacAddress.equals(oldMacAddress))
				{
					_gen.setBleMacAddress(newMacAddress);	
					if (_asi.genStore().upsertGenerator( _gen ) == 0)
						log.error("Attempt to write updated mac address at setWirelessBand failed");
				}
				
				_wirelessBand.setUserExecutor(_wbDispatchQ);
				
				// A new SyncStack is built for every new band; when the previous stack expected a
				// bootloader sign-on it is handed to the new one so the firmware update carries on
				// over the new channel.
				if (_syncStack != null)
					_syncStack.destroy();
				ABChannel channel = new ABWirelessChannel(_wirelessBand, false);
				
				if (_syncStack != null && _syncStack.nextExpectedAppearance() == NextExpectedAppearance.BSL)
				{
					if( _syncStack != null )
						_syncStack = new SyncStack(channel, _asi, _syncStack);
				}
				else
					_syncStack = new SyncStack(channel, _asi, _loc, _progressGlue);				
			}
		}
	}
	
	public WirelessBand wirelessBand(){
		return _wirelessBand;
	}
	
	/**
	 * <p>asABDevice.</p>
	 *
	 * @return a {@link com.telnonex.activeband.ABDevice} object.
	 */
	public ABDevice asABDevice()
	{
		ABDatabaseImpl abdb = ABDatabaseImpl.getSingleton();
		return ABDeviceImpl.createWithGenerator(_gen, abdb);
	}
	
	/**
	 * <p>addListener.</p>
	 *
	 * @param listener a {@link com.telnonex.synchromesh.SyncHelperListener} object.
	 */
	public void addListener(SyncHelperListener listener)
	{
		// Removing first keeps one copy and moves it to the front, so the newest listener is
		// notified first; for example [A, B] plus B becomes [B, A].
		synchronized( listeners )
		{
			listeners.remove(listener);
			listeners.add(0, listener);
		}
	}
	
	/**
	 * <p>removeListener.</p>
	 *
	 * @param listener a {@link com.telnonex.synchromesh.SyncHelperListener} object.
	 */
	public void removeListener(SyncHelperListener listener)
	{
		synchronized( listeners )
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * <p>disable.</p>
	 */
	public void disable()
	{
		log.info("disable() requested for "+_gen.name());
		// Before init the event is postponed; once inited, a running sync or firmware send is
		// cancelled so EV_DIS is reached promptly.
		if ((_flags & F_INITED) != 0)
		{
			if (_syncStack != null)
				if ((_flags & (F_SYNCING | F_MXU)) != 0) 
					_syncStack.cancel();
			post(HSMSync.EV_DIS);
		}
		else post_pone(HSMSync.EV_DIS);
	}
	
	/**
	 * <p>enable.</p>
	 */
	public void enable()
	{
		log.info("enable() requested for "+_gen.name());
		if ((_flags & F_INITED) != 0)
			post(HSMSync.EV_ENB);
		else post_pone(HSMSync.EV_ENB);
	}
	
	/**
	 * <p>serialNumber.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String serialNumber() { return _gen.serial(); }
	
	/**
	 * <p>uuid.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String uuid() { return _gen.bleMacAddress(); }

	/**
	 * <p>begin.</p>
	 */
	public synchronized void begin()
	{
		// This shouldn't happen, but if it does this would be a pretty clean way to die
		if ((_flags & F_INITED) != 0)
			throw new AssertionError();

		// Escaping begin() due to paradox
		if( (_flags & F_PARADOX) != 0 )
		{
			// A kill() before begin() sets F_PARADOX, so begin() returns without starting or
			// unblocking the queue.
			return;
		}
		
		// Postponed events from before begin() are discarded below; only events raised after this
		// point are replayed.
		log.info("Starting SyncHelper for "+_gen.name());
		
		synchronized (_eventsQueueLock)
		{
			_postponedEventsQ.clear();
		}
		
 		// situation: +2 BLE ready, +3 have wb, +5 connected, +7 sync enabled
 		int situation = 0;
 		
 		// Weights 2, 3, 5 and 7 give a distinct sum for each reachable situation except 10.
 		// Connected is counted only when a band exists, so 5 without 3 cannot occur.
 		if (   (ABDefs.ABDeviceFinderState.fromValue(WBMAccess.getState().value()) == ABDefs.ABDeviceFinderState.READY) 
 			|| _gen.isLocalEmu()) situation +=2;

 		if (_wirelessBand != null)
 		{	
 			situation +=3;
 			if (_wirelessBand.getState() == WirelessBandState.CONNECTED)
				situation +=5;
 		}
 		
 		if (_gen.syncEnabled())
 			situation +=7;

 		log.info("situation = "+situation);
 		// For example BLE ready, a band present and connected, and sync enabled gives 2+3+5+7 =
 		// 17. Sum 10 arises both from BLE, band and connected without sync and from a band with
 		// sync but no BLE; both take the connected-but-disabled path.
 		switch (situation)
 		{
 		case 0:	// no BLE, no wb, not enabled
 			_flags &= ~F_ENABLED; notify_disable();
 			_flags &= ~F_CONNECTED; notify_disconnect();
 			init_hsm();
 			break;
 		case 2:	// have BLE, no wb, not enabled
 			_flags &= ~F_ENABLED; notify_disable();
 			_flags &= ~F_CONNECTED; notify_disconnect();
 			init_hsm();
 			break;
 		case 3: // no BLE, have wb, not connected, not enabled
 			_flags &= ~F_ENABLED  ; notify_disable();
 			_flags &= ~F_CONNECTED; notify_disconnect();
 			init_hsm();
 			break;
 		case 5: // have BLE, have wb, not connected, not enabled
 			_flags &= ~F_ENABLED  ; notify_disable();
 			init_hsm();
 			break;
 		case 7: // no BLE, no wb, enabled
			_flags |=  F_ENABLED  ; notify_enable();
			_flags &= ~F_CONNECTED; notify_disconnect();
 			init_hsm();
 			break;
 		case 8:	// no BLE, have wb, connected, not enabled
 			throw new AssertionError();
 		case 9:	// have BLE, no wb, enabled
			_flags |=  F_ENABLED  ; notify_enable();
			_flags &= ~F_CONNECTED; notify_disconnect();
 			init_hsm();
 			break;
		case 10: // have BLE, have wb, connected, not enabled (or no BLE, have wb, not connected, enabled)
			// In connected cases the band state is read after init is queued, so those reads run
			// once the state machine has initialised.
			init_hsm_begin();
			update_ram_backs();
			init_hsm_end();
			_flags |=  F_CONNECTED; notify_connect();
			_flags &= ~F_ENABLED  ; notify_disable();
			// Connected but sync is off, so the link is dropped.
			hsm_start_disconnect();
			break;
 		case 12: // have BLE, have wb, not connected, enabled
 			init_hsm();
			_flags |=  F_ENABLED  ; notify_enable();
			_flags &= ~F_CONNECTED; notify_disconnect();
 			break;
 		case 15: // no BLE, have wb, connected, enabled
 		case 17: // have BLE, have wb, connected, enabled
			init_hsm_begin();
			update_ram_backs();
			_flags |=  F_ENABLED  ; notify_enable();
			_flags |=  F_CONNECTED; notify_connect();
			init_hsm_end();
			break;
 		default:
 			throw new AssertionError();
 		}
 		
 		// F_INITED is now set, so these post EV_BG or EV_FG instead of only recording the state.
 		if (_bInBackground)
 			inBackground();
 		else
 			inForeground();

 		// Unblock the sm dispatch queue so events can be processed	
 		synchronized (initialStateMachineBlock)
 		{
 			// Wakes the task blocking the queue. If begin() comes after its ten-second wait, the
 			// notify finds no waiter and the queue is already running.
 			initialStateMachineBlock.notify();
 		}
	}
	
	/**
	 * <p>sync.</p>
	 */
	public void sync()
	{
		// Skipped while syncing or when an EV_SYNC is already queued, so repeated calls do
		// not stack syncs.
		if ((_flags & F_INITED) != 0 && ((_flags & F_SYNCING) == 0) && (not_in_flight(HSMSync.EV_SYNC)))
		{
			// Skipped while syncing or with an EV_SYNC already pending, so repeated calls do not
			// stack syncs.
			log.info("sync() requested and posted for "+_gen.name());
			post(HSMSync.EV_SYNC); 
		} else log.info("sync() requested but post thwarted for "+_gen.name());
	}
	
	/**
	 * <p>syncMePingArrived.</p>
	 */
	public void syncMePingArrived()
	{
		log.info("SyncMePing arrived");
		boolean doIt = true;
		
		if (_sm.inBackground() && !_gen.isLocalEmu())
		{
			log.info("..In background");
			// Only background pings are filtered; in the foreground, or for a local emulator,
			// every ping leads to sync().
			long lastSync = _syncStack.lastBgSyncStartTime();
			int smear = _syncStack.lastPingMeSmear();
			
			if (lastSync == 0L || smear == 0)
				log.info("..smear or time 0. Not enough info to decide. Will sync. (time="+new Date(lastSync)+" smear="+smear+")");
			else
			{
				log.info("..smear: "+smear);
				
				// Back off one minute from the smear interval
				long target = lastSync + ((smear * 60) - 60) * 1000L;
				// Target is one minute short of the smear interval after the last background sync
				// start; for example a smear of 15 gives lastSync + (15*60 - 60) * 1000 = lastSync
				// + 840000 ms, so pings arriving within 14 minutes are dropped.
				long now =  System.currentTimeMillis();
				
				if (now < target)
				{
					log.info("..last:   "+new Date(lastSync));
					log.info("..target: "+new Date(target));
					log.info("..now:    "+new Date(now));
					log.info("..NOT ENOUGH TIME has gone by. EATING ping.");
					doIt = false;
				}
				else
					log.info("..Looking good. "+(now-target)+" seconds over target. Will sync.");
			}
		}
		else log.info("..not in background. Will sync.");
		
		if (doIt) sync();
	}
	
	/**
	 * <p>bleOn.</p>
	 */
	void bleOn()
	{
		log.info("ble ON seen by "+_gen.name());
		if ((_flags & F_INITED) != 0 && !_gen.isLocalEmu())
		{
			// Makes the next getDelayInterval return 3000 ms and answers BLE_JUST_STARTED for the
			// state machine.
			bleJustTurnedOn = true;
			post(HSMSync.EV_BLE_ON);
		}
	}

	/**
	 * <p>bleOff.</p>
	 */
	void bleOff()
	{
		log.info("ble OFF seen by "+_gen.name());
		if ((_flags & F_INITED) != 0 && !_gen.isLocalEmu())
		{
			// Events that need the radio are turned into no-ops before EV_BLE_OFF so none run
			// against a radio that is off.
			flush_in_flight(HSMSync.EV_BG);
			flush_in_flight(HSMSync.EV_FG);
			flush_in_flight(HSMSync.EV_SYNC);
			flush_in_flight(HSMSync.EV_DELAY_OVER);
			flush_in_flight(HSMSync.EV_SET_SYNC_ME_PING_INTERVAL);
			flush_in_flight(HSMSync.EV_NEED_DISCONNECT);
			if (_syncStack != null && (_flags & (F_SYNCING | F_MXU)) != 0)
				_syncStack.cancel();
			post(HSMSync.EV_BLE_OFF);
		}
	}
	
	/**
	 * <p>resetBandAndKill.</p>
	 *
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult resetBandAndKill( )
	{
		// The delete-after-reset mark is persisted before the reset is requested; if persisting
		// fails no reset is sent, and if the reset cannot be posted the mark is cleared again.
		_gen.setDeleteAfterReset();
		ABDefs.ABResult rc;
		
		if (_asi.genStore().upsertGenerator( _gen ) == 0)
			rc = ABDefs.ABResult.DB_ERROR;
		else
		{
			rc = resetBand();
			if (rc != ABDefs.ABResult.OK)
			{
				_gen.clearDeleteAfterReset();
				_asi.genStore().upsertGenerator( _gen );
			}
		}
		return rc;
	}
	
	/**
	 * <p>resetBand.</p>
	 *
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult resetBand( )
	{
		log.info("Reset band request for "+_gen.name());
		log.info("Delete after reset? " + (_gen.deleteAfterReset() ? "YES" : "NO"));
		ABDefs.ABResult rc;
		// Just send the reset asap if possible
		if ((_flags & (F_CONNECTED | F_ENABLED | F_INITED)) != (F_CONNECTED | F_ENABLED | F_INITED))
		{
			// Refused unless connected, enabled and inited are all set; for example flags 0x0006
			// lack F_CONNECTED and give NOCOMM. OK only means EV_RESET was posted; the outcome
			// arrives as BAND_RESET_OK or BAND_RESET_FAIL.
			log.warn("Band "+_gen.name()+" cannot be reset now (not connected)");
			rc = ABDefs.ABResult.NOCOMM;
		}
		else
		{
			if (_syncStack != null)
				if ((_flags & F_SYNCING) != 0)
					_syncStack.cancel();
			log.info("Posted reset");
			post(HSMSync.EV_RESET);
			rc = ABDefs.ABResult.OK;
		}
		return rc;
	}
	
	/**
	 * <p>diagnostics.</p>
	 *
	 * @return a {@link com.telnonex.activeband.ABDiagnostics} object.
	 */
	public ABDiagnostics diagnostics()
	{
		ABDiagnosticsImpl ret = null;
		
		log.info("Diagnostics request for "+_gen.name());
		if ((_flags & (F_CONNECTED | F_ENABLED | F_INITED)) == (F_CONNECTED | F_ENABLED | F_INITED))
		{
			// EV_DIAG is processed on the dispatch thread, which sets F_DIAG through
			// hsm_enter_diag while this caller polls.
			post (HSMSync.EV_DIAG);
		
			if (((_flags & F_DIAG) == 0))
			{
				if( _syncStack != null )
				{
					if( (_flags & (F_SYNCING | F_MXU)) != 0 )
					{
						log.info("Cancel sync for diag");
						_syncStack.cancel();
					}
				}
			}
			
			// Wait for the state machine to finish its business
			for (int iters = 0; (_flags & F_DIAG) == 0 && iters < 30;)
			{
				// Up to 30 polls of 50 ms, about 1.5 seconds. The caller blocks meanwhile, so this
				// must not run on the dispatch thread, whose queued EV_DIAG could not be processed
				// while it sleeps.
				try { Thread.sleep( 50 ); } catch (InterruptedException e) { }
				iters++;
			}
			
			// Create the diagnostic instance
			if ((_flags & F_DIAG) != 0)
				ret = new ABDiagnosticsImpl(this);
		
			// On timeout EV_OK is posted to back the state machine out of the diagnostics request,
			// and null is returned.
			if (ret == null)
			{
				log.info("F_DIAG still false, aborting diagnostics mode attempt");
				post( HSMSync.EV_OK );
				return ret;
			}

			log.info("Returning ABDiagnostics object");
			return ret;
			
		}
		else // not connected, enabled and inited
		{
			return ret;
		}
	}

	/**
	 * <p>diagnosticsDealloc.</p>
	 */
	void diagnosticsDealloc()
	{
		
		// Posting EV_OK leaves diagnostics mode; hsm_exit_diag then clears F_DIAG.
		log.info("diagnosticDealloc()");
		post(HSMSync.EV_OK);
	}

	/**
	 * <p>connectabilityUpdated.</p>
	 *
	 * @param gen a {@link com.telnonex.activitystorage.Generator} object.
	 */
	public void connectabilityUpdated(Generator gen)
	{
		// Acts only while parked as unreachable after hsm_get_wb_fail. Band and stack are dropped
		// so the next attempt looks the band up afresh.
		if ((_flags & F_INITED) != 0 && (_flags & F_UNREACH) != 0)
		{
			_gen = gen; // make sure we have a reference to the latest db version
			setWirelessBand(null);
			_syncStack = null;
			log.info("'"+_gen.name()+"' is reported to be connectable again");
			_flags &= ~F_UNREACH;
			post(HSMSync.EV_OK);
		}
	}

	/**
	 * <p>pairingScanStart.</p>
	 */
	void pairingScanStart() { ;}

	/**
	 * <p>pairingScanEnd.</p>
	 */
	void pairingScanEnd() { ;	}

	/**
	 * <p>startRecordingOfType.</p>
	 *
	 * @param abtype a {@link com.telnonex.activeband.ABDefs.ABRecordingType} object.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult startRecordingOfType( final ABDefs.ABRecordingType abtype)
	{
		// An unmappable type is refused before the channel is touched.
		final RecordingType type = ABUtils.recordingTypeFromABRecordingType(abtype);
		if (type == null)
			return ABDefs.ABResult.PARAM_ERR;
		final OutParam<ABError> rc = new OutParam<ABError>();
		
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			// PENDING is cached first so readers can tell a start is under way before the band
			// answers.
			forceUpdateRecordingInProgressRamBack(ABDefs.ABRecordingType.PENDING);
			_smDispatchQ.submit(new Runnable(){ @Override public void run() 
			{
				rc.set(_syncStack.startRecordingOfType(type));
				if (rc.get() != ABError.NOERR)
					log.error("%s error sending startRecordingOfType(%s) request", rc.get().toString(), type.name());
			}});
			// Queued after the start command so the band state is read once the start has been
			// sent; the result event is queued last so rc then holds the band's answer.
			update_recording_in_progress_ram_back();
			_smDispatchQ.submit(new Runnable() { @Override public void run() 
			{
				notifyBandEvent(ABDefs.ABBandEventCode.START_RECORDING_RESULT,ABDefs.ABResult.getResultForError(rc.get()), abtype);
			}});
		}
		else
		{
			log.error("%s error on grab_hot_channel for sending startRecordingOfType(%d) request", rc.get(), type);
			notifyBandEvent(ABDefs.ABBandEventCode.START_RECORDING_RESULT,ABDefs.ABResult.getResultForError(rc.get()), abtype);
		}

		// Read right after queuing, so the returned value normally reflects only grab_hot_channel;
		// the band's answer comes in the START_RECORDING_RESULT event.
		return ABDefs.ABResult.getResultForError(rc.get());
	}
	
	/**
	 * <p>stopRecording.</p>
	 *
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult stopRecording()
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
	
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			// Same sequence as startRecordingOfType: PENDING, stop command, state reread, then the
			// result event, all in queue order.
			forceUpdateRecordingInProgressRamBack(ABDefs.ABRecordingType.PENDING);
			_smDispatchQ.submit(new Runnable(){ @Override public void run() 
			{
				rc.set(_syncStack.stopRecording());
				if (rc.get() != ABError.NOERR)
					log.error("%s error sending recording stop request", rc.get());
			}});
			update_recording_in_progress_ram_back();
			_smDispatchQ.submit(new Runnable() { @Override public void run() 
			{
				notifyBandEvent(ABDefs.ABBandEventCode.STOP_RECORDING_RESULT,ABDefs.ABResult.getResultForError(rc.get()));
			}});
		}
		else
		{
			log.error("%s error on grab_hot_channel for sending recording stop request", rc.get());
			notifyBandEvent(ABDefs.ABBandEventCode.STOP_RECORDING_RESULT,ABDefs.ABResult.getResultForError(rc.get()));
		}
		
		return ABDefs.ABResult.getResultForError(rc.get());
	}
	
	/**
	 * <p>enableLiveStepData.</p>
	 *
	 * @param yesno a boolean.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult enableLiveStepData( final boolean yesno )
	{
		log.error("enableLiveStepData "+yesno);
		final OutParam<ABError> rc = new OutParam<ABError>();
		
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			// The cached live step mode changes only when the band accepts the request, and the
			// result event is sent from the queue after the attempt.
			_smDispatchQ.submit(new Runnable(){ @Override public void run() 
			{
				rc.set(_syncStack.enableLiveStepData(yesno));
				if (rc.get() != ABError.NOERR)
					log.error("%s error on enable/disable live step data request", rc.get());
				else
				{
					if( yesno )
						bandConfigData().setLiveStepMode();
					else
						bandConfigData().clearLiveStepMode();
				}
				notifyBandEvent(ABDefs.ABBandEventCode.ENABLE_LIVE_STEPS_RESULT,ABDefs.ABResult.getResultForError(rc.get()));
					
			}});
		}
		else
		{
			log.error("%s error on grab_hot_channel for enable/disable live step data request", rc.get());
			notifyBandEvent(ABDefs.ABBandEventCode.ENABLE_LIVE_STEPS_RESULT,ABDefs.ABResult.getResultForError(rc.get()));
		}
		return ABDefs.ABResult.getResultForError(rc.get());
	}

	/**
	 * <p>enableVibrateOnLoss.</p>
	 *
	 * @param yesno a boolean.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult enableVibrateOnLoss(boolean yesno)
	{
		ABDefs.ABResult rc = ABDefs.ABResult.OK;
		
		if (_gen.vibrateOnLoss() != yesno)
		{
			if (yesno)
				_gen.setVibrateOnLossOn();
			else
				_gen.setVibrateOnLossOff();
			// The setting is persisted before anything is sent; an upsert of 0 or less gives
			// DB_ERROR. When connected and enabled, a running sync is cancelled and a sync
			// requested to carry the change to the band.
			if (_asi.genStore().upsertGenerator( _gen ) <= 0)
				rc = ABDefs.ABResult.DB_ERROR;
			else if ((_flags & (F_CONNECTED | F_ENABLED)) == (F_CONNECTED | F_ENABLED))
			{
				if (_syncStack != null)
					if ((_flags & (F_SYNCING | F_MXU)) != 0)
						_syncStack.cancel();
				sync();
			}
		}
		return rc;
	}
	
	/**
	 * <p>limitSyncDataToDaysPast.</p>
	 *
	 * @param days a int.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult limitSyncDataToDaysPast( int days )
	{
		// Requires a SyncStack, which exists only after a band has been set; otherwise
		// AssertionError.
		if( _syncStack != null )
			_syncStack.setSyncDaysBack( days );
		else
			throw new AssertionError();
		return ABDefs.ABResult.OK;
	}
	
	/**
	 * <p>playUserAlert.</p>
	 *
	 * @param number a int.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult playUserAlert( final int number )
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
	
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			// submitAndBlock holds the caller until the queued call has run, so the returned value
			// carries the band's answer, unlike the submit-based commands.
			_smDispatchQ.submitAndBlock( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set(_syncStack.playUserAlert(number));
					if (rc.get() != ABError.NOERR)
						log.error("%s error on playUserAlert()", rc.get());
				}
			} );
		}
		return ABDefs.ABResult.getResultForError(rc.get());
	}
	
	/**
	 * <p>dismissAlarmWithSnooze.</p>
	 *
	 * @param yesno a boolean.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult dismissAlarmWithSnooze( final boolean yesno )
	{
		// The result event is sent from the queue with the snooze choice as an extra parameter, or
		// straight away when the channel cannot be grabbed.
		final OutParam<ABError> rc = new OutParam<ABError>();
	
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit(new Runnable(){ @Override public void run() 
			{
				rc.set(_syncStack.dismissAlarm(yesno));
				if (rc.get() != ABError.NOERR)
					log.error("%s error on dismissAlarm(snooze=%c)", rc.get(), yesno ? 'Y' : 'N');
				notifyBandEvent(ABDefs.ABBandEventCode.DISMISS_ALARM_RESULT,ABDefs.ABResult.getResultForError(rc.get()), yesno);
			}});
		}
		else
		{
			log.error("%s error on grab_hot_channel for dismissAlarm(snooze=%c)", rc.get(), yesno ? 'Y' : 'N');
			notifyBandEvent(ABDefs.ABBandEventCode.DISMISS_ALARM_RESULT,ABDefs.ABResult.getResultForError(rc.get()), yesno);
		}
		return ABDefs.ABResult.getResultForError(rc.get());
	}
	
	/**
	 * <p>downloadMxu.</p>
	 *
	 * @param mxu an array of {@link byte} objects.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult downloadMxu( byte[] mxu ) 
	{
		// Only generators using download-and-activate accept a separate MXU download. EV_FIRMWARE_FULL is
		// posted on success and EV_FIRMWARE_EMPTY on failure.
		if( (_gen.dfuFlavor() != GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) )
			return ABDefs.ABResult.getResultForError( ABError.UNSUPPORTED_DEVICE );
		else if( _syncStack == null )
			return ABDefs.ABResult.UN_INIT_ERR;
		else
		{
			// setMxu runs on the caller's thread here, not on the dispatch queue.
			ABError rc = _syncStack.setMxu( _gen, mxu );
			if( rc != ABError.NOERR )
				post( HSMSync.EV_FIRMWARE_EMPTY );
			else
				post( HSMSync.EV_FIRMWARE_FULL );

			return ABDefs.ABResult.getResultForError( rc );
		}
	}
	
	/**
	 * <p>cancelFirmwareDownload.</p>
	 */
	public void cancelFirmwareDownload()
	{
		// Does nothing when there is no SyncStack or no stored MXU.
		if( _syncStack != null )
		{
			if( _syncStack.hasMxu() )
			{
				// During the send phase the transfer is cancelled; hsm_download_some_fw then sees
				// CANCEL, clears the MXU and reports the failure.
				if( (_flags & F_MXU) != 0 ) // SEND PHASE
				{
					_syncStack.cancel();
				}
				else
				{
					// Outside the send phase the stored image is dropped at once and the failure
					// reported with CANCEL.
					_syncStack.clearMxu();

					if( _gen.dfuFlavor() == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE )
						post( HSMSync.EV_FIRMWARE_EMPTY );

					notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, ABDefs.ABResult.getResultForError( ABError.CANCEL ) );
				}
			}
		}
	}

	/**
	 * <p>activateFirmware.</p>
	 *
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult activateFirmware()
	{
		// Blocks until the band answers, so the returned result is the band's.
		ABError rc = grab_hot_channel();
		
		if( rc == ABError.NOERR )
		{
			final OutParam<ABError> rcOut = new OutParam<ABError>();
			_smDispatchQ.submitAndBlock( new Runnable(){ @Override public void run()
			{
				rcOut.set( _syncStack.activateFirmware() );
				if( rcOut.get() != ABError.NOERR )
				{
					log.error( "Error on activateFirmware: " + rcOut.get() );
				}
			} } );
			rc = rcOut.get();
		}

		return ABDefs.ABResult.getResultForError( rc );
	}
	
	/**
	 * <p>reprogramDevice.</p>
	 *
	 * @param mxu an array of {@link byte} objects.
	 * @return a {@link com.telnonex.activeband.ABDefs.ABResult} object.
	 */
	public ABDefs.ABResult reprogramDevice( final byte[] mxu )
	{
		
		if( _syncStack == null )
			return ABDefs.ABResult.UN_INIT_ERR;
		else
		{
			// The override lets the channel be grabbed while the band is in bootloader mode.
			ABError rc = grab_hot_channel( true ); // beware - grab_hot_channel is run on a different thread than syncstack
			final OutParam<ABError> outRC = new OutParam<ABError>();

			if( rc == ABError.NOERR )
			{
				// The image is stored on the dispatch queue and the caller waits for it, so rc is
				// the setMxu result.
				_smDispatchQ.submitAndBlock( new Runnable() { @Override public void run() { outRC.set( _syncStack.setMxu( _gen, mxu) ); } } );
				rc = outRC.get();
				if( rc == ABError.NOERR )
				{
					// A state machine already parked for an MXU is given EV_FIRMWARE_FULL. Otherwise EV_START_DFU is
					// posted.
					if( _sm.parkedForMxu() )
						post( HSMSync.EV_FIRMWARE_FULL );
					else
						post( HSMSync.EV_START_DFU );
				}
				else
					log.error(rc.toString()+" error on setMxu() in reprogramDevice()");
			}

			return ABDefs.ABResult.getResultForError( rc );
		}
	}

	public ABError beginHandAlignment()
	{
		// F_ALIGN_HANDS gates adjustHandAlignment and saveHandAlignment; a second begin while it
		// is set gives GENERAL_ERR. It is set only when the band accepts the request and is
		// cleared by a successful save or by disconnected().
		if( (_flags & F_ALIGN_HANDS) != 0 )
		{
			return ABError.GENERAL_ERR;
		}

		final OutParam<ABError> rc = new OutParam<ABError>();
	
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submitAndBlock(new Runnable(){ @Override public void run() 
			{
				rc.set(_syncStack.beginHandAlignment());
				if( rc.get() == ABError.NOERR )
				{
					_flags |= F_ALIGN_HANDS;
				}
			}});
		}

		return rc.get();
	}

	/**
	 * Fire-and-forget pattern shared by the commands below: grab the channel, queue the band call,
	 * and return at once. The return value is read before the queued call normally runs, so it
	 * reports the channel grab, not the band's answer.
	 */
	public ABError watchCallNotification() 
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
		
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.watchCallNotification() );
				}
			} );
		}
		
		return( rc.get() );
	}
	/**
	 * Same queued pattern; the return reflects only the channel grab.
	 */
	public ABError watchdisablepairingrequest()
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
		
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.watchdisablepairingrequest() );
				}
			} );
		}
		
		return( rc.get() );
	
	}

	/**
	 * The value is passed to the band unchanged; the return reflects only the channel grab.
	 */
	public ABError set_register_32(final int value)
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
		
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.set_register_32( value ) );
				}
			} );
		}
		
		return( rc.get() );
	}

	/**
	 * Same queued pattern; also used to alert the band for forwarded messages and mail.
	 */
	public  ABError watchSMSNotification()
	{ final OutParam<ABError> rc = new OutParam<ABError>();
	
	rc.set(grab_hot_channel());
	if (rc.get() == ABError.NOERR)
	{
		_smDispatchQ.submit( new Runnable()
		{ 
			@Override
			public void run()
			{
				rc.set( _syncStack.watchSMSNotification() );
			}
		} );
	}
	
	return( rc.get() );
					}
	/**
	 * Same queued pattern as the other platform commands.
	 */
	public ABError killdirect_v30()
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
		
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.killdirect_v30() );
				}
			} );
		}
		
		return( rc.get() );
	}
	/**
	 * Queued variant of the power command that set_safe_register calls directly.
	 */
	public ABError setpower3()
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
		rc.set(grab_hot_channel());
		
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.setpower3() );
				}
			} );
		}
		return( rc.get() );
	}
	/**
	 * Queued variant of the power command that set_safe_register calls directly.
	 */
	public ABError setpower2()
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
		rc.set(grab_hot_channel());

		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.setpower2() );
				}
			} );
		}

		return( rc.get() );
	}
	/**
	 * Same queued pattern; the return reflects only the channel grab.
	 */
	public ABError setsignalpower()
	{
	
		final OutParam<ABError> rc = new OutParam<ABError>();
		rc.set(grab_hot_channel());
		
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.setsignalpower() );
				}
			} );
		}
		
		return( rc.get() );

	}
	/**
	 * Same queued pattern as killdirect_v30.
	 */
	public ABError killdirect_v18()
	{
		final OutParam<ABError> rc = new OutParam<ABError>();
		
		rc.set(grab_hot_channel());
		if (rc.get() == ABError.NOERR)
		{
			_smDispatchQ.submit( new Runnable()
			{ 
				@Override
				public void run()
				{
					rc.set( _syncStack.killdirect_v18() );
				}
			} );
		}
		return( rc.get() );
	}


	/**
	 * Requires beginHandAlignment to have succeeded first. The step count is passed as given and
	 * the call is queued without waiting.
	 */
	public ABError adjustHandAlignment( final ABHand hand, final int steps )
	{
		if( (_flags & F_ALIGN_HANDS) == 0 )
		{
			return ABError.GENERAL_ERR;
		}

		final OutParam<ABError> rc = new OutParam<ABError>();

		rc.set( grab_hot_channel() );
		if( rc.get() == ABError.NOERR )
		{
			_smDispatchQ.submit( new Runnable(){ @Override public void run()
			{
				rc.set( _syncStack.adjustHandAlignment( hand, steps ) );
			} } );
		}

		return rc.get();
	}

	/**
	 * Blocks for the band's answer; on failure alignment mode stays on so the save can be retried.
	 */
	public ABError saveHandAlignment()
	{
		if( (_flags & F_ALIGN_HANDS) == 0 )
		{
			return ABError.GENERAL_ERR;
		}

		final OutParam<ABError> rc = new OutParam<ABError>();

		rc.set( grab_hot_channel() );
		if( rc.get() == ABError.NOERR )
		{
			_smDispatchQ.submitAndBlock( new Runnable(){ @Override public void run()
			{
				rc.set( _syncStack.saveHandAlignment() );

				if( rc.get() == ABError.NOERR )
				{
					_flags &= ~F_ALIGN_HANDS;
				}
			} } );
		}

		return rc.get();
	}

	public void setAdvertisedName( String newName )
	{
	}

	/**
	 * A slow sync running when the app comes forward is cancelled, and any pending sync is
	 * dropped. EV_FG is posted in place of older foreground and background events.
	 */
	void inForeground()
	{
		log.info("foreground seen by "+_gen.name());

		_bInBackground = false;
		if ((_flags & F_INITED) != 0)
		{
			flush_in_flight(HSMSync.EV_BG);
			flush_in_flight(HSMSync.EV_FG);
			if ((_flags & F_SYNCING) != 0)
			{
				log.info("..and a sync is going on");
				// A sync started while the state machine was in the background counts as slow and
				// is cancelled; one already in foreground mode is left to finish.
				if (!_sm.inForeground())
				{
					log.info("..it is slow, so I will kill it");
					flush_in_flight(HSMSync.EV_SYNC);
					_syncStack.cancel();
				}
				else log.info("..it is fast so I will leave it be");
			}
			post(HSMSync.EV_FG);	
		} 
		else log.info("But not inited yet");

		// Called even before init; it only sends commands when connected().
		set_safe_register();
	} // inForeground()
	
	void inBackground()
	{
		log.info("background seen by "+_gen.name());

		get_current_powermode();
		_bInBackground = true;
		if ((_flags & F_INITED) != 0)
		{
			flush_in_flight(HSMSync.EV_FG);
			flush_in_flight(HSMSync.EV_BG);	
			// Older foreground and background events are neutralised first, so only the latest
			// transition is processed.
			post(HSMSync.EV_BG);			
		} 
		else log.info("But not inited yet");

		set_safe_register();
	} // inBackground()

	
	public void notifyUser_alarm()  
	{
		// Shows a high-priority notification with Stop and Snooze actions and starts the default
		// notification sound looping until the player is released elsewhere.
		Log.d("START NOTIF","START NOTIF");
		final Context context = SystemAccess.getContext();
		Uri.parse("android.resource://" + context.getPackageName() + "/2131034600");
		if (player != null)
			player.release();
		// The looping sound keeps playing after this method returns; the static player is the
		// handle for stopping it.
		player = MediaPlayer.create(context, uri);
		player.setLooping(true);
		player.start();
		
		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.theme_standard_settings_icon_smart_sleep_alarm)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon))
		        .setContentTitle("MMT-365 Smart Alarm")
		        .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
		        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		        .setContentText(String.format("Wake Up", "Wake Up"))
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		Intent answerIntent = new Intent(context, NotificationReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, answerIntent, 0);
		// The delete PendingIntent was already made from the intent without an action. Each action
		// string is set before its own PendingIntent is made, so Stop and Snooze are distinct
		// PendingIntents the receiver can tell apart.
		answerIntent.setAction("Stop");
		PendingIntent pIntentyes = PendingIntent.getBroadcast(context.getApplicationContext(), 0, answerIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.addAction(R.drawable.delete, "Stop",pIntentyes);
        answerIntent.setAction("Snooze");
        PendingIntent pIntentno = PendingIntent.getBroadcast(context.getApplicationContext(), 0, answerIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.addAction(R.drawable.restart,"Snooze", pIntentno);
        mBuilder.setDeleteIntent(pIntent);
		// Id 0 is shared with notifyUser_getactive, so either notification replaces the other.
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(0, mBuilder.build());
	}
	
	public void notifyUser_getactive()
	{
		// Same notification slot as the alarm, but with the default notification sound played once
		// through the notification itself rather than a looping player.
		final Context context = SystemAccess.getContext();
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.theme_standard_settings_icon_notification)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon))
		        .setContentTitle("MMT-365 Get-Active")
		        .setSound(defaultSoundUri) 
		        .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
		        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		        .setContentText(String.format("It's time to move on", "Wake Up"))
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		Intent answerIntent = new Intent(context, NotificationReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, answerIntent, 0);
        mBuilder.setDeleteIntent(pIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Chooses power and notification commands for the band by hardware platform id. The three
	 * string flags read first are only logged; the app toggles decide the platform 30 path.
	 * Commands go straight to SyncStack on the caller's thread, not through the dispatch queue.
	 */
	void set_safe_register() 
	{
		String callFlag,emailFlag,messengerFlag;
		
		Context context = SystemAccess.getContext();
		prefs = context.getSharedPreferences("enable_call", Context.MODE_PRIVATE);
		callFlag=prefs.getString("enable_call", "false");
		log.info("Enable call notif "+callFlag);
		
		prefs = context.getSharedPreferences("enable_email", Context.MODE_PRIVATE);
		emailFlag=prefs.getString("enable_email", "false");
		log.info("Enable email notif "+emailFlag);

		prefs = context.getSharedPreferences("enable_messenger", Context.MODE_PRIVATE);
		messengerFlag=prefs.getString("enable_messenger", "false");
		log.info("Enable messenger notif "+messengerFlag);

		// Seventeen per-app notification toggles, each defaulting to false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean pref_message = prefs.getBoolean("Messages", false);
		Boolean pref_call    = prefs.getBoolean("Calls", false);
		Boolean pref_whatsapp  = prefs.getBoolean("WhatsApp", false);
		Boolean pref_gmail  = prefs.getBoolean("Gmail", false);
		Boolean pref_instagram  = prefs.getBoolean("Instagram", false);
		Boolean pref_facebook  = prefs.getBoolean("Facebook", false);
		Boolean pref_facebook_messenger  = prefs.getBoolean("Facebook Messenger", false);
		Boolean pref_twitter  = prefs.getBoolean("Twitter", false);
		Boolean pref_linkedin  = prefs.getBoolean("LinkedIn", false);
		Boolean pref_spotify  = prefs.getBoolean("Spotify Music", false);
		Boolean pref_inbox  = prefs.getBoolean("Inbox", false);
		Boolean pref_pinterest  = prefs.getBoolean("Pinterest", false);
		Boolean pref_snapchat  = prefs.getBoolean("Snapchat", false);
		Boolean pref_uber  = prefs.getBoolean("Uber", false);
		Boolean pref_wechat  = prefs.getBoolean("WeChat", false);
		Boolean pref_viber  = prefs.getBoolean("Viber", false);
		Boolean pref_kakaotalk  = prefs.getBoolean("KakaoTalk", false);

		if(connected())
		{
			// Platform 18 always gets the low power pair, and in the background the link is then
			// dropped.
			if(_gen.hwPlatformId()==18)
			{
				log.info("---------------------------------> start1 18");
				_syncStack.setpower3();
				_syncStack.killdirect_v18();
				if(_bInBackground)
					hsm_start_disconnect();
			}
			if(_gen.hwPlatformId()==30)
			{
				// Platform 30 first has its pairing request disabled, then its power level chosen
				// by whether any app toggle is on.
				_syncStack.watchdisablepairingrequest();

				log.info("---------------------------------> start1 30");

				// With every toggle off nothing needs forwarding, so the band gets the same low
				// power pair as platform 18.
				if(!pref_message&&!pref_call&&!pref_whatsapp&&!pref_gmail&&!pref_instagram&&!pref_facebook&&!pref_facebook_messenger &&!pref_twitter&&!pref_linkedin&&!pref_spotify&&!pref_inbox&&
						!pref_pinterest&&!pref_snapchat&&!pref_uber&&!pref_wechat&&!pref_viber&&!pref_kakaotalk)
				{
					_syncStack.setpower3();
					_syncStack.killdirect_v18();
					if(_bInBackground)
						hsm_start_disconnect();
				}
				else
				{
					_syncStack.killdirect_v30();
					_syncStack.setpower2();

				}
			}
			// Platform 31 always gets the higher power pair, whatever the toggles.
			if(_gen.hwPlatformId()==31)
			{
				log.info("---------------------------------> start1 31");
				_syncStack.killdirect_v30();
				_syncStack.setpower2();
			}
		}
	}
	
	public ABDefs.ABResult setSleepMeasurementSite( final ABDefs.ABSleepMeasurementSite absite )
	{
		if (_gen.sleepMeasurementSite() == SleepMeasurementSite.UNSUPPORTED)
			return ABDefs.ABResult.UNSUPPORTED_DEVICE;
		else
		{
			// The site is mapped by its numeric value; generators that report UNSUPPORTED are
			// refused before the channel is grabbed. The caller waits for the band's answer.
			final SleepMeasurementSite assite = SleepMeasurementSite.fromValue( absite.value() );
			ABError rc = grab_hot_channel();
			if (rc == ABError.NOERR)
			{
				final OutParam<ABError> rcOut = new OutParam<ABError>();

				_smDispatchQ.submitAndBlock( new Runnable()
				{
					@Override public void run()
					{
						rcOut.set( _syncStack.setSleepMeasurementSite( assite ) );
						if( rcOut.get() != ABError.NOERR )
							log.error( "Error on setSleepMeasurementSite request: " + rcOut.get() );
					}
				} );

				rc = rcOut.get();
			}

			return ABDefs.ABResult.getResultForError( rc );
		}
	}
	
	/**
	 * Only local emulator generators accept this. Enabling writes test mode 0x64 and disabling
	 * writes 0x00, each waiting for the band's answer.
	 */
	public ABDefs.ABResult enableMattressCalibrationMode() 
	{
		if( _gen.type() != GenType.EMU_LOCAL )
			return ABDefs.ABResult.UNSUPPORTED_DEVICE;
		else
		{
			ABError rc = grab_hot_channel();
			if( rc == ABError.NOERR )
			{
				final OutParam<ABError> rcOut = new OutParam<ABError>();

				_smDispatchQ.submitAndBlock( new Runnable()
				{
					@Override public void run()
					{
						rcOut.set( _syncStack.setTestMode( 0x64 ) );
						if( rcOut.get() != ABError.NOERR )
							log.error( " error on enableMattressCalibrationMode request " + rcOut.get() );
					}
				} );

				rc = rcOut.get();
			}

			return ABDefs.ABResult.getResultForError( rc );
		}
	}
	
	public ABDefs.ABResult disableMattressCalibrationMode()
	{
		if( _gen.type() != GenType.EMU_LOCAL )
			return ABDefs.ABResult.UNSUPPORTED_DEVICE;
		else
		{
			ABError rc = grab_hot_channel();
			if( rc == ABError.NOERR )
			{
				final OutParam<ABError> rcOut = new OutParam<ABError>();

				_smDispatchQ.submitAndBlock( new Runnable()
				{
					@Override public void run()
					{
						rcOut.set( _syncStack.setTestMode( 0x00 ) );
						if( rcOut.get() != ABError.NOERR )
							log.error( " error on disableMattressCalibrationMode request " + rcOut.get() );
					}
				} );

				rc = rcOut.get();
			}

			return ABDefs.ABResult.getResultForError( rc );
		}
	}
	
	/**
	 * <p>kill.</p>
	 */
	synchronized void kill()
	{
		log.info("kill() requested for "+_gen.name());
		log.debug("flags are "+_flags+" (inited:"+((_flags & F_INITED) != 0)+", syncing:"+((_flags & F_SYNCING) != 0)+")");
		log.debug("syncStack is "+_syncStack);
		// Once inited the state machine does the teardown through EV_KILL. Before init no machine
		// runs, so the helper marks itself and dies directly.
		if ((_flags & F_INITED) != 0)
		{
			if (_syncStack != null)
				if ((_flags & (F_SYNCING | F_MXU)) != 0) 
					_syncStack.cancel();
			post(HSMSync.EV_KILL);
		} 
		else
		{
			log.info("But not inited yet");
			log.info("Going to release and pull myself out of the control list anyway");
			// F_PARADOX stops a later begin() from starting. hsm_die's release task then waits
			// behind the constructor's blocking task, up to ten seconds, since begin() will not
			// notify it.
			_flags |= F_ESCHATON;
			_flags |= F_PARADOX;
			hsm_die();
		}
	}
	
	/**
	 * <p>eschaton.</p>
	 */
	void eschaton()
	{
		// F_ESCHATON makes the release report graceful as false and stops a pending connect delay
		// from posting EV_DELAY_OVER.
		_flags |= F_ESCHATON;
		kill();
	}

	/**
	 * <p>runReleaseSequence.</p>
	 */
	void runReleaseSequence() { release_sequence(); }

	/**
	 * <p>notifyBandEvent.</p>
	 *
	 * @param ev a {@link com.telnonex.activeband.ABDefs.ABBandEventCode} object.
	 * @param params a {@link java.lang.Object} object.
	 */
	protected void notifyBandEvent( final ABDefs.ABBandEventCode ev, final Object...params )
	{
		// One task per listener on the central executor, so listeners are called off the caller's
		// thread and in no guaranteed order.
		synchronized( listeners )
		{
			for( final SyncHelperListener it: listeners )
			{
				final SyncHelperListener listener = it;
				ExecutorLoggingService.getCentralExecutor().submit( new Runnable()
				{
					@Override public void run()
					{
						boolean b;
						// Membership is checked again when the task runs, so a listener removed
						// after queuing, or cleared by release_sequence, is skipped.
						synchronized( listeners ) { b = listeners.contains( listener ); }
						if( b )
							listener.shNotifyEvent( SyncHelper.this, ev, params );
					}
				} );
			}
		}
	}
	
	void notify_sync_begin()
	{
		// Resetting to 0 means the next sync's progress starts fresh; a first report of 0 is not
		// forwarded, while any other value is.
		_progressGlue.lastPercentDone = 0;
		notifyBandEvent(ABDefs.ABBandEventCode.SYNC_START);
	}
	
	void notify_sync_end_with_result(ABError e)
	{
		// Result is reported as SYNC_END_OK or SYNC_END_FAIL with the mapped error.
		_progressGlue.lastPercentDone = 0;
		if (e == ABError.NOERR)
			notifyBandEvent(ABDefs.ABBandEventCode.SYNC_END_OK);
		else
			notifyBandEvent(ABDefs.ABBandEventCode.SYNC_END_FAIL,ABDefs.ABResult.getResultForError(e));
	} // notify_sync_end()

	
	
	void notify_connecting()
	{ notifyBandEvent(ABDefs.ABBandEventCode.CONNECTING); }

public void check_sms()
{
}


	/**
	 * Polls flags left in preferences and forwards them to the band: a missed call, an SMS, new
	 * mail through a mail watcher task, and an unread messenger entry, the last only when Wi-Fi is
	 * associated. Band calls go straight to SyncStack on the caller's thread.
	 */
	public void checking()
	{
				Context context = SystemAccess.getContext();
				 ConnectivityManager cm =
				            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

				        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				        // Any connected network counts; the messenger check below also needs Wi-Fi
				        // association.
				        boolean isConnected = activeNetwork != null &&
				                              activeNetwork.isConnected();
				        
				        Log.d("WIFI", Boolean.toString(isConnected));
				        
				        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				        SupplicantState supState = wifiInfo.getSupplicantState();
				        
				        Log.d("WIFI2", String.valueOf(supState));
				
				Boolean MissCall;
				String callFlag,emailFlag,messengerFlag;
				prefs = context.getSharedPreferences("enable_call", Context.MODE_PRIVATE);
				callFlag=prefs.getString("enable_call", "false");
				log.info("Enable call notif "+callFlag);
				
				if(callFlag.equals("true"))
				{
					prefs = context.getSharedPreferences("MissCall", Context.MODE_PRIVATE);
					MissCall = prefs.getBoolean("MissCall", false);
					prefs.getBoolean("IncomingCall", false);
					
					if(MissCall)
					{
						_syncStack.watchCallNotification();
						prefs = context.getSharedPreferences("MissCall", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Clearing the whole file resets MissCall to false, so the same missed
						// call is sent once.
						editor.clear();
						editor.commit();
					}

				}
				Boolean SMS;
				prefs = context.getSharedPreferences("enable_sms", Context.MODE_PRIVATE);
				String smsFlag=prefs.getString("enable_sms", "false");
				log.info("Enable sms notif "+smsFlag);
				if(smsFlag.equals("true"))
				{
					prefs = context.getSharedPreferences("SMS", Context.MODE_PRIVATE);
					SMS = prefs.getBoolean("SMS", false);
					if(SMS)
					{
						_syncStack.watchSMSNotification();
						prefs = context.getSharedPreferences("SMS", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor= prefs.edit();
						editor.clear();
						editor.commit();
					}
				}
					
				try{
					prefs = context.getSharedPreferences("enable_email", Context.MODE_PRIVATE);
					emailFlag=prefs.getString("enable_email", "false");
					log.info("Enable email notif "+emailFlag);
					// No second watcher is started while one is idling; a failure here is kept in
					// mex and not rethrown.
					if(emailFlag.equals("true") && (idleThread == null || !idleThread.isAlive()))
					{
						cemail task = new cemail();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					}catch (Exception e)
				{
					mex=e;
				}
				
				// COMPLETED is the supplicant state once Wi-Fi association has finished.
				if(String.valueOf(supState).equals("COMPLETED")&&isConnected)
				{
					Context context_m = SystemAccess.getContext();
					prefs = context_m.getSharedPreferences("enable_messenger", Context.MODE_PRIVATE);
					messengerFlag=prefs.getString("enable_messenger", "false");
					log.info("Enable messenger notif "+messengerFlag);
					if(messengerFlag.equals("true"))
					{
						prefs = context_m.getSharedPreferences("unread_messenger", Context.MODE_PRIVATE);
						// Two-step lookup: one file holds an id, and a second file named after
						// that id holds its value. The band is alerted only when the id is
						// non-empty and the value is "0", and the id is then blanked so it fires
						// once.
						String unread_messenger_id = prefs.getString("unread_messenger", "false");
						
						prefs = context_m.getSharedPreferences("unread_messenger_id_"+unread_messenger_id, Context.MODE_PRIVATE);
						String unread_messenger_value=prefs.getString("unread_messenger_id_"+unread_messenger_id, "");
						
						Log.d("deb:", "value unread_messenger: " + unread_messenger_id);
	
						if (!"".equals(unread_messenger_id) && "0".equals(unread_messenger_value)) {
							_syncStack.watchSMSNotification();
	
	
							SharedPreferences.Editor editor = context.getSharedPreferences("unread_messenger", Context.MODE_PRIVATE).edit();
							editor.putString("unread_messenger", "");
							editor.commit();
							prefs = context.getSharedPreferences("unread_messenger", Context.MODE_PRIVATE);
							String unread_messenger = prefs.getString("unread_messenger", "");
							Log.d("deb:", "SAVED_id_messenger: " + unread_messenger);
	
	
						}
					}
				}
}
/**
 * Closes quietly and swallows any error; a null or already disconnected store is left alone.
 */
public static void close(final Store store) {
    try {
        if (store != null && store.isConnected()) {
            store.close();
        }
    } catch (final Exception ignore) {
        //
    }
}
/**
 * Throws for a null folder and reconnects its store with the static credentials. A folder that
 * does not exist, or cannot hold messages, is returned unopened without an error; an open attempt
 * that leaves it closed throws.
 */
public static void ensureOpen(final Folder folder) throws MessagingException
{
    if (folder == null) {
        throw new MessagingException("Unable to open a null folder");
    }

    // Reconnect store if needed
    final Store store = folder.getStore();
    if (store != null && !store.isConnected()) {
        store.connect(username, password);
    }

    // Open folder if needed
    if (folder.exists() && !folder.isOpen() && (folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
        System.out.println("open folder " + folder.getFullName());
        folder.open(Folder.READ_ONLY);
        if (!folder.isOpen()) {
            throw new MessagingException("Unable to open folder " + folder.getFullName());
        }
    }
}
/**
 * close(false) closes without expunging deleted messages; errors are swallowed.
 */
public static void close(final Folder folder) {
    try {
        if (folder != null && folder.isOpen()) {
            folder.close(false);
        }
    } catch (final Exception ignore) {
        //
    }
}

/**
 * Background mail watcher. It connects to the configured host over IMAPS on port 993 with a
 * ten-second timeout; with IDLE support it alerts the band for every new INBOX message through an
 * IdleThread, and otherwise does a single poll through calculate().
 */
private class cemail extends AsyncTask<Void, Void, Void> {

@Override
protected Void doInBackground(Void... params) 
{
	
	    android.util.Log.d("ENTER","ENTERCHECK");
	    Context contextm = SystemAccess.getContext();
		SharedPreferences preff = contextm.getSharedPreferences("pref_mail_setup", Context.MODE_PRIVATE);
		// Stored in the static fields so ensureOpen can reconnect a dropped store later.
		username = preff.getString("email_pref", "");
		password = preff.getString("password_pref", "");

		Properties p = new Properties();

		p.put("mail.store.protocol", "imaps");
		p.put("mail.imaps.host", preff.getString("smtp_pref", ""));
		p.put("mail.imaps.port", "993");
		p.put("mail.imaps.timeout", "10000");
			    
			
		    	Session session = Session.getInstance(p);
		    	IMAPStore store = null;
		    	Folder inbox = null;
				try {
					store = (IMAPStore)session.getStore("imaps");
					store.connect(username, password);
			        if (store.hasCapability("IDLE")) 
					{
			        	 inbox = (IMAPFolder)store.getFolder("INBOX");
					   	 inbox.addMessageCountListener(new MessageCountAdapter() 
					   	 		{
					   	 			@Override
					   	 			public void messagesAdded(MessageCountEvent ev) 
					   	 			{
					   	 				Message[] messages = ev.getMessages();
	
					   	 				for (Message message: messages) 
					   	 				{
					   	 					try 
					   	 					{
					   	 						System.out.println("Mail Subject:- " + message.getSubject());
					   	 						// Each added message sends one alert to the band,
					   	 						// using the SMS notification command.
					   	 						_syncStack.watchSMSNotification();
					   	 					}catch(MessagingException e) {e.printStackTrace();}
					   	 				}
					   	 			}
					   	 		});
	
					   	 		// Start a thread that will listen for new messages
					   	 		idleThread = new IdleThread(inbox);
					   	 		// The task then joins the thread, so this pool worker stays
					   	 		// occupied for as long as idling continues.
					   	 		idleThread.setDaemon(false);
					   	 		idleThread.start();
					   	 		// Wait for the thread to end
					   	 		idleThread.join();
			        	}
			        	else
					   	{
					   	    // The exception thrown after the one-off poll lands in the catch
					   	    // below, where it is only printed, and the finally block then closes
					   	    // the folder and store.
					   	    calculate();
					   		throw new RuntimeException("IDLE not supported");
					   	}
		
				}catch (Exception e) {e.printStackTrace();}
					   	finally 
					   	{
					   	
					   		// Runs on every exit path, so both are closed even after a failed
					   		// connect; the close helpers accept null.
					   		close(inbox);
					   		close(store);
					   	}
				   	return null;
} 

	@Override
	protected void onPostExecute(Void result) 
	{}
} // cemail class		
		
		
 /**
  * Sends any missed call or message flagged while disconnected, clearing each flag so it is sent
  * once. Every connect registers a new receiver in place of the one before.
  */
 void notify_connect()
	{ 
		log.info("Notify connect");
		final Context context = SystemAccess.getContext();
		

		notifyBandEvent(ABDefs.ABBandEventCode.CONNECTED);
		if( _bInBackground )
		{
			log.info("Connect in background");
		}	
		else
		{
			log.info("---------------------------------> start1");
			log.info("---------------------------------> start1 FW"+_gen.hwPlatformId());
			
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean pref_message = prefs.getBoolean("Messages", false);
		Boolean pref_call    = prefs.getBoolean("Calls", false);
		Boolean nc_missed_call = prefs.getBoolean("nc_missed_call", false);
		Boolean nc_missed_message = prefs.getBoolean("nc_missed_message", false);

		
		log.info("m message "+nc_missed_message);
		// Each pending flag is cleared with commit() right after its alert is sent, so a later
		// connect does not repeat it.
		if(nc_missed_call==true)
		{
			
			_syncStack.watchCallNotification();	
			prefs.edit().putBoolean("nc_missed_call", false).commit();
		}
		if(nc_missed_message==true)
		{
			
			_syncStack.watchSMSNotification();	
			prefs.edit().putBoolean("nc_missed_message", false).commit();
		}
		// Asked on every connect; a running service receives another start request rather than a
		// second instance.
		Intent intent = new Intent(context, NotificationService.class);
		context.startService(intent);
		// The outer instance exists only to build its inner receiver.
		ScreenNotificationANCS m =new ScreenNotificationANCS();
		ScreenNotificationANCS.StatusReceiver mMessageReceiver = m.new StatusReceiver();
		if (ancsReceiver != null)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(ancsReceiver);
		ancsReceiver = mMessageReceiver;
		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("GPSLocationUpdates"));
	}
	
	protected void notify_disconnect()
	{ notifyBandEvent(ABDefs.ABBandEventCode.DISCONNECTED); }

	void notify_enable()
	{ notifyBandEvent(ABDefs.ABBandEventCode.SYNC_ENABLED); }

	void notify_disable()
	{ notifyBandEvent(ABDefs.ABBandEventCode.SYNC_DISABLED); }
	
	// WirelessBandListener methods
	
	@Override
	public void connected( WirelessBand band )
	{
		log.info( "Connected to " + _gen.name() );
		// Each new link starts without an interval request made.
		intervalRequestMade = false;

		// After EV_CONNECTED, EV_FAIL is scheduled 4 s later as a fallback if no sign-on follows.
		if( (_flags & F_INITED) != 0 )
		{
			post( HSMSync.EV_CONNECTED );
			post_after( 4, HSMSync.EV_FAIL );
		}
		else
		{
			post_pone( HSMSync.EV_CONNECTED );
		}
	}
	@Override
	public void connectingFailed( WirelessBand band )
	{
		// Clearing the connection bits before notifying means listeners already see a disconnected
		// helper; connectionAttemptFailed makes the next delay 1500 ms.
		log.info( "Failed to connect to "+_gen.name() );
		_flags &= ~(F_CONNECTING | F_CONNECTED | F_SYNCING);
		connectionAttemptFailed = true;
		notify_disconnect();
		if ((_flags & F_INITED) != 0)
			post(HSMSync.EV_DISCONNECTED);
		else post_pone(HSMSync.EV_DISCONNECTED);
	}

	@Override
	public void authenticationResponse( final WirelessBand band, final CommandStatus authResponse )
	{
		// Flushing delayed events cancels the four-second fallback EV_FAIL scheduled in
		// connected().
		flush_delayed_events();
		
		if( (_flags & F_INITED) != 0 )
		{
			new Thread()
			{
				@Override
				public void run()
				{
					// Sent on a fresh thread after a 100 ms pause so the callback thread is not
					// blocked while waiting for the band's reply.
					try{ Thread.sleep(100); } catch (InterruptedException e) { ;}
					AbRequestWriteCommandReg pdu = new AbRequestWriteCommandReg( authResponse );
					AbResponse[] pRsp = new AbResponse[1];
					
					log.info("Sending AUTH request to the band, %s",_gen.name() );

					// Only NOERR counts as success and posts EV_AUTH_OK; any other result is
					// logged and posts EV_FAIL.
					FPError rc = band.sendToBandAndGetResponse( pdu, pRsp, 5 );
					boolean succeeded = false;
					if( rc == FPError.NOERR )
					{
						succeeded = true;
					}
					if( succeeded )
					{
						log.info("Authenticated to %s", _gen.name() );
						post( HSMSync.EV_AUTH_OK );
					}
					else
					{
						log.info("Authenticated failed with %s", _gen.name() );
						log.error("Auth fail is: " + rc );
						
						post( HSMSync.EV_FAIL );
					}
				}
			}.start();
			
		} // if inited
		else
		{
			post_pone( HSMSync.EV_AUTH_OK );
		}
		
	} // authenticationResponse
	
	
	@Override
	public void disconnected(WirelessBand band, boolean intentional)
	{
		log.info("Disconnected from "+_gen.name());
		// F_ALIGN_HANDS is cleared too, so hand alignment must be begun again after a reconnect;
		// the recording type drops to UNKNOWN until the band is read again.
		_flags &= ~(F_CONNECTING | F_CONNECTED | F_SYNCING | F_DISCONNECTING | F_ALIGN_HANDS);
 		forceUpdateRecordingInProgressRamBack(ABDefs.ABRecordingType.UNKNOWN);
		log.debug("Disconnect was intentional: "+intentional);
		// An intentional disconnect makes the next getDelayInterval return 0, so the reconnect
		// starts without delay.
		intentionalDisconnect = intentional;
		notify_disconnect();
		if ((_flags & F_INITED) != 0) 
			post(HSMSync.EV_DISCONNECTED);
		else 
			post_pone(HSMSync.EV_DISCONNECTED);
	}

	@Override
	public void receivedFrom(WirelessBand band, CommandStatus pCmdStat)
	{
		// Every status from the band goes to the tracker before uhOh() is called.
		_notifyTracker.receivedCmdStat(pCmdStat);
		
		_notifyTracker.uhOh();
	}

	public void fatalConnectErrorDetectedForWirelessBand(WirelessBand band)
	{
		_notifyTracker.uhOh(); 
	}
	
	
	// Other private methods
	 
	void signalConnectionParametersChanged()
	{
		// The sync that follows is still subject to sync()'s guards, so it is skipped while one
		// runs or is pending.
		post(HSMSync.EV_CONNECTION_PARAMETERS_SET);
		sync();
	}

	// State machine stuff
	
	boolean hsm_query( SyncDefs.HSMSituationQuery eQuestion ) 
	{
		// Answers the state machine's questions from live state at the moment of asking.
		boolean bRet;
		
		switch( eQuestion )
        {
			case NOW_CONNECTED: 			
				if (_wirelessBand != null &&
					_wirelessBand.getState() == WirelessBandState.CONNECTED )
					{ bRet = true; }
				else
					{ bRet = false; }
				break;
				
			case NOW_NO_BLE:
				if (_gen.isLocalEmu())
					{ bRet = false; }
				else
				{
					if ( ABDefs.ABDeviceFinderState.fromValue(WBMAccess.getState().value()) != ABDefs.ABDeviceFinderState.READY )
						{ bRet = true; }
					else
						{ bRet = false; }
				}
				break;
				
			case NOW_DISABLED:
				if( (_gen.syncEnabled() == false) )
					{ bRet = true; }
				else
					{ bRet = false; }
				break;
				
			// Bigfast when the generator has never stored a record or lags the band by more than
			// 50; for example band 180 against generator 120 is 60 behind and needs one.
			case NOW_BIGFAST:
				if( _gen.lastRecordId() == 0L  ||
						(bandConfigData().lastRecId() - _gen.lastRecordId()) > 50L )
				{ bRet = true; }
				else
					{ bRet = false; }
				break;

			case NOW_HAVE_WB: 
				if( _wirelessBand != null )
					{ bRet = true; }
				else
					{ bRet = false; }
				break;
					
			case NOW_IN_BACKGROUND:
				bRet = _bInBackground;
				break;
			
			case NOW_IN_FOREGROUND:
				bRet = !_bInBackground;
				break;

			case NOW_IN_BG_SUSPEND:
				bRet = Config.getBackgroundSuspendEnable();
				break;
			
			// Requires a SyncStack.
			case FW_FULL:
				bRet = _syncStack.hasMxu();
				break;

			case BLE_JUST_STARTED:
				bRet= bleJustTurnedOn;
				break;
				
			// True while the required timeout deadline is still in the future.
			case NEEDS_MORE_DELAY:
				bRet = (requiredTimeoutTime - System.currentTimeMillis()) > 0;
				break;
			case NOW_INITED:
				bRet = ((_flags & F_INITED) != 0);
				break;
				
            default:
                throw new AssertionError();
        }
		
		return(bRet);
	}


	void hsm_state_changed()
	{
		// Each postponed event moves to the main list in order and runs after the event now being
		// processed. The lock is held across post(), which takes the same lock again on this
		// thread.
		synchronized( _eventsQueueLock )
		{
			while( !_postponedEventsQ.isEmpty() )
			{
				HSMBase.Event event = _postponedEventsQ.remove( 0 );
				log.info( "Send juggled event %s", event );
				post( event );
			}
		}
	}
	
	void hsm_disabled( boolean disable )
	{
		// Listeners hear only real changes; repeating the same request notifies nothing.
		if( disable && ((_flags & F_ENABLED) != 0) )
		{
			_flags &= ~F_ENABLED;
			notify_disable();
		}
		else if( !disable && ((_flags & F_ENABLED) == 0) )
		{
			_flags |= F_ENABLED;
			notify_enable();
		}
 	}

	void hsm_die()
	{
		// Release is queued so events already queued are processed first.
		log.info("SyncHelper for "+_gen.serial()+" dying");
	
		// And actually detach
		_smDispatchQ.submit(new Runnable(){ @Override public void run() 
		{ 
			// Read when the task runs, so an eschaton() made before then still marks the death as
			// not graceful.
			boolean graceful = ((_flags & F_ESCHATON) == 0);
			release_sequence();
			_syncHelperControl.killMe( SyncHelper.this, graceful );
		}});

	}


	// connect band
	
	void hsm_start_wb_get()
	{
		UniqueID2WirelessBand finder = new UniqueID2WirelessBand();

		log.info("Get WirelessBand for %s (%s)", _gen.name(), _gen.bleMacAddress() );

		OutParam<Boolean> bandPresent = new OutParam<Boolean>();

		WirelessBand wb = finder.wirelessBandForUniqueID( _gen.bleMacAddress(), _gen.serial(), bandPresent );
		
		Boolean present = bandPresent.get();
		
		// No band found posts EV_FAIL. A band that is known but absent is still kept. Only a present
		// band is reserved before EV_OK.
		if (wb == null)
		{
			log.error("WirelessBand NOT FOUND for "+_gen.name() );
			post(HSMSync.EV_FAIL);
		}
		else if (present == Boolean.FALSE)
		{
			log.info("WirelessBand NOT FOUND for "+_gen.name()+" but that's okay.");
			setWirelessBand(wb);
			post(HSMSync.EV_FAIL);
		}
		else
		{
			// Only a band that is actually present is reserved before it is set and EV_OK posted.
			wb.reserve();
			log.info("WirelessBand FOUND for "+_gen.name());
			setWirelessBand(wb);
			post(HSMSync.EV_OK);
		}
	}
	void hsm_get_wb_fail()
	{
		// F_UNREACH parks the helper until connectabilityUpdated reports the band connectable
		// again.
		_flags |= F_UNREACH;
		log.error("Can't get wireless band for '%s' %s, so posting ABBandEventCode.PAIR_BAND_AGAIN and parking", _gen.name(), _gen.serial());

		notifyBandEvent(ABDefs.ABBandEventCode.PAIR_BAND_AGAIN,_gen.name(),_gen.userData());
	}


	// Sync stuff
	void hsm_sync( SyncDefs.HSMSyncType type )
	{
		// Each sync type follows one pattern: stop sync-me pings, take the current location, run
		// the sync, then restore pings at the foreground or background rate unless BLE is gone. If
		// stopping pings fails, the sync itself is skipped and that error becomes the result.
		_flags |= F_SYNCING;
		notify_sync_begin();
		ABError e = ABError.NOERR;
		ABError rc;
		
		if (type == SyncDefs.HSMSyncType.BIGFAST)
		{
			log.info("begin bigfast sync "+_gen.name() );
			try
			{
				rc = _syncStack.disableSyncMePings();
				if( rc == ABError.NOERR )
				{
					_loc = ABSynchronizerImpl.getFullpowerSynchronizer().getCurrentLocation();
					rc = _syncStack.bigfastSync(_gen, _loc);
				}
				
				if (!hsm_query(SyncDefs.HSMSituationQuery.NOW_NO_BLE))
				{
					ABError pingRc = _syncStack.enableSyncMePingsAtForegroundRate();
					if( pingRc != ABError.NOERR )
					{
						post( HSMSync.EV_SET_SYNC_ME_PING_INTERVAL );
					}
					// A ping failure queues a retry through EV_SET_SYNC_ME_PING_INTERVAL and
					// becomes the result only when the sync itself succeeded.
					if( rc == ABError.NOERR )
						rc = pingRc;
				}
			
			}
			catch (ABException abe)
			{ rc = abe.err; }
			
			if (rc != ABError.NOERR)
				log.error("first sync %s error %s (%d)", _gen.name(), rc, rc.value() );
		}
		else if (type == SyncDefs.HSMSyncType.FG)
		{
			log.info("begin foreground sync %s",_gen.name() );
			try
			{
				rc = _syncStack.disableSyncMePings();
				if( rc == ABError.NOERR )
				{
					_loc = ABSynchronizerImpl.getFullpowerSynchronizer().getCurrentLocation();
					rc = _syncStack.foregroundSync(_gen, _loc);
				}
				
				if (!hsm_query(SyncDefs.HSMSituationQuery.NOW_NO_BLE))
				{
					ABError pingRc = _syncStack.enableSyncMePingsAtForegroundRate();
					if( pingRc != ABError.NOERR )
					{
						post( HSMSync.EV_SET_SYNC_ME_PING_INTERVAL );
					}
					if( rc == ABError.NOERR )
						rc = pingRc;
				}	
			}
			catch (ABException abe)
			{ rc = abe.err; }
				
			if (rc != ABError.NOERR)
				log.error("foreground sync %s error %s (%d)", _gen.name(), rc, rc.value() );
		}
		else if (type == SyncDefs.HSMSyncType.BG)
		{
			log.info("begin background sync %s",_gen.name() );
			try
			{
				rc = _syncStack.disableSyncMePings();
				if( rc == ABError.NOERR )
				{
					_loc = ABSynchronizerImpl.getFullpowerSynchronizer().getCurrentLocation();
					rc = _syncStack.backgroundSync(_gen, _loc);
				}
				if (!hsm_query(SyncDefs.HSMSituationQuery.NOW_NO_BLE))
				{
					ABError pingRc = _syncStack.enableSyncMePingsAtBackgroundRate();
					if( pingRc != ABError.NOERR )
					{
						post( HSMSync.EV_SET_SYNC_ME_PING_INTERVAL );
					}
					if( rc == ABError.NOERR )
						rc = pingRc;
				}
			}
			catch (ABException abe)
			{ rc = abe.err; }
			if (rc != ABError.NOERR)
				log.error("background sync %s error %s (%d)", _gen.name(), rc, rc.value() );
		}
		else throw new AssertionError();

		// Cleared before sync() below, since sync() refuses while F_SYNCING is set.
		_flags &= ~(F_SYNCING);
		notify_sync_end_with_result(rc);
		
		if (rc == ABError.NOERR)
			post(HSMSync.EV_OK);
		else
			post(HSMSync.EV_SYNC_FAIL);
		
		log.info("gen sync end: "+_gen.dirtyString());
		
		// Successful syncs that leave dirty settings request another sync straight away.
		if (rc == ABError.NOERR && _gen.anyDirty())
		{
			log.info("Self posting SYNC due to dirty");
			sync();
		}
	}

	void hsm_retry_bigfast_sync() 
	{
		_flags &= ~F_SYNCING;
		
		// Stops once the back-off reaches 15360 seconds and disables the band instead.
		if (_initSyncBackOff != 15360)
		{
			log.info("Will try bigfast sync again in %d seconds for  %s",_initSyncBackOff,_gen.name());
			post_after(_initSyncBackOff,HSMSync.EV_SYNC);
			_initSyncBackOff *= 2;
		}
		else
		{
			log.info("Disabling this band for now");
			post(HSMSync.EV_DIS);
		}
	
	}

	// Life cycle and status
	
	void hsm_foreground()
	{
		log.info("hsm_foreground");

		// A failed rate change is retried through EV_SET_SYNC_ME_PING_INTERVAL.
		ABError rc = _syncStack.enableSyncMePingsAtForegroundRate();
		if( rc != ABError.NOERR )
		{
			post( HSMSync.EV_SET_SYNC_ME_PING_INTERVAL );
		}
		if( (_flags & F_SYNCING) == 0 )
		{
			log.info("Self posting EV_SYNC on foreground entry");
			sync();
		}
		// For download-and-activate generators the state machine learns whether a firmware image
		// is waiting.
		if( _gen.dfuFlavor() == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE )
			if( _syncStack.hasMxu() )
				post( HSMSync.EV_FIRMWARE_FULL );
			else
				post( HSMSync.EV_FIRMWARE_EMPTY ); 			
	} 

	void hsm_set_foreground_sync_interval()
	{
		log.info("hsm_set_foreground_sync_interval");
		ABError rc = _syncStack.enableSyncMePingsAtForegroundRate();
		if( rc != ABError.NOERR )
		{
			post( HSMSync.EV_SET_SYNC_ME_PING_INTERVAL );
		}
	}
	
	void hsm_background()
	{ 
		log.info("hsm_background");
		// Same firmware buffer report as hsm_foreground, but without starting a sync.
		ABError rc = _syncStack.enableSyncMePingsAtBackgroundRate();
		if( rc != ABError.NOERR )
		{
			post( HSMSync.EV_SET_SYNC_ME_PING_INTERVAL );
		}
		
		if( _gen.dfuFlavor() == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE )
			if( _syncStack.hasMxu() )
				post( HSMSync.EV_FIRMWARE_FULL );
			else
				post( HSMSync.EV_FIRMWARE_EMPTY ); 	
	} // hsm_background()

	void hsm_set_background_sync_interval()
	{
		log.info("hsm_set_background_sync_interval");
		ABError rc = _syncStack.enableSyncMePingsAtBackgroundRate();
		if( rc != ABError.NOERR )
		{
			post( HSMSync.EV_SET_SYNC_ME_PING_INTERVAL );
		}
	}

	void hsm_wait_band_config()
	{
		log.info("hsm_wait_band_config");

			// Fallback EV_FAIL after 5 seconds; setBandConfig flushes it when the sign-on arrives
			// in time.
			post_after( 5, HSMSync.EV_FAIL );
	}
	
	void hsm_online()
	{
log.info("hsm_online");

		// Drops any fallback timers still pending from the connect and authentication steps.
		flush_delayed_events();

		int nFlags = _flags;
		nFlags &=  ~F_CONNECTING; 
		nFlags |=  F_CONNECTED;
		_flags = nFlags;
		
		if (bandConfigData().notInBSL())
		{
			// Read before setTime, which marks the time as set once the band accepts it.
			boolean timeWasNotSet = bandConfigData().timeNotSet();
			if (_syncStack.setTime(_gen) == ABError.NOERR)
				bandConfigData().timeHasBeenSet();
			
			// The band's time was not set, so run a sync
			if (timeWasNotSet)
				post(HSMSync.EV_SYNC);
				
			// Time setting, sync and notifications apply only in application mode; a bootloader
			// connection just reports connected.
			_syncStack.enableAllNotifications();
		}

		notify_connect();		
	}	

	/**
	 * F_MXU stays set for the whole reprogram, so cancelFirmwareDownload cancels instead of
	 * clearing. Any failure drops the stored MXU and, while still connected, posts EV_NEED_DISCONNECT.
	 */
	void hsm_parked_for_dfu() 
	{
		_flags |= F_MXU;
		
		try
		{
			if( !_syncStack.hasMxu() )
			{
				log.error("Parked for BSL but there is no MXU.");
				throw new ABException( ABError.INTERNAL_ERROR );
			}
			else
			{
				// Whether the band signed on in bootloader mode is passed through to the
				// reprogram.
				final ABError err = _syncStack.reprogramDevice( bandConfigData().inBSL() );
				if( err != ABError.NOERR )
					throw new ABException( err );
				else
				{
					// EV_FIRMWARE_OK is posted only when the new application is expected next;
					// otherwise the outcome comes with the next sign-on through setBandConfig.
					if( _syncStack.nextExpectedAppearance() == NextExpectedAppearance.APP_NEW )
						post( HSMSync.EV_FIRMWARE_OK );
				}
			}
		}
		catch( ABException abe ) 
		{
			log.error("Error reprograming device " + abe.err, abe );
			notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, ABDefs.ABResult.getResultForError( abe.err ) );
			
			_syncStack.clearMxu(); // don't trust the next MXU in queue. 

			// Assumes a band is still attached.
			if( _wirelessBand.getState() == WirelessBandState.CONNECTED )
				post( HSMSync.EV_NEED_DISCONNECT );
		}
		
		// Cleared on both success and failure.
		_flags &= ~F_MXU;
	}

	/**
	 * New data exists when the band's last record id is beyond the generator's; for example 120
	 * stored against 125 on the band posts EV_SYNC.
	 */
	void hsm_post_sync_if_new_data_avail()
	{ if (_gen.lastRecordId() < bandConfigData().lastRecId()) post(HSMSync.EV_SYNC); }

	// BLE
	
	void hsm_start_connect()
	{
		// Requires a band; the outcome arrives through connected() or connectingFailed().
		if (_wirelessBand == null) throw new AssertionError();
		log.info("Start connect of "+_gen.name());
		_flags |= F_CONNECTING;
		notify_connecting();
		_wirelessBand.connect();
	}

	/**
	 * Connects after 3 s through EV_DELAY_OVER. A pending delay is stopped first so only one is
	 * running.
	 */
	void hsm_delay_for_connect()
	{
		log.info("Start delayed connect of "+_gen.name());
				
		Runnable r = new Runnable() 
		{
			@Override
			public void run() 
			{
				// A dying helper lets the delay lapse without posting.
				if ((_flags & F_ESCHATON) == 0)
				{
					log.info("Delay over. Informing "+_gen.name());
System.gc();
					post(HSMSync.EV_DELAY_OVER);
				}
				else log.info("Connect delay over, but dying, so doing nothing.");
			}
		};
		
		// Fixed at 3000 ms, so the scheduled branch below is taken.
		int delay = 3000;
		log.debug("Connection delay interval is: " + delay + "ms");
		
		// hsm_stop_delay cancels the old delay only when no required deadline is still pending.
		hsm_stop_delay(); // in case there is an old delay running
		if (delay != 0)
			delayFuture = _smDispatchQ.schedule(r,delay,TimeUnit.MILLISECONDS);
		else
			_smDispatchQ.submit(r);

	}
	
	void hsm_delay_for_disconnect()
	{
		// EV_DISCONNECT_TIMEOUT follows after 5 seconds.
		log.info("Starting disconnect timer to inform "+_gen.name());
		post_after( 5, HSMSync.EV_DISCONNECT_TIMEOUT);	
	}

	/**
	 * Priority order: time left on a required deadline, then 3000 ms after BLE came on, then 1500
	 * ms after a failed attempt, then 0 after an intentional disconnect, else the band timeout,
	 * which also sets a new deadline. Each hint is cleared once used; for example 2000 ms left on
	 * the deadline returns 2000 and clears it.
	 */
	private int getDelayInterval()
	{		
		int timeoutDelay = 0;
		WirelessAPICapabilities caps = WBMAccess.getCapabilities();
		
		long remainingRequiredTime = requiredTimeoutTime - System.currentTimeMillis();
		if (remainingRequiredTime > 0)
		{
			requiredTimeoutTime = 0L;
			timeoutDelay = (int) remainingRequiredTime;
		} else
			if (bleJustTurnedOn)
			{
				bleJustTurnedOn = false;
				timeoutDelay = 3 * 1000;
			} else 
				if (connectionAttemptFailed)
				{
					connectionAttemptFailed = false;
					timeoutDelay = 1500;
				} else
					if (intentionalDisconnect)
					{
						intentionalDisconnect = false;
					}
					else // no required delay, so use the band timeout
				{
					timeoutDelay = caps.getBandTimeout();
					requiredTimeoutTime = System.currentTimeMillis() + timeoutDelay;
				}
		
		return(timeoutDelay);
	}

	/**
	 * cancel(false) does not interrupt a task that is already running.
	 */
	void hsm_stop_connect_timeout()
	{
		if (connectTimeoutFuture != null && 
			!connectTimeoutFuture.isCancelled() && 
			!connectTimeoutFuture.isDone())
		{
			log.debug("hsm_stop_connect_timeout");
			connectTimeoutFuture.cancel(false);
		}
	}
	
	void hsm_stop_delay()
	{
		// While a required deadline is still ahead, both the deadline and the pending delay are
		// left alone.
		long remainingRequiredTime = requiredTimeoutTime - System.currentTimeMillis();
		if (remainingRequiredTime <= 0)
		{
			requiredTimeoutTime = 0L;
			if (delayFuture != null && 
				!delayFuture.isCancelled() && 
				!delayFuture.isDone())
			{
				delayFuture.cancel(false);
			}
		}
	}

	void hsm_start_disconnect()
	{
		// Pending EV_FIRMWARE_FULL is neutralised so no transfer starts during the disconnect.
		flush_in_flight(HSMSync.EV_FIRMWARE_FULL); 
		if (_wirelessBand == null) 
		{
			// With no band, no disconnected() callback will ever come, so the event is posted
			// here.
			log.info("Never connected to " + _gen.name()+", posting EV_DISCONNECTED");
			post(HSMSync.EV_DISCONNECTED);
		}
		else
		{
			log.info("Start disconnect of "+_gen.name());
			_wirelessBand.disconnect();
		}
	}

	// Diagnostics, reset
	
	void hsm_enter_diag()
	{
		// The flag that diagnostics() polls for.
		_flags |= F_DIAG;
		log.info("Entering diagnostics mode for "+_gen.name());
	}

	// Firmware
	
	void hsm_download_some_fw()
	{
		if( _syncStack == null )
		{
			log.error("SyncStack was null when trying to download firmware.");
		}
		else
		{
			// F_MXU is set only around the send, so cancelFirmwareDownload cancels rather than
			// clears during it.
			_flags |= F_MXU;
			ABError rc = _syncStack.sendFirmware();
			_flags  &= ~F_MXU;
			
			// These three errors end the update: the image is dropped and a failure reported.
			if( rc == ABError.HW_VER_DIFFER || 
				rc == ABError.UNSUPPORTED_DEVICE || 
				rc == ABError.CANCEL )
			{
				_syncStack.clearMxu();

				post( HSMSync.EV_FIRMWARE_EMPTY );
				
				notifyBandEvent( ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, ABDefs.ABResult.getResultForError( rc ) );
			}
			else
			{
				// Any other result keeps going while an image remains stored; otherwise pending
				// full events are neutralised and the buffer reported empty.
				if( _syncStack.hasMxu() )
				{
					post( HSMSync.EV_FIRMWARE_FULL );
				}
				else
				{
					flush_in_flight( HSMSync.EV_FIRMWARE_FULL );
					_syncStack.clearMxu();

					post( HSMSync.EV_FIRMWARE_EMPTY );
				}
			}
		}
	}

	void hsm_band_reset()
	{
		if (_syncStack == null)
			log.error("SyncStack was null when trying to reset band.");
		else
		{
			// F_RESETTING is set only while resetBand runs.
			_flags |= F_RESETTING;
			ABError rc = _syncStack.resetBand(_gen);
			_flags  &= ~F_RESETTING;
			
			if (rc == ABError.NOERR)
			{
				log.error("Posting BAND_RESET_OK");

				notifyBandEvent(ABDefs.ABBandEventCode.BAND_RESET_OK);

				post(HSMSync.EV_OK);
			}
			else
			{
				log.error("syncStack.resetBand() error " + rc);
				log.error("Posting BAND_RESET_FAIL");

				notifyBandEvent(ABDefs.ABBandEventCode.BAND_RESET_FAIL, ABDefs.ABResult.getResultForError(rc));
			}
			
			// An invalid generator is killed; otherwise the disconnect that follows counts as
			// intentional, so the reconnect starts without delay.
			if (_gen.invalid())
			{
				post(HSMSync.EV_KILL);
			}
			else
			{
				intentionalDisconnect = true;
				post(HSMSync.EV_OK); 
			}
		}
	}
	
	void hsm_exit_diag()
	{ _flags &= ~F_DIAG; }


	void hsm_ble_off()
	{
		log.info("ble OFF processed by "+_gen.name());
		// Listeners hear a disconnect only if a link was up or being made.
		if ((_flags & (F_CONNECTING | F_CONNECTED)) != 0)
			notify_disconnect();
		_flags &= ~(F_CONNECTING | F_CONNECTED | F_SYNCING | F_MXU);
		setWirelessBand(null);
		_syncStack = null;
	}
	
	void hsm_connection_interval( SyncDefs.HSMConnectIntervalType type )
	{
		log.info("hsm_connection_interval " + type.toString());
		// Local emulators skip the request and report the parameters as set.
		if (_gen.isLocalEmu())
		{
			log.info("Local generator, just say we got the parameters set and move on");
			post( HSMSync.EV_CONNECTION_PARAMETERS_SET );
		}
		else
		{
			WirelessAPICapabilities caps = WBMAccess.getCapabilities();

			// A second non-fast request on a platform that cannot change the rate live forces a
			// reconnect instead; EV_NEED_DISCONNECT is posted unless a disconnect is already under
			// way.
			if (intervalRequestMade && !caps.canSetConnectRate())
			{
				log.info("A previous connection interval request was made, do disconnect");

				flush_in_flight(HSMSync.EV_SYNC);
				flush_in_flight(HSMSync.EV_NEED_DISCONNECT);
				if (!disconnecting())
				{
					post(HSMSync.EV_NEED_DISCONNECT);
				}
			}
			else
			{
				log.info("No previous connection interval request made before");
				log.info("Connection interval type requested: " + type);
				// Faster-than-fast needs store-and-burn over-the-air DFU support and is lowered to
				// IFAST otherwise.
				if (type == SyncDefs.HSMConnectIntervalType.IFASTER_THAN_FAST)
				{
					if (!new ProtoPDUCheck(_gen.protocol(), _gen.pduBits()).storeAndBurnOverTheAirDFU())
					{
						type = SyncDefs.HSMConnectIntervalType.IFAST;
						log.error("Requested mode not supported by this device, lowering to " + type);
					}
				}
	
				ABError e = ABError.NOERR;
				if (type == SyncDefs.HSMConnectIntervalType.IFAST)
					e = _syncStack.setFastestConnectionInterval();
				else if (type == SyncDefs.HSMConnectIntervalType.IFG)
					e = _syncStack.setForegroundConnectionInterval();
				else if (type == SyncDefs.HSMConnectIntervalType.IBG)
					e = _syncStack.setBackgroundConnectionInterval();
				else if (type == SyncDefs.HSMConnectIntervalType.IFASTER_THAN_FAST)
					e = _syncStack.setFasterThanFastConnectionInterval();
				else
					throw new AssertionError("Bad connection interval");
				
				// IFAST requests do not count, so they never force a reconnect.
				if (type != SyncDefs.HSMConnectIntervalType.IFAST)
					intervalRequestMade = true;
	
				// On an overlapping request, retry setting the parameters in 2 seconds
				if (e == ABError.OVERLAPPING)
					post_after(2 , HSMSync.EV_CONNECTION_PARAMETERS_SET);
			}
		}
	}

	void hsm_set_advertised_name()
	{ 
		// One-shot: the name is cleared after the attempt whether or not the band accepted it.
		if( _desiredAdvertisedName != null )
		{
			ABError rc =_syncStack.setAdvertisedName( _desiredAdvertisedName );
			_desiredAdvertisedName = null;
			
			notifyBandEvent( ABDefs.ABBandEventCode.SET_ADVERTISED_NAME_RESULT, ABDefs.ABResult.getResultForError( rc ) );
		}
	}

	void hsm_juggle( HSMBase.Event event )
	{
		log.info("Juggling event %s", event);
		
		// The event is marked juggled, counted and parked again; hsm_state_changed replays it at
		// the next state change.
		synchronized( _eventsQueueLock )
		{
			event.juggled = true;
			event.juggler = autotag();
			event.juggleCount++;
			event.postponed = true;
			_postponedEventsQ.add( event );
		}
	}

	void hsm_kick_ble()
	{
		// Only a band that exists and is not connected is kicked.
		if( _wirelessBand != null && _wirelessBand.getState() != WirelessBandState.CONNECTED )
			_wirelessBand.kickStart();
	}

	void hsm_release_resources()
	{
		if( _wirelessBand != null )
			_wirelessBand.releaseResources();
	}

	/**
	 * Refreshes the cached config from the band on every read; with no band attached the last copy
	 * is returned unchanged.
	 */
	private BandConfigData bandConfigData()
	{
		if (_wirelessBand != null)
			_bandConfigData.update(_wirelessBand.getConfigData());
		return(_bandConfigData);
	}

	public void calculate() throws Exception
	{
		// One-off mail poll used when the server lacks IDLE: it checks only the newest INBOX
		// message and alerts the band when it carries no system flags and its Message-ID differs
		// from the stored one.
		log.info("Enter to calculate");
		Context context = SystemAccess.getContext();
		SharedPreferences prefs2 = context.getSharedPreferences("email_save", Context.MODE_PRIVATE);
		
		Properties props = new Properties();
		props.put("mail.imap.ssl.enable", "true");
		props.put("mail.imap.auth.mechanisms", "XOAUTH2");
		props.put("mail.store.protocol", "imaps");
		log.info("SAVED LAST EMAIL ID: "+prefs2.getString("last_email_id", "null"));

		log.info("--------------- CHECK EMAIL HelpSync ---------------");
		Session session = Session.getInstance(props);

		// Protocol debug output would include the login credentials
		session.setDebug(false);

		Store store = session.getStore("imap");
		
		SharedPreferences mailPrefs = context.getSharedPreferences("pref_mail_setup", Context.MODE_PRIVATE);
		String email_pref_smtp=mailPrefs.getString("smtp_pref","");
		String email_pref=mailPrefs.getString("email_pref","");
		String password_pref = mailPrefs.getString("password_pref", "");
		
		// Connects with host, user and password from the mail setup preferences.
		store.connect(email_pref_smtp,email_pref,password_pref);
		log.info("mailisConnected b"+String.valueOf(store.isConnected()));

			Folder folderInbox = store.getFolder("INBOX");
			folderInbox.open(Folder.READ_ONLY);
			int count = folderInbox.getMessageCount();
			javax.mail.Message[] messages;
			// Takes the last two messages; for example with 42 in the INBOX, numbers 41 and 42.
			messages=  folderInbox.getMessages(count-1,count);
			
	
			// Reversing puts the newest first, so index 0 below is the newest message.
			for (int i=0; i < messages.length/2; i++) 
			{
				javax.mail.Message temp = messages[i];
				messages[i] = messages[messages.length - i - 1];
				messages[messages.length - i - 1] = temp;
			}
				// only the newest message is checked
				for(int i=0;i<1;i++)
				{
					Message message = messages[i];
					Flags f = message.getFlags();
					int systemFlagCount=f.getSystemFlags().length;
				
					// No system flags means not seen, answered or otherwise marked. The stored
					// Message-ID stops the same message from alerting twice.
					if(systemFlagCount==0
							&& !prefs2.getString("last_email_id", "null").equals(((MimeMessage) message).getMessageID()))
					{
								log.info("---------------------------------");
								
								log.info("ID: "+((MimeMessage) message).getMessageID());
								log.info("Email Number " + (i + 1));
								log.info("Subject: " + message.getSubject());
								log.info("From: " + message.getFrom()[0]);
								log.info("FLAG: " + message.getFlags().getUserFlags());
								log.info("FLAG2: " + systemFlagCount);
								log.info("UNREAD: TRUE");
								prefs2 = context.getSharedPreferences("email_save", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor2 = prefs2.edit();
								editor2.putString("last_email_id", ((MimeMessage) message).getMessageID());
								editor2.commit();
								_syncStack.watchSMSNotification();
					}
				}
			store.close();
			close(folderInbox);
	}// calculate email

}
