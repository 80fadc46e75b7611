/*
 * Time picker dialog that rewrites the system minute wheel after the dialog is built, so that it
 * shows only multiples of the step. When OK is pressed, it reports the wheel position scaled back
 * to minutes.
 */
package com.valvator.applications.chronometer;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * Time picker dialog whose minute wheel moves in steps of a given number of minutes; the listener
 * gets the chosen wheel position times the step as its minute.
 */
public class IntervalTimePickerDialog extends TimePickerDialog
{
    private final OnTimeSetListener listener;
    private final int interval;
    private final int initialMinute;
    private TimePicker timePicker;

    public IntervalTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int interval)
    {
        // The holo dialog theme shows the time picker as wheels, which the minute step needs.
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null, hourOfDay,
                minute, DateFormat.is24HourFormat(context));
        // The superclass got a null listener, so its own callback reports nothing; only onClick
        // calls this listener, with the minute already scaled.
        this.listener = listener;
        this.interval = interval;
        this.initialMinute = minute;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Resources system = Resources.getSystem();
        // The picker and its minute wheel are found through the platform's own view ids, so they
        // exist only after super.onCreate has built the layout.
        timePicker = (TimePicker) findViewById(system.getIdentifier("timePicker", "id", "android"));
        NumberPicker minutes = (NumberPicker) timePicker.findViewById(system.getIdentifier("minute", "id", "android"));

        // interval must be positive. With 15, steps is 4 and the wheel shows 00, 15, 30, 45 at
        // positions 0 to 3.
        int steps = 60 / interval;
        String[] values = new String[steps];
        for (int i = 0; i < steps; i++)
        {
            values[i] = String.format("%02d", i * interval);
        }
        minutes.setMinValue(0);
        minutes.setMaxValue(steps - 1);
        minutes.setDisplayedValues(values);
        // The start minute is rounded down to a step: minute 40 with interval 15 gives position 2,
        // shown as 30.
        minutes.setValue(initialMinute / interval);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        super.onClick(dialog, which);
        if (which == BUTTON_POSITIVE && listener != null)
        {
            timePicker.clearFocus();
            // The minute wheel's value is its position, so position 3 with interval 15 is reported
            // as minute 45.
            listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * interval);
        }
    }
}
