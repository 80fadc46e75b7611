/*
 * Shows a top bar with a back button and one band status icon, chosen from the paired wireless
 * devices, the Bluetooth state and the sync progress. onResume latches the activity as context and
 * registers for band events and server-sync notices, and onPause unregisters them. Those callbacks
 * may arrive off the UI thread, so they post either updateStatusIcon or a percentage update
 * through runOnUiThread. Clicking the icon either asks the system to enable Bluetooth or toggles a
 * pairing or band-details screen on the back stack.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;

public class FragmentTop extends Fragment implements View.OnClickListener, ABBandEventListener
{
	/**
	 * Request code passed with the Bluetooth-enable intent.
	 */
	private static final int REQUEST_ENABLE_BT = 12345;
	/**
	 * Back-stack name for the entry the status icon pushes, so a second click can pop exactly that
	 * entry and anything above it instead of pushing again.
	 */
	private static final String BACK_STACK_TAG_PUSHED_BY_WATCH_ICON = "PUSHED_BY_WATCH_ICON";

	/**
	 * Set in onResume; bluetoothEnabled reads it to get the system Bluetooth service on newer API
	 * levels, so it must not run before the first onResume.
	 */
	private Context context;
	private ViewGroup statusIconContainer;
	private TextView syncPercentage;
	/**
	 * First connected device found by updateStatusIcon in priority order; SYNC_PROGRESS events are
	 * shown only for this exact instance, and it keeps its value across calls.
	 */
	private ABWirelessDevice trackedProgressDevice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_top, container, false);

		//
		// Hook up Button Listeners
		//
		View v = root.findViewById(R.id.back_button);
		v.setOnClickListener(this);

		statusIconContainer = (ViewGroup)root.findViewById(R.id.status_icon_container);
		statusIconContainer.setOnClickListener(this);

		syncPercentage = (TextView)root.findViewById(R.id.sync_percentage);

		return root;
	}

	private FragmentActivity latchedActivity;
	/**
	 * Returns the current activity or, once detached, the last non-null one seen, so listener
	 * callbacks that arrive after detachment still have an activity to post to; it is null only
	 * before any attach.
	 */
	public FragmentActivity getLatchedActivity()
	{
		FragmentActivity current = getActivity();
		if (current != null)
		{
			latchedActivity = current;
		}
		return latchedActivity;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		context = getLatchedActivity();

		// Register Listeners
		CentralListener.addBandEventListener(this);
		// Registered here and removed in onPause, so events update the views only while the
		// fragment is resumed.
		ServerSync.getInstance().addListener(syncListener);

		updateStatusIcon();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Un-Register Listeners
		CentralListener.removeBandEventListener(this);
		ServerSync.getInstance().removeListener(syncListener);
	}

	/* This looks at state and tries to display exactly one status icon */
	public void updateStatusIcon()
	{
		//
		// Decide which status icon should be shown:
		// 1) If Bluetooth is not turned on, show the no-bluetooth icon.
		// 2) If watch is syncing, show the syncing icon with percentage.
		// 3) If connected, show the sleep-mode or activity-mode icon if a recording
		//    is in progress, otherwise the connected icon.
		// 4) If paired but not connected, show the disconnected icon.
		// 5) If nothing is paired, show the nothing-paired icon.
		//

		boolean syncing = false;
		boolean connected = false;
		boolean paired = false;
		// MAX_VALUE stays unless a connected device reports progress; it fails the 0–100 test
		// below, so a syncing but unconnected device shows the syncing icon with no percentage.
		int syncProgress = Integer.MAX_VALUE;
		ABDatabase abdb = ABDatabase.database();
		ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
		// connected and syncing are overwritten on each pass, so if no device is connected they
		// hold the last device's state; the loop stops at the first connected device.
		for (ABDevice device : devices)
		{
			// Every stored device must be wireless; anything else aborts with AssertionError
			// rather than being skipped.
			if (!(device instanceof ABWirelessDevice))
			{
				throw new AssertionError();
			}
			paired = true;
			ABWirelessDevice wirelessDevice = (ABWirelessDevice)device;
			connected = wirelessDevice.connected();
			syncing = wirelessDevice.syncing();
			if (connected)
			{
				trackedProgressDevice = wirelessDevice;
				syncProgress = wirelessDevice.syncPercentDone();
				break;
			}
		}

		boolean inSleepMode = false;
		boolean inActivityMode = false;
		// Null is checked before the switch because switching on a null enum throws
		// NullPointerException; SLEEP and POWER_NAP both count as sleep mode, and other values
		// leave both flags false.
		if ((trackedProgressDevice != null) && (trackedProgressDevice.recordingInProgress() != null))
		{
			switch (trackedProgressDevice.recordingInProgress())
			{
				case SLEEP:
				case POWER_NAP:
				{
					inSleepMode = true;
					break;
				}
				case WORKOUT:
				{
					inActivityMode = true;
					break;
				}
			}
		}


		int desiredId;
		// do/while(false) lets each break skip the lower-priority checks, so exactly one id is
		// picked, in the order of the list above.
		do
		{
			if (!bluetoothEnabled())
			{
				desiredId = R.id.status_icon_no_bluetooth;
				break;
			}

			if (syncing)
			{
				desiredId = R.id.status_icon_syncing_container; // this is a container
				break;
			}

			if (connected)
			{
				if (inSleepMode)
				{
					desiredId = R.id.status_icon_sleep_mode;
				}
				else if (inActivityMode)
				{
					desiredId = R.id.status_icon_activity_mode;
				}
				else
				{
					desiredId = R.id.status_icon_connected;
				}
			}
			else if (paired)
			{
				desiredId = R.id.status_icon_disconnected;
			}
			else
			{
				desiredId = R.id.status_icon_nothing_paired;
			}
		} while (false);

		// Each child is visible only if its id matches; INVISIBLE rather than GONE keeps each
		// child's layout space.
		int count = statusIconContainer.getChildCount();
		for (int i = 0; i < count; ++i)
		{
			View v = statusIconContainer.getChildAt(i);
			v.setVisibility((v.getId() == desiredId) ? View.VISIBLE : View.INVISIBLE);
		}

		// The percentage shows only strictly between 0 and 100, so both 0 and 100 hide it.
		if (syncing && (syncProgress > 0) && (syncProgress < 100))
		{
			syncPercentage.setText(getString(R.string.general_percent_format, syncProgress));
			syncPercentage.setVisibility(View.VISIBLE);
		}
		else
		{
			syncPercentage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * False when there is no Bluetooth adapter or it is off; API 17 and below use the static
	 * default adapter, and later levels go through BluetoothManager obtained from context.
	 */
	private boolean bluetoothEnabled()
	{
		BluetoothAdapter bluetoothAdapter;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		else
		{
			final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
	}

	@Override
	public void onClick(View v)
	{
		int clickedId = v.getId();
		if (clickedId == R.id.back_button)
		{
			getFragmentManager().popBackStack();
		}
		else if (clickedId == R.id.status_icon_container)
		{
			// With Bluetooth off, the click only asks the system to turn it on.
			if (!bluetoothEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			else
			{
				FragmentManager fm = getFragmentManager();
				// If the icon's earlier entry is still on the back stack, popping it inclusively
				// closes that screen, which makes the icon a toggle.
				boolean popped = fm.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (!popped)
				{
					ABDevice device = Util.whichWatchForMyWatch();
					Fragment fragment;
					int targetId;
					// With no watch found, pairing replaces the whole root; otherwise band details
					// for that serial fill the middle area.
					if (device == null)
					{
						fragment = new ScreenPairing();
						targetId = R.id.fragment_root;
					}
					else
					{
						fragment = new ScreenBandDetails();
						targetId = R.id.fragment_middle;
						Bundle args = new Bundle();
						args.putString("serial", device.serialNumber());
						fragment.setArguments(args);
					}
					if (fragment != null)
					{
						// Returns to home first so the new entry sits right above it, then hides
						// the other fragments for the target and tags the entry for the pop above.
						Util.popToHome(fm);
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(targetId, fragment);
						Util.hideHiddenFragments(fm, ft, targetId);
						ft.addToBackStack(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON);
						ft.commit();
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void bandEvent(final ABBandEvent event)
	{

		FragmentActivity activity = getLatchedActivity();

		// Events can arrive off the UI thread, so all view work is posted to the activity.
		switch (event.event)
		{
			case SYNC_END_OK:
			case SYNC_END_FAIL:
			case SYNC_START:
			case CONNECTED:
			case DISCONNECTED:
			case BAND_DELETE_COMPLETE:
			{
				// Whenever the sync state changes, update status icon and sync percentage.
				if (activity != null)
				{
					activity.runOnUiThread(updateStatusIconRunnable);
				}
				break;
			}
			case SYNC_PROGRESS: // As sync progresses, display the percentage done.
			{
				// Reference comparison: only progress from the device chosen in updateStatusIcon
				// is shown.
				if (event.device == trackedProgressDevice)
				{
					if (activity != null)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Attachment is rechecked when the runnable runs, since the
								// fragment may detach between posting and running, and getString
								// throws on a detached fragment.
								if (getActivity() != null)
								{
									if (!ChronometerApplication.getApplication().resetInProgress()) // update sync status
									{
										// param1 carries the percent as an Integer for this event;
										// the exclusive 0–100 rule from updateStatusIcon applies.
										int syncProgress = (Integer)event.param1;
										if (syncProgress > 0 && syncProgress < 100)
										{
											syncPercentage.setText(getString(R.string.general_percent_format, syncProgress));
											syncPercentage.setVisibility(View.VISIBLE);
										}
										else
										{
											syncPercentage.setVisibility(View.INVISIBLE);
										}
									}
								}
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Refreshes the icon on the UI thread when server sync reports new data.
	 */
	private ServerSync.Listener syncListener = new ServerSync.Listener()
	{
		@Override
		public void onNewData()
		{
			Activity activity = getLatchedActivity();
			if (activity != null)
			{
				activity.runOnUiThread(updateStatusIconRunnable);
			}
		}
	};

	/**
	 * Shared by both listeners; skips the refresh while the application reports a reset in
	 * progress.
	 */
	private Runnable updateStatusIconRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!ChronometerApplication.getApplication().resetInProgress()) // update sync status
			{
				updateStatusIcon();
			}
		}
	};

}
