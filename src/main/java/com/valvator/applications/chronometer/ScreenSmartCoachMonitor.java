/*
 * Shows a coach screen with three line charts (steps, calories, sleep) over nine time slots, where
 * each slot is one day, one week or one month depending on the selected radio button. updateAll
 * asks collect to fill per-slot activity and sleep rollups from ABDatabase, then writes the date
 * labels, averages the seven inner slots into summary labels and builds the chart entries. It also
 * attaches a String[] of display values to each inner date label. Swipes, chart flings, period
 * changes and band sync events move the shared current date or reload data, and each of these ends
 * in updateAll. Tapping a date label or a chart point calls setTextViewHighlighted, which fills
 * the detail text, highlights the matching chart point and sets the goal progress ring.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs.ABActivityRollup;
import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.activeband.ABDefs.ABNapInclusionType;
import com.telnonex.activeband.ABDefs.ABSleepRollup;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABUserConfig;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Slot index 0 is one slot after current, index 1 is current's slot, and index 8 is seven slots
 * before it; only slots 1 to 7 are selectable and averaged, while slots 0 and 8 serve as chart
 * edges.
 */
public class ScreenSmartCoachMonitor extends ScreenTip implements ABBandEventListener, OnClickListener, OnCheckedChangeListener, OnChartValueSelectedListener  {

	// The number of slots we'll use for rollups, etc
	private final int SPAN_DAYS = 9;
	/**
	 * Passed to both oldest-date queries so activity and sleep dates use the same clock.
	 */
	private final ABTimeMode TIME_MODE = ABTimeMode.HOST_LOCAL;
	/**
	 * Makes the oldest-sleep query and every sleep rollup count naps.
	 */
	private final ABNapInclusionType NAP_INCLUDE = ABNapInclusionType.YES;

	// Just one day in milliseconds
	final long ONE_DAY_MS = (long) (1000 * 24 * 60 * 60);

	// Members
	private View root;
	/**
	 * Holds one left-edge fade view and one right-edge fade view per chart, in steps, calories,
	 * sleep order.
	 */
	private View[] leftFades;
	private View[] rightFades;
	private FPLineChart lineGraphSteps;
	private FPLineChart lineGraphCalories;
	private FPLineChart lineGraphSleep;

	/**
	 * Anchor date for slot 1; swipes and scrollDays move it, and a period change resets it to now.
	 */
	private Date current;
	/**
	 * Upper bound for scrolling: today with its time fields set from 23, 59, 59 in onCreateView.
	 */
	private Date newest;
	/**
	 * Lower bound for scrolling: the earlier of the oldest activity date and the oldest sleep
	 * date.
	 */
	private Date oldest;
	private RadioGroup period;
	private TextView textViewDateSummary;
	private TextView[] textViewDates;
	private TextView textViewStepsCurrent;
	private TextView textViewCaloriesCurrent;
	private TextView textViewSleepCurrent;
	private TextView progressRingText;
	private ProgressRing progressRing;

	/**
	 * Set when a sync ends; the next highlight animates the progress ring once and then clears
	 * this flag.
	 */
	private boolean justSynced;

	// Swipe gesture capture
	OnSwipeTouchListener flingListener = new OnSwipeTouchListener(getLatchedActivity()) {
		@Override
		public void onSwipeLeftToRight() {
			// A left-to-right swipe moves back by the seven visible slots, in days, but only while
			// canGoBack allows it.
			if (canGoBack()) {
				scrollDays(-getScrollDays());
			}
		}

		@Override
		public void onSwipeRightToLeft() {
			if (canGoForward()) {
				scrollDays(getScrollDays());
			}
		}
	};

	/**
	 * Wraps updateAll so band callbacks can post it to the UI thread with runOnUiThread.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
		public void run() { updateAll(); };
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.screen_smart_coach_monitor, container, false);
		// If the application isn't initialised, none of the views are bound and period stays null,
		// so updateAll returns at its null check.
		if (!ChronometerApplication.getApplication().initted()) {
			return root;
		}

		lineGraphSteps = (FPLineChart)root.findViewById(R.id.lineGraphSteps);
		lineGraphCalories = (FPLineChart)root.findViewById(R.id.lineGraphCalories);
		lineGraphSleep = (FPLineChart)root.findViewById(R.id.lineGraphSleep);

		// Each chart reports point taps to onValueSelected and forwards flings to the swipe
		// listener.
		configureGraph(lineGraphSteps);
		configureGraph(lineGraphCalories);
		configureGraph(lineGraphSleep);

		period = (RadioGroup)root.findViewById(R.id.picker);
		period.setOnCheckedChangeListener(this);

		textViewDateSummary = (TextView)root.findViewById(R.id.textViewDateSummary);

		ViewGroup layoutDates = (ViewGroup)root.findViewById(R.id.layoutDateText);

		// collect writes a label into indices 0 to SPAN_DAYS-1, so the date layout needs at least
		// nine children.
		textViewDates = new TextView[layoutDates.getChildCount()];

		for (int i = 0; i < textViewDates.length; i++) {
			textViewDates[i] = (TextView)layoutDates.getChildAt(i);

			// Only the inner children get click listeners; with nine children the reversal below
			// maps indices 1 to 7 onto each other, so the clickable set stays the same.
			if ((i > 0) && (i < (SPAN_DAYS-1))) {
				textViewDates[i].setOnClickListener(this);			
			}
		}

		// Reverse them, so that the oldest date is actually first!
		Utils.reverse(textViewDates);

		textViewStepsCurrent = (TextView)root.findViewById(R.id.textViewStepsCurrent);
		textViewCaloriesCurrent = (TextView)root.findViewById(R.id.textViewCaloriesCurrent);
		textViewSleepCurrent = (TextView)root.findViewById(R.id.textViewSleepCurrent);
		// After the reversal, index 1 is current's slot, so the current day, week or month is
		// selected by default.
		textViewDates[1].setSelected(true);

		leftFades = new View[] { 
				root.findViewById(R.id.viewFadeStepsLeft), 
				root.findViewById(R.id.viewFadeCaloriesLeft), 
				root.findViewById(R.id.viewFadeSleepLeft) 
		};
		rightFades = new View[] { 
				root.findViewById(R.id.viewFadeStepsRight), 
				root.findViewById(R.id.viewFadeCaloriesRight), 
				root.findViewById(R.id.viewFadeSleepRight) 
		};

		Calendar cal = Calendar.getInstance();
		Utils.initCalendarTime(cal, 23, 59, 59);
		newest = cal.getTime();
		// current starts at the present moment, which is no later than newest because newest is
		// set to the end of today.
		current = new Date();

		ABDatabase abdb = ABDatabase.database();
		ABDate oldestActivityDate = new ABDate();
		abdb.oldestActivityDate(oldestActivityDate, TIME_MODE);
		ABDate oldestSleepDate = new ABDate();
		abdb.oldestSleepDate(oldestSleepDate, TIME_MODE, NAP_INCLUDE);

		// The earlier of the two dates wins, so scrolling can reach data that exists in only one
		// of the two tables.
		if (oldestActivityDate.compareTo(oldestSleepDate) < 0) {
			oldest = Convert.toDate(oldestActivityDate);
		}
		else {
			oldest = Convert.toDate(oldestSleepDate);
		}

		progressRing = (ProgressRing)root.findViewById(R.id.progress_ring_goal);
		progressRingText = (TextView)root.findViewById(R.id.progress_ring_text);

		// fetch the coach tip in a background thread
		Log.d("CC", "oldest = " + oldest);
		// The tip fetch runs off the UI thread; any exception is only printed, and the tip area is
		// then not filled.
		new Thread() {
			public void run() {
				try {
					fetchCoachItem(Settings.getShowSleepTipFirst()?Type.sleep_tip:Type.move_tip, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		return root;
	}

	@Override
	public void onTipReady(Type type, String title, String text, String... links) {
		// show the tip text; clicking it opens the full tip screen
		TextView tv = (TextView)root.findViewById(R.id.tvText);
		tv.setText(text);
		// The whole tip container opens the full tip screen, not only the text view.
		root.findViewById(R.id.tip_coach_container).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new ScreenCoachTip());
			}
		});
	}

	/**
	 * Back navigation requires more than (scroll days - 1) days between oldest and current, for
	 * example more than 6 days in daily mode (scroll 7) or more than 48 days in weekly mode
	 * (scroll 49).
	 */
	private boolean canGoBack() {
		// Compares the times rather than the calendar days
		return (current.getTime() - oldest.getTime()) > (ONE_DAY_MS * (getScrollDays()-1));
	}

	/**
	 * Forward is allowed only while newest is more than 24 hours ahead of current, so slot 0 (one
	 * slot ahead) is charted only when current is at least a day in the past.
	 */
	private boolean canGoForward() {
		// Compares the times rather than the calendar days
		return (newest.getTime() - current.getTime()) > ONE_DAY_MS;
	}

	/**
	 * Moves current by num whole days, where num can be negative, then redraws; in weekly mode a
	 * swipe passes ±49 days.
	 */
	private void scrollDays(long num) {
		Date next = new Date(current.getTime() + (ONE_DAY_MS * num));

		// Clamping keeps current within [oldest, newest], so an overshooting swipe lands exactly
		// on a bound and does not stop short.
		if (next.compareTo(oldest) < 0) {
			next = oldest;
		}
		else if (next.compareTo(newest) > 0) {
			next = newest;
		}

		current = next;
		updateAll();
	}

	/**
	 * Radio selection gives slot length in days: 30 for monthly, 7 for weekly, and 1 otherwise,
	 * including when nothing is checked.
	 */
	private int getSlotDays() {
		return ((period.getCheckedRadioButtonId() == R.id.button_monthly) ? 30 : (period.getCheckedRadioButtonId() == R.id.button_weekly) ? 7 : 1);
	}

	/**
	 * A swipe advances by seven slots, which is the number of inner slots (1 to 7), so one page
	 * replaces the whole visible range.
	 */
	private int getScrollDays() {
		return (getSlotDays() * 7);
	}
	@Override
	public void onResume() {
		super.onResume();
		CentralListener.addBandEventListener(this);

		// The listener goes on the window's root view so a swipe anywhere on the screen can
		// scroll; onPause removes it.
		View swiper = root.getRootView();
		swiper.setEnabled(true);
		swiper.setOnTouchListener(flingListener);

		updateAll();

		changeTopBarSizeForThisScreen(true);

		setTitle(getString(R.string.titlebar_smart_coach_monitor));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters in reverse of onResume so a paused screen gets neither swipes nor band
		// events.
		root.getRootView().setOnTouchListener(null);
		CentralListener.removeBandEventListener(this);

		changeTopBarSizeForThisScreen(false);
	}

	/**
	 * true selects the smaller top-bar height dimension for this screen, and false restores the
	 * normal one.
	 */
	private void changeTopBarSizeForThisScreen(boolean in) {
		// try to change this thing's UI
		View v = getLatchedActivity().findViewById(R.id.fragment_top);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(in ? R.dimen.fragment_top_bar_smaller : R.dimen.fragment_top_bar);
	}

	private void configureGraph(LineChart graph) 
	{
		graph.setOnChartValueSelectedListener(this);
		// Replaces the chart's default touch handling with the subclass below, which routes flings
		// to page scrolling.
		graph.setOnTouchListener(new FPBarLineChartTouchListener(graph));
	}

	// Helper function to get value of sleep "efficiency"
	private double sleepEfficiencyPercent(ABSleepRollup rollup) {
		double result = 0.0;

		// Returns sleep as a percentage of sleep plus awake time, for example 420 asleep and 60
		// awake gives 87.5; with no sleep it returns 0, which also avoids dividing by zero.
		if (rollup.sleepTotal > 0) {
			result = 100.0 * ((double)rollup.sleepTotal / (double)(rollup.sleepTotal + rollup.awakeTotal));
		}

		return result;
	}

	// The size of the rollup array MUST be >= SPAN_DAYS
	private void collect(Date endDate, ABActivityRollup[] activityRollups, ABSleepRollup[] sleepRollups) {
		ABDatabase abdb = ABDatabase.database();
		Calendar cal = Calendar.getInstance();

		cal.setTime(endDate);

		// Monthly: cal first moves one month past endDate, so slot 0 is the following month; each
		// slot covers day 1 of its month up to, but excluding, day 1 of the next month, for
		// example endDate in March gives slot 0 as April and slot 1 as March.
		if (period.getCheckedRadioButtonId() == R.id.button_monthly) {
			SimpleDateFormat fmt = new SimpleDateFormat("MMM");

			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			cal.add(Calendar.MONTH, 1);

			for (int i = 0; i < SPAN_DAYS; i++) {
				start.setTime(cal.getTime());
				start.set(Calendar.DAY_OF_MONTH, 1);
				end.setTime(cal.getTime());
				// end and cal are in the same month here, so cal's maximum day is the correct last
				// day for end.
				end.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				// simple hack to make the inclusive date an exclusive date
				end.add(Calendar.DAY_OF_YEAR, 1);

				activityRollups[i] = new ABActivityRollup();
				ABDate abStart = Convert.toABDate(start);
				ABDate abEnd = Convert.toABDate(end);
				abdb.rollupActivityFromStartDateToEndDateExclusive(abStart, abEnd, activityRollups[i]);
				Log.d("CC", "fetchActivityRollup [" + i + "] from: " + abStart + " to " + abEnd + "\n" + activityRollups[i]);

				TextView tv = textViewDates[i];
				if (tv != null) tv.setText(fmt.format(cal.getTime()).toUpperCase());

				sleepRollups[i] = new ABSleepRollup();
				abdb.rollupSleepFromStartDateToEndDateExclusive(abStart, abEnd, NAP_INCLUDE, sleepRollups[i]);
				Log.d("CC", "fetchSleepRollup [" + i + "] from: " + abStart + " to " + abEnd + "\n" + sleepRollups[i]);

				cal.add(Calendar.MONTH, -1);
			}
		}
		else if (period.getCheckedRadioButtonId() == R.id.button_weekly) {
			SimpleDateFormat fmt = new SimpleDateFormat("MMM");

			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			// Weekly: cal first moves one week past endDate, and each slot is the calendar week
			// containing cal, running from the locale's first weekday for seven days, with the end
			// exclusive.
			cal.add(Calendar.DAY_OF_YEAR, 7);

			for (int i = 0; i < SPAN_DAYS; i++) {
				start.setTime(cal.getTime());
				// Steps back to the week's first day, for example on a Wednesday (4) with Sunday
				// first (1): (4+7-1)%7 = 3 days back; on a Sunday (1) with Monday first (2):
				// (1+7-2)%7 = 6 days back.
				start.add(Calendar.DATE, -((start.get(Calendar.DAY_OF_WEEK) + 7 - start.getFirstDayOfWeek()) % 7));
				end.setTime(start.getTime());
				end.add(Calendar.DAY_OF_YEAR, 7);

				Log.d("BKC DEBUG", String.format("Iter %d: start is %s, end is %s", i, start, end));

				activityRollups[i] = new ABActivityRollup();
				ABDate abStart = Convert.toABDate(start);
				ABDate abEnd = Convert.toABDate(end);
				abdb.rollupActivityFromStartDateToEndDateExclusive(abStart, abEnd, activityRollups[i]);
				Log.d("BKC DEBUG", "fetchActivityRollup [" + i + "] from: " + abStart + " to " + abEnd + "\n" + activityRollups[i]);

				TextView tv = textViewDates[i];
				if (tv != null) {
					// abEnd was converted before this decrement, so the query still uses the
					// exclusive end and only the label shows the inclusive last day.
					end.add(Calendar.DATE, -1); // this way we don't get stuff like 28-6, but the correct 28-5
					tv.setText(String.format("%s\n%d-%d", fmt.format(cal.getTime()).toUpperCase(), start.get(Calendar.DAY_OF_MONTH), end.get(Calendar.DAY_OF_MONTH)));
				}

				sleepRollups[i] = new ABSleepRollup();
				abdb.rollupSleepFromStartDateToEndDateExclusive(abStart, abEnd, NAP_INCLUDE, sleepRollups[i]);
				Log.d("CC", "fetchSleepRollup [" + i + "] from: " + abStart + " to " + abEnd + "\n" + sleepRollups[i]);

				cal.add(Calendar.DAY_OF_YEAR, -7);
			}
		}
		else {
			SimpleDateFormat fmt = new SimpleDateFormat("EEE\nd");

			// Daily: slot 0 is the day after endDate, and each slot runs from cal for one day with
			// the end exclusive, labelled with the weekday name and day number.
			cal.add(Calendar.DAY_OF_YEAR, 1);

			Calendar end = Calendar.getInstance();

			for (int i = 0; i < SPAN_DAYS; i++) {
				end.setTime(cal.getTime());
				end.add(Calendar.DAY_OF_YEAR, 1);
				ABDate abStart = Convert.toABDate(cal);
				ABDate abEnd = Convert.toABDate(end);

				activityRollups[i] = new ABActivityRollup();
				abdb.rollupActivityFromStartDateToEndDateExclusive(abStart, abEnd, activityRollups[i]);
				Log.d("CC", "fetchActivityRollup [" + i + "] from: " + abStart + " to " + abEnd + "\n" + activityRollups[i]);

				TextView tv = textViewDates[i];
				if (tv != null) tv.setText(fmt.format(cal.getTime()).toUpperCase());

				sleepRollups[i] = new ABSleepRollup();
				abdb.rollupSleepFromStartDateToEndDateExclusive(abStart, abEnd, NAP_INCLUDE, sleepRollups[i]);
				Log.d("CC", "fetchSleepRollup [" + i + "] from: " + abStart + " to " + abEnd + "\n" + sleepRollups[i]);

				cal.add(Calendar.DAY_OF_YEAR, -1);
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void updateAll() {
		// period is null only when onCreateView returned early, so there are no views to fill.
		if (period == null) {
			return;
		}
		ABDatabase abdb = ABDatabase.database();
		ABUserConfig userRec = abdb.userConfig();
		ABGoal goalRec = userRec.goal();

		Calendar cal = Calendar.getInstance();
		cal.setTime(current);

		// Both flags are taken from current before any drawing; they decide whether edge slots 0
		// and 8 get chart points.
		boolean canBack = canGoBack();
		boolean canForward = canGoForward();

		ABActivityRollup[] activityRollups = new ABActivityRollup[SPAN_DAYS];
		ABSleepRollup[] sleepRollups = new ABSleepRollup[SPAN_DAYS];

		collect(cal.getTime(), activityRollups, sleepRollups);

		float avgSteps = 0;
		float avgSleepSecs = 0;
		float avgCalories = 0;
		int numActiveDays = 0;
		int numCalorieDays = 0;
		int numSleepDays = 0;
		int totalSleepEfficiency = 0;
		boolean includeBMR = Settings.isBMREnabled();

		// Only the seven inner slots feed the summary averages; the edge slots are excluded.
		for (int i=1; i<SPAN_DAYS-1; i++) {
			int calories = (int)(activityRollups[i].KCals + (includeBMR ? activityRollups[i].RMRCals : 0));

			avgSteps += activityRollups[i].avgStepsDay;
			avgCalories += (activityRollups[i].avgKCalsDay + (includeBMR ? activityRollups[i].avgRMRCalsDay : 0));
			avgSleepSecs += sleepRollups[i].sleepAvg;
			totalSleepEfficiency += sleepEfficiencyPercent(sleepRollups[i]);

			// Weekly/Monthly averages for Steps/Calories should only count nonzero days
			if (activityRollups[i].stepsTotal != 0) {
				numActiveDays++;
			}
			if (sleepRollups[i].sleepTotal != 0) {
				numSleepDays++;
			}
			if (calories > 0) {
				numCalorieDays++;
			}
		}

		// lets average it out now ...
		if (numActiveDays > 0) {
			// Averages divide by non-empty slots only, for example 8000 and 6000 steps with five
			// empty slots gives 7000, not 2000; with no non-empty slot the sum (zero) is kept as
			// it is.
			avgSteps /= (float)numActiveDays;
		}
		if (numCalorieDays > 0) {
			avgCalories /= (float)numCalorieDays;
		}
		if (numSleepDays > 0) {
			avgSleepSecs /= (float)numSleepDays;
		}

		// These are fractions of the goal (1.0 means the goal is met); float division means a zero
		// goal yields Infinity or NaN instead of throwing.
		float percentStepsAverage = avgSteps / goalRec.completedThreshold();
		float percentSleepAverage = avgSleepSecs / goalRec.sleepSecs();

		float floatGoal = (percentStepsAverage + percentSleepAverage) / 2F;
		// percent goal achieved, according to avg steps and sleep
		int percentGoal = (int)(floatGoal * 100); 

		TextView stepsLabel = (TextView)root.findViewById(R.id.smart_coach_monitor_weekly_steps_label_icon_data);
		// The "%,d" format inserts locale grouping separators, for example 12345 becomes 12,345 in
		// an English locale.
		stepsLabel.setText(String.format("%,d", (int)avgSteps));

		TextView caloriesLabel = (TextView)root.findViewById(R.id.smart_coach_monitor_weekly_calories_label_icon_data);
		caloriesLabel.setText(String.format("%,d", (int)avgCalories));

		TextView weightLabel = (TextView)root.findViewById(R.id.smart_coach_monitor_weekly_weight_label_icon_data);

		TextView sleepLabel = (TextView)root.findViewById(R.id.smart_coach_monitor_weekly_sleep_label_icon_data);
		sleepLabel.setText(Util.formatDurationSecondsForCoachScreen((int)avgSleepSecs));

		TextView heartRateLabel = (TextView)root.findViewById(R.id.smart_coach_monitor_weekly_heart_rate_label_icon_data);

		ArrayList<Entry> valuesSteps = new ArrayList<Entry>();
		ArrayList<Entry> valuesCalories = new ArrayList<Entry>();
		ArrayList<Entry> valuesSleep = new ArrayList<Entry>();
		ArrayList<String> labels = new ArrayList<String>();

		// Reversing puts the oldest slot at index 0, so the chart x index increases with time;
		// index 1 (current) becomes x index 7.
		Utils.reverse(activityRollups);
		Utils.reverse(sleepRollups);

		for (int i = 0; i < SPAN_DAYS; i++) {

			// First, add a label
			labels.add("");

			// A blank label is still added for skipped points so the x axis always has nine
			// positions and the indices line up.
			if (i == 0 && !canBack)
				continue;

			if (i == SPAN_DAYS-1 && !canForward)
				break;

			int goalSteps = goalRec.completedThreshold();
			int percentStepsDay = 0;

			if (goalSteps >= 1) {
				// Integer percent of the step goal, for example 7500 steps against 10000 gives 75;
				// a goal below 1 leaves 0.
				percentStepsDay = (activityRollups[i].avgStepsDay * 100) / goalSteps;
			}

			valuesSteps.add(new Entry(percentStepsDay, i));

			// add calorie entry next
			int goalCalories = 2500;
			int percentCaloriesDay = 0;

			if (goalCalories >= 1) {
				percentCaloriesDay = (int)(100.0 * (activityRollups[i].avgKCalsDay + (includeBMR ? activityRollups[i].avgRMRCalsDay : 0)) / goalCalories);
			}

			valuesCalories.add(new Entry(percentCaloriesDay, i));

			// Now add the sleep entry
			int goalSleepSecs = goalRec.sleepSecs();
			int percentSleepDay = 0;

			if (goalSleepSecs >= 1) {
				// Integer percent of the sleep goal in seconds, for example 25200 s against 28800
				// s gives 87.
				percentSleepDay = sleepRollups[i].sleepAvg * 100 / goalSleepSecs;
			}

			valuesSleep.add(new Entry(percentSleepDay, i));
		}

		lineGraphSteps.setGraphData(valuesSteps, labels, Util.parseColorsFromResource(R.array.graph_line_steps_colors, getLatchedActivity()));
		lineGraphCalories.setGraphData(valuesCalories, labels, Util.parseColorsFromResource(R.array.graph_line_steps_colors, getLatchedActivity()));
		lineGraphSleep.setGraphData(valuesSleep, labels, Util.parseColorsFromResource(R.array.graph_line_sleep_colors, getLatchedActivity()));

		// Retrieve the data again in the original order
		Utils.reverse(activityRollups);
		Utils.reverse(sleepRollups);

		// Finally, update all of the text boxes, etc
		String strFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMM");
		SimpleDateFormat fmt = new SimpleDateFormat(strFormat);
		cal.setTime(current);

		for (int i = 1; i < SPAN_DAYS-1; i++) {
			// Same mean-of-two-ratios rule as the summary ring, for example sleep 25200/28800 =
			// 0.875 and steps 7500/10000 = 0.75 give 0.8125.
			float goal = 0.5f * ((float)sleepRollups[i].sleepAvg / goalRec.sleepSecs() + (float)activityRollups[i].avgStepsDay / goalRec.completedThreshold()); 

			String[] ss = new String[] {
					String.format("%,d (%,d)", activityRollups[i].avgStepsDay, activityRollups[i].stepsTotal),
					String.format("%,d (%,d)", (int)(activityRollups[i].avgKCalsDay + (includeBMR ? activityRollups[i].avgRMRCalsDay : 0)), (int)(activityRollups[i].KCals + (includeBMR ? activityRollups[i].RMRCals : 0))),
					Util.formatDurationSecondsForCoachScreen(sleepRollups[i].sleepAvg) + " (" + Util.formatDurationSecondsForCoachScreen(sleepRollups[i].sleepTotal) + ")",
					fmt.format(cal.getTime()).toUpperCase(),
					String.valueOf(goal)
			};
			String[] tvValuesRelease = new String[] {
					String.format("%,d", activityRollups[i].avgStepsDay),
					String.format("%,d", (int)(activityRollups[i].avgKCalsDay + (includeBMR ? activityRollups[i].avgRMRCalsDay : 0))),
					Util.formatDurationSecondsForCoachScreen(sleepRollups[i].sleepAvg),
					fmt.format(cal.getTime()).toUpperCase(),
					String.valueOf(goal)
			};
			// Tag layout read by setTextViewHighlighted: [0] steps, [1] calories, [2] sleep, [3]
			// date summary, [4] goal fraction as text.
			String[] tvValues = tvValuesRelease;

			if ((i < textViewDates.length) && (textViewDates[i] != null)) {
				TextView dateLabel = textViewDates[i];

				// The tag stores this slot's values so a later tap can show them without querying
				// the database again.
				dateLabel.setTag(tvValues);

				if (dateLabel.isSelected()) {
					// The already-selected label is refreshed at once, so scrolling or a new sync
					// updates the visible details.
					setTextViewHighlighted(dateLabel, tvValues);
				}
			}

			// Use the slot days (7/30) here instead of SPAN_DAYS
			cal.add(Calendar.DAY_OF_YEAR, -getSlotDays());
		}
	}

	@Override
	public void bandEvent(final ABBandEvent event) {
		Activity latchedActivity = getLatchedActivity();

		// Only the end of a sync, whether it succeeded or failed, triggers a reload; all other
		// band events are ignored.
		switch (event.event) {
		case SYNC_END_OK:
		case SYNC_END_FAIL:
			// The flag is set before the update is posted, so the redraw it triggers animates the
			// progress ring.
			justSynced = true;
			if (latchedActivity != null) {
				latchedActivity.runOnUiThread(updateAllRunnable);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onNewData() {
		// Posts the redraw to the UI thread; without a latched activity the update is dropped.
		Activity activity = getLatchedActivity();
		if (activity != null)
			activity.runOnUiThread(updateAllRunnable);
	}

	@Override
	public void onClick(View v) {
		// The tip button opens the full tip screen; any other view is treated as a date label only
		// if it carries a String[] tag.
		if (v.getId() == R.id.tip_coach_button) {
			showScreen(new ScreenCoachTip());
		} // If they've clicked on a date, just show that information
		else if ((v.getTag() != null) && (v.getTag() instanceof String[])) {
			// Tags are set only by updateAll, so a date label tapped before the first update does
			// nothing.
			setTextViewHighlighted((TextView)v, (String[])v.getTag());
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Just reset to "today"
		current = new Date();
		// Resetting current to now means a change of period always shows the slot containing
		// today.
		updateAll();
	}

	private void setTextViewHighlighted(TextView v, String[] values) {
		// Stays -1 when v is not one of the inner labels, which passes -1 to the charts'
		// highlightValue.
		int indexToHightlight = -1;

		// Deselect all and gather the index (particularly for the sleep graph!)
		for (int i = 1; i < textViewDates.length-1; i++) {
			// Only inner labels are cleared; the edge labels are never selected by this method.
			textViewDates[i].setSelected(false);

			if (v == textViewDates[i])
				indexToHightlight = SPAN_DAYS - (i+1);
		}

		// Selection state is how updateAll and onNothingSelected find the active label later.
		v.setSelected(true);

		textViewStepsCurrent.setText(values[0]);
		textViewCaloriesCurrent.setText(values[1]);
		textViewSleepCurrent.setText(values[2]);
		textViewDateSummary.setText(values[3]);

		// These graphs have data sets in "time" order, not chronological/date order!
		lineGraphCalories.highlightValue(indexToHightlight, 0);
		lineGraphSleep.highlightValue(indexToHightlight, 0);
		lineGraphSteps.highlightValue(indexToHightlight, 0);

		// also animate/set the progress ring!
		try {
			// values[4] holds the goal fraction from updateAll, for example "0.8125", which shows
			// as 81%.
			float floatGoal = Float.parseFloat(values[4]);
			// The progress ring animates only on the first highlight after a sync; other
			// highlights set it directly.
			if (justSynced) {
				progressRing.animateProgress(floatGoal);
				justSynced = false;
			}
			else {
				progressRing.setProgress(floatGoal);		
			}
			// If parsing fails, the exception is printed and the ring and its text keep their old
			// values.
			progressRingText.setText(getString(R.string.general_percent_format, (int)(floatGoal * 100)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex) {
		int index = e.getXIndex();

		// Edge x indices 0 and 8 have no selectable label, so tapping them falls back to the
		// current selection.
		if ((index >= 1) && (index < SPAN_DAYS-1)) {
			// Maps chart x back to the label array, for example x 7 with nine labels gives
			// textViewDates[1], and performClick runs onClick to highlight it.
			textViewDates[textViewDates.length-1-index].performClick(); 
		}
		else {
			onNothingSelected();
		}
	}

	@Override
	public void onNothingSelected() {
		// Clicking the selected label again makes the charts show that label's point after a tap
		// elsewhere.
		for (View v : textViewDates) {
			if (v.isSelected()) {
				v.callOnClick();
				return;
			}
		}
	}

	/**
	 * Chart touch listener that keeps the chart's own touch handling except for flings, which go
	 * to the screen swipe detector so a swipe on a chart also scrolls the date range.
	 */
	class FPBarLineChartTouchListener extends BarLineChartTouchListener {
		public FPBarLineChartTouchListener(BarLineChartBase chart) {
			// The base listener works on the chart transformer's touch matrix.
			super(chart, chart.getTransformer().getTouchMatrix());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The base onFling is not called, so a fling on a chart has only the page-scroll
			// effect.
			return flingListener.gestureListener.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
