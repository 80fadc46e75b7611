/*
 * Lets the user adjust the hands of the watch whose serial is passed in the arguments. onResume
 * registers for band events and puts the device into hand-alignment mode. Taps move the selected
 * hand one step, and long presses move it 30 degrees. A radio group picks the hand and shows only
 * its image. The inAlignMode flag makes the save button and onPause share one saveHandAlignment
 * call per session, and a disconnect event ends the session without saving.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABHand;
import com.telnonex.activeband.ABWirelessDevice;

public class ScreenAlignHands extends ScreenBase implements ABBandEventListener, View.OnClickListener, View.OnLongClickListener, RadioGroup.OnCheckedChangeListener
{
	private View				root;
	private ABWirelessDevice	device;
	private boolean				inAlignMode;
	private ViewGroup			imageContainer;
	private final Runnable		updateAllRunnable	= new Runnable()
													{

														@Override
														public void run()
														{
															updateAll();
														}
													};
	private ABHand				selectedHand		= ABHand.HOUR;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.screen_align_hands, container, false);
		View v = root.findViewById(R.id.align_hands_counter_clockwise);
		int longPressTime = ViewConfiguration.getLongPressTimeout();
		// Both timing arguments come from the system long-press timeout: 500 ms gives 500 and 500
		// * 3 / 2 = 750. The same instance is shared by both rotate buttons.
		RepeatListener repeater = new RepeatListener(false, longPressTime,
				longPressTime * 3 / 2);

		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		v.setOnTouchListener(repeater);
		v = root.findViewById(R.id.align_hands_clockwise);
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		v.setOnTouchListener(repeater);
		root.findViewById(R.id.button_save_alignment).setOnClickListener(this);
		imageContainer = (ViewGroup) root
				.findViewById(R.id.align_hands_watch_image_container);
		// The arguments must carry a "serial" whose device is an ABWirelessDevice, because device
		// is used straight away here.
		String serial = getArguments().getString("serial");
		ABDatabase abdb = ABDatabase.database();
		device = (ABWirelessDevice) abdb.deviceForSerial(serial);
		Log.d("info", "hardware=" + device.hardwareVersion());
		// Hardware version 30 uses the second hand picker
		if (device.hardwareVersion() == 30)
		{
			((RadioGroup) root.findViewById(R.id.picker2))
					.setOnCheckedChangeListener(this);
			((RadioGroup) root.findViewById(R.id.picker)).setVisibility(View.INVISIBLE);
		}
		else
		{
			((RadioGroup) root.findViewById(R.id.picker))
					.setOnCheckedChangeListener(this);
			((RadioGroup) root.findViewById(R.id.picker2)).setVisibility(View.INVISIBLE);
		}
		return root;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Bundle bundle = getArguments();
		// Looks the device up again from the arguments only when none is held yet.
		if (device == null)
		{
			if (bundle != null)
			{
				String serial = bundle.getString("serial");
				ABDatabase abdb = ABDatabase.database();
				device = (ABWirelessDevice) abdb.deviceForSerial(serial);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		CentralListener.addBandEventListener(this);
		setTitle(getString(R.string.align_hands_title));
		// Alignment mode is opened on every resume, and the flag records that a save is still
		// owed.
		device.beginHandAlignment();
		inAlignMode = true;
		updateAll();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CentralListener.removeBandEventListener(this);
		// After the save button or a disconnect the flag is already false, so no second save is
		// sent here.
		if (inAlignMode)
		{
			inAlignMode = false;
			device.saveHandAlignment();
		}
	}

	private void updateAll()
	{

	}

	@Override
	public void onClick(View v)
	{
		int clickedId = v.getId();
		if (clickedId == R.id.align_hands_counter_clockwise)
		{
			// A single-step nudge of the selected hand, cast to byte for the device call.
			device.adjustHandAlignmentBySteps(selectedHand, (byte) -1);
		}
		else if (clickedId == R.id.align_hands_clockwise)
		{
			device.adjustHandAlignmentBySteps(selectedHand, (byte) +1);
		}
		else if (clickedId == R.id.button_save_alignment)
		{
			// The flag is cleared before finishing, so an onPause that follows does not save a
			// second time.
			inAlignMode = false;
			device.saveHandAlignment();
			finish();
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		int clickedId = v.getId();
		if (clickedId == R.id.align_hands_counter_clockwise)
		{
			device.adjustHandAlignmentByDegrees(selectedHand, -30);
		}
		else if (clickedId == R.id.align_hands_clockwise)
		{
			device.adjustHandAlignmentByDegrees(selectedHand, +30);
		}
		else
		{
			// Returning false leaves other views' long presses unhandled. Returning true for the
			// rotate buttons stops a normal click, and its one-step move, from also firing.
			return false;
		}
		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Zero marks an unknown checked id, and in that case the images are left as they are.
		int desiredImageId = 0;

		if (checkedId == R.id.button_hour)
		{
			selectedHand = ABHand.HOUR;
			desiredImageId = R.id.align_hands_hour;
		}
		else if (checkedId == R.id.button_minute)
		{
			selectedHand = ABHand.MINUTE;
			desiredImageId = R.id.align_hands_minute;
		}
		else if (checkedId == R.id.button_day)
		{
			selectedHand = ABHand.DAY;
			desiredImageId = R.id.align_hands_day;
		}
		else if (checkedId == R.id.button_goal_progress)
		{
			selectedHand = ABHand.PROGRESS;
			desiredImageId = R.id.align_hands_goal;
		}

		if (desiredImageId != 0)
		{
			int count = imageContainer.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View v = imageContainer.getChildAt(i);
				// INVISIBLE rather than GONE keeps every image's space in the container, so the
				// layout does not shift when the hand changes.
				v.setVisibility(v.getId() == desiredImageId ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	@Override
	public void bandEvent(ABBandEvent event)
	{
		getLatchedActivity();
		switch (event.event)
		{
			case DISCONNECTED:
				// A disconnect ends alignment without a save and clears the flag, so onPause does
				// not try to save to the lost device.
				inAlignMode = false;
				finish();
				break;
			default:
				break;
		}
	}

}
