/*
 * Height picker with three wheels, feet on the left, inches on the right and centimetres in the
 * center, plus a radio pair that switches units. It starts from the stored user height and the
 * saved unit preference, keeps cm, feet and inches in step as the wheels change, and reports the
 * result in cm.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.view.View;

import com.telnonex.activeband.ABDatabase;

public class HeightPicker extends NumberPickerController implements NumberPickerController.OnValueChangedListener
{
	int feet;
	int inches;
	int cm;

	HeightPicker(Activity context)
	{
		super(context);
		setOnValueChangedListener(this);
		setRadioText(R.string.user_profile_height_ft_in, R.string.user_profile_height_cm);

		// Stored height is in meters; total inches are split into feet and a remainder, so 71
		// inches gives feet 5 and inches 11.
		float cm = (float)(ABDatabase.database().userConfig().user().heightMeters() * 100);
		inches = Math.round(cm * Convert.CM_TO_INCHES); // inches in 1cm
		feet = inches / 12;
		inches = inches - feet * 12;
		this.cm = Math.round(cm);

		// Ranges are 3–7 ft, 91–241 cm and 0–11 in, with wrapping off so values stop at the ends.
		setLeftRange(3, 7, feet);
		setCenterRange(91, 241, this.cm);
		setRightRange(0, 11, inches);
		setWrapSelectorWheels(false);

		// The left radio is imperial and the right is metric.
		if (!Settings.isMetricHeight())
		{
			checkLeft();
		}
		else
		{
			checkRight();
		}
	}

	@Override
	protected void onRadioLeftChecked(NumberPickerController con)
	{
		// Imperial shows the two outer wheels, removes the center and saves the choice to
		// Settings.
		setVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
		getNpLeft().setValue(feet);
		getNpRight().setValue(inches);
		Settings.setMetricHeight(false);
	}

	@Override
	protected void onRadioRightChecked(NumberPickerController con)
	{
		setVisibility(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
		getNpCenter().setValue(cm);
		Settings.setMetricHeight(true);
	}

	@Override
	protected String formatLeftPicker(int value)
	{
		return String.format("%d %s", value, getContext().getResources().getString(R.string.user_profile_height_ft));
	}

	@Override
	protected String formatCenterPicker(int value)
	{
		return String.format("%d %s", value, getContext().getResources().getString(R.string.user_profile_height_cm));
	}

	@Override
	protected String formatRightPicker(int value)
	{
		return String.format("%d %s", value, getContext().getResources().getString(R.string.user_profile_height_in));
	}

	@Override
	public void onValueChanged(int left, int center, int right)
	{
		// The active unit is the source: in metric the center value sets cm and feet and inches
		// follow; otherwise feet and inches set cm, e.g. 5 ft 11 in is 71 inches before
		// conversion.
		if (Settings.isMetricHeight())
		{
			cm = center;
			inches = Math.round(cm * Convert.CM_TO_INCHES); // inches in 1cm
			feet = inches / 12;
			inches = inches - feet * 12;
		}
		else
		{
			feet = left;
			inches = right;
			cm = Math.round((float)(feet * 12 + inches) * Convert.INCHES_TO_CM);
		}
	}

	/**
	 * Returns the rounded whole-centimetre value.
	 */
	public double getHeightCm() { return (double)cm; }
}
