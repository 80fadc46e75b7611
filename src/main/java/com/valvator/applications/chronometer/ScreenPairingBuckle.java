/*
 * Runs the band pairing screen: the start button sets a scan sensitivity of 10 and asks the shared
 * wireless device finder to discover and pair a new band, with this fragment as its event
 * listener. Band events update the text and graphic panels through the main-thread handler,
 * lowering sensitivity and rescanning when too many bands are seen. On success the device is made
 * primary and a background task polls for a brand id before the success layout is shown.
 * goToNextScreen then leaves by firmware update, next activity, activity recreation or a
 * back-stack pop.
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

public class ScreenPairingBuckle extends ScreenBase implements ABBandEventListener, View.OnClickListener, BackKeyBlocker {
	private static final String TAG = "ScreenPairing";
	
	private View root;
	private Button start;
	private Button cancel;
	private Button help;
	private Button next;
	private Handler handler;	
	private ViewGroup textContainer;
	private ViewGroup graphicsContainer;
	private boolean forceActivityRecreate;
	private ImageView watchImageView;
	private ImageView brandImageView;
	private TextView modelNumberTextView;
	
	/**
	 * Scan sensitivity passed to the finder; set to 10 on each start and lowered by one per
	 * too-many-bands retry, so a value below 10 means at least one retry happened.
	 */
	private int sensitivity;
	private int brandId, modelId, hardwareVersion;
	private boolean isPaired;
	private boolean haveDevicesAlready;
	private String serialnumber;
	/**
	 * Counts taps on the preparation panel; it is never reset, so once the threshold is passed
	 * every later tap also skips pairing.
	 */
	private int skipCounter;
	private ProgressBar spinner;
	/**
	 * Set when the band reports a required firmware update; goToNextScreen consumes and clears it.
	 */
	private ABWirelessDevice recoverableDevice;
	private SoundPool sounds;
	private int ding;
	private int alert;
	private int foundDevice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A handler created here is bound to the thread running onCreate, which is why band
	    // events, which may arrive on another thread, post their UI changes through it.
	    handler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.screen_pairing_buckle, container, false);
		
		start = (Button) root.findViewById(R.id.pairing_button_start);
		start.setOnClickListener(this);
		
		cancel = (Button) root.findViewById(R.id.general_button_cancel);
		cancel.setOnClickListener(this);
		
		help = (Button) root.findViewById(R.id.general_button_help);
		help.setOnClickListener(this);
		
		next = (Button) root.findViewById(R.id.pairing_button_next);
		next.setOnClickListener(this);
		
		watchImageView = (ImageView) root.findViewById(R.id.pairing_watch_branded_image);
		watchImageView.setOnClickListener(this);
		textContainer = (ViewGroup) root.findViewById(R.id.pairing_text_container);
		graphicsContainer = (ViewGroup) root.findViewById(R.id.pairing_graphics_container);
		root.findViewById(R.id.pairing_prep).setOnClickListener(this);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Up to two sounds may play at once; the three load calls return the sample ids later
		// passed to playSound.
		sounds = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		ding = sounds.load(getLatchedActivity(), R.raw.bells, 1);
		alert = sounds.load(getLatchedActivity(), R.raw.pairing_failed, 1);
		foundDevice = sounds.load(getLatchedActivity(), R.raw.pairing_found, 1);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The Bluetooth-off check only runs when the device supports Bluetooth at all.
		if (checkForBluetoothSupport()) {
		    checkForBluetoothOff();
		}
		
		// See if we have any user devices already.
		ABDatabase abdb = ABDatabase.database();
		ABDevice[] ds = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
		haveDevicesAlready = ds.length > 1;
		
		// Resets to the preparation panel on each resume unless pairing already succeeded, so
		// returning to a paired screen keeps the success view.
		if (!isPaired) {
			showView(textContainer,R.id.pairing_prep);
			showView(graphicsContainer,R.id.pairing_prep_graphic);
			start.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.GONE);
			
		}
		Activity a = getLatchedActivity();
		// Registering as a back-key blocker lets blockBack intercept the back key while this
		// screen is resumed; onPause removes it again.
		if (a instanceof ActivityBase)
			((ActivityBase)a).addBackKeyBlocker(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    
	    ABWirelessDeviceFinder wdf = ABWirelessDeviceFinder.getWirelessDeviceFinder();
	    // Stops any discovery in progress so the finder does not keep scanning or send events
	    // while the screen is hidden.
	    wdf.cancel();

		Activity a = getLatchedActivity();
		if (a instanceof ActivityBase)
			((ActivityBase)a).removeBackKeyBlocker(this);
	}
	
	@Override
	public boolean blockBack() {
		// While a theme change is pending, back is turned into the normal exit path (which
		// recreates the activity), and returning true consumes the key; otherwise back behaves as
		// usual.
		if (forceActivityRecreate) {
			goToNextScreen();
		}
		return forceActivityRecreate;
	}
	
	private void updateAll() {


	}
	
	// Completes the pairing process by moving to the next screen, recreating the
	// activity or stacking a firmware updater, depending on how this pairing screen
	// was opened.
	private void goToNextScreen()
	{
		FragmentActivity a = getLatchedActivity();
	    // The branches are checked in order, so a pending firmware update wins even inside the
	    // pairing activity or after a theme change.
	    if (recoverableDevice != null) {
	    	FragmentManager fm = getFragmentManager();
	        ScreenFirmwareUpdate.pushScreenIfNotExist(fm,recoverableDevice,true);
	        // Cleared so a later call does not push the firmware screen a second time.
	        recoverableDevice = null;
        } else if (a instanceof ActivityPairingBuckle) {
        	// Push to the next activity.
        	ChronometerApplication.launchAppropriateActivity(a);
        	a.finish();
        } else if (forceActivityRecreate) { // The theme changed, so recreate.
        	FragmentManager fm = getFragmentManager();
        	// Clears the back stack to the home screen before recreating, so the recreated
        	// activity starts from home under the new theme.
        	Util.popToHome(fm);
            a.recreate();
	    } else {  // We're not in a special activity, so just pop back to the previous screen.
        	FragmentManager fm = a.getSupportFragmentManager();
        	fm.popBackStack();	    	
	    }		
	}
	
	private void playSound(int s) {
		// Plays at full left and right volume, priority 1, no loop, normal rate.
		sounds.play(s, 1, 1, 1, 0, 1);	
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.pairing_button_start) {
			sensitivity = 10;
			showView(textContainer,R.id.pairing_searching);
			showView(graphicsContainer,R.id.intro_pairing_animated_rings_container);
			start.setVisibility(View.GONE);
			cancel.setVisibility(View.VISIBLE);
			Log.d(TAG, "ClickListener calling scanForBand");
			scanForBand();
			Log.d(TAG, "ClickListener back from scanForBand");
		} else if (id == R.id.general_button_cancel) {
			showView(textContainer,R.id.pairing_prep);
			showView(graphicsContainer,R.id.pairing_prep_graphic);
			start.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.GONE);
			ABWirelessDeviceFinder wdf = ABWirelessDeviceFinder.getWirelessDeviceFinder();
		    wdf.cancel();
		    
		} else if (id == R.id.pairing_prep) {
			// Post-increment compares the old count, so the sixth tap (count 5) is the first that
			// skips pairing.
			if (skipCounter++ >= 5) {
				ChronometerApplication.skipNextPair = true;
	    		goToNextScreen();
	    	}
		
		} else if (id == R.id.general_button_help) {
	    	Intent i = new Intent(getLatchedActivity(), ActivityPairingHelp.class);
	    	startActivity(i);
		} else if (id == R.id.pairing_button_next) {

	    	goToNextScreen();
		}
	}
	
	/**
	 * Shows only the child of parent whose id matches and hides all the others; a missing id
	 * throws an AssertionError instead of leaving every child hidden.
	 */
	private void showView(ViewGroup parent, int id) {
		boolean found = false;
		int count = parent.getChildCount();
		for (int i=0; i < count; ++i) {
			View v = parent.getChildAt(i);
			int childId = v.getId();
			v.setVisibility(childId == id ? View.VISIBLE : View.GONE);
			if (childId == id) found = true;
		}
		if (!found) throw new AssertionError("Child view id "+id + " not present in parent "+parent);
	}

	@Override
	public void bandEvent(ABBandEvent abe) {
		final Activity a = getLatchedActivity();

		Log.d(TAG, "ScreenPairing got event "+abe+", Device="+abe.device+(abe.device != null ? "("+abe.device.brandId()+", "+abe.device.modelId()+")" : ""));
		switch (abe.event) {
		case ABDF_PAIRING_SUCCESSFUL:
			// Runs on the thread delivering the event; only the UI work is posted to the handler
			// below.
			ServerSync.getInstance().notifyJustPaired(abe.device.serialNumber());
			Util.makePrimary(abe.device);
			brandId = abe.device.brandId();
			modelId = abe.device.modelId();
			hardwareVersion = abe.device.hardwareVersion();
			
			// Are we changing themes?
		    if( brandId != -1 && modelId != -1) {
		    	forceActivityRecreate = Settings.setTheme(ModelLookup.themeForBrandAndModel(a, abe.device.brandId(), abe.device.modelId()));
		    }			
		    
		    isPaired = true;
		    handler.post(pairingDoneRunnable);
		    
		    // When requested, limit the sync of paired data to the sync range's days (General).
		    if (abe.param1 != null) {
		    	Boolean limitSync = (Boolean) abe.param1;
		    	// Identity comparison against the shared Boolean.TRUE instance.
		    	if (limitSync == Boolean.TRUE) {
						abe.device.limitSyncDataToDaysPast(Settings.getSyncDays());
		    	}
		    }
		    break;
		case ABDF_CONNECTING:
			handler.post(new Runnable() {
				public void run() {
					showView(textContainer,R.id.pairing_connecting);
				}
			});
						
			break;
		case ABDF_PAIRING_START:
			handler.post(new Runnable() {

				@Override
				public void run() {
					showView(textContainer, R.id.pairing_watch_found);
					showView(graphicsContainer, R.id.pairing_watch_found_graphic);
					playSound(foundDevice);
				}
				
			});
			break;
		case ABDF_PAIRING_FAILED:
			final ABDefs.ABPairFailCode err = (ABDefs.ABPairFailCode) abe.param1;
			// Too many bands with sensitivity left: retry with one less, silently and without
			// touching the UI. Example: 10 gives 9, and so on down to 0, after which the failure
			// is shown.
			if (err == ABDefs.ABPairFailCode.TOO_MANY_BANDS_FOUND && sensitivity > 0) {
				--sensitivity;
				scanForBand();
			} else {
				Log.d(TAG, "Pairing failed with PairFailCode "+err);
				handler.post(new Runnable() {
					public void run() {
						if (err == ABDefs.ABPairFailCode.NO_BANDS_FOUND) {
							// At sensitivity 10 the first scan found nothing; below 10 earlier
							// scans had found too many bands, so the multiple-devices message fits
							// better.
							if (sensitivity == 10)
								showView(textContainer, R.id.pairing_no_devices_found);
							else
								showView(textContainer, R.id.pairing_multiple_devices_found);
						}
						else if (err == ABDefs.ABPairFailCode.TOO_MANY_BANDS_FOUND)
							showView(textContainer, R.id.pairing_multiple_devices_found);
						else if (err == ABDefs.ABPairFailCode.PAIR_TIMEOUT)
							showView(textContainer, R.id.pairing_gesture_not_completed);
						else if (err == ABDefs.ABPairFailCode.ABRESULT_ERROR) {
							ABDefs.ABResult rc = (ABDefs.ABResult) abe.param2;
							Log.d(TAG, "Pairing failed with result code "+rc);
							showView(textContainer, R.id.pairing_failed);						
						}
						else 
							showView(textContainer, R.id.pairing_failed);	
						// Every failure path ends back on the preparation graphic with the start
						// button shown, ready for a new attempt.
						showView(graphicsContainer,R.id.pairing_prep_graphic);
						start.setVisibility(View.VISIBLE);
						cancel.setVisibility(View.GONE);
						playSound(alert);
					}
				});
			}
			break;
		case ABDF_FIRMWARE_UPDATE_REQUIRED: 
			recoverableDevice =  (ABWirelessDevice) abe.device;
			// Called directly rather than through the handler, so it runs on the event-delivering
			// thread.
			goToNextScreen();
			break;
		case ABDF_MAX_BANDS_PAIRED:
			handler.post(new Runnable() {
				public void run() {
					showView(textContainer, R.id.pairing_max_devices_paired);
					showView(graphicsContainer,R.id.pairing_prep_graphic);
					start.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					 playSound(alert);
				}
			});
			break;
		default:
			break;
		}
	}
	
	private void scanForBand() {
	    Log.d(TAG, "Getting wireless device finder");
		ABWirelessDeviceFinder wdf = ABWirelessDeviceFinder.getWirelessDeviceFinder();
		Log.d(TAG, "Have wireless device finder");
	    // The listener is set before discovery starts so that no event from this scan is missed.
	    wdf.setBandEventListener(this);
	    wdf.setSensitivity(sensitivity);
	    Log.d(TAG, "calling startDiscovery");
	    wdf.startDiscoveryAndPairOfNewDevice();
	    Log.d(TAG, "back from startDiscovery");
	}
	
    private final Runnable pairingDoneRunnable = new Runnable() {
    	@Override
		public void run() {
           	Log.d("ENTER","ENTER");

			final Activity a = getLatchedActivity();
			if (a != null) {
				// Hides the pairing UI before the brand wait starts; the success sublayout is
				// shown only when the task finishes.
				root.findViewById(R.id.pairing_main_container).setVisibility(View.GONE);
				final TextView modelNumberTextView = (TextView) root.findViewById(R.id.post_pair_model_number);
				final ImageView watchImageView =	(ImageView) root.findViewById(R.id.pairing_watch_branded_image);
				final ImageView brandImageView =	(ImageView) root.findViewById(R.id.pairing_watch_logo_image);
				
				WaitForBrandTask waiting = new WaitForBrandTask();
		        // Runs on the thread pool so the polling loop does not wait behind other
		        // AsyncTasks on the serial executor.
		        waiting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
		
		
	}
    };
    
    /**
     * Upper bound in milliseconds for the brand-id wait.
     */
    long waitTime = 6000;
    /**
     * Milliseconds waited so far; it is a fragment field and is not reset between tasks.
     */
    long curWaitTime = 0;
    
	
	 private class WaitForBrandTask extends AsyncTask<String, Void, Boolean> {
	 	/**
	 	 * Created with the fragment's activity when the task is constructed, so the task must be
	 	 * built while the fragment is attached.
	 	 */
	 	private ProgressDialog dialog = new ProgressDialog(getActivity());
	
		 		
		         // Waits until a brand id is known, giving up after waitTime.
		         @Override
		         protected Boolean doInBackground(String... args) {
		        	 Boolean result;
		             try {
		            	 // Polls every 100 ms. From 0, the check after the step reaching 6100 is
		            	 // the first to fail, so the loop sleeps at most 61 times (about 6.1 s).
		            	 do {
		            		 if (Util.getBrandID() >= 0) {
		            			 // Returns false as soon as a brand id is available; true means
		            			 // the wait ran out and null means the sleep threw.
		            			 return false;
		            		 }
		            		 curWaitTime += 100;
		            		 Thread.sleep(100);
		            	 } while (curWaitTime <= waitTime);
		            	 result = true;
		             } catch (Exception e) {
		            	 e.printStackTrace();
		            	 result = null;
		             }
		     		return result;
		         } 
					
		     	
						           
		         @Override
		        	 protected void onPreExecute() {
		     			dialog.setMessage("Loading...");
		     	        dialog.show();
		        	 
		         }
		         		             
					    
		         @Override
		         protected void onPostExecute(final Boolean success) {
		         	

		     		final 	TextView modelNumberTextView = (TextView) root.findViewById(R.id.post_pair_model_number);
		     		final	ImageView watchImageView =	(ImageView) root.findViewById(R.id.pairing_watch_branded_image);
		     		final ImageView brandImageView =	(ImageView) root.findViewById(R.id.pairing_watch_logo_image);
		     		final Activity a = 	getLatchedActivity();
		     		// The ding only plays if the progress dialog was still up, so it is tied to
		     		// closing the dialog.
		     		if (dialog.isShowing()) {
		                 dialog.dismiss();
		                 playSound(ding);
		             }
		    		
		    		// Show the successful UI.
					root.findViewById(R.id.pairing_successful_sublayout).setVisibility(View.VISIBLE);
					if (Util.getBrandID() != -1 && Util.getModelID() != -1) {
				    	// OR-assignment keeps a true already set by the pairing event, so a
				    	// recreate required earlier is never cancelled here.
				    	forceActivityRecreate |= Settings.setTheme(ModelLookup.themeForBrandAndModel(a, Util.getBrandID(), Util.getModelID()));
					    Log.d("forceActivityRecreate", String.valueOf(Settings.setTheme(ModelLookup.themeForBrandAndModel(a, Util.getBrandID(), Util.getModelID()))));
				    }				
					Util.setWatchImage(getLatchedActivity(), watchImageView);
					Util.setBrandImage(getLatchedActivity(), brandImageView);
			         Util.setModelNumber(getLatchedActivity(), modelNumberTextView);
			}

					
	 }
	 private final Runnable updateAllRunnable = new Runnable() {
	    	@Override
			public void run() {
	    		updateAll();
	    	}
	 };
	
}
