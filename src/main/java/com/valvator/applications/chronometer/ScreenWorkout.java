/*
 * Displays one recorded workout at a time from a list of database ids given in the arguments. It
 * shows a progress ring against the step goal, start and end times, totals, a title line and a
 * per-slot step bar chart. onStart resolves the ids to records and sets currentWorkout. onResume
 * refreshes the current record and calls updateAll, which fills every view and then rebuilds the
 * chart through updateBarGraph. Arrow taps cycle through the list. Sync events and new-data
 * callbacks re-run updateAll on the UI thread, and the edit button opens calibration when the
 * record qualifies.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWorkoutRecording;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.XLabels;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScreenWorkout extends ScreenSharable implements ABBandEventListener, View.OnClickListener {
    private View root;
    public final int MIN_CALIBRATE_DISTANCE_METERS = 200;
    /**
     * Index into workouts of the record on display. It starts as a position in the "dbids"
     * argument and onStart turns it into a position in workouts.
     */
    int currentWorkout;
    ABWorkoutRecording[] workouts;
    /**
     * Set by a finished sync so that the next updateAll animates the ring instead of jumping to
     * the value; updateAll then clears it.
     */
    private boolean justSynced;
    private View arrowLeft;
    private View arrowRight;
    private TextView dayLabel;
    private int[] fadeColors;
    private int[] barColors;
    private BarChart barGraphWorkout;
    /**
     * Lets background callbacks post updateAll to the UI thread through runOnUiThread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override public void run() {
                updateAll();
        }
    };
    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * This default is replaced in onResume with a pattern that follows the device's 12- or 24-hour
     * setting.
     */
    private DateTimeFormatter tf = DateTimeFormat.forStyle("-S"); //Time format only, with no day or date

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        currentWorkout = args.getInt("index", 0);

        root = inflater.inflate(R.layout.screen_workout, container, false);

        // The theme attribute holds the id of a color array resource, so the id is read first and
        // the array is parsed from it.
        final TypedArray ta = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.graph_bar_sleep_fade}); //Look up the resource id, once we have it, look up the color
        final int fadeColorArrayResourceId = ta.getResourceId(0, 0);
        fadeColors = Util.parseColorsFromResource(fadeColorArrayResourceId, getLatchedActivity());
        ta.recycle();
        barColors = Util.parseColorsFromResource(R.array.graph_line_steps_fill_colors, getLatchedActivity());

        barGraphWorkout = (BarChart) root.findViewById(R.id.barGraphSteps);
        configureBarGraph(barGraphWorkout);
        arrowLeft = root.findViewById(R.id.button_arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.button_arrow_right);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.text_day);
        final View edit = root.findViewById(R.id.edit);
        edit.setOnClickListener(this);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Bundle args = getArguments();
        final long[] dbids = args.getLongArray("dbids");
        // Records are loaded once per start. A dbid the database cannot resolve is skipped.
        final ArrayList<ABWorkoutRecording> found = new ArrayList<ABWorkoutRecording>();
        int index = 0;
        for(int i = 0; i<dbids.length; i++){
            final ABWorkoutRecording loaded = (ABWorkoutRecording) ABDatabase.database().recordingRecForId(dbids[i]);
            if(loaded == null) continue;
            // Keeps the found-list position of the last loaded record at or before the requested
            // one. With dbids [a,b,c], currentWorkout 2 and b missing, index ends as 1, pointing
            // at c. If the requested id itself is missing, the previous loaded record is chosen,
            // or 0 if there is none.
            if(i <= currentWorkout) index = found.size();
            found.add(loaded);
        }
        workouts = found.toArray(new ABWorkoutRecording[found.size()]);
        currentWorkout = index;
        // "index" counts positions in "dbids", so the list is written back without the skipped ids.
        final long[] kept = new long[workouts.length];
        for(int i = 0; i<kept.length; i++) kept[i] = workouts[i].dbid();
        args.putLongArray("dbids", kept);
    }

    @Override public void onResume() {
        super.onResume();
        // With no loadable records there is nothing to show, so the screen closes before any array
        // access.
        if(workouts.length == 0) { finish(); return; }
        // "Hm" asks for 24-hour hours and minutes, "hma" for 12-hour with AM/PM;
        // getBestDateTimePattern orders them for the current locale.
        final String s = Util.is24HourFormat(getLatchedActivity()) ? "Hm" : "hma";
        final String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), s);
        tf = DateTimeFormat.forPattern(pattern);
        CentralListener.addBandEventListener(this);
        // Re-reads the current record so that edits, such as a calibration done on another screen,
        // show up. The old object is kept if the lookup fails.
        final ABWorkoutRecording fresh = (ABWorkoutRecording) ABDatabase.database().recordingRecForId(workouts[currentWorkout].dbid());
        if(fresh != null) workouts[currentWorkout] = fresh;
        updateAll();
        setTitle(getResources().getString(R.string.workout_screen_title));
    }

    @Override public void onPause() {
        super.onPause();
        CentralListener.removeBandEventListener(this);
    }

    private void configureBarGraph(BarChart barGraphWorkout) {
        TypedValue typedValue = new TypedValue();
        getLatchedActivity().getTheme().resolveAttribute(R.attr.text_primary, typedValue, true);
        final int textColor = typedValue.data;

        barGraphWorkout.setDescription("");                                 //No Text at really tiny chart
        barGraphWorkout.setDrawYValues(false);
        barGraphWorkout.setTouchEnabled(false);                             //Do not respond to touch events
        barGraphWorkout.setDragEnabled(false);                              //Do not respond to drag events
        barGraphWorkout.setScaleEnabled(false);                             //Do not scale
        barGraphWorkout.setDoubleTapToZoomEnabled(false);
        barGraphWorkout.setDrawLegend(false);
        barGraphWorkout.setDrawVerticalGrid(false);
        barGraphWorkout.setDrawHorizontalGrid(false);
        barGraphWorkout.setDrawGridBackground(false);
        barGraphWorkout.setBorderPositions(new BarLineChartBase.BorderPosition[]{BarLineChartBase.BorderPosition.BOTTOM});
        Paint p = barGraphWorkout.getPaint(12); //Border paint
        p.setStrokeWidth(10);
        p.setPathEffect(new DashPathEffect(new float[] {10, 10}, 0));
        barGraphWorkout.setBorderColor(0xFF808080);
        // This starting range is used until updateBarGraph sees a nonzero step value and replaces
        // it.
        barGraphWorkout.setYRange(-0.06f, 2.0f, false);
        barGraphWorkout.setDrawXLabels(false);
        barGraphWorkout.setDrawYLabels(false);
        barGraphWorkout.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
        barGraphWorkout.getXLabels().setTextColor(textColor);
        barGraphWorkout.setDrawBarShadow(false);
        barGraphWorkout.setDrawFade(true);
        barGraphWorkout.setFadeColors(fadeColors);

    }

    private void updateAll() {
        final ABDatabase abdb = ABDatabase.database();
        final ABUserConfig userRec = abdb.userConfig();
        // The step percentage and the ring both measure against this goal's completed threshold.
        final ABGoal goalRec = userRec.goal();

        final int goalSteps = goalRec.completedThreshold();
        final ABWorkoutRecording rec = workouts[currentWorkout];
        final int daySteps = rec.steps();
        final int dayCalories = (int) rec.kiloCalories();
        int dayDistanceM = (int) rec.distanceMeters();
		// A nonzero calibrated distance takes precedence over the measured one.
		if(rec.calibratedDistMeters() != 0) dayDistanceM = rec.calibratedDistMeters();

        float floatSteps = (float) daySteps / goalSteps;
        // Integer division truncates, so 4,567 steps against a 10,000 goal gives 45 percent, while
        // floatSteps is 0.4567 for the ring.
        final int percentSteps = 100 * daySteps / goalSteps;

        ProgressRing pr = (ProgressRing) root.findViewById(R.id.progress_ring_steps);
        if(justSynced){
            pr.animateProgress(floatSteps);
            justSynced = false;
        }else {
            pr.setProgress(floatSteps);
        }
        TextView xLabelStart = (TextView) root.findViewById(R.id.text_workout_start_time);
        TextView xLabelEnd = (TextView) root.findViewById(R.id.text_workout_end_time);
        // Band time zones are offsets in seconds, scaled to milliseconds for Joda. The start and
        // end each use their own offset, so a workout that spans a zone change prints both
        // correctly.
        final DateTimeFormatter tfStart = tf.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZone() * 1000));
        final DateTimeFormatter tfEnd = tf.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZoneEnd() * 1000));
        final long offset = Util.hostGmtOffsetMillis() / 1000;
        // The offset labels are added only when either band offset differs from the phone's
        // current offset, in seconds.
        if(rec.bandTimeZone() == offset && rec.bandTimeZoneEnd() == offset) {
            xLabelStart.setText(tfStart.print(1000L * rec.startDateGMT()));
            xLabelEnd.setText(tfEnd.print(1000L * rec.endDateGMT()));
        }else{
            xLabelStart.setText(String.format("%s\n(%s)", tfStart.print(1000L * rec.startDateGMT()), Util.formatOffset(rec.bandTimeZone())));
            xLabelEnd.setText(String.format("%s\n(%s)", tfEnd.print(1000L * rec.endDateGMT()), Util.formatOffset(rec.bandTimeZoneEnd())));
        }
        TextView tv = (TextView) root.findViewById(R.id.progress_ring_text);
        tv.setText(getString(R.string.general_percent_format,percentSteps));
        tv = (TextView) root.findViewById(R.id.value_steps);
        tv.setText(String.format("%,d", daySteps));
        tv = (TextView) root.findViewById(R.id.value_distance);
        // For example, 3,250 m shows as "3.25" in kilometres, or as the miles value from Convert
        // otherwise.
        final float distance = Settings.isMetricDistance() ? (dayDistanceM / 1000.0f) : (dayDistanceM * Convert.METERS_TO_MILES);      //Converts distance to miles
        tv.setText(String.format("%.2f", distance));
        tv = (TextView) root.findViewById(R.id.value_distance2);
        tv.setText(Settings.isMetricDistance() ? R.string.activity_distance_units_km : R.string.activity_distance_units_mi);
        tv = (TextView) root.findViewById(R.id.value_calories);
        tv.setText(String.format("%,d", dayCalories));
        tv = (TextView) root.findViewById(R.id.value_duration);
        tv.setText(Util.formatDurationSecondsAsHoursColonMinutes(rec.durationSecs()));
        tv = (TextView) root.findViewById(R.id.value_active_time);
        tv.setText(Util.formatDurationSecondsAsHoursColonMinutes(rec.activeTimeSecs()));
        tv = (TextView) root.findViewById(R.id.value_rest_time);
        // Rest time is whatever part of the total duration was not active.
        tv.setText(Util.formatDurationSecondsAsHoursColonMinutes(rec.durationSecs() - rec.activeTimeSecs()));

        if(isShareEnabled()) {
            final Date workout = new Date(1000L*workouts[currentWorkout].startDateGMT());
            final int daysBetween = Utils.daysBetween(workout, new Date());
            final String arr[] = getResources().getStringArray(R.array.workout_graph_titles);
            // Days since the workout pick a title template, clamped to the array. Today gives
            // entry 0, and anything older than the array allows uses the last entry.
            final int num = Utils.clamp(daysBetween, 0, arr.length-1);
            final String mmdd = new SimpleDateFormat("MMMM d", getLocale()).format(workout).toLowerCase(getLocale());
            final String hhmm = Util.getBestTimeFormat(getLatchedActivity()).format(workout).toLowerCase(getLocale());
            final String title = String.format(arr[num], mmdd, hhmm);

            dayLabel.setText(title);
        }else{
            final String day = getColloquialDateShort(new Date(1000L*rec.startDateGMT()));
            final String time = tfStart.print(1000L*rec.startDateGMT());
            dayLabel.setText(getString(R.string.sleep_graph_sleep_format, day, time));
        }

        // The arrows are hidden when there is only one workout, since cycling would always land on
        // the same record.
        if(workouts.length == 1){
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        }

        updateBarGraph(rec, barGraphWorkout);

    }

    private void updateBarGraph(final ABWorkoutRecording rec, final BarChart barGraphWorkout) {
        // Splits the workout into about 24 slots of at least 30 seconds each. For a 3,600 s
        // workout that is 150 s per slot; 600 s gives 25, which is raised to 30.
        int resolutionSecs = rec.durationSecs() / 24;
        if(resolutionSecs < 30) resolutionSecs = 30;

        final ABActivitySlotSummary slotSummary = rec.activitySlotSummaryUsingSecondsPerSlot(resolutionSecs);
        final ABActivitySlot[] slots = slotSummary.activitySlotArray();
        int count = slots.length;

        barGraphWorkout.clear();

        int maxValue = 0;
        final ArrayList<BarEntry> values = new ArrayList<BarEntry>();
        final ArrayList<String> labels = new ArrayList<String>();
        for(int i = 0; i<count; i++){
            final int value = slots[i].steps();
            values.add(new BarEntry(value, i));

            // Labels are the time elapsed since the workout start as minutes:seconds; 150 s
            // becomes "2:30".
            int secs = slots[i].timeGMTSecs() - rec.startDateGMT();
            int mins = secs/60;
            secs -= mins*60;
            labels.add(String.format("%d:%02d", mins, secs));

            if(value > maxValue) maxValue = value;
        }
        // Short workouts are padded with zero bars. Each padding label is resolutionSecs times the
        // incremented count, so with 150 s slots and 10 real slots the bar at index 10 is labelled
        // "27:30".
        while(count < 24){ //Make sure there are always at least 24 values
            values.add(new BarEntry(0, count));

            int secs = resolutionSecs*(++count);
            int mins = secs/60;
            secs -= mins*60;
            labels.add(String.format("%d:%02d", mins, secs));
        }
        BarDataSet dataSet = new BarDataSet(values, null);
        dataSet.setUseGradient(true);
        dataSet.setColors(barColors);
        final ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(dataSet);
        final BarData data = new BarData(labels, dataSets);
        barGraphWorkout.setData(data);
        // Scales the axis to 103 percent of the tallest bar, with a 3 percent margin below zero.
        // If every slot is zero, the range set in configureBarGraph stays.
        if(maxValue != 0) barGraphWorkout.setYRange(-0.03f * maxValue, 1.03f * maxValue, false);
    }

    @Override public void bandEvent(ABBandEvent event) {
        final Activity latchedActivity = getLatchedActivity();
        switch(event.event){
            // Both a successful and a failed sync end trigger a refresh, since the database may
            // have changed either way.
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                // updateAll touches views, so it is posted to the UI thread. The null check covers
                // events that arrive while no activity is attached.
                if(latchedActivity != null) latchedActivity.runOnUiThread(updateAllRunnable);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int clickedId = v.getId();
        if(clickedId == R.id.button_arrow_left) {
            // Adding the length before the modulo keeps the index non-negative: with 3 workouts,
            // going left from 0 gives (0-1+3)%3 = 2.
            currentWorkout = (currentWorkout - 1 + workouts.length) % workouts.length;
            updateAll();
        }else if(clickedId == R.id.button_arrow_right) {
            currentWorkout = (currentWorkout+1)%workouts.length;
            updateAll();
        }else if(clickedId == R.id.edit){
            final ABWorkoutRecording rec = workouts[currentWorkout];
            // The checks run in order: a recording still in progress, then one that is not steady
            // enough, then one under 200 m. Only a record that passes all three opens calibration.
            if(rec.inProgress()){
                newDialogBuilder()
                        .setTitle(R.string.popup_title_calibrate)
                        .setMessage(R.string.popup_message_calibrate_active_recording)
                        .setNegativeButton(R.string.general_ok, null)
                        .show();
            }else if(!rec.canBeUsedToCalibrate()){
                newDialogBuilder()
                        .setTitle(R.string.popup_title_calibrate)
                        .setMessage(getResources().getString(R.string.popup_message_calibrate_not_steady, MIN_CALIBRATE_DISTANCE_METERS, 0.12427455f)) //Minimum distance in miles
                        .setNegativeButton(R.string.general_ok, null)
                        .show();
            }else if(rec.distanceMeters() < MIN_CALIBRATE_DISTANCE_METERS){
                newDialogBuilder()
                        .setTitle(R.string.popup_title_calibrate)
                        .setMessage(getResources().getString(R.string.popup_message_calibrate_too_short, MIN_CALIBRATE_DISTANCE_METERS, 0.12427455f)) //Minimum distance in miles
                        .setNegativeButton(R.string.general_ok, null)
                        .show();
            }else{
                // Saving the position in the arguments lets onCreateView and onStart reopen this
                // same record on return.
                getArguments().putInt("index", currentWorkout);
                final Bundle b = new Bundle();
                b.putLong("dbid", rec.dbid());
                showScreen(new ScreenCalibration(), b);
            }
        }
    }

    @Override protected void onNewData() {
        Activity activity = getLatchedActivity();
        if(activity != null)activity.runOnUiThread(updateAllRunnable);
    }

    @Override protected Object getShareRecording() {
        // Sharing always uses the record currently on display.
        return workouts[currentWorkout];
    }

    @Override protected View getRoot() {
        return root;
    }

}
