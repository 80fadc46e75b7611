/*
 * Screen for starting or stopping a sleep recording on a connected wireless band, with a
 * start/stop control that shows the band's current recording state. On resume it registers for
 * band events and picks a device. A button click runs a background task that sends the start or
 * stop command and then blocks for up to ten seconds until a band event reports the outcome. Band
 * events arrive through bandEvent and are reposted to the root view before any widget changes.
 * Subclasses reuse the whole flow by overriding the layout and recording-type hooks.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;

public class ScreenSleepMode extends ScreenBase
implements View.OnClickListener,
ABBandEventListener
{
	/**
	 * Built from getClass, so a subclass logs under its own class name.
	 */
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Set by scanDevices and read by the click handler and the background task. It stays null
	 * until a scan finds a wireless device.
	 */
	private ABWirelessDevice device = null;
	
	private View root,
		buttonMode,
		tvStart, tvStop;
	
	/**
	 * Subclasses may supply another layout. It must still contain buttonMode, textViewStart,
	 * textViewStop, square and triangle.
	 */
	protected int getLayoutId()
	{
		return R.layout.screen_sleep_mode;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		root = inflater.inflate(getLayoutId(), container, false);
		
		buttonMode = root.findViewById(R.id.buttonMode);
		tvStart = root.findViewById(R.id.textViewStart);
		tvStop = root.findViewById(R.id.textViewStop);
		
		buttonMode.setOnClickListener(this);
		
		return root;
	}
	
	/**
	 * Compared with the band's current recording to choose between stop (same type) and start
	 * (NONE).
	 */
	protected ABDefs.ABRecordingType getRecordingType()
	{
		return ABDefs.ABRecordingType.SLEEP;
	}
	
	/**
	 * Walks devices in priority order and stops at the first connected wireless one. If none is
	 * connected, device is left as the last wireless device seen, or its earlier value, and the
	 * controls are not touched.
	 */
	private void scanDevices()
	{
		ABDatabase abdb = ABDatabase.database();
		
		for(ABDevice dev : abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true))
		{
			if(dev instanceof ABWirelessDevice)
			{
				device = (ABWirelessDevice) dev;
				
				if(device.connected()) break;
			}
		}
		
		if(device != null && device.connected())
		{
			if(device != null)
			{
				ABRecordingType type = device.recordingInProgress();
				
				// NONE shows the start state and this screen's type shows the stop state. Any
				// other type is running on the band, so an error dialog appears instead.
				if(type == ABDefs.ABRecordingType.NONE)
					setRecordingInProgress(false);
				else if(type == getRecordingType())
					setRecordingInProgress(true);
				else
					newDialogBuilder()
						.setTitle(R.string.popup_title_error)
						.setMessage(R.string.popup_recording_mode_error_recording_in_progress)
						.setNegativeButton(R.string.general_ok, null)
						.show();
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Matches the registration in onResume, so no events reach the screen while it is paused.
		CentralListener.removeBandEventListener(this);
	}
	
	/**
	 * true shows the stop text and square icon; false shows the start text and triangle icon.
	 */
	private void setRecordingInProgress(boolean state)
	{
		if(state)
		{
			tvStart.setVisibility(View.INVISIBLE);
			tvStop.setVisibility(View.VISIBLE);
			
			root.findViewById(R.id.square).setVisibility(View.VISIBLE);
			root.findViewById(R.id.triangle).setVisibility(View.INVISIBLE);
		}
		else
		{
			tvStop.setVisibility(View.INVISIBLE);
			tvStart.setVisibility(View.VISIBLE);
			
			root.findViewById(R.id.square).setVisibility(View.INVISIBLE);
			root.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Registers before scanDevices, so CONNECTED or sync events that arrive during or after
		// the scan trigger a rescan.
		CentralListener.addBandEventListener(this);
		
		setTitle(getString(R.string.watchmode_sleep_mode));
		
		scanDevices();
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.buttonMode)
		{
			// Without a connected device the task is never started; the user is asked to connect
			// the watch instead.
			if(device == null || !device.connected())
			{
				newDialogBuilder()
					.setTitle(R.string.popup_title_connect_watch)
					.setMessage(R.string.popup_message_connect_watch)
					.setNegativeButton(R.string.general_ok, null)
					.show();
			}
			else
				new SettingUpdateTask().execute();
		}
	}
	
	/**
	 * Also a band listener, and the task object itself is the monitor that doInBackground waits on
	 * and bandEvent notifies.
	 */
	class SettingUpdateTask extends AsyncTask<Void, Void, ABResult>
		implements ABBandEventListener
	{
		/**
		 * Written by the command call on the worker thread and overwritten by bandEvent on the
		 * event thread.
		 */
		ABResult result = null;
		boolean recordingStarted = false;
		
		/**
		 * Created when the task is constructed, which happens in onClick on the UI thread.
		 */
		AlertDialog dialog = newDialogBuilder()
			.setTitle(R.string.popup_title_sleep_placement_update)
			.setView(
				View.inflate(getLatchedActivity(),
					R.layout.popup_spinner, null))
			.setMessage(R.string.popup_msg_sleep_placement_update)
			.create();
		
		@Override
		public void bandEvent(ABBandEvent event)
		{
			Log.d(TAG, "Incoming event " + event);
			
			// Disconnect and unrecoverable errors become GENERAL_ERROR, and either recording
			// result becomes OK. CONNECTED and sync events only rescan devices.
			switch(event.event)
			{
			case DISCONNECTED:
				result = ABResult.GENERAL_ERROR;
				break;
			case CONNECTED:
				scanDevices();
				break;
			case SYNC_END_FAIL:
			case SYNC_END_OK:
				scanDevices();
				break;
			case START_RECORDING_RESULT:
				recordingStarted = true;
				result = ABResult.OK;
				break;
			case STOP_RECORDING_RESULT:
				recordingStarted = false;
				result = ABResult.OK;
				break;
			case UNRECOVERABLE_CONNECT_ERROR:
				result = ABResult.GENERAL_ERROR;
				break;
			}
			
			// Wakes the waiting doInBackground once a result is known.
			if(result != null) synchronized(this) {
				notify();
			}
		}
		
		@Override
		protected ABResult doInBackground(Void... params)
		{
			// The band's current recording decides the action: same type means stop, NONE means
			// start. Any other type returns null, which onPostExecute reports as a type conflict.
			if(device.recordingInProgress() == getRecordingType())
			{
				recordingStarted = true;
				result = device.stopRecording();
			}
			else if (device.recordingInProgress() == ABRecordingType.NONE)
			{
				recordingStarted = false;
				result = device.startRecordingOfType(getRecordingType());
			}
			else
				return null;
			
			// Wait for the band to report the recording result
			if(result == ABResult.OK)
				synchronized(this) {
				// Waits at most 10 × 1000 = 10,000 ms. On timeout it returns whatever result holds
				// at that moment.
				try	{ wait(10*1000); }
				catch(Exception e) { e.printStackTrace(); }
			}
			
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Registered before doInBackground sends the command, so the band's result event
			// cannot arrive unheard.
			CentralListener.addBandEventListener(this);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(ABResult result)
		{
			dialog.dismiss();
			CentralListener.removeBandEventListener(this);
			// An OK result shows nothing here; the screen's own bandEvent updates the controls and
			// shows the toast.
			if (result == null)
				newDialogBuilder()
					.setTitle(R.string.popup_title_error)
					.setMessage(getString(R.string.popup_recording_mode_error_recording_type_conflict, device.recordingInProgress()))
					.setNegativeButton(R.string.general_ok, null)
					.show();
			else if(result != ABResult.OK)
			{
				newDialogBuilder()
					.setTitle(R.string.popup_title_error)
					.setMessage(getString(R.string.popup_recording_mode_error_starting_recording, result))
					.setNegativeButton(R.string.general_ok, null)
					.show();
			}
		}
	};
	
	@Override
	public void bandEvent(final ABBandEvent event)
	{
		Log.i("Screen", "BandEvent " + event);
		
		// Posting to the root view moves handling onto the UI thread before any widget is touched.
		root.post(new Runnable() {
			@Override
			public void run()
			{
				handleEvent(event);
			}
		});
	}
	
	private void handleEvent(ABBandEvent event)
	{
		switch(event.event)
		{
		case START_RECORDING_RESULT:
			buttonMode.setEnabled(true);
			setRecordingInProgress(true);
			onRecordingStarted();
			break;
			
		case STOP_RECORDING_RESULT:
			buttonMode.setEnabled(true);
			setRecordingInProgress(false);
			onRecordingStopped();
			break;
			
		// A reconnect or a successful sync rescans devices so the controls match the band again.
		case CONNECTED:
		case SYNC_END_OK:
			scanDevices();
			break;
		}
	}
	
	/**
	 * Hooks a subclass can override; the defaults show a long toast.
	 */
	protected void onRecordingStarted()
	{
		Toast.makeText(
			getLatchedActivity(), R.string.toast_recording_started,
			Toast.LENGTH_LONG).show();
	}
	
	protected void onRecordingStopped()
	{
		Toast.makeText(
			getLatchedActivity(), R.string.toast_recording_stopped,
			Toast.LENGTH_LONG).show();
	}
}
