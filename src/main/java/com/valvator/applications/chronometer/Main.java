package com.valvator.applications.chronometer;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABLibrary;
import com.telnonex.activeband.ABWirelessDevice;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class Main extends ActivityBase implements ABBandEventListener, View.OnClickListener {
	public static final String PREFS_NAME = "MissCall";
	static boolean ring=false;
	static boolean callReceived=false;

	private boolean suppressNextCallToBackground;

	private FragmentTop top;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Settings.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Without an initialised app there is nothing to show, so this activity closes itself and
		// the splash screen starts instead; the early return skips every registration below, so
		// onDestroy finds registeredForBluetooth false.
		if( !ChronometerApplication.getApplication().initted() ) {
			Log.e( "Chronometer.Main", "App is not initted, redirecting to splash screen" );
			finish();
			startActivity( new Intent( this, ScreenSplash.class ) );
			return;
		}

		setContentView(R.layout.fragment_container);

		FragmentManager fm = getSupportFragmentManager();

		// Fragments are only added when the back stack is empty, so an activity rebuilt with
		// entries on its stack keeps the fragments it restored.
		if (fm.getBackStackEntryCount() == 0) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_top, top = new FragmentTop());
			ft.replace(R.id.fragment_bottom, new FragmentBottom());
			ft.replace(R.id.fragment_middle, new ScreenHome());
			ft.commit();
		}

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBTReceiver, filter);
		// onDestroy unregisters only when this flag is set, which keeps a finish() from the splash
		// redirect from unregistering a receiver that was never registered.
		registeredForBluetooth = true;

		connectPopupContainer = findViewById(R.id.popup_press_button_to_connect_container);
		connectPopupContainer.setVisibility(View.GONE);
		connectPopup = connectPopupContainer.findViewById(R.id.popup_press_button_to_connect);
		connectSwallower = connectPopupContainer.findViewById(R.id.swallower);
		connectLastSyncTextView = (TextView) connectPopup.findViewById(R.id.last_sync);
		connectSwallower.setOnClickListener(this);
		Settings.resetSyncToast();
		ServerSync.getInstance().triggerUploadOrDownloadForStartup();

		// For creating the activation record.
		ServerSync.getInstance().triggerActivationRecordSend();
	}

	public void checkNewestEmail() throws Exception
	{
		System.out.println("Start CHECK EMAIL Notification");

		Properties props = new Properties();
		props.put("mail.imap.ssl.enable", "true");
		props.put("mail.imap.auth.mechanisms", "XOAUTH2");
		props.put("mail.store.protocol", "imaps");

		SharedPreferences pemail;
		pemail = getSharedPreferences("email_save", Context.MODE_PRIVATE);
		Log.d("deb:", "SAVED LAST EMAIL ID: " + pemail.getString("last_email_id", "null"));
		System.out.println("END CHECK EMAIL Notification");

		Log.d("BKC DEBUG", "--------------- CHECK EMAIL Notification ---------------");
		Session session = Session.getInstance(props);
		System.out.println("END2 CHECK EMAIL Notification");
		session.setDebug(true);
		Store store = session.getStore();
		System.out.println("END3 CHECK EMAIL Notification");
		store.connect("host","email", "password");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		// n is the count of the last message; getMessages(n-1, n) takes the newest two, using
		// 1-based message numbers. With n = 1 the range starts at 0.
		inbox.getMessage(inbox.getMessageCount());
		int n = inbox.getMessageCount();
		Message messages[] = inbox.getMessages(n-1, n);
		// Newest message first
		for(int i = 0; i < messages.length/2; i++) {
			Message temp = messages[i];
			messages[i] = messages[messages.length - i - 1];
			messages[messages.length - i - 1] = temp;
		}
		// Only the first, newest entry is looked at after the reversal.
		int newestCount = 1;
		for ( int i = 0; i < newestCount; i++) {

            Message message = messages[i];
            javax.mail.Flags.Flag[] systemFlags;
            systemFlags = message.getFlags().getSystemFlags();
            // A message with no system flags, not even SEEN, counts as unread, and its ID is
            // stored as the last seen email.
            if (systemFlags.length == 0) {
			Log.d("deb:", "---------------------------------");
            Log.d("deb:",  "Email Number " + (i + 1));
            Log.d("deb:", "ID: " + ((MimeMessage)  message).getMessageID());
            Log.d("deb:", "Subject: " + message.getSubject());
            Log.d("deb:", "From: " + message.getFrom()[0]);
            Log.d("deb:", "FLAG: " + message.getFlags().getUserFlags());
            Log.d("deb:", "FLAG2: " + systemFlags.length);
            Log.d("deb:", "UNREAD: " + "TRUE");

                SharedPreferences.Editor editor = getSharedPreferences("email_save", Context.MODE_PRIVATE).edit();
                editor.putString("last_email_id", ((MimeMessage)  message).getMessageID());
                editor.commit();
            }
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (registeredForBluetooth) {
			unregisterReceiver(mBTReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is added on resume and removed on pause, so band events only reach this
		// activity while it is in the foreground.
		CentralListener.addBandEventListener(this);
		if (checkIfNothingConnected != null) {
			checkIfNothingConnected.cancel();
		}

		// Any pending check is cancelled first so that only one check can post the popup; the new
		// check runs after one second.
		checkIfNothingConnected = new CheckIfNothingConnected();
		handler.postDelayed(checkIfNothingConnected, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentralListener.removeBandEventListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		ABLibrary.foreground();
	}

	@Override
	public void onStop() {
		super.onStop();
		// recreate() sets this flag so the stop caused by recreating does not put the library in
		// the background; the next onStart calls foreground() again.
		if (suppressNextCallToBackground) {
			suppressNextCallToBackground = false;
		}
		else {
			ABLibrary.background();
		}
	}

	public void recreate() {
		suppressNextCallToBackground = true;
		super.recreate();
	}

	public void onBackPressed() {
		// Back closes an open connect popup first; otherwise the current screen may refuse to go
		// back.
		if (connectPopupActive) {
			dismissConnectPopup.run();
		}
		else {
			ScreenBase current = ScreenBase.getCurrentScreen();
			if (current == null || current.shouldGoBack()) {
				super.onBackPressed();
			}
		}
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private boolean registeredForBluetooth;
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				// OFF and TURNING_OFF only refresh the status icon and screen. ON also schedules a
				// connection check, then falls through to close any open popup. Other states
				// return without refreshing.
				switch(state) {

					case BluetoothAdapter.STATE_OFF:
					case BluetoothAdapter.STATE_TURNING_OFF:
						break;
					case BluetoothAdapter.STATE_ON:
						if (checkIfNothingConnected != null) {
							checkIfNothingConnected.cancel();
						}

						checkIfNothingConnected = new CheckIfNothingConnected();
						handler.postDelayed(checkIfNothingConnected, 1000);
						// falls through
					case BluetoothAdapter.STATE_TURNING_ON:
						if (connectPopupActive) {
							dismissConnectPopup.run();
						}
						break;
					default:
						return;
				}
				if (top != null) {
					top.updateStatusIcon();
				}
				if (ScreenBase.getCurrentScreen() != null) {
					ScreenBase.getCurrentScreen().onBluetoothStatusChanged();
				}
			}
		}
	};

	private boolean bluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter;
		// Up to API 17 the static default adapter is used; later versions get it from
		// BluetoothManager. Either way a null adapter counts as disabled.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		else {
        	BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        	bluetoothAdapter = bluetoothManager.getAdapter();
		}
		return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
	}

	private CheckIfNothingConnected checkIfNothingConnected;
	private Handler handler = new Handler();
	private DismissConnectPopup dismissConnectPopup = new DismissConnectPopup();
	private HideConnectPopup hideConnectPopup;
	private ObjectAnimator connectPopupFader;
	private boolean connectPopupActive;
	private View connectPopupContainer;
	private View connectPopup, connectSwallower;
	private TextView connectLastSyncTextView;

	public void showPopupForAlignHandsConnectionLost() {
		if (checkIfNothingConnected != null) {
			checkIfNothingConnected.cancel();
		}

		checkIfNothingConnected = new CheckIfNothingConnected();
		checkIfNothingConnected.alignHandsConnectionLost = true;
		// Posted rather than delayed, so the lost-connection popup shows on the next loop pass and
		// skips the one-second wait.
		handler.post(checkIfNothingConnected);
	}

	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		if (clickedId == R.id.popup_press_button_to_connect) {
			dismissConnectPopup.run();
			ScreenBase.getCurrentScreen().showScreen(new ScreenConnectHelp());
		}
		else if (clickedId == R.id.swallower) {
			dismissConnectPopup.run();
		}
	}

	public void showNeedsSyncToast() {
		if (checkIfNothingConnected != null) {
			checkIfNothingConnected.cancel();
		}

		checkIfNothingConnected = new CheckIfNothingConnected();
		checkIfNothingConnected.needsSync = true;
		// Run at once on the calling thread, so the settings-changed popup shows without going
		// through the handler.
		checkIfNothingConnected.run();
	}

	/**
	 * One-shot check that decides whether to show the connect popup. Each instance runs at most
	 * once; cancel() and the first run both set cancelled, and a new instance is made for every
	 * request.
	 */
	private class CheckIfNothingConnected implements Runnable {

		boolean cancelled;
		boolean alignHandsConnectionLost;
		boolean needsSync;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			// When the user has asked not to be bothered, no popup is ever shown.
			if (Settings.bugMeNot()) {
				return;
			}

			if (cancelled) {
				return;
			}
			cancelled = true;

			// An open popup is left alone; the newer check is used up rather than replacing its
			// text.
			if (connectPopupActive) {
				return;
			}

			boolean connected = false;
			boolean paired = false;
			long lastSyncTime = 0;
            ABDatabase abdb = ABDatabase.database();
            ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
			for (ABDevice dev : devices) {
				if (dev instanceof ABWirelessDevice) {
					paired = true;
					long thisSyncTime = dev.lastSyncTime();
					if (lastSyncTime < thisSyncTime) {
						lastSyncTime = thisSyncTime;
					}

					ABWirelessDevice wirelessDevice = (ABWirelessDevice)dev;
					if (connected || wirelessDevice.connected()) {
						connected = true;
					}
				}
			}

			// lastSyncTime is in seconds, so "not recent" means more than 1800 s ago. With no
			// paired device it stays 0 and always counts as not recent.
			boolean lastSyncNotRecent = System.currentTimeMillis() / 1000 - lastSyncTime > 30 * 60;
			boolean btEnabled = bluetoothEnabled();

			boolean lowBattery = Util.isLowBattery(Util.whichWatchForMyWatch());

			// Forced causes show the popup even while connected; otherwise it needs no connection
			// and no sync in the last 30 minutes.
			if (alignHandsConnectionLost || needsSync || !btEnabled || (!connected && lastSyncNotRecent)) {
				connectPopupContainer.setVisibility(View.VISIBLE);
				connectSwallower.setVisibility(View.VISIBLE);
				connectPopup.setClickable(true);
				// The message is picked by priority, with low battery first, so it replaces any
				// other reason.
				if (lowBattery) {
					connectLastSyncTextView.setText(R.string.watch_status_battery_low);
				}
				else if (alignHandsConnectionLost) {
					connectLastSyncTextView.setText(getString(R.string.popup_connection_lost) + "\n" + getString(R.string.popup_press_button_to_connect));
				}
				else if (needsSync) {
					// The settings-changed toast cannot be tapped through to the connect help
					// screen.
					connectPopup.setClickable(false);
					connectLastSyncTextView.setText(R.string.toast_settings_changed);
				}
				else if (!btEnabled) {
					connectLastSyncTextView.setText(R.string.popup_enable_bluetooth_to_connect);
				}
				else if (!paired) {
					connectLastSyncTextView.setText(R.string.popup_please_pair_watch);
				}
				else {
					connectLastSyncTextView.setText(getResources().getString(R.string.popup_press_button_to_connect_searching) + "\n" + getResources().getString(R.string.popup_press_button_to_connect));
				}
				connectPopup.setAlpha(0);
				connectPopupFader = ObjectAnimator.ofFloat(connectPopup, "alpha", 1);
				connectPopupFader.setAutoCancel(true);
				connectPopupFader.setDuration(500);
				connectPopupFader.start();
				connectPopupActive = true;

				if (hideConnectPopup != null) {
					hideConnectPopup.cancel();
				}
				// A dismiss from an earlier popup is cancelled so it cannot close this one early.
				// The toast closes after 4 s and other popups after 8 s.
				dismissConnectPopup.cancel();
				dismissConnectPopup = new DismissConnectPopup();
				handler.postDelayed(dismissConnectPopup, needsSync ? 4000 : 8000);
			}
		}
	}

	/**
	 * One-shot fade-out of the popup. The swallower goes away at once so taps pass through while
	 * the popup fades.
	 */
	private class DismissConnectPopup implements Runnable {

		boolean cancelled;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			if (cancelled) {
				return;
			}
			cancelled = true;

			if (!connectPopupActive) {
				return;
			}
			connectPopupActive = false;

			connectSwallower.setVisibility(View.GONE);

			connectPopupFader = ObjectAnimator.ofFloat(connectPopup, "alpha", 0);
			connectPopupFader.setAutoCancel(true);
			connectPopupFader.setDuration(500);
			connectPopupFader.start();

			if (hideConnectPopup != null) {
				hideConnectPopup.cancel();
			}
			hideConnectPopup = new HideConnectPopup();
			// The container is hidden only after the 500 ms fade ends.
			handler.postDelayed(hideConnectPopup, 500);
		}
	}

	private class HideConnectPopup implements Runnable {

		boolean cancelled;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			// cancelled is never checked here, so cancel() does not stop a hide that is already
			// posted.
			connectPopupContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void bandEvent( final ABBandEvent event){switch(event.event){
		case CONNECTED:
			// Posting the current dismiss instance lets a connection close an open popup; if that
			// instance has already run or been cancelled, this does nothing.
			handler.post(dismissConnectPopup);
			Settings.resetSyncToast();
			break;
		case FIRMWARE_UPDATE_REQUIRED:
			forceFirmwareUpdateScreen(event);
			break;
		default: break;
	}}

	private void forceFirmwareUpdateScreen(final ABBandEvent event) {
		final FragmentManager fm = getSupportFragmentManager();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Band events may come on a non-UI thread, so the screen push is done on the UI
				// thread, and only if no such screen exists.
				ScreenFirmwareUpdate.pushScreenIfNotExist(fm, (ABWirelessDevice)event.device);
			}
		});
	}


    private class CheckEmailTask extends AsyncTask<Void, Void, Void> {
        private Exception mex;
        @Override
        protected Void doInBackground(Void... params) {
            Log.i("BKC DEBUG", "doInBackground");
            try {
                checkNewestEmail();
            } catch (Exception mex) {
                // The exception is kept and not rethrown, so a failed mail check only ends the
                // task.
                this.mex = mex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("BKC DEBUG", "onPostExecute");
        }

        @Override
        protected void onPreExecute() {
            Log.i("BKC DEBUG", "onPreExecute");
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("BKC DEBUG", "onProgressUpdate");
        }
    }
}
