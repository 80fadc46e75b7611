/*
 * Abstract controller that builds, in code, a vertical layout with two radio buttons in one group
 * above three number wheels, and hands the layout out through getView. Checking a radio, by a tap
 * or through checkLeft/checkRight, calls the matching abstract hook with the controller, and a
 * subclass can reshape the wheels there with the range, visibility and wrap setters. Each wheel
 * formats its numbers through an overridable method. Any user change on one wheel reports all
 * three current values to the single listener.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Builds and drives a small value chooser: two unit radios above three number wheels (left,
 * center, right). Subclasses react to the unit choice and say how each wheel shows its values;
 * a listener hears every wheel change with all three values.
 */
public abstract class NumberPickerController
{
    /**
     * Gets the values of all three wheels, in left, center, right order, after any one of them
     * changes.
     */
    public interface OnValueChangedListener
    {
        void onValueChanged(int left, int center, int right);
    }

    private final Activity context;
    private final LinearLayout view;
    private final RadioGroup radioGroup;
    private final RadioButton radioLeft;
    private final RadioButton radioRight;
    private final NumberPicker npLeft;
    private final NumberPicker npCenter;
    private final NumberPicker npRight;
    /**
     * May be null, in which case wheel changes are reported to no one.
     */
    private OnValueChangedListener listener;

    public NumberPickerController(Activity context)
    {
        this.context = context;

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);

        radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        radioLeft = new RadioButton(context);
        // checkLeft and checkRight select the radios by these ids through RadioGroup.check.
        radioLeft.setId(View.generateViewId());
        radioRight = new RadioButton(context);
        radioRight.setId(View.generateViewId());
        radioGroup.addView(radioLeft);
        radioGroup.addView(radioRight);
        // Each radio reports only its own checking, once per change, whether the user taps it or
        // checkLeft/checkRight checks it.
        radioLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // The radio being unchecked also fires; only the one becoming checked calls its
                // hook.
                if (isChecked)
                {
                    onRadioLeftChecked(NumberPickerController.this);
                }
            }
        });
        radioRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                if (isChecked)
                {
                    onRadioRightChecked(NumberPickerController.this);
                }
            }
        });
        view.addView(radioGroup);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER_HORIZONTAL);
        // The formatters call back into formatLeftPicker and its siblings, so subclass overrides
        // decide what each wheel shows.
        npLeft = addPicker(wheels, new NumberPicker.Formatter()
        {
            @Override
            public String format(int value) { return formatLeftPicker(value); }
        });
        npCenter = addPicker(wheels, new NumberPicker.Formatter()
        {
            @Override
            public String format(int value) { return formatCenterPicker(value); }
        });
        npRight = addPicker(wheels, new NumberPicker.Formatter()
        {
            @Override
            public String format(int value) { return formatRightPicker(value); }
        });
        view.addView(wheels);
    }

    /**
     * Creates one wheel with its formatter and change listener and appends it to parent in
     * creation order, so left, center and right appear from left to right.
     */
    private NumberPicker addPicker(LinearLayout parent, NumberPicker.Formatter formatter)
    {
        NumberPicker picker = new FPNumberPicker(context);
        // Until a caller sets a range, each wheel runs from 0 to 99.
        picker.setMinValue(0);
        picker.setMaxValue(99);
        picker.setFormatter(formatter);
        // There is one listener per wheel, but each reads all three wheels, so the report is the
        // same whichever wheel moved.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                if (listener != null)
                {
                    listener.onValueChanged(npLeft.getValue(), npCenter.getValue(), npRight.getValue());
                }
            }
        });
        parent.addView(picker);
        return picker;
    }

    protected abstract void onRadioLeftChecked(NumberPickerController con);

    protected abstract void onRadioRightChecked(NumberPickerController con);

    /**
     * The default shows the plain number; a subclass can override it to show, for example, names
     * or padded digits.
     */
    protected String formatLeftPicker(int value)
    {
        return String.valueOf(value);
    }

    protected String formatCenterPicker(int value)
    {
        return String.valueOf(value);
    }

    protected String formatRightPicker(int value)
    {
        return String.valueOf(value);
    }

    /**
     * Both arguments are string resource ids.
     */
    public void setRadioText(int resLeft, int resRight)
    {
        radioLeft.setText(resLeft);
        radioRight.setText(resRight);
    }

    /**
     * The value is set last, so it is placed in the new range rather than the old 0 to 99 one.
     */
    private static void setRange(NumberPicker picker, int min, int max, int value)
    {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
    }

    public void setLeftRange(int min, int max, int value)
    {
        setRange(npLeft, min, max, value);
    }

    public void setCenterRange(int min, int max, int value)
    {
        setRange(npCenter, min, max, value);
    }

    public void setRightRange(int min, int max, int value)
    {
        setRange(npRight, min, max, value);
    }

    /**
     * Applies to all three wheels; a single wheel can be changed through its getter.
     */
    public void setWrapSelectorWheels(boolean wrap)
    {
        npLeft.setWrapSelectorWheel(wrap);
        npCenter.setWrapSelectorWheel(wrap);
        npRight.setWrapSelectorWheel(wrap);
    }

    /** Checks the left radio, which calls onRadioLeftChecked. */
    public void checkLeft()
    {
        radioGroup.check(radioLeft.getId());
    }

    /** Checks the right radio, which calls onRadioRightChecked. */
    public void checkRight()
    {
        radioGroup.check(radioRight.getId());
    }

    /**
     * Each argument is a View visibility constant such as View.GONE, so a subclass can show one,
     * two or three wheels.
     */
    public void setVisibility(int left, int center, int right)
    {
        npLeft.setVisibility(left);
        npCenter.setVisibility(center);
        npRight.setVisibility(right);
    }

    public NumberPicker getNpLeft()
    {
        // The wheels are handed out directly, so callers can change them beyond what the setters
        // cover.
        return npLeft;
    }

    public NumberPicker getNpCenter()
    {
        return npCenter;
    }

    public NumberPicker getNpRight()
    {
        return npRight;
    }

    public View getView()
    {
        return view;
    }

    public Context getContext()
    {
        // Returns the activity passed to the constructor.
        return context;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener)
    {
        // Replaces any previous listener; pass null to stop the reports.
        this.listener = listener;
    }
}
