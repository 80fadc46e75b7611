/*
 * Lets the user edit one smart alarm held in the user config's alarm manifest: its stop time, wake
 * window length, repeat days and enabled state. onCreateView reads the "alarmIndex" argument,
 * where a negative value -1-i means slot i should first be filled with defaults as a new alarm,
 * then binds the views. Dialogs, the toggle and the day checkboxes all change the same alarm
 * object in memory, and each change to the times calls updateAll to refresh the displayed text.
 * Nothing reaches the database until onPause writes the alarm back into its slot, stores the
 * config, schedules an upload and pops this screen off the back stack. Deleting clears the alarm's
 * fields, and like every other edit it is persisted only through onPause.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABSmartAlarm;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.activeband.ABUserConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One object handles the button clicks, the tab radio group and the toggle plus day checkboxes;
 * the two onCheckedChanged overloads are told apart by their parameter types.
 */
public class ScreenAlarmEdit extends ScreenBase implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * ScreenAlarms shows this screen under this back-stack name, and onPause pops it by the same
     * name.
     */
    public static final String STACK_TAG = "ALARM_EDIT";

    private View root;

    /**
     * Object taken from the manifest; every edit mutates it directly and onPause stores it back.
     */
    private ABSmartAlarm alarm;

    /**
     * Always a non-negative slot number once onCreateView has decoded the argument.
     */
    private int alarmIndex;

    ToggleButton tbEnabled;

    ViewGroup layoutTime, layoutWindow, layoutRepeat;

    RadioGroup picker;

    TextView tvStopTime, tvWindow, tvWindowMsg;

    /**
     * Seven boxes from Sunday to Saturday; the array position equals the bit position in the day
     * mask.
     */
    CheckBox[] days;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The remaining setup reads the database, so no view is built until the application
        // reports it is initialised.
        if (!ChronometerApplication.getApplication().initted()) {
            return null;
        }

        // Zero or more edits an existing slot, while a negative value asks for a new alarm in a
        // free slot.
        alarmIndex = getArguments().getInt("alarmIndex");

        ABSmartAlarmManifest manifest = ABDatabase.database().userConfig()
                .alarms();
        if (alarmIndex >= 0) {
            alarm = manifest.getAlarm(alarmIndex);
        } else {
            // Inverts the -1 - i encoding used by ScreenAlarms: -1 becomes slot 0 and -3 becomes
            // slot 2.
            alarmIndex = -1 - alarmIndex;
            alarm = manifest.getAlarm(alarmIndex);
            alarm.setUserData(new byte[1]); // just a non null value
            // 0x7f sets bits 0 to 6, so the new alarm repeats on all seven days.
            alarm.setDayMask(0x7f);
            // 420 and 450 minutes past midnight are 07:00 and 07:30, giving a 30-minute window
            // that ends at 07:30.
            alarm.setMinutesPastMidnightStartAndStopTime(420, 450);
            alarm.setEnabled(true);
            // Marking the slot in use is what makes ScreenAlarms list it and stop offering it as
            // free.
            alarm.setInUse(true);
        }

        root = inflater.inflate(R.layout.screen_alarm_edit, container, false);
        root.findViewById(R.id.button_change_alarm_time).setOnClickListener(
                this);
        root.findViewById(R.id.button_change_window).setOnClickListener(this);
        root.findViewById(R.id.button_delete_alarm).setOnClickListener(this);

        tbEnabled = (ToggleButton) root
                .findViewById(R.id.toggle_button_alarm_enabled);
        // The state is set before the listener is attached, so loading the alarm does not call
        // back into setEnabled.
        tbEnabled.setChecked(alarm.enabled());
        tbEnabled.setOnCheckedChangeListener(this);

        layoutTime = (ViewGroup) root
                .findViewById(R.id.alarm_set_time_container);
        layoutWindow = (ViewGroup) root
                .findViewById(R.id.alarm_set_window_container);
        layoutRepeat = (ViewGroup) root
                .findViewById(R.id.alarm_set_repeat_container);

        tvStopTime = (TextView) root.findViewById(R.id.alarm_stop_time);
        tvWindow = (TextView) root.findViewById(R.id.alarm_window_time);
        tvWindowMsg = (TextView) root.findViewById(R.id.alarm_window_message);

        days = new CheckBox[] {
                (CheckBox) root.findViewById(R.id.checkbox_sun),
                (CheckBox) root.findViewById(R.id.checkbox_mon),
                (CheckBox) root.findViewById(R.id.checkbox_tue),
                (CheckBox) root.findViewById(R.id.checkbox_wed),
                (CheckBox) root.findViewById(R.id.checkbox_thu),
                (CheckBox) root.findViewById(R.id.checkbox_fri),
                (CheckBox) root.findViewById(R.id.checkbox_sat) };

        updateAll();

        int offset = 0;
        for (CheckBox d : days) {
            // Bit offset n belongs to days[n]; for a mask of 0x41 only Sunday (bit 0) and Saturday
            // (bit 6) are checked, and listeners are added after setChecked so loading the mask
            // writes nothing back.
            if ((alarm.dayMask() & 1 << offset) != 0) {
                d.setChecked(true);
            } else {
                d.setChecked(false);
            }
            d.setOnCheckedChangeListener(this);

            offset++;
        }

        picker = (RadioGroup) root.findViewById(R.id.picker);
        // RadioGroup.check does nothing when the id is already checked, so clearing first makes
        // the later check of alarm_time fire onCheckedChanged and set the visibility of the three
        // containers.
        picker.check(-1);
        picker.setOnCheckedChangeListener(this);
        picker.check(R.id.alarm_time);

        return root;
    }

    /**
     * Rebuilds the stop time, window length and window message from the alarm after any change to
     * its times.
     */
    private void updateAll() {
        Util.setTimeFieldFormatted(getLatchedActivity(), tvStopTime,
                alarm.stopTimeMinsPastMidnight());

        int mins = (alarm.stopTimeMinsPastMidnight() - alarm
                .startTimeMinsPastMidnight());
        // A window that crosses midnight wraps by one day: start 1430 (23:50) and stop 20 (00:20)
        // give -1410 + 1440 = 30.
        if (mins < 0) {
            mins += 1440;
        }
        tvWindow.setText(String.format("%02d", mins));

        SimpleDateFormat fmt = Util.getBestTimeFormat(getLatchedActivity());

        // The Calendar keeps today's date; only hour and minute are replaced, since just the time
        // is formatted.
        Calendar cal = Calendar.getInstance();
        int min = alarm.stopTimeMinsPastMidnight();
        // Splits minutes past midnight into hour and minute: 450 gives hour 7 and minute 30.
        int hour = min / 60;
        min -= hour * 60;
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        String stopTime = fmt.format(cal.getTime()).toLowerCase();

        // Equal start and stop mean no window, so the message names only the stop time.
        if ((alarm.stopTimeMinsPastMidnight() - alarm
                .startTimeMinsPastMidnight()) == 0) {
            tvWindowMsg.setText(getResources().getString(
                    R.string.alarm_edit_no_window, stopTime));
        } else {
            min = alarm.startTimeMinsPastMidnight();
            hour = min / 60;
            min -= hour * 60;
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            String startTime = fmt.format(cal.getTime()).toLowerCase();

            tvWindowMsg.setText(getResources().getString(
                    R.string.alarm_edit_window_range, startTime, stopTime));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        ABSmartAlarmManifest manifest = config.alarms();
        // Writes the edited alarm into its slot and stores the whole manifest back through the
        // config and database.
        manifest.setAlarm(alarmIndex, alarm);
        config.setAlarms(manifest);
        db.setUserConfig(config);
        ServerSync.getInstance().triggerUploadDelayed();

        // 1 = POP_BACK_STACK_INCLUSIVE
        getFragmentManager().popBackStack(STACK_TAG, 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_change_alarm_time) {
            Activity activity = getLatchedActivity();

            final TimePicker tm = new TimePicker(activity);
            tm.setIs24HourView(Util.is24HourFormat(activity));
            int min = alarm.stopTimeMinsPastMidnight();
            int hour = min / 60;
            min -= hour * 60;
            tm.setCurrentHour(hour);
            tm.setCurrentMinute(min);

            newDialogBuilder().setTitle(R.string.alarm_popup_set_time_title)
                    .setView(tm)
                    .setNegativeButton(R.string.general_button_cancel, null)
                    .setPositiveButton(R.string.general_button_done,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The new time moves the end of the alarm and keeps the window
                                    // length: with a 30-minute window and a new end of 00:10 (10),
                                    // start is -20 + 1440 = 1420 (23:40).
                                    int window = (alarm
                                            .stopTimeMinsPastMidnight() - alarm
                                            .startTimeMinsPastMidnight());
                                    if (window < 0) {
                                        window += 1440;
                                    }
                                    int endMins = tm.getCurrentHour() * 60
                                            + tm.getCurrentMinute();
                                    int startMins = endMins - window;
                                    if (startMins < 0) {
                                        startMins += 1440;
                                    }
                                    alarm.setMinutesPastMidnightStartAndStopTime(
                                            startMins, endMins);
                                    updateAll();
                                }
                            }).show();
        } else if (v.getId() == R.id.button_change_window) {
            int window = alarm.stopTimeMinsPastMidnight()
                    - alarm.startTimeMinsPastMidnight();
            if (window < 0) {
                window += 1440;
            }

            // The picker position is the window in tens of minutes, so a 30-minute window opens at
            // position 3; on Done the chosen position times ten becomes the new window.
            final NumberPicker np = newNumberPicker(
                    R.array.alarm_window_number_picker_values, window / 10);

            newDialogBuilder().setTitle(R.string.alarm_popup_set_window_title)
                    .setView(np)
                    .setNegativeButton(R.string.general_button_cancel, null)
                    .setPositiveButton(R.string.general_button_done,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    int window = np.getValue() * 10;
                                    int stopTime = alarm
                                            .stopTimeMinsPastMidnight();
                                    // Here the stop time stays fixed and only the start moves:
                                    // stop 20 with window 30 gives start 1430.
                                    int startTime = stopTime - window;
                                    if (startTime < 0) {
                                        startTime += 1440;
                                    }
                                    alarm.setMinutesPastMidnightStartAndStopTime(startTime, stopTime);
                                    updateAll();
                                }
                            }).show();
        } else if (v.getId() == R.id.button_delete_alarm) {
            newDialogBuilder()
                    .setTitle(R.string.alarm_popup_delete_title)
                    .setMessage(R.string.alarm_popup_delete_message)
                    .setNegativeButton(R.string.general_button_no, null)
                    .setPositiveButton(R.string.general_button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Clearing the mask, enabled and in-use flags frees the slot
                                    // so the add row in ScreenAlarms can pick it again.
                                    alarm.setDayMask(0);
                                    alarm.setEnabled(false);
                                    alarm.setInUse(false);
                                    alarm.setUserData(null);
                                    finish();
                                }
                            }).show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.alarm_time) {
            layoutTime.setVisibility(View.VISIBLE);
            layoutWindow.setVisibility(View.GONE);
            layoutRepeat.setVisibility(View.GONE);
        } else if (checkedId == R.id.alarm_window) {
            layoutTime.setVisibility(View.GONE);
            layoutWindow.setVisibility(View.VISIBLE);
            layoutRepeat.setVisibility(View.GONE);
        } else if (checkedId == R.id.alarm_repeat) {
            layoutTime.setVisibility(View.GONE);
            layoutWindow.setVisibility(View.GONE);
            layoutRepeat.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();
        if (id == R.id.toggle_button_alarm_enabled) {
            alarm.setEnabled(isChecked);
        } else {
            // An unmatched id keeps mask 0, which leaves the day mask unchanged.
            int mask = 0;
            if (id == R.id.checkbox_sun) {
                mask = 1 << 0;
            } else if (id == R.id.checkbox_mon) {
                mask = 1 << 1;
            } else if (id == R.id.checkbox_tue) {
                mask = 1 << 2;
            } else if (id == R.id.checkbox_wed) {
                mask = 1 << 3;
            } else if (id == R.id.checkbox_thu) {
                mask = 1 << 4;
            } else if (id == R.id.checkbox_fri) {
                mask = 1 << 5;
            } else if (id == R.id.checkbox_sat) {
                mask = 1 << 6;
            }

            // Turning Monday off in 0x7f gives 0x7f & ~0x02 = 0x7d; turning it back on ORs bit 1
            // in again.
            int day = alarm.dayMask();
            if (isChecked) {
                day |= mask;
            } else {
                day &= ~mask;
            }

            alarm.setDayMask(day);
            if (day == 0) {
                // Unchecking the last day turns the toggle off, and that change calls this method
                // again with the toggle's id, so setEnabled(false) follows.
                tbEnabled.setChecked(false);
            }

        }

    }

}
