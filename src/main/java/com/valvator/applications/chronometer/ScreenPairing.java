/*
 * Runs the screen that finds and pairs a new band, then shows which watch was paired. A Start
 * click calls scanForBand, which hands this screen and a sensitivity to the shared wireless device
 * finder. The finder reports progress to bandEvent, which swaps child views in the text and
 * graphics containers through the Handler. On success, pairingDoneRunnable starts
 * WaitForBrandTask, which polls for a brand id before filling in the success layout.
 * goToNextScreen picks the exit (firmware update, leaving the pairing activity, recreating for a
 * new theme, or popping the back stack), and onPause cancels discovery and drops the back-key
 * blocker that onResume added.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.activeband.ABWirelessDeviceFinder;

public class ScreenPairing extends ScreenBase
implements ABBandEventListener, View.OnClickListener, BackKeyBlocker {
	
	private static final String	logTag = "ScreenPairing";
	/**
	 * Sample ids returned by SoundPool.load in onActivityCreated; playSound takes one of them.
	 */
	private SoundPool sounds;
	private int ding;
	private int alert;
	private int foundDevice;
	
	private Button start;
	private Button cancel;
	private Button help;
	private Button next;
	private ProgressBar spinner;

	private ImageView	watchImageView;
	private ImageView	brandImageView;
	
	private ViewGroup textContainer;
	private ViewGroup graphicsContainer;
	
	private TextView modelNumberTextView;
	private Handler handler;
	/**
	 * Set when the finder reports that a firmware update is required; goToNextScreen pushes the
	 * update screen for it and then clears it.
	 */
	private ABWirelessDevice recoverableDevice;
	/**
	 * Reset to 10 on each Start click and lowered by one for each TOO_MANY_BANDS_FOUND rescan; the
	 * failure handler reads it to tell whether any rescan happened.
	 */
	private int sensitivity;
	/**
	 * Set once pairing succeeds, so onResume no longer resets the screen to its preparation state.
	 */
	private boolean isPaired;
	private boolean haveDevicesAlready;
	/**
	 * Holds the result of Settings.setTheme; while true, the back key is consumed and
	 * goToNextScreen recreates the activity so the new theme applies.
	 */
	private boolean forceActivityRecreate;
	private View				root;
	private int					 brandId;
	private int					 modelId;
	private int					 hardwareVersion;
	private String				  serialnumber;
	
	/**
	 * Counts taps on the preparation text; the post-increment test is false for taps one to five
	 * (values 0 to 4), so the sixth tap skips pairing.
	 */
	private int skipCounter;
	/**
	 * Posted on the Handler after a successful pairing; it does nothing if no activity is latched,
	 * otherwise it hides the main container and starts the brand wait.
	 */
	private final Runnable pairingDoneRunnable = new Runnable() {
		public void run() {
		 	Activity latchedActivity = getLatchedActivity();
			if(latchedActivity != null)
			{
				root.findViewById(R.id.pairing_main_container).setVisibility(View.GONE);
				
				TextView modelNumberTextView = (TextView) root.findViewById(R.id.post_pair_model_number);
				final ImageView 	watchImageView = (ImageView) root.findViewById(R.id.pairing_watch_branded_image);
				final ImageView	brandImageView = (ImageView) root.findViewById(R.id.pairing_watch_logo_image);
				
				// Wait in the background for the paired device's brand to become known
				WaitForBrandTask waiting = new WaitForBrandTask();
				waiting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
			}
		}
	};
	
	/**
	 * Polls Util.getBrandID every 100 ms until it is non-negative (result false), the wait budget
	 * runs out (true) or an exception occurs (null). The counter is the screen's curWaitTime
	 * field. Starting from 0 with waitTime 6000, the loop reaches 6000 after 60 passes, still
	 * passes the <= test, and exits after the 61st sleep, about 6.1 s.
	 */
	private class WaitForBrandTask extends AsyncTask<String, Void, Boolean> {  
		
		/**
		 * Built when the task object is created, so an activity must be attached at that point.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());
		
		@Override
		protected Boolean doInBackground(final String...args) {  
			Boolean timeOut;
			
			try {
				do
				{
					if(Util.getBrandID() >= 0){ //we got a brandID, so we found it
						return false;
					}
					curWaitTime += 100;
					Thread.sleep(100);				
				}while(curWaitTime <= waitTime);
				timeOut = true; //timed out
			} catch (Exception e) {
				e.printStackTrace();
				timeOut = null;
			} 
			
			return timeOut; 
		}

		@Override  
		protected void onPreExecute() {  
			this.dialog.setMessage("Loading...");  
			this.dialog.show();
		}

		/**
		 * Ignores the result: the success layout is shown whether or not a brand id arrived. The
		 * ding plays only if the progress dialog was still showing. The |= keeps a true value set
		 * earlier by bandEvent from being reset to false.
		 */
		@Override  
		protected void onPostExecute(final Boolean success) {
		
			TextView modelNumberTextView = (TextView) root.findViewById(R.id.post_pair_model_number);
			final ImageView 	watchImageView = (ImageView) root.findViewById(R.id.pairing_watch_branded_image);
			final ImageView	brandImageView = (ImageView) root.findViewById(R.id.pairing_watch_logo_image);
			Activity latchedActivity = getLatchedActivity();
			if (this.dialog.isShowing()) {  
				this.dialog.dismiss();
				playSound(ding);
			}
			root.findViewById(R.id.pairing_successful_sublayout).setVisibility(View.VISIBLE);
			if (Util.getBrandID() != -1 && Util.getModelID() != -1)
			{
				forceActivityRecreate |= Settings.setTheme(ModelLookup.themeForBrandAndModel(latchedActivity, Util.getBrandID(), Util.getModelID()));
			}
			Util.setWatchImage(getLatchedActivity(), watchImageView);
			Util.setBrandImage(getLatchedActivity(), brandImageView);
			Util.setModelNumber(getLatchedActivity(), modelNumberTextView);

		}
	}  
	
	/**
	 * Total polling budget for WaitForBrandTask, in milliseconds.
	 */
	long waitTime = 6000; //6 seconds
	long curWaitTime = 0; 
    private final Runnable updateAllRunnable = new Runnable() {
        public void run() {
        	updateAll();
        }
    };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is bound to the thread running onCreate, so the runnables that bandEvent
		// posts change views on that thread.
		this.handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.screen_pairing, container, false);
		
		this.start = (Button) this.root.findViewById(R.id.pairing_button_start);
		this.start.setOnClickListener(this);
		this.cancel = (Button) this.root.findViewById(R.id.general_button_cancel);
		this.cancel.setOnClickListener(this);
		this.help = (Button) this.root.findViewById(R.id.general_button_help);
		this.help.setOnClickListener(this);
		this.next = (Button) this.root.findViewById(R.id.pairing_button_next);
		this.next.setOnClickListener(this);
		
		this.watchImageView = (ImageView) root.findViewById(R.id.pairing_watch_branded_image);
		this.watchImageView.setOnClickListener(this);
		this.textContainer = (ViewGroup) root.findViewById(R.id.pairing_text_container);
		this.graphicsContainer = (ViewGroup) root.findViewById(R.id.pairing_graphics_container);
		// The preparation text also takes clicks, for the hidden skip counter in onClick.
		this.root.findViewById(R.id.pairing_prep).setOnClickListener(this);
		return this.root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Initialize the sounds
        this.sounds = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        this.ding = this.sounds.load(getLatchedActivity(), R.raw.bells, 1);
	    this.alert = this.sounds.load(getLatchedActivity(), R.raw.pairing_failed, 1);
	    this.foundDevice = this.sounds.load(getLatchedActivity(), R.raw.pairing_found, 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (checkForBluetoothSupport())
		{
			checkForBluetoothOff();
		}
		ABDatabase abdb = ABDatabase.database();

		//List ordered by priority
		ABDevice [] allDevices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
		// True only when the database already holds more than one device.
		this.haveDevicesAlready = (allDevices.length > 1);
		// Discovery is cancelled in onPause, so an unpaired screen coming back is reset to its
		// preparation state with Start shown.
		if (!this.isPaired)
		{
			showView(textContainer, R.id.pairing_prep);
			showView(graphicsContainer, R.id.pairing_prep_graphic);
			this.start.setVisibility(View.VISIBLE);
			this.cancel.setVisibility(View.GONE);
		}
		// Registered here and removed in onPause, so blockBack is asked only while the screen is
		// resumed.
		Activity activity = getLatchedActivity();
		if (activity instanceof ActivityBase)
		{
			((ActivityBase)activity).addBackKeyBlocker(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ABWirelessDeviceFinder deviceFinder = ABWirelessDeviceFinder.getWirelessDeviceFinder();
		deviceFinder.cancel();
		Activity activity = getLatchedActivity();
		if (activity instanceof ActivityBase)
		{
			((ActivityBase)activity).removeBackKeyBlocker(this);
		}
	}
	
	/**
	 * Returning true consumes the back key; when the theme changed, leaving goes through
	 * goToNextScreen so the activity is recreated.
	 */
	@Override
	public boolean blockBack()
	{
		if (this.forceActivityRecreate)
		{
			goToNextScreen();
		}
		return this.forceActivityRecreate;
	}
	
    private void updateAll(){
    
    }

	/**
	 * The order of checks matters: a pending firmware recovery wins over every other exit, and the
	 * pairing activity is finished before a theme recreate is considered.
	 */
	private void goToNextScreen()
	{
		final FragmentActivity activity = getLatchedActivity();
		if (this.recoverableDevice != null)
		{
			FragmentManager fm = getFragmentManager();
			// Cleared after the push so a later call does not push the update screen again.
			ScreenFirmwareUpdate.pushScreenIfNotExist(fm, this.recoverableDevice, true);
			this.recoverableDevice = null;
		}
		else if (activity instanceof ActivityPairing)
		{
			ChronometerApplication.launchAppropriateActivity(activity);
			activity.finish();
		}
		else if (this.forceActivityRecreate)
		{
			FragmentManager fm = getFragmentManager();
			// Pops to home before recreate so the rebuilt activity starts from the home screen
			// with the new theme.
			Util.popToHome(fm);
			activity.recreate();
		}
		else
		{
			FragmentManager fm = activity.getSupportFragmentManager();
			fm.popBackStack();
		}
	}
	
	private void playSound(int sound){
        // Full volume on both channels, priority 1, no loop (0), normal rate (1.0).
        this.sounds.play(sound, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public void onClick(View view) {
		
		int id = view.getId();
		if(id == R.id.pairing_button_start)
		{
			// Every new search starts at the highest sensitivity, 10.
			this.sensitivity = 10;
			showView(this.textContainer, R.id.pairing_searching);
			showView(this.graphicsContainer, R.id.intro_pairing_animated_rings_container);
			this.start.setVisibility(View.GONE);
			this.cancel.setVisibility(View.VISIBLE);
			Log.d(logTag, "ClickListener calling scanForBand");
			scanForBand();
			Log.d(logTag, "ClickListener back from scanForBand");
		}
		else if (id == R.id.general_button_cancel)
		{
			showView(this.textContainer, R.id.pairing_prep);
			showView(this.graphicsContainer, R.id.pairing_prep_graphic);
			this.start.setVisibility(View.VISIBLE);
			this.cancel.setVisibility(View.GONE);
			ABWirelessDeviceFinder deviceFinder = ABWirelessDeviceFinder.getWirelessDeviceFinder();
			deviceFinder.cancel();
		}
		else if (id == R.id.pairing_prep)
		{
			// Sets the application-wide skipNextPair flag before leaving.
			if (this.skipCounter++ >= 5)
			{
				ChronometerApplication.skipNextPair = true;
				goToNextScreen();
			}
		}
		else if (id == R.id.general_button_help)
		{
			Intent help = new Intent(getLatchedActivity(), ActivityPairingHelp.class);
			this.startActivity(help);
		}
		else if (id == R.id.pairing_button_next)
		{
			goToNextScreen();
		}
	}

	/**
	 * Shows only the child whose id matches and hides every other child. If none matches, all
	 * children are already hidden when the AssertionError is thrown.
	 */
	private void showView(ViewGroup container, int toShow) {
		boolean present = false;
		int numChildren = container.getChildCount();
		for (int i=0; i<numChildren; i++)
		{
			View v = container.getChildAt(i);
			int id = v.getId();
			v.setVisibility(id == toShow ? View.VISIBLE : View.GONE);
			if (id == toShow)
			{
				present = true;
			}
		}
		if (!present)
		{
			throw new AssertionError("Child view id "+toShow+" not present in parent "+container);
		}
	}

	/**
	 * Called by the device finder. Most cases post their view changes to the Handler;
	 * firmware-required and the pairing-state fields are handled directly in the caller's thread.
	 */
	public void bandEvent(final ABBandEvent event) {
		final Activity latchedActivity = getLatchedActivity();
		Log.d(logTag, "ScreenPairing got event " + event + ", Device=" +  event.device +
				 (event.device != null ? "(" + event.device.brandId() + ", " + event.device.modelId() + ")": ""));
		switch (event.event)
		{
			// Navigates straight away with the device kept for the firmware screen.
			case ABDF_FIRMWARE_UPDATE_REQUIRED:
				ABWirelessDevice device = (ABWirelessDevice)event.device;
				this.recoverableDevice = device;
				goToNextScreen();
				break;

			case ABDF_PAIRING_SUCCESSFUL:
				// Tells the sync service which serial number was just paired and makes the device
				// primary before its ids are stored.
				ServerSync.getInstance().notifyJustPaired(event.device.serialNumber());
					Util.makePrimary(event.device);
				this.brandId = event.device.brandId();
				this.modelId = event.device.modelId();
				this.hardwareVersion = event.device.hardwareVersion();
				
				{
					// Brand or model -1 means unknown; the theme is changed only when both are
					// known.
					if (this.brandId != -1 && this.modelId != -1)
					{
						this.forceActivityRecreate = Settings.setTheme(ModelLookup.themeForBrandAndModel(latchedActivity, event.device.brandId(), event.device.modelId()));
					}
					this.isPaired = true;
					this.handler.post(this.pairingDoneRunnable);
					// param1 may carry a Boolean; when it is TRUE, the device keeps only
					// Settings.getSyncDays days of past data.
					if (event.param1 != null)
					{
						Boolean limitSyncData = (Boolean) event.param1;
						if (limitSyncData == Boolean.TRUE)
						{
							int days = Settings.getSyncDays(); //only the sync range's days of data (General)
							event.device.limitSyncDataToDaysPast(days);
						}
					}
				}
				break;
			case ABDF_PAIRING_FAILED:
				
				final ABDefs.ABPairFailCode err = (ABDefs.ABPairFailCode)event.param1;
				// Rescans quietly with one less sensitivity while it is above 0; from 10 this
				// allows ten rescans, and a TOO_MANY_BANDS_FOUND at 0 falls through to the failure
				// display.
				if (err == ABDefs.ABPairFailCode.TOO_MANY_BANDS_FOUND && this.sensitivity > 0)
				{
					this.sensitivity--;
					scanForBand();
					break;
				}
				Log.d(logTag, "Pairing failed with PairFailCode " + err);
				this.handler.post(new Runnable() {
					public void run() {
						if (err == ABDefs.ABPairFailCode.NO_BANDS_FOUND)
						{
							// Still 10 means no rescan happened, so nothing was nearby; a lower
							// value means bands were found at higher sensitivity, so the
							// multiple-devices message is shown.
							if (ScreenPairing.this.sensitivity == 10)
							{
								showView(ScreenPairing.this.textContainer, R.id.pairing_no_devices_found);
							}
							else
							{
								showView(ScreenPairing.this.textContainer, R.id.pairing_multiple_devices_found);
							}
						}
						else if (err == ABDefs.ABPairFailCode.TOO_MANY_BANDS_FOUND)
						{
							showView(ScreenPairing.this.textContainer, R.id.pairing_multiple_devices_found);
						}
						else if (err == ABDefs.ABPairFailCode.PAIR_TIMEOUT)
						{
							showView(ScreenPairing.this.textContainer, R.id.pairing_gesture_not_completed);
						}
						else if ( err == ABDefs.ABPairFailCode.ABRESULT_ERROR)
						{
							// param2 carries the result code, which is only logged.
							ABDefs.ABResult rc = (ABDefs.ABResult)event.param2;
							Log.d(logTag, "Pairing failed with result code " + rc);
							ScreenPairing.this.showView(ScreenPairing.this.textContainer, R.id.pairing_failed);
						}
						else
						{
							ScreenPairing.this.showView(ScreenPairing.this.textContainer, R.id.pairing_failed);
						}
						// Every failure case ends the same way: preparation graphic, Start shown,
						// Cancel hidden, alert sound.
						ScreenPairing.this.showView(ScreenPairing.this.graphicsContainer, R.id.pairing_prep_graphic);
						ScreenPairing.this.start.setVisibility(View.VISIBLE);
						ScreenPairing.this.cancel.setVisibility(View.GONE);
						playSound(alert);
					}
				});
				break;
				
			case ABDF_CONNECTING:
				handler.post(new Runnable() {
					public void run() {
						showView(textContainer, R.id.pairing_connecting);
					}
				});
				break;
			// A band was found and pairing has begun; the found-device sound plays.
			case ABDF_PAIRING_START:
				handler.post(new Runnable() {
					public void run() {
						showView(textContainer, R.id.pairing_watch_found);
						showView(graphicsContainer, R.id.pairing_watch_found_graphic);
						playSound(foundDevice);
					}
				});
				break;
			// Resets to the preparation state like a failure, with its own message.
			case ABDF_MAX_BANDS_PAIRED:
				handler.post(new Runnable() {
					public void run() {
						showView(textContainer, R.id.pairing_max_devices_paired);
						showView(graphicsContainer, R.id.pairing_prep_graphic);
						start.setVisibility(View.VISIBLE);
						cancel.setVisibility(View.GONE);
						playSound(alert);
					}
				});
				break;	
		}
	}

	/**
	 * Registers this screen as the finder's listener before setting the sensitivity and starting
	 * discovery, so every event reaches bandEvent. It is called by the Start click and by each
	 * TOO_MANY_BANDS_FOUND rescan.
	 */
	private void scanForBand()
	{
		Log.d(logTag, "Getting wireless device finder");
		ABWirelessDeviceFinder deviceFinder = ABWirelessDeviceFinder.getWirelessDeviceFinder();
		Log.d(logTag, "Have wireless device finder");
		deviceFinder.setBandEventListener(this);
		deviceFinder.setSensitivity(this.sensitivity);
		Log.d(logTag, "calling startDiscovery");
		deviceFinder.startDiscoveryAndPairOfNewDevice();
		Log.d(logTag, "back from startDiscovery");
	}
}
