/*
 * Keeps one Calendar as the single value behind the compound widget: the date and time pickers
 * write into it and report it to an optional listener, while setTime writes it and pushes it back
 * into the pickers through refresh. The radio group only switches which of the two pickers is
 * visible. Every constructor inflates the layout and calls init, which loads the current time, so
 * the pickers are wired before the first event.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A widget that enables the user to select both a calendar day and a time.
 * Combines a RadioGroup+DatePicker+Timepicker into a single compound widget.
 */
public class DateTimePicker extends RelativeLayout implements RadioGroup.OnCheckedChangeListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener
{
    /**
     * Starts at the moment of construction; getCalendar and the listener receive this same
     * instance, not a copy.
     */
    private final Calendar calendar = Calendar.getInstance();
    private RadioGroup radioGroupDateTimeChoice;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private OnDateTimeChangedListener listener = null;

    public DateTimePicker(Context context)
    {
        super(context);
        init(context);
    }

    public DateTimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        inflate(context, R.layout.date_time_picker, this);

        radioGroupDateTimeChoice = (RadioGroup) findViewById(R.id.radioGroupDateTimeChoice);
        // Only the radio group's listener is set here; the date and time listeners are attached by
        // refresh.
        radioGroupDateTimeChoice.setOnCheckedChangeListener(this);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        // Fills both pickers from the calendar and registers this widget as their listener.
        setTime(calendar.getTime());
    }

    /* 
        Shows only the picker that matches the selected radio button.
    */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if (checkedId == R.id.radioButtonDateTimeSetDate)
        {
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
        }
        else if (checkedId == R.id.radioButtonDateTimeSetTime)
        {
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
        }
    }

    // On selection of the date
    @Override
    public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // Only year, month and day change; hour and minute stay as they were.
        calendar.set(year, monthOfYear, dayOfMonth);

        if (listener != null)
            listener.onDateTimeChanged(this, calendar);
    }

    // On selection of the time
    @Override
    public final void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
        // Seconds and milliseconds are left as they were.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        if (listener != null)
            listener.onDateTimeChanged(this, calendar);
    }

    // Getter/setter for on date time changed listener.
    public final OnDateTimeChangedListener getOnDateTimeChangedListener()
    {
        return this.listener;
    }

    // Getter/setter for on date time changed listener.
    public final void setOnDateTimeChangedListener(OnDateTimeChangedListener listener)
    {
        this.listener = listener;
    }

    // Getter for current calendar.
    public final Calendar getCalendar()
    {
        // Changes made through the returned calendar do not show in the pickers until refresh is
        // called.
        return calendar;
    }

    // Getter/setter for current time.
    public final Date getTime()
    {
        return calendar.getTime();
    }

    public final void setTime(Date date)
    {
        calendar.setTime(date);
        refresh();
    }

    /**
     * Refreshes user interface with current calendar / time.
     */
    public final void refresh()
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // datePicker.init both sets the date and attaches this widget as its change listener.
        datePicker.init(year, month, day, this);

        // The listener is detached while hour and minute are set, so these programmatic changes do
        // not reach onTimeChanged and the external listener; it is reattached afterwards.
        timePicker.setOnTimeChangedListener(null);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);
    }

    /**
     * Receives the widget and its live calendar after each date or time change from the pickers.
     */
    public interface OnDateTimeChangedListener
    {
        public void onDateTimeChanged(DateTimePicker picker, Calendar calendar);
    }
}
