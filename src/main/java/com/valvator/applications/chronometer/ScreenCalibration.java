/*
 * Lets the user correct the distance of one stored workout recording, found by the "dbid" long in
 * the fragment arguments, and mark it in the database for calibration. onStart loads the recording
 * and seeds calibratedDistance, and updateAll shows that value in km or miles according to the
 * global distance setting. The actual-distance button opens a picker dialog whose whole and
 * hundredths wheels write straight back into calibratedDistance, while its unit radio buttons
 * switch the global metric setting. Saving stores the distance in whole meters and closes the
 * screen, first showing a sync notice when no wireless device is connected.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABWorkoutRecording;

public class ScreenCalibration extends ScreenBase implements View.OnClickListener {

    private ABWorkoutRecording recording;
    /**
     * Always in meters, whatever units are shown; display and picker convert on the fly.
     */
    private float calibratedDistance;

    private TextView tvActualDistance;
    private TextView tvActualDistanceUnits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.screen_calibrate, container, false);

        root.findViewById(R.id.button_cancel_calibration).setOnClickListener(this);
        root.findViewById(R.id.button_save_calibration).setOnClickListener(this);
        root.findViewById(R.id.actual_distance_button).setOnClickListener(this);

        tvActualDistance = (TextView) root.findViewById(R.id.actual_distance_value);
        tvActualDistanceUnits = (TextView) root.findViewById(R.id.actual_distance_value_units);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returns before touching the database when the application isn't initialised, leaving
        // recording and the display unset.
        if (getApp().initted() == false) {
            return;
        }
        // The recording id comes only from the arguments bundle, so this screen must be shown with
        // one holding "dbid".
        long dbid = getArguments().getLong("dbid");
        recording = (ABWorkoutRecording) ABDatabase.database().recordingRecForId(dbid);

        calibratedDistance = (float) recording.distanceMeters();
        // A nonzero stored calibration replaces the recorded distance, with its sign dropped by
        // Math.abs.
        if (recording.calibratedDistMeters() != 0) {
            calibratedDistance = Math.abs(recording.calibratedDistMeters());
        }

        updateAll();
    }

    private void updateAll() {
        if (Settings.isMetricDistance()) {
            // Meters to km with two decimals: 5234 m shows "5.23".
            tvActualDistance.setText(String.format("%.2f",calibratedDistance/(float)1000));
        } else {
            tvActualDistance.setText(String.format("%.2f", Convert.METERS_TO_MILES*calibratedDistance));
        }
        tvActualDistanceUnits.setText(Utils.getDistanceUnitsStringAbbrev(getLatchedActivity()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cancel_calibration) {
            this.finish();
        } else if (v.getId() == R.id.button_save_calibration) {
            // The cast truncates to whole meters, so 5234.9 is saved as 5234; a non-OK result is
            // only logged and the screen still closes.
            ABDefs.ABResult result = ABDatabase.database().markForCalibrationRecordingWithId(recording.dbid(), (int)calibratedDistance);
            if (result != ABDefs.ABResult.OK) {
                Log.e("Calibration", "Error " + result + " calibrating");
            }

            // With a connected device the screen closes at once; otherwise it closes from the
            // dialog's button after the sync notice.
            if (isAnyDeviceConnected()) {
                this.finish();
            } else {
                newDialogBuilder()
                        .setTitle(R.string.popup_title_calibrate)
                        .setMessage(R.string.popup_message_calibration_needs_sync)
                        .setNegativeButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        } else if (v.getId() == R.id.actual_distance_button) {
            NumberPickerController np = new NumberPickerController(getLatchedActivity()) {
                @Override
                protected String formatRightPicker(int newVal) {
                    return String.format(".%02d", newVal);
                }

                @Override
                protected void onRadioLeftChecked(NumberPickerController con) {
                    // Splits the distance across the two wheels: 5234 m is 5.234 km, giving left 5
                    // and right round(23.4) = 23. Setting the unit here also changes how
                    // onValueChanged reads the wheels.
                    float kms = calibratedDistance/1000f;
                    float fraction = kms - (int)kms;

                    con.getNpLeft().setValue((int)kms);
                    con.getNpRight().setValue(Math.round(100*fraction));

                    Settings.setMetricDistance(true);

                    updateAll();
                }

                @Override
                protected void onRadioRightChecked(NumberPickerController con) {
                    float mi = Convert.METERS_TO_MILES*calibratedDistance;
                    float fraction = mi - (int)mi;

                    con.getNpLeft().setValue((int)mi);
                    con.getNpRight().setValue(Math.round(100*fraction));

                    Settings.setMetricDistance(false);

                    updateAll();
                }
            };
            np.getNpCenter().setVisibility(View.GONE);
            if (Settings.isMetricDistance()) {
                np.checkLeft();
            } else {
                np.checkRight();
            }

            np.setRadioText(R.string.activity_distance_units_km, R.string.activity_distance_units_mi);
            np.setOnValueChangedListener(new NumberPickerController.OnValueChangedListener() {
                @Override public void onValueChanged(int left, int center, int right) {
                    // The wheels are read as whole units plus hundredths in the current units:
                    // left 5 and right 23 in metric give 5.23 × 1000 = 5230 m, so precision finer
                    // than one hundredth is lost once a wheel moves.
                    float distance = left + 0.01f*right;
                    if (Settings.isMetricDistance()) {
                        distance *= 1000f;
                    } else {
                        distance *= Convert.MILES_TO_METERS;
                    }
                    calibratedDistance = distance;
                    updateAll();
                    Log.i("Calibration", "new calibrated distance = " + calibratedDistance);
                }
            });

            float distanceAmountDisplayed;
            if (Settings.isMetricDistance()) {
                distanceAmountDisplayed = calibratedDistance/1000f;
            } else {
                distanceAmountDisplayed = Convert.METERS_TO_MILES*calibratedDistance;
            }

            float decimals = distanceAmountDisplayed - (int) distanceAmountDisplayed;

            // The left wheel spans half to double the whole part: 5.23 gives 2 to 10 with 5
            // selected. A whole part of 0 makes both ends 0, so the maximum is raised to 1 to
            // leave a range of two values.
            int minRange = (int)distanceAmountDisplayed/2, maxRange = ((int)distanceAmountDisplayed)*2;
            if (minRange == maxRange) maxRange++;
            np.setLeftRange(minRange, maxRange, (int)distanceAmountDisplayed);
            np.setRightRange(0, 99, Math.round(100*decimals));

            // Picker changes are applied live through the listener, so the OK button needs no
            // handler and just closes the dialog.
            newDialogBuilder()
                .setTitle(R.string.popup_title_calibrate)
                .setView(np.getView())
                .setPositiveButton(R.string.general_ok, null)
                .show();
        }

    }
}
