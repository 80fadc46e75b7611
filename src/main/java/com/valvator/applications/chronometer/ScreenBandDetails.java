/*
 * Shows the details of one paired watch, found by the "serial" argument, and offers actions on it:
 * aligning hands, notifications, unpairing, making it primary, listing all watches and checking
 * for firmware updates. onCreateView binds the views and hides controls by hardware version.
 * onResume registers with CentralListener and calls updateAll, which refreshes the status,
 * battery, firmware and model views from the device and the priority-sorted device list. Band
 * events and new-data callbacks post their UI work with runOnUiThread. A deleting flag stops the
 * shared refresh runnable once removal of the device has started.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;

import java.text.DateFormat;

/**
 * Acts as its own click listener and band event listener, so onClick and bandEvent dispatch on
 * view id and event type.
 */
public class ScreenBandDetails extends ScreenBase implements ABBandEventListener, View.OnClickListener {

	private TextView firmwareVersionTextView;
	private TextView lastSyncTextView;
	private TextView statusTextView;
	private TextView statusResolveTextView;
	private TextView modelNumberTextView;
	private TextView powerTextView;
	private TextView serialNumberTextView;
	private ImageView power_image;
	private int brandId;
	private int modelId;
	private ImageView watchImageView;
	private ImageView brandImageView;

	private final DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Resolved from the "serial" argument in onCreateView, with a fallback in onStart. Every
	 * method below dereferences it without a null check.
	 */
	private ABWirelessDevice device;
	/**
	 * Held so the BAND_DELETE_COMPLETE handler can dismiss the progress dialog opened by
	 * performDeleteBand.
	 */
	private AlertDialog deleteProgressDialog;
	/**
	 * Held so the BAND_RESET_OK handler can dismiss the progress dialog opened by
	 * performResetBand.
	 */
	private AlertDialog resetProgressDialog;
	
	/**
	 * Set to true in performDeleteBand. After that, updateAllRunnable skips refreshing for the
	 * rest of this fragment's life.
	 */
	private boolean deleting;
	private View otaNotifierView;

	private final static String kMe = "ScreenBandDetails";
	
	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private View root;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view.
        root = inflater.inflate(R.layout.screen_band_details, container, false);

    	Bundle bundle = getArguments();

    	root.findViewById(R.id.button_align_hands).setOnClickListener(this);

        Log.d("bundle", String.valueOf(bundle));

        // Requires arguments carrying "serial". If getArguments() returns null, this line throws.
        String serial = bundle.getString("serial");
        
        ABDatabase abdb = ABDatabase.database();
        // The cast assumes the database returns a wireless device for every serial.
        device = (ABWirelessDevice)abdb.deviceForSerial(serial);
        
        // Hardware version 31 hides the align-hands button. Version 30 is the only one that gets a
        // notification button listener.
        if(device.hardwareVersion() == 31) root.findViewById(R.id.button_align_hands).setVisibility(View.GONE);


		if(device.hardwareVersion() == 30) root.findViewById(R.id.button_notification).setOnClickListener(this);
		else {
			 root.findViewById(R.id.button_notification).setVisibility(View.INVISIBLE);
			 // The notification button is also removed from its parent so that it takes no layout
			 // space, and INVISIBLE alone would keep that space.
			 View namebar = root.findViewById(R.id.button_notification);
			 ((ViewGroup)namebar.getParent()).removeView(namebar);
		 }
    	
		root.findViewById(R.id.button_unpair).setOnClickListener(this);
		root.findViewById(R.id.button_help).setOnClickListener(this);
		root.findViewById(R.id.button_make_primary).setOnClickListener(this);
		root.findViewById(R.id.button_view_all).setOnClickListener(this);
		root.findViewById(R.id.check_ota).setOnClickListener(this);

		watchImageView  = (ImageView) root.findViewById(R.id.watch_image);
		watchImageView.setOnClickListener(this);
		
		modelNumberTextView =  (TextView) root.findViewById(R.id.settings_model_data);
		statusTextView = (TextView) root.findViewById(R.id.settings_status);
		statusResolveTextView = (TextView) root.findViewById(R.id.settings_status_resolve);
		firmwareVersionTextView = (TextView) root.findViewById(R.id.settings_firmware_version_data);
		lastSyncTextView = (TextView) root.findViewById(R.id.settings_last_sync_data);
		serialNumberTextView = (TextView) root.findViewById(R.id.settings_serial_number_data);
		power_image = (ImageView) root.findViewById(R.id.settings_power_image);
		
		// powerTextView is only bound for version 31. updateAll only writes to it under the same
		// check, so for other versions it stays null without being touched.
		if(device.hardwareVersion() == 31) powerTextView = (TextView) root.findViewById(R.id.settings_power_data);
		else {
			root.findViewById(R.id.settings_power).setVisibility(View.INVISIBLE);
			root.findViewById(R.id.settings_power_2).setVisibility(View.INVISIBLE);
			
			 // Both power rows are removed from their parents, not just hidden, so the layout
			 // closes the gap.
			 View namebar = root.findViewById(R.id.settings_power);
			 ((ViewGroup)namebar.getParent()).removeView(namebar);
			 
			 namebar = root.findViewById(R.id.settings_power_2);
			 ((ViewGroup)namebar.getParent()).removeView(namebar);
		 }
		  
		brandImageView = (ImageView) root.findViewById(R.id.brand_logo);
		
		otaNotifierView = root.findViewById(R.id.my_watch_check_ota_notifier);

		root.findViewById(R.id.watch_details_status_container).setOnClickListener(this);

        return root;
    }

	@Override
	public void onStart() {
		super.onStart();
    	Bundle bundle = getArguments();
        // Fallback lookup that runs only when the device field is still unset and arguments exist.
        // onCreateView normally sets the device before this point.
        if (device == null && bundle != null) {
        	String serial = bundle.getString("serial");
        
        	ABDatabase abdb = ABDatabase.database();
        	device = (ABWirelessDevice)abdb.deviceForSerial(serial);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause means band events only reach this screen while
		// it is resumed.
		CentralListener.addBandEventListener(this);
		
		setTitle(getString(R.string.settings_my_watch));
		
		updateAll();	
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		CentralListener.removeBandEventListener(this);
	}

	private void updateAll() {
		final Activity activity = getLatchedActivity();
		// Skips the refresh when the fragment has no activity or the application has not finished
		// initializing.
		if(activity == null) return;
		if(!ChronometerApplication.getApplication().initted()) return;
		
		ABDatabase abdb = ABDatabase.database();
		// Devices come back sorted by priority, and index 0 is treated as the primary watch.
		ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
		
		// Returns early with no devices, for example once the last watch has been deleted, so
		// devices[0] below is not read.
		if(devices.length == 0) return;
		
		Log.d(kMe, String.format("devices = %s (length %d), device = %s", devices, devices == null ? -1 : devices.length, device));
		
		// Primary status is decided by matching serial numbers, not by object identity.
		boolean isPrimary = devices[0].serialNumber().equals(device.serialNumber());
		boolean haveMultipleDevices = (devices.length > 1);
		int brandId = device.brandId();
		int modelId = device.modelId();

        Log.d("brandId", String.valueOf(brandId));
        Log.d("modelId", String.valueOf(modelId));

		boolean lowBattery = Util.isLowBattery(device);
		
		// Example: with two watches and this one second, both "make primary" and "view all" show.
		// With one watch, both are GONE.
		root.findViewById(R.id.button_make_primary).setVisibility(haveMultipleDevices && !isPrimary ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.button_view_all).setVisibility(haveMultipleDevices ? View.VISIBLE : View.GONE);
		otaNotifierView.setVisibility( FirmwareUpdate.doesDeviceNeedUpdate(device) ? View.VISIBLE : View.GONE);

		boolean btEnabled = bluetoothEnabled();
		// Status precedence is low battery, then connected, then Bluetooth on (searching), then
		// Bluetooth off. So a connected watch with a low battery shows the battery message.
		if(lowBattery){
			statusTextView.setText(R.string.watch_status_battery_low_1);
			statusResolveTextView.setText(R.string.watch_status_battery_low_2);
			statusResolveTextView.setVisibility(View.VISIBLE);
		} else if(device.connected()){
			statusTextView.setText(R.string.watch_status_connected);
			statusResolveTextView.setVisibility(View.GONE);
		} else if(btEnabled) {
			statusTextView.setText(R.string.popup_press_button_to_connect_searching);
			statusResolveTextView.setText(R.string.popup_press_button_to_connect);
			statusResolveTextView.setVisibility(View.VISIBLE);
		} else {
			statusTextView.setText(R.string.watch_status_bluetooth_off);
			statusResolveTextView.setText(R.string.popup_enable_bluetooth_to_connect);
			statusResolveTextView.setVisibility(View.VISIBLE);
		}

		firmwareVersionTextView.setText(device.firmwareVersion());

		setLastSyncTimeColloquial(lastSyncTextView);
		
		serialNumberTextView.setText(device.serialNumber());

		// Battery icon thresholds are 70 and above full, 40 to 69 half, and below 40 minimum. The
		// three ifs cover every value exactly once; for example, 55 gives p_half.
		if(device.hardwareVersion() == 31) {
            powerTextView.setText(String.valueOf(device.batteryLevelPercent()) + "%");
            if(device.batteryLevelPercent() >= 70)
                    power_image.setImageResource(R.drawable.p_full);
            if(device.batteryLevelPercent() < 70 && device.batteryLevelPercent() >= 40)
                    power_image.setImageResource(R.drawable.p_half);
            if(device.batteryLevelPercent() < 40)
                    power_image.setImageResource(R.drawable.p_min);
		}
		
		ModelLookup.fillViewsForBrandAndModel(activity, brandId, modelId, watchImageView, brandImageView, modelNumberTextView);
        
        Log.d("getBrandID", Settings.getTheme());
        
		// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift when the
		// battery state changes.
		root.findViewById(R.id.watch_details_low_battery_icon_container).setVisibility(lowBattery ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Supplies the device's last successful sync time to the base class.
	 */
	@Override
	public long getLastSyncTime(){
		return device.lastSuccessfulSyncTime();
	}

    //------------------------------------------------------------
    // MARK: - View.OnClickListener
    //------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Cases that set frag get a screen pushed at the end. The other cases show dialogs or
		// navigate on their own.
		Fragment frag = null;
		Activity activity = getLatchedActivity();
        switch (v.getId()) {
        case R.id.button_align_hands:
            // Aligning hands needs a live connection. Otherwise a dialog asks the user to connect
            // the watch.
            if(device.connected())
            frag = new ScreenAlignHands();
            else newDialogBuilder()
            .setTitle(R.string.popup_title_connect_watch)
            .setMessage(R.string.band_details_pair_watch_align_hands_message)
            .setNegativeButton(R.string.general_ok, null)
			.show();
            break;
        case R.id.button_notification:
        	if(device.connected()) {
        		frag = new ScreenNotificationANCS();
        	} else {
                newDialogBuilder()
                .setTitle(R.string.popup_title_connect_watch)
                .setMessage(R.string.band_details_pair_watch_notification_message)
                .setNegativeButton(R.string.general_ok, null)
                .show();
        	}
            break;

        case R.id.button_unpair:
        	showDeleteBandDialog();
            break;
            
        case R.id.button_help:
        	frag = new ScreenConnectHelp();
        	break;
        	
        // Order matters: priorities are swapped first so setTheme reads the new primary, then the
        // back stack is popped to home.
        case R.id.button_make_primary:
        	swapPriorities();
        	setTheme();
        	FragmentManager fm = getFragmentManager();
        	Util.popToHome(fm);
        	break;
        	
        case R.id.button_view_all:
        	// ScreenBandList sets "nested" when it pushes this screen, so "view all" returns to
        	// that list instead of stacking a second one.
        	if(getArguments().getBoolean("nested", false)) {
        		// if we came from the band list, go back there
        		finish();
        	} else {
        		// if we came from the watch details "tab", push the band list
        		frag = new ScreenBandList();
        	}
        	break;
        	
        case R.id.check_ota:
        	// Offers the update screen only when the device needs an update. Otherwise it just
        	// confirms the firmware is current.
        	if(FirmwareUpdate.doesDeviceNeedUpdate(device)){
        		AlertDialog.Builder dialog = newDialogBuilder();
        		dialog.setMessage(R.string.ota_update_available_message);
        		dialog.setPositiveButton(R.string.ota_update_available_button_details, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int whichButton) {
        				goToFirmwareUpdateScreen();
        			}
        		});
        		dialog.setNegativeButton(R.string.ota_update_available_button_not_now, null);

        		dialog.show();
        	} else {
        		AlertDialog.Builder dialog = newDialogBuilder();
        		dialog.setMessage(R.string.ota_update_up_to_date_message);
        		dialog.setPositiveButton(R.string.general_ok, null);
        		dialog.show();
        	}
        	break;
        }
        
        if(frag != null) {
        	// Passes the same arguments on, so the pushed screen sees the same "serial".
        	frag.setArguments(getArguments());
            FragmentManager fm = getFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	ft.replace(R.id.fragment_middle, frag);
            // Added to the back stack so Back returns to this details screen.
            ft.addToBackStack(null);
        	ft.commit();
        }
		
	}
	
	private void goToFirmwareUpdateScreen() {
		FragmentManager fm = getFragmentManager();
  		ScreenFirmwareUpdate.pushScreenIfNotExist(fm, device);
	}

	private void swapPriorities() {
		Util.makePrimary(device);
	}
	
	/**
	 * Skips negative brand or model ids. The activity is recreated only when Settings.setTheme
	 * reports a change.
	 */
	private void setTheme() {
		int brandId = device.brandId();
		int modelId = device.modelId();
		
		if(brandId < 0 || modelId < 0) return;
		
		Activity activity = getLatchedActivity();
    	String theme = ModelLookup.themeForBrandAndModel(activity, brandId, modelId);
        final boolean changed = Settings.setTheme(theme);
        if(changed) {
        	activity.recreate();
        }
	}
	
	/**
	 * Confirms with the user before performResetBand runs.
	 */
	private void showResetBandDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getLatchedActivity());

		alert.setTitle(getString(R.string.popup_title_reset_watch));
		alert.setMessage(getString(R.string.band_details_reset_band_confirm));
		alert.setPositiveButton(getString(R.string.settings_reset), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				performResetBand();
			}
		});

		alert.setNegativeButton(getString(R.string.general_button_cancel), null);

		alert.show();
	}
	
	private void performResetBand() {
		// A non-OK result shows a failure dialog. OK opens a progress dialog that the
		// BAND_RESET_OK event later dismisses.
		ABDefs.ABResult result = device.resetBand();
		if(result != ABDefs.ABResult.OK) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getLatchedActivity());

			alert.setTitle(getString(R.string.popup_title_reset_watch));
			alert.setMessage(getString(R.string.band_details_reset_band_failed_try_again_later));
			alert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			alert.show();
		} else {
			resetProgressDialog = ProgressDialog.show(getLatchedActivity(), getString(R.string.popup_title_reset_watch), getString(R.string.band_details_reset_band_in_progress));
		}
	}
	
	private void showDeleteBandDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getLatchedActivity());

		alert.setTitle(getString(R.string.band_details_delete_band_title));
		alert.setMessage(getString(R.string.band_details_really_delete_band));
		alert.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				performDeleteBand();
			}
		});

		alert.setNegativeButton(getString(R.string.general_button_cancel), null);

		alert.show();
	}
	
	private void performDeleteBand() {
		Activity activity = getLatchedActivity();
		// The progress dialog is shown before deleteDevice is called. It is closed in the
		// BAND_DELETE_COMPLETE branch of bandEvent.
		deleteProgressDialog = ProgressDialog.show(activity, getString(R.string.band_details_delete_band_title), getString(R.string.band_details_delete_band_in_progress));
		// Set before deleting so that queued refreshes do not run updateAll against a device being
		// removed.
		deleting = true;
		
		ABDatabase abdb = ABDatabase.database();
		Log.d("BKC DEBUG", "Calling deleteDevice");
		abdb.deleteDevice(device);
		Log.d("BKC DEBUG", "Back from deleteDevice");
	}


	/**
	 * One shared runnable, posted by bandEvent and onNewData, so every refresh goes through the
	 * deleting check.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
		@Override
		public void run() {
			if(!deleting)
				updateAll();
		}
	};
	
	@Override
	public void bandEvent(ABBandEvent event) {
		final Activity activity = getLatchedActivity();
		switch(event.event) {
        // Connection changes and sync ends all lead to one refresh on the UI thread.
        case CONNECTED:
        case DISCONNECTED:
		case SYNC_END_OK:
		case SYNC_END_FAIL:
		{
			activity.runOnUiThread(updateAllRunnable);
		}
		break;
		
		case BAND_RESET_OK:
		{
			Log.d("BKC DEBUG", "got BAND_RESET_OK for device: " + event.device);
			
			// A reset event must concern the device shown on this screen.
			if(!event.device.serialNumber().equals(device.serialNumber())) {
				throw new AssertionError();
			}
			
			// Dialog, toast and view updates are posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetProgressDialog.dismiss();
					Toast.makeText(activity, R.string.band_details_reset_complete, Toast.LENGTH_SHORT).show();
					updateAll();
				}
			});
			
		}
		break;
		
		case BAND_DELETE_COMPLETE:
		{
			ABDatabase abdb = ABDatabase.database();
			ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
			if(devices.length == 0) {
			}
			
			// set theme to that of the primary device
			boolean themeChanged = Util.setThemeForPrimaryDevice(activity);
			
			// A final copy so the anonymous Runnable can capture it.
			final boolean changed = themeChanged;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    // Pops to home before dismissing and showing the toast. recreate runs last
                    // because it rebuilds the activity.
                    FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
                    Util.popToHome(fm);
					deleteProgressDialog.dismiss();
					Toast.makeText(activity, R.string.band_details_delete_complete, Toast.LENGTH_SHORT).show();
					
					if(changed) {
						activity.recreate();
					}
				}
			});
		}
		break;
		}
	}

	@Override
	protected void onNewData() {
		Activity activity = getLatchedActivity();
		// Posts the refresh only while the fragment still has an activity.
		if(activity != null) activity.runOnUiThread(updateAllRunnable);
	}
	
	@Override
	public void onBluetoothStatusChanged() {
		// Refreshes the status text, whose message depends on bluetoothEnabled().
		updateAll();
	}
	
}
