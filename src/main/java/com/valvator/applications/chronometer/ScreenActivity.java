/*
 * Shows one day's step activity. updateAll reads the step goal and that day's summary from
 * ABDatabase, fills the text fields and the progress ring, and builds a line chart of half-hour
 * step slots. Some slots are marked with fixed highlights: the slot where the goal is reached, and
 * slots where a workout starts. The touch listener shows a running step total while the finger is
 * down, and a tap near a workout marker opens ScreenWorkout. The arrows change the date, and
 * sync-end events and onNewData re-run updateAll on the UI thread; the band listener is only
 * registered between onResume and onPause.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWorkoutRecording;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.XLabels;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.joda.time.LocalDate;

/**
 * The same instance handles band sync events and clicks on the arrows and the ring, and it
 * supplies the share content through getShareRecording and getRoot.
 */
public class ScreenActivity extends  ScreenSharable implements ABBandEventListener, View.OnClickListener {

    /**
     * Day summary from the last updateAll. getShareRecording reads it, so nothing can be shared
     * before the first refresh.
     */
    private ABActivitySummary recording;
    /**
     * Day on screen. onResume resets it to today only while isToday holds, so a past day the user
     * browsed to survives a pause.
     */
    private LocalDate date;
    private TextView dayLabel;
    private TextView stepsLabel;
    private LineChart lineGraphSteps;

    private View arrowLeft;
    private View arrowRight;
    private int colorOuter;
    private Drawable marker;
    private View root;
    private View layoutProgressRings;
    /**
     * Chart markers that stay visible: the goal slot first, then workout slots in slot order. The
     * touch handler appends a temporary highlight after them.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<Highlight>();
    /**
     * Workouts that start inside the shown day. The Entry data values are indices into this array,
     * so the array and the chart entries must be rebuilt together.
     */
    private ABWorkoutRecording [] workouts = {};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_activity, container, false);

        lineGraphSteps = (LineChart) root.findViewById(R.id.lineGraphSteps);
        // configureGraph needs lineGraphSteps assigned and the latched activity available to read
        // theme colours.
        configureGraph();

        arrowLeft = root.findViewById(R.id.button_arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.button_arrow_right);
        arrowRight.setOnClickListener(this);

        dayLabel = (TextView) root.findViewById(R.id.text_day);
        stepsLabel  = (TextView) root.findViewById(R.id.text_steps);
        // The steps label sits where the day label is, and the touch listener swaps the two while
        // a finger is down.
        stepsLabel.setVisibility(View.INVISIBLE);

        layoutProgressRings = root.findViewById(R.id.layoutProgressRings);
        layoutProgressRings.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        CentralListener.addBandEventListener(this);
        // If today was on screen, re-pin the date to the current day, so crossing midnight while
        // paused moves on to the new day.
        if (isToday) {
            date = new LocalDate();
        }

        // Fills oldestActivity, which updateAll needs to enable the left arrow, so this must run
        // before updateAll.
        ABDatabase.database().oldestActivityDate(oldestActivity, ABDefs.ABTimeMode.HOST_LOCAL);
        updateAll();
        setTitle(getString(R.string.titlebar_motion_is_the_key));
    }

    @Override
    public void onPause() {
        super.onPause();
        CentralListener.removeBandEventListener(this);
    }

    private void configureGraph() {
        lineGraphSteps.setDescription("");
        lineGraphSteps.setDrawYValues(false);
        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawLegend(false);
        lineGraphSteps.setDrawVerticalGrid(false);
        lineGraphSteps.setDrawHorizontalGrid(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderPositions(new BarLineChartBase.BorderPosition[] { BarLineChartBase.BorderPosition.BOTTOM });

        Paint paint = lineGraphSteps.getPaint(12);
        paint.setStrokeWidth(3);
        // Dashed stroke of 6 pixels on and 14 off, starting at phase 18.
        paint.setPathEffect(new DashPathEffect(new float[] {6, 14}, 18));

        lineGraphSteps.setBorderColor(0xff808080);
        lineGraphSteps.setOffsets(12, 12, 12, 28);

        // Starting Y range; updateAll replaces it once the day has a nonzero slot.
        lineGraphSteps.setYRange(-0.06f, 2f, false);

        XLabels xl = lineGraphSteps.getXLabels();
        xl.setPosition(XLabels.XLabelPosition.BOTTOM);

        lineGraphSteps.setDrawYLabels(false);
        lineGraphSteps.setHighlightIndicatorEnabled(false);

        Context context = getLatchedActivity();
        // Attributes are read back by position, so indices 0, 1 and 2 below follow this array's
        // order.
        TypedArray array = context.obtainStyledAttributes(new int[] {
                R.attr.color_steps_graph_circle_inner, R.attr.color_steps_graph_circle_outer, R.attr.steps_graph_marker_drawable }
        );

        int colorInner = array.getColor(0, 0xffffffff);
         colorOuter = array.getColor(1, 0xff000000);
         // Stays null if the theme gives no drawable; updateAll then draws plain circles instead.
         marker = array.getDrawable(2);
         // The TypedArray must be recycled once its values are copied out.
         array.recycle();

        lineGraphSteps.getPaint(10).setColor(colorInner);

        lineGraphSteps.setMarkerView(new MyMarkerView(getLatchedActivity()));

        lineGraphSteps.setOnTouchListener(new MyTouchListener());
    }

    /**
     * A finger-down that lands near a workout marker opens that workout. Other down or move
     * touches scrub the chart, showing a temporary highlight and the step text, and lifting the
     * finger restores the fixed markers.
     */
    class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                Highlight touched = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                if (touched != null) {
                    Entry e = null;
                    int nearestDistance = Integer.MAX_VALUE;
                    // Finds the fixed highlight nearest the touched slot, counting only entries
                    // that carry a workout index. Example: touch at slot 10 with workouts at slots
                    // 7 and 15 gives dx 3 and 5, so slot 7 wins.
                    for (int i = 0; i < fixedHighlights.size(); ++i) {
                        Highlight h = fixedHighlights.get(i);
                        Entry candidate = lineGraphSteps.getEntryByDataSetIndex(h.getXIndex(), 0);
                        if (candidate.getData() != null) {
                            int dx = Math.abs(touched.getXIndex() - candidate.getXIndex());
                            if (dx < nearestDistance) {
                                e = candidate;
                                nearestDistance = dx;
                            }
                        }
                    }
                    // Within 3 slots, that is up to an hour and a half either side, the tap counts
                    // as choosing the workout.
                    if (e != null && nearestDistance < 4) {
                        if (e.getData() != null) {
                            // ScreenWorkout gets every workout id of the day plus the chosen
                            // position. Returning here skips the scrubbing code below.
                            int index = (Integer) e.getData();

                            long dbids [] = new long[workouts.length];
                            for (int i = 0; i < workouts.length; ++i) {
                                dbids[i] = workouts[i].dbid();
                            }
                            Bundle b = new Bundle();
                            b.putLongArray("dbids", dbids);
                            b.putInt("index", index);
                            showScreen(new ScreenWorkout(), b);
                            return true;
                        }
                    }
                }

            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    Highlight h = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h != null) {
                        // The fixed highlights are copied first and the touched one goes last, so
                        // the markers stay while scrubbing. MyMarkerView tells them apart by
                        // class.
                        Highlight[] arr = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(arr);
                        arr[arr.length - 1] = h;
                        lineGraphSteps.highlightValues(arr);
                    }
                    dayLabel.setVisibility(View.INVISIBLE);
                    stepsLabel.setVisibility(View.VISIBLE);
                    break;
                }
                case MotionEvent.ACTION_UP:
                    dayLabel.setVisibility(View.VISIBLE);
                    stepsLabel.setVisibility(View.INVISIBLE);
                    // Lifting the finger drops the temporary highlight and keeps only the fixed
                    // ones.
                    lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
            }
            // Returns true for every action, so this listener handles all touches on the chart.
            return true;
        }
    }

    enum EntryType {
        ;
    }

    /**
     * Rebuilds the whole screen for date. It is called from onResume, the arrows, sync-end events
     * and onNewData.
     */
    private void updateAll() {
        ABDatabase abdb = ABDatabase.database();
        ABUserConfig userRec = abdb.userConfig();
        ABGoal goalRec = userRec.goal();

        int goalSteps = goalRec.completedThreshold();

        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        // Today is read in host local time, and past days in band local time.
        ABDefs.ABTimeMode mode = isToday ? ABDefs.ABTimeMode.HOST_LOCAL : ABDefs.ABTimeMode.BAND_LOCAL;
        recording = abdb.activitySummaryForYearMonthDay(year, month, day, mode);

        int daySteps = recording.totalSteps();
        int dayActiveCalories = (int) recording.totalKiloCalories();
        int dayRestCalories = (int) recording.totalKiloCaloriesRMR();
        int dayCalories = dayActiveCalories + dayRestCalories;
        int dayDistanceM = (int) recording.totalDistanceMeters();
        int activeTimeSecsFromLib = recording.totalActiveTimeSecs();

        // Example: 7500 steps with a goal of 10000 gives a ratio of 0.75 and 75 percent. The
        // integer division truncates.
        float floatSteps = (float)daySteps/goalSteps;
        int percentSteps = daySteps * 100 / goalSteps;

        ProgressRing pr = (ProgressRing) root.findViewById(R.id.progress_ring_steps);
        // Only a refresh right after a sync animates the ring. The flag is cleared so the next
        // refresh sets the value directly.
        if (justSynced) {
            pr.animateProgress(floatSteps);
            justSynced = false;
        } else {
            pr.setProgress(floatSteps);
        }

        // Steps
        TextView stepsValue = (TextView) root.findViewById(R.id.value_steps);
        stepsValue.setText(String.format("%,d", daySteps));

        // Distance
        TextView distanceValue = (TextView) root.findViewById(R.id.value_distance);
        float distance;

        if (Settings.isMetricDistance()) {
            // Example: 4321 m shows as 4.32 km.
            distance = dayDistanceM/ 1000f;
        } else {
            distance = dayDistanceM * Convert.METERS_TO_MILES;
        }
        distanceValue.setText(String.format("%.2f", distance));

        // Distance Units
        TextView distanceUnits = (TextView) root.findViewById(R.id.value_distance2);
        distanceUnits.setText(Settings.isMetricDistance() ? R.string.activity_distance_units_km :
                R.string.activity_distance_units_mi);

        // Total Calories
        TextView caloriesValue = (TextView) root.findViewById(R.id.value_calories);
        caloriesValue.setText(String.format("%,d", dayCalories));

        // Step Calories
        TextView caloriesStepValue = (TextView) root.findViewById(R.id.value_calories_step);
        caloriesStepValue.setText(String.format("%,d", dayActiveCalories));

        // Rest Calories
        TextView caloriesRestValue = (TextView) root.findViewById(R.id.value_calories_rest);
        caloriesRestValue.setText(String.format("%,d", dayRestCalories));

        // Progress Ring Text
        TextView progressRingText = (TextView) root.findViewById(R.id.progress_ring_text);
        progressRingText.setText(getString(R.string.general_percent_format, percentSteps));

        // Active Time
        TextView activeTimeValue = (TextView) root.findViewById(R.id.value_active_time);
        activeTimeValue.setText(Util.formatDurationSecondsAsHoursColonMinutes(activeTimeSecsFromLib));

        Calendar cal = Calendar.getInstance();
        // clear drops the time fields so the date is midnight, and Calendar months start at zero,
        // hence month - 1.
        cal.clear();
        cal.set(year, month - 1, day);
        dayLabel.setText(getColloquialDate(cal.getTime(), DateFormat.LONG, DateFormat.LONG));
        arrowRight.setEnabled(canMoveForward());
        // Back is allowed only while the oldest stored activity date is earlier than the shown
        // day.
        arrowLeft.setEnabled(new LocalDate(oldestActivity.year, oldestActivity.month, oldestActivity.day).isBefore(date));

        // Half-hour slots, so slot i starts i*30 minutes after the summary start; the labels, the
        // workout lookup and the marker text all assume this.
        ABActivitySlotSummary slotSummary = recording.slotSummaryUsingSecondsPerSlot(30 * 60);

        ABActivitySlot[] slots = slotSummary.activitySlotArray();
        int count = slots.length;

        lineGraphSteps.clear();

        ABDefs.ABRange range = new ABDefs.ABRange();
        // Fetches every stored workout, then keeps only those that start within this summary's
        // start-to-end span.
        range.length = ABDatabase.database().workoutRecordingCount();

        if (range.length > 0) {
            ABWorkoutRecording[] allWorkouts = ABDatabase.database().workoutRecordingsForRange(range);
            workouts = getWorkoutsForTimePeriod(allWorkouts, recording.startDateGMT(), recording.endDateGMT() - recording.startDateGMT());
            Log.i("Activity", "There are " + workouts.length + " workouts for period " + recording.startDateGMT() + " to " + recording.endDateGMT());
            for (ABWorkoutRecording rec : workouts) {
                Log.i("Activity", new Date(1000L * rec.startDateGMT()).toString() + " for " + rec.durationSecs()/60 + " mins");
            }
        }

        int maxValue = 0;

        ArrayList<Entry> values = new ArrayList<Entry>();
        ArrayList<String> labels = new ArrayList<String>();

        LinkedList<Highlight> highlights = new LinkedList<Highlight>();
        // 0: goal not reached yet, 1: reached but not marked, 2: marked
        int goalReached = 0;
        int stepsTotal = 0;
        for (int i = 0; i < count; ++i) {
            int value = slots[i].steps();
            stepsTotal += value;
            // Moves to state 1 at the first slot where the running total reaches the goal.
            // Example: with a goal of 10000, a total going from 9800 to 10200 at slot 20 sets it
            // there.
            if (goalReached == 0 && stepsTotal >= goalSteps) {
                goalReached = 1;
            }
            // Index of the first workout starting within this slot's half hour, inclusive at both
            // ends, or -1 if there is none.
            int index = getFirstWorkoutInRange(recording.startDateGMT() + i * 30 * 60, 30 * 60);
            Entry e = new Entry(value, i);
            if (index >= 0) {
                e.setData(index);
            }
            values.add(e);
            // Example: i = 3 gives "1:30".
            labels.add(String.format("%d:%02d", i/2, (i % 2) * 30));
            if (value > maxValue) {
                maxValue = value;
            }
            // A slot gets at most one marker. If the goal slot holds a workout, the goal marker
            // moves to the next slot without one. addFirst keeps the goal marker ahead of the
            // workout markers.
            if (index >= 0) {
                highlights.addLast(new MyHighlight(i, 0));
            } else if (goalReached == 1) {
                goalReached = 2;
                highlights.addFirst(new MyHighlight(i, 0));
            }
        }

        LineDataSet dataSet = new LineDataSet(values, null);

        dataSet.setCircleSize(2.5f);
        dataSet.setLineWidth(1.2f);
        dataSet.setColors(Util.parseColorsFromResource(R.array.graph_line_steps_outline_colors, getLatchedActivity()));
        dataSet.setUseGradient(true);
        // The marker style comes from the theme: a drawable if one was given, otherwise circles in
        // the outer colour.
        if (marker == null) {
            dataSet.setMarkerType(LineDataSet.MarkerType.CIRCLES);
            dataSet.setCircleColor(colorOuter);
        } else {
            dataSet.setMarkerType(LineDataSet.MarkerType.DRAWABLES);
            dataSet.setDrawable(marker);
        }

        dataSet.setDrawFilled(true);
        dataSet.setDrawFillStroke(true);
        dataSet.setFillColor(0xff808080);
        dataSet.setFillAlpha(255);
        dataSet.setFillColors(Util.parseColorsFromResource(R.array.graph_line_steps_fill_colors, getLatchedActivity()));

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(dataSet);

        LineData data = new LineData(labels, dataSets);
        lineGraphSteps.setData(data);

        // Swapped in only after the new data is set, so the touch listener and marker view see
        // this day's slots.
        fixedHighlights.clear();
        fixedHighlights.addAll(highlights);

        lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
        // Example: a peak of 1200 steps gives a range of -36 to 1320. A day with no steps keeps
        // the previous range.
        if (maxValue != 0) {
            lineGraphSteps.setYRange(-0.03f * maxValue, 1.1f * maxValue, false);
        }
        maybeStartTipAnimation();
    }

    /**
     * Pulses the ring only when no animation is running, today's move tip is still unread, and
     * sharing is off.
     */
    private void maybeStartTipAnimation() {
        if (layoutProgressRings.getAnimation() != null) {
            return;
        }
        if (isTodaysTipViewed(ScreenTip.Type.move_tip)) {
            return;
        }
        if (isShareEnabled()) {
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.progress_ring_pulse);
        layoutProgressRings.startAnimation(anim);
    }

    /**
     * Linear scan in array order. It returns the first workout whose start lies in [timeGMTSecs,
     * timeGMTSecs + period], or -1 if none does.
     */
    private int getFirstWorkoutInRange(int timeGMTSecs, int period) {
        for (int i = 0; i < workouts.length; ++i) {
            ABWorkoutRecording rec = workouts[i];
            if (rec.startDateGMT() >= timeGMTSecs && rec.startDateGMT() <= timeGMTSecs + period) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps workouts whose start lies in the inclusive window, in their original order.
     */
    private ABWorkoutRecording [] getWorkoutsForTimePeriod(ABWorkoutRecording [] allWorkouts, int startTimeUTCSec, int numSecs) {
        ArrayList<ABWorkoutRecording> workingList = new ArrayList<ABWorkoutRecording>();

        for (int i = 0; i < allWorkouts.length; ++i) {
            ABWorkoutRecording rec = allWorkouts[i];
            if (rec.startDateGMT() >= startTimeUTCSec && rec.startDateGMT() <= startTimeUTCSec + numSecs) {
                workingList.add(rec);
            }
        }

        return workingList.toArray(new ABWorkoutRecording[workingList.size()]);
    }

    /**
     * Fixed highlights show a workout or goal icon. The scrubbing highlight hides both icons and
     * writes the step total up to that slot into stepsLabel.
     */
    private class MyMarkerView extends MarkerView {

        ImageView activity;
        ImageView goalReached;

        public MyMarkerView(Context context) {
            super(context, R.layout.graph_marker_activity);
            activity = (ImageView) findViewById(R.id.imageViewActivity);
            goalReached = (ImageView) findViewById(R.id.imageViewGoalReached);
        }

        @Override
        public void refreshContent(Highlight high, Entry e, int dataSetIndex) {
            // A MyHighlight is a fixed marker. An entry with no workout index can only be the goal
            // marker.
            if (high instanceof MyHighlight) {
                if (e.getData() == null) {
                    activity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                } else {
                    activity.setVisibility(View.VISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
            } else {
                activity.setVisibility(View.INVISIBLE);
                goalReached.setVisibility(View.INVISIBLE);
                float sum = 0;
                // Sums slots 0 to the touched one inclusive. Example: touching slot 3 adds four
                // slots, that is, steps up to 2:00.
                for (int i = 0; i <= e.getXIndex(); ++i) {
                    sum += lineGraphSteps.getEntryByDataSetIndex(i, dataSetIndex).getVal();
                }
                // The slot start in minutes. Example: slot 27 gives 810 minutes, so 13:30.
                int min = e.getXIndex() * 30;
                int hour = min / 60;
                min -= hour * 60;

                SimpleDateFormat fmt = Util.getBestTimeFormat(getLatchedActivity());
                Calendar cal = Calendar.getInstance();
                Utils.initCalendarTime(cal, hour, min, 0);
                String txt = fmt.format(cal.getTime());

                stepsLabel.setText(getResources().getString(R.string.activity_graph_steps_format, (int) sum, txt));
            }
        }

        @Override
        public int getYOffset() {
            return -999999;
        }

        @Override
        public int getXOffset() {
            // Shifts the marker left by half its width so it is centred on the point.
            return -getWidth() / 2;
        }
    }

    /**
     * Both a good and a failed sync end refresh the screen with the ring animated. The refresh is
     * posted with runOnUiThread and skipped when no activity is latched.
     */
    @Override
    public void bandEvent(ABBandEvent event) {
        Activity latchedActivity = getLatchedActivity();
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (latchedActivity != null) {
                    latchedActivity.runOnUiThread(updateAllRunnable);
                }
                break;

            default:
                break;
        }
    }

    /**
     * One shared runnable posted by both bandEvent and onNewData.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * Set by bandEvent and cleared by updateAll after the ring has animated.
     */
    private boolean justSynced;

    @Override
    public void onClick(View v) {
        int clickedId = v.getId();

        if (clickedId == R.id.button_arrow_left) {
            // checkIsToday must run before updateAll, since isToday picks the time mode.
            date = date.plusDays(-1);
            checkIsToday();
            updateAll();
        } else if (clickedId == R.id.button_arrow_right) {
            date = date.plusDays(1);
            checkIsToday();
            updateAll();
        } else if (clickedId == R.id.layoutProgressRings) {
            // Stops the pulse, so maybeStartTipAnimation can start it again later, then fetches
            // the move tip.
            layoutProgressRings.setAnimation(null);
            fetchCoachItem(ScreenTip.Type.move_tip, false);
        }
    }

    /**
     * Filled by onResume from the database, and read by updateAll for the left arrow.
     */
    private ABDefs.ABDate oldestActivity = new ABDefs.ABDate();

    /**
     * Forward is allowed while the shown day is before today, or before the newest stored activity
     * date.
     */
    private boolean canMoveForward() {
        ABDefs.ABDate newestDate = new ABDefs.ABDate();
        ABDatabase.database().mostRecentActivityDate(newestDate, ABDefs.ABTimeMode.HOST_LOCAL);

        LocalDate newestJodaDate = new LocalDate(newestDate.year, newestDate.month, newestDate.day);

        LocalDate now = LocalDate.now();

        boolean beforeToday = false;
        if (date.compareTo(now) < 0) {
            beforeToday = true;
        }
        boolean hasNewer = date.compareTo(newestJodaDate) < 0;

        return beforeToday || hasNewer;
    }

    private boolean isToday = true;
    private void checkIsToday() {
        // Compared with the current host date each time the user steps through days.
        isToday = date.equals(new LocalDate());
    }

    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * Posts the same refresh as a sync end, without setting justSynced.
     */
    @Override
    protected void onNewData() {
        Activity activity = getLatchedActivity();
        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }

    @Override
    protected Object getShareRecording() {
        // A day with no steps gives null, so there is nothing to share.
        return recording.totalSteps() == 0 ? null : recording;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    /**
     * A subclass used only as a type tag, so the marker view can tell fixed highlights from the
     * one made by touch.
     */
    static class MyHighlight extends Highlight {
        public MyHighlight(int x, int dataSet) {
            super(x, dataSet);
        }
    }
}
