/*
 * A number-picker controller for body weight that keeps the value in both kilograms and pounds. It
 * seeds both from the stored user weight in ABDatabase. According to the radio choice, it shows
 * whole pounds on the left picker or whole kilograms on the center picker, and it uses the right
 * picker for tenths. Switching units saves the choice in Settings and refills the visible picker
 * from the held value. Each picker change recomputes both fields and passes kilograms to
 * onWeightChanged, which subclasses can override.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.view.View;

import com.telnonex.activeband.ABDatabase;

public class WeightPicker extends NumberPickerController implements NumberPickerController.OnValueChangedListener
{
    double weightKgs = 0;
    double weightLbs = 0;

    public WeightPicker(Activity context)
    {
        super(context);

        weightKgs = ABDatabase.database().userConfig().user().weightKg();
        weightLbs = weightKgs * Convert.KILOS_TO_POUNDS;

        setRadioText(R.string.user_profile_weight_unit_pounds, R.string.user_profile_weight_unit_kilograms);

        setLeftRange(1, 500, (int)Math.round(weightLbs));
        setCenterRange(1, 226, (int)Math.round(weightKgs));
        setRightRange(0, 9, 0);

        if (!Settings.isMetricWeight())
            checkLeft();
        else
            checkRight();

        setOnValueChangedListener(this);
    }

    @Override
    protected final void onRadioLeftChecked(NumberPickerController con)
    {
        Settings.setMetricWeight(false);
        con.getNpCenter().setVisibility(View.GONE);
        con.getNpLeft().setVisibility(View.VISIBLE);
        con.getNpLeft().setValue((int)weightLbs);
        // Tenths come from the fractional part: 150.46 lb gives 150 on the left and round(4.6) = 5
        // on the right.
        con.getNpRight().setValue((int)Math.round((weightLbs - (int)weightLbs) * 10));
    }

    @Override
    protected final void onRadioRightChecked(NumberPickerController con)
    {
        Settings.setMetricWeight(true);
        con.getNpCenter().setVisibility(View.VISIBLE);
        con.getNpLeft().setVisibility(View.GONE);
        con.getNpCenter().setValue((int)weightKgs);
        con.getNpRight().setValue((int)Math.round((weightKgs - (int)weightKgs) * 10));
    }

    @Override
    protected final String formatRightPicker(int value)
    {
        return "." + String.valueOf(value);
    }

    public final float getWeightKgs()
    {
        return(float)weightKgs;
    }

    @Override
    public final void onValueChanged(int leftValue, int centerValue, int rightValue)
    {
        // Reads the pickers directly rather than the listener arguments. In pound mode, left 150
        // and right 5 give 150.5 lb, which is converted so that kilograms remain the stored unit.
        if (!Settings.isMetricWeight())
        {
            double lbs = getNpLeft().getValue() + ((float)getNpRight().getValue()) / 10;
            weightKgs = Convert.POUNDS_TO_KILOS * lbs;
        }
        else
        {
            weightKgs = getNpCenter().getValue() + ((float)getNpRight().getValue()) / 10;
        }

        weightLbs = weightKgs * Convert.KILOS_TO_POUNDS;

        onWeightChanged(getWeightKgs());
    }

    protected void onWeightChanged(double newWeightKgs) { }
}
