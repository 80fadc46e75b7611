/*
 * Shows one day of sleep data: a progress ring against the user's sleep goal, a per-minute bar
 * chart of sleep stages across all recordings of that day, and totals for light, deep and awake
 * time, time to fall asleep and wake-ups. onCreateView inflates and wires the views and configures
 * the chart once. onResume refreshes the time format, registers for band events and calls
 * updateAll, which rebuilds the chart and texts from the database for the date field. Arrow clicks
 * shift date and recompute isToday before updateAll, and sync ends or new data re-run updateAll on
 * the UI thread. isToday chooses between host-local and band-local time for queries and labels,
 * and the edit paths open ScreenEditSleep with either a date or a recording's dbid.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.activeband.ABDefs.ABNapInclusionType;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activeband.ABSleepSlotSummary;
import com.telnonex.activeband.ABSleepSummary;
import com.telnonex.activeband.ABUserConfig;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScreenSleep extends ScreenSharable
		implements ABBandEventListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Highlight pinned at an x index with y 0, carrying the type that the marker view reads in
	 * refreshContent to choose glyph visibility and line offset.
	 */
	static class MyHighlight extends Highlight {
		final HighlightType type;

		public MyHighlight(int x, HighlightType type) {
			super(x, 0);
			this.type = type;
		}
	}

	/**
	 * Every constant needs a case in the marker's refreshContent switch, which throws
	 * AssertionError for any type it does not handle.
	 */
	enum HighlightType {
		ALARM, // glyph + dashed line
		RECORDING_START, // dashed line
		RECORDING_END // dashed line
	}

	private View root;
	private FPBarChartSleep barGraphSleep;
	/**
	 * Per-value bar colors read from the theme in onCreateView and handed to the data set in
	 * updateAll.
	 */
	private int[] barColors;
	private int[] fadeColors;
	private View arrowLeft;
	private View arrowRight;
	private TextView dayLabel;
	private TextView sleepLabel;
	private TextView xLabelStart, xLabelEnd;
	private View buttonCreateRecord;
	private View manualEntry; // shown when the only record of the day was created manually
	private View layoutProgressRings; // has the pulse animation

	/**
	 * Summary for the displayed date, replaced on every updateAll; the choose-recording dialog and
	 * onItemClick index into its recordings array, so list positions map to that array.
	 */
	private ABSleepSummary recording;
	private LocalDate date; // joda date current displayed
	/**
	 * Set by bandEvent when a sync ends and consumed once by updateAll, which then animates the
	 * ring instead of setting it directly.
	 */
	private boolean justSynced;
	/**
	 * Shared runnable posted through runOnUiThread by bandEvent and onNewData, because updateAll
	 * writes to views.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
		@Override
		public void run() {
			updateAll();
		}
	};

	/**
	 * Filled by the database in onResume and read by canMoveBackward to stop the left arrow at the
	 * oldest sleep day.
	 */
	private ABDate oldestDate = new ABDate();
	/**
	 * onResume resets date to today only while this is true, so a past day the user browsed to
	 * stays shown across resumes.
	 */
	private boolean isToday = true;
	/**
	 * Clamped by updateAll into 0..count-1, or to 0 when there are no recordings; for example
	 * MAX_VALUE with three recordings becomes 2.
	 */
	private int dayRecordingIndex = Integer.MAX_VALUE; // Index of recording on date currently shown
	private int dayRecordingCount = 0;
	private DateTimeFormatter df = DateTimeFormat.forStyle("S-"); // short date
	/**
	 * Replaced in onResume by a locale-best pattern that follows the device's 12/24-hour setting.
	 */
	private DateTimeFormatter tf = DateTimeFormat.forStyle("-S"); // short time
	/**
	 * Kept so onItemClick can dismiss the dialog after opening the edit screen.
	 */
	private AlertDialog chooseRecordingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.screen_sleep, container, false);

		// Get colors (and other graph-relvant things) from resources
		TypedArray a = getLatchedActivity().obtainStyledAttributes(
				new int[] { R.attr.graph_bar_sleep_colors, R.attr.graph_bar_sleep_fade });
		// Indexes follow the order of the attribute array above: 0 is bar colors, 1 is fade
		// colors; 0 is returned when an attribute is absent.
		final int barColorArrayResourceId = a.getResourceId(0, 0);
		final int fadeColorArrayResourceId = a.getResourceId(1, 0);
		barColors = Util.parseColorsFromResource(barColorArrayResourceId, getLatchedActivity());
		fadeColors = Util.parseColorsFromResource(fadeColorArrayResourceId, getLatchedActivity());
		// A TypedArray must be recycled after use.
		a.recycle();

		// Initialize and configure the graph
		barGraphSleep = (FPBarChartSleep) root.findViewById(R.id.lineGraphSleep);
		// Must run after fadeColors is parsed, since configureGraph passes it to the chart.
		configureGraph();

		// Set up arrows and day label
		arrowLeft = root.findViewById(R.id.button_arrow_left);
		arrowLeft.setOnClickListener(this);
		arrowRight = root.findViewById(R.id.button_arrow_right);
		arrowRight.setOnClickListener(this);
		root.findViewById(R.id.edit).setOnClickListener(this);
		dayLabel = (TextView) root.findViewById(R.id.text_day);
		sleepLabel = (TextView) root.findViewById(R.id.text_sleep);
		xLabelStart = (TextView) root.findViewById(R.id.x_label_start);
		xLabelEnd = (TextView) root.findViewById(R.id.x_label_end);
		buttonCreateRecord = root.findViewById(R.id.buttonCreateRecord); // layout with button
		// Stays hidden until updateAll finds no recordings for the day.
		buttonCreateRecord.setVisibility(View.INVISIBLE);
		buttonCreateRecord.setOnClickListener(this);
		root.findViewById(R.id.buttonCreateRecord_graphic).setOnClickListener(this); // grey "null" graph
		root.findViewById(R.id.buttonCreateRecord_button).setOnClickListener(this); // button itself
		manualEntry = root.findViewById(R.id.textViewManualEntry);

		// Always make the whole layout with progress-rings clickable even if not showing the animation
		layoutProgressRings = root.findViewById(R.id.layoutProgressRings);
		layoutProgressRings.setOnClickListener(this);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		String skeleton;
		// The skeleton only lists the fields; getBestDateTimePattern orders and punctuates them
		// for the locale, so rebuilding tf on each resume picks up setting changes.
		if (Util.is24HourFormat(getLatchedActivity())) {
			skeleton = "Hm"; // e.g. 16:59
		} else {
			skeleton = "hma"; // e.g. 4:59 PM
		}
		final Locale locale = Locale.getDefault();
		String pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
		tf = DateTimeFormat.forPattern(pattern);

		// Paired with the removal in onPause so a paused screen is not refreshed by sync events.
		CentralListener.addBandEventListener(this);

		ABDatabase abdb = ABDatabase.database();
		// oldestDate is an out parameter filled in place.
		abdb.oldestSleepDate(oldestDate, ABTimeMode.HOST_LOCAL, ABNapInclusionType.YES);

		// Also moves the screen to the new day if midnight passed while it was paused on today.
		if (isToday) {
			date = LocalDate.now();
		}
		updateAll();

		setTitle(getString(R.string.titlebar_sleep_is_the_base));
	}

	@Override
	public void onPause() {
		super.onPause();
		CentralListener.removeBandEventListener(this);
	}

	/**
	 * The chart only reacts to touch by labelling the bar under the finger; dragging, scaling and
	 * zooming are off.
	 */
	private void configureGraph() {
		barGraphSleep.setDescription("");
		barGraphSleep.setDrawYValues(false); // Turns off labels for bars
		barGraphSleep.setTouchEnabled(true);
		barGraphSleep.setDragEnabled(false);
		barGraphSleep.setScaleEnabled(false);
		barGraphSleep.setDoubleTapToZoomEnabled(false);
		barGraphSleep.setDrawLegend(false);
		barGraphSleep.setDrawVerticalGrid(false);
		barGraphSleep.setDrawHorizontalGrid(false);
		barGraphSleep.setDrawGridBackground(false);

		final SimpleDateFormat fmt = Util.getBestTimeFormat(getLatchedActivity());
		barGraphSleep.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_MASK strips the pointer-index bits so multi-touch actions still match
				// these cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// On down or move the day label is swapped for a label naming the touched
					// minute's sleep stage and time.
					Highlight h = barGraphSleep.getHighlightByTouchPoint(event.getX(), event.getY());
					if (h != null) {
						barGraphSleep.highlightTouch(h);
						dayLabel.setVisibility(View.INVISIBLE);
						sleepLabel.setVisibility(View.VISIBLE);
						// Spacer and filler bars carry null data, so touching them clears the
						// label text.
						Entry e = barGraphSleep.getEntryByDataSetIndex(h.getXIndex(), 0);
						ABSleepSlot slot;
						if (e != null) {
							slot = (ABSleepSlot) e.getData();
						} else {
							slot = null;
						}
						if (slot != null) {
							Calendar cal = Calendar.getInstance();
							// Today's slots show their GMT time in the host zone; other days are
							// shifted to band time: with band offset +3600 and host offset +7200
							// the millis become t*1000 - 3600000, which Calendar in the host zone
							// then shows as t+3600, the band's local time.
							if (isToday) {
								cal.setTimeInMillis(slot.timeGMTSecs() * 1000L);
							} else {
								cal.setTimeInMillis(
										(slot.timeGMTSecs() + slot.gmtOffsetToDeviceLocal()) * 1000L
												- Util.hostGmtOffsetMillis());
							}

							String txt = fmt.format(cal.getTime());
							// The bar value is 4 minus the stage's value, so it doubles as the
							// index into sleep_graph_strings and that array's order must follow
							// this mapping.
							String type = getResources()
									.getStringArray(R.array.sleep_graph_strings)[(int) e.getVal()];
							sleepLabel.setText(getResources().getString(R.string.sleep_graph_sleep_format, type,
									txt));
						} else {
							sleepLabel.setText("");
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// Releasing the finger removes the touch highlight and restores the day label.
					barGraphSleep.highlightTouch(null);
					dayLabel.setVisibility(View.VISIBLE);
					sleepLabel.setVisibility(View.INVISIBLE);
					break;
				}
				// Returning true consumes every event, so the chart's own onTouchEvent handling
				// never runs.
				return true;
			}
		});

		barGraphSleep.setBorderPositions(new BarLineChartBase.BorderPosition[] {
				BarLineChartBase.BorderPosition.BOTTOM });
		Paint paint = barGraphSleep.getPaint(12);
		paint.setStrokeWidth(2f);
		paint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
		barGraphSleep.setBorderColor(0xFF808080);

		// A fixed y range keeps bar heights comparable from day to day instead of scaling to each
		// day's data.
		barGraphSleep.setYRange(0, 3, false);
		barGraphSleep.setDrawXLabels(false);
		barGraphSleep.setDrawYLabels(false);
		barGraphSleep.setDrawFade(true);
		barGraphSleep.setFadeColors(fadeColors);

		// The marker is drawn at each fixed highlight; refreshContent stores per-highlight state
		// in the fields below and draw reads it.
		barGraphSleep.setMarkerView(new MarkerView(getLatchedActivity(),
				R.layout.graph_marker_sleep_alarm) {
			LinearGradient gradient = null;
			Paint linePaint = null;
			boolean drawDashedLine = false;
			boolean drawIcon = false;
			float xOffset = 0f;

			@Override
			public void refreshContent(Highlight high, Entry entryNotSet, int dataSetIndexNotSet) {
				View image = (View) findViewById(R.id.imageView1);
				if (high instanceof MyHighlight) {
					MyHighlight mh = (MyHighlight) high;
					switch (mh.type) {
					case ALARM:
						image.setVisibility(View.VISIBLE);
						drawDashedLine = true;
						xOffset = 0f;
						drawIcon = true;
						break;
					case RECORDING_START:
						image.setVisibility(View.INVISIBLE);
						drawDashedLine = true;
						// Recording start lines are nudged one dp left and end lines one dp right
						// of the bar position.
						xOffset = -Utils.convertDpToPixel(1.0f);
						drawIcon = false;
						break;
					case RECORDING_END:
						image.setVisibility(View.INVISIBLE);
						drawDashedLine = true;
						xOffset = Utils.convertDpToPixel(1.0f);
						drawIcon = false;
						break;
					default:
						throw new AssertionError("Unhandled type: " + mh.type);
					}
				} else {
					// Plain touch highlights are not MyHighlight, so the marker draws nothing for
					// them.
					image.setVisibility(View.INVISIBLE);
					drawDashedLine = false;
					xOffset = 0f;
					drawIcon = false;
				}
			}

			@Override
			public int getXOffset() {
				// so that xpos + xOffset = leftpos
				return -getWidth() / 2;
			}

			@Override
			public int getYOffset() {
				return -999999; // so that we always get ypos == 0
			}

			@Override
			public void draw(Canvas canvas, float posx, float posy) {
				// super draws the inflated layout (the alarm glyph when visible), then the dashed
				// line is drawn over the chart.
				super.draw(canvas, posx, posy);
				float linePosX = posx + xOffset;
				if (drawDashedLine) {
					// Paint and gradient are built lazily on the first draw and reused; the
					// gradient's span is fixed by the first canvas height it sees.
					if (linePaint == null) {
						linePaint = new Paint();
						linePaint.setStyle(Paint.Style.STROKE);
						linePaint.setStrokeWidth(4.0f);
						float dashLen = Utils.convertDpToPixel(4f);
						PathEffect pe = new DashPathEffect(new float[] { dashLen,
								Math.max(3, dashLen / 2f) }, 0);
						linePaint.setPathEffect(pe);
					}
					if (gradient == null) {
						gradient = new LinearGradient(0, getHeight(), 0, canvas.getHeight(), getResources()
								.getIntArray(R.array.graph_sleep_alarm_dashed_line_colors), null,
								Shader.TileMode.CLAMP);
						linePaint.setShader(gradient);
					}
					// With the glyph the line starts below the marker view; otherwise it runs from
					// the top of the canvas down to the pixel y of value 0.
					float lineTop = drawIcon? getHeight() : 0;
					float lineBottom = (float) barGraphSleep.getPixelsForValues(0, 0).y;
					canvas.drawLine(linePosX, lineTop, linePosX, lineBottom, linePaint);
				}
			}
		});
	}

	private void updateAll() {
		ABDatabase abdb = ABDatabase.database();

		// get user's goal
		ABUserConfig userRec = abdb.userConfig();
		ABGoal goalRec = userRec.goal();
		int goalSleepSecs = goalRec.sleepSecs();

		// get recorded sleep duration
		int year = this.date.getYear();
		int month = this.date.getMonthOfYear();
		int day = this.date.getDayOfMonth();

		// Today is grouped by host-local time; other days by the band's local time, matching the
		// time shifts used in the touch handler and axis labels.
		recording = abdb.sleepSummaryForYearMonthDay(year, month, day, isToday ? ABTimeMode.HOST_LOCAL
				: ABTimeMode.BAND_LOCAL, ABNapInclusionType.YES);
		int daySleepSecs = recording.totalSleepTimeSecs();
		int awakeSecs = recording.totalAwakeTimeSecs();
		int lightSecs = recording.totalLightSleepTimeSecs();
		int deepSecs = recording.totalDeepSleepTimeSecs();
		// Counts only light and deep sleep; awake time is excluded.
		int totalSleepSecs = lightSecs + deepSecs;
		// Time to sleep is sum across all recordings divided by number of recordings
		// Example #1: 90 minutes to sleep at 20:55 and 360 minutes at 00:00 --> 225 minutes average
		// Example #2: 90 minutes to sleep at 03:00 and 70 minutes at 04:21 --> 80 minutes average
		int timeToSleepSecs = 0;
		int timeToSleepDivisor = 0;

		// Gap between recordings on the graph scales with the time in bed
		int minutesInBed = (awakeSecs + lightSecs + deepSecs) / 60;
		// One twentieth of the minutes in bed, at least 10 bars: 480 minutes gives 24, 120 minutes
		// gives 10.
		int spacer = Math.max(minutesInBed / 20, 10);

		// Set up rings
		float floatSleep = (float) daySleepSecs / (float) goalSleepSecs;
		// Integer division truncates: 25200 of 28800 seconds gives 87, while the ring fraction is
		// 0.875.
		int percentSleep = (daySleepSecs * 100) / goalSleepSecs;
		ProgressRing pr = (ProgressRing) root.findViewById(R.id.progress_ring_sleep);
		if (justSynced) {
			pr.animateProgress(floatSleep);
			justSynced = false;
		} else {
			pr.setProgress(floatSleep);
		}

		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();

		// Clear any lingering data
		barGraphSleep.clear();

		dayRecordingCount = recording.numberSleepRecordings();
		// With no recordings the first clamp gives -1 and the second raises it to 0.
		if (dayRecordingIndex >= dayRecordingCount) {
			dayRecordingIndex = dayRecordingCount - 1;
		}
		if (dayRecordingIndex < 0) {
			dayRecordingIndex = 0;
		}

		String timeToSleep;
		CharSequence wakeUpString;
		String totalSleepTime, lightTime, deepTime, awakeTime;
		// No recordings: stats show not-applicable or 0:00, the axis labels are blank and the
		// create-record button is shown over the empty chart.
		if (dayRecordingCount == 0) {
			timeToSleep = getString(R.string.sleep_not_applicable);
			wakeUpString = getString(R.string.sleep_not_applicable);
			totalSleepTime = lightTime = deepTime = awakeTime = Util.formatDurationSecondsAsHoursColonMinutes(0);

			// Labels for the X-axis
			xLabelStart.setText("");
			xLabelEnd.setText("");

			manualEntry.setVisibility(View.GONE);
			buttonCreateRecord.setVisibility(View.VISIBLE);
		} else {
			buttonCreateRecord.setVisibility(View.INVISIBLE);

			ABSleepRecording[] recordings = recording.recordingSummary().recordings();
			// The manual-entry note appears only when the day has exactly one recording and it was
			// created manually.
			boolean manual = (recordings.length == 1 && recordings[0].isManuallyCreated());
			manualEntry.setVisibility(manual ? View.VISIBLE : View.GONE);

			// Step through all the recordings to make the graph
			int wakeUpCount = 0;
			int graphIndex = 0;
			ArrayList<BarEntry> values = new ArrayList<BarEntry>();
			// Fixed highlights persist on the chart, so they are cleared before this rebuild adds
			// alarm and boundary markers.
			barGraphSleep.clearfixedHighlights();
			// Host GMT offset in seconds, compared with band offsets and used for today's offset
			// label.
			long offset = Util.hostGmtOffsetMillis() / 1000;
			long lastEndTime = 0;
			boolean anyOffsetsDiffer = false;
			for (int recordingIndex = 0; recordingIndex < recordings.length; recordingIndex++) {

				final ABSleepRecording recording = recordings[recordingIndex];

				// Get a reference to the array with the data points for each minute of this recording
				ABSleepSlotSummary summary = recording.sleepSlotSummary();

				ABSleepSlot[] slots = summary.sleepSlotArray();
				int[] alarms = recording.smartAlarmFireDateArrayGMT(); // can be empty
				int alarmIndex = 0;

				// Recordings with zero time-to-sleep are left out of both the sum and the divisor,
				// so they do not pull the average down.
				if (0 != summary.timeToSleepSecs()) {
					timeToSleepSecs += summary.timeToSleepSecs();
					timeToSleepDivisor++;
				}

				// Add a break between sleep recordings
				if (recordingIndex != 0) {
					barGraphSleep.addFixedHighlight(new MyHighlight(graphIndex, HighlightType.RECORDING_END));
					for (int i = 0; i < spacer; ++i) {
						values.add(new BarEntry(0f, graphIndex, null));
						labels.add(null);
						graphIndex++;
					}
					barGraphSleep.addFixedHighlight(new MyHighlight(graphIndex-1, HighlightType.RECORDING_START));
				}

				// Each BarEntry carries its whole ABSleepSlot minute record as data

				boolean wakeUpStateAsleep = false;
				for (int i = 0, slotsLength = slots.length; i < slotsLength; ++i) {

					// Add a bar to the graph
					values.add(new BarEntry(4 - slots[i].sleepType().value(), graphIndex, slots[i]));

					// Add alarm marker if matching a recorded alarm. We maintain two
					// index, one into the recording array (alarms) and one into the
					// graph so we need to keep them together.
					if (alarmIndex < alarms.length) {
						int gmt = alarms[alarmIndex];
						if (gmt <= slots[i].timeGMTSecs()) {
							barGraphSleep.addFixedHighlight(new MyHighlight(graphIndex, HighlightType.ALARM));
							++alarmIndex;
						}
					}

					// Increment graph index
					graphIndex++; // next entry on x axis

					// Add a null label so that BarData doesn't choke.
					labels.add(null);

					// Count woke-ups
					switch (slots[i].sleepType()) {
					case DEEP:
					case LIGHT:
						wakeUpStateAsleep = true;
						break;
					case AWAKE:
						if (wakeUpStateAsleep) {
							++wakeUpCount;
						}
						wakeUpStateAsleep = false;
						break;
					default:
						// Any stage other than DEEP, LIGHT or AWAKE throws.
						throw new AssertionError();
					}
				}

				// Set when both the start and end band offsets of a recording equal the host
				// offset; when set, the axis labels below omit the offset line.
				if (recording.bandTimeZone() == offset && recording.bandTimeZoneEnd() == offset) {
					anyOffsetsDiffer = true;
				}
				// The guard keeps the running count from going negative; a final AWAKE slot is
				// taken as the end of that recording rather than a wake-up.
				if (wakeUpCount > 0) {
					// If the recording ends awake, that last wake-up is not counted
					if (slots[slots.length - 1].sleepType() == ABDefs.ABSleepType.AWAKE) {
						--wakeUpCount;
					}
				}

				lastEndTime = recording.endDateGMT();
			}

			// Fill out rest of graph with zeroes
			for (/**/; graphIndex < 60; ++graphIndex) {
				values.add(new BarEntry(0f, graphIndex, null));
				labels.add(null);
				lastEndTime += 60;
			}

			final ABSleepRecording recordingFirst = recordings[0];
			final ABSleepRecording recordingLast = recordings[recordings.length - 1];

			// Labels for the X-axis
			DateTimeFormatter tfEnd, tfStart;
			// Today's labels use tf's default zone; other days use the first recording's start
			// offset and the last recording's end offset, given in seconds and scaled to millis.
			if (isToday) {
				tfEnd = tfStart = tf;
			} else {
				tfStart = tf.withZone(DateTimeZone.forOffsetMillis(recordingFirst.bandTimeZone() * 1000));
				tfEnd = tf.withZone(DateTimeZone.forOffsetMillis(recordingLast.bandTimeZoneEnd() * 1000));
			}
			if (anyOffsetsDiffer) {
				xLabelStart.setText(tfStart.print(1000L * recordingFirst.startDateGMT()));
				xLabelEnd.setText(tfEnd.print(1000L * lastEndTime));
			} else {
				xLabelStart.setText(String.format("%s\n(%s)",
						tfStart.print(1000L * recordingFirst.startDateGMT()), Util.formatOffset(isToday ? (int) offset : recordingLast.bandTimeZone())));
				xLabelEnd.setText(String.format("%s\n(%s)", tfEnd.print(1000L * lastEndTime),
						Util.formatOffset(isToday ? (int) offset : recordingLast.bandTimeZoneEnd())));
			}

			// Don't count terminator of day, i.e. the first number in a list is not a "wakeup"
			// just a "hey, I'm awake now, wohoo!" so add sleeps - 1
			wakeUpCount += recordings.length - 1;
			if (timeToSleepDivisor == 0) {
				// Leave as zero minutes
			} else {
				// Integer division averages the nonzero times-to-sleep gathered above.
				timeToSleepSecs = timeToSleepSecs / timeToSleepDivisor;
			}

			// One data set holds every bar, including spacer and filler bars, with one label per
			// bar in labels.
			BarDataSet dataSet = new BarDataSet(values, null);
			dataSet.setColors(barColors);
			dataSet.setBarShadowColor(0xFFFFFFFF);
			dataSet.setBarSpacePercent(0.2f);
			dataSet.setUseColorPerValue(true);
			dataSet.setMergeBars(true);
			dataSets.add(dataSet);

			totalSleepTime = Util.formatDurationSecondsAsHoursColonMinutes(lightSecs + deepSecs);
			lightTime = Util.formatDurationSecondsAsHoursColonMinutes(lightSecs);
			deepTime = Util.formatDurationSecondsAsHoursColonMinutes(deepSecs);
			timeToSleep = Util.formatDurationSecondsAsHoursColonMinutes(timeToSleepSecs);
			awakeTime = Util.formatDurationSecondsAsHoursColonMinutes(awakeSecs);

			// A day whose recordings hold no light or deep sleep shows not-applicable for time to
			// sleep and wake-ups.
			if (totalSleepSecs == 0) {
				timeToSleep = getString(R.string.sleep_not_applicable);
				wakeUpString = getString(R.string.sleep_not_applicable);
			} else {
				String unformattedString = getResources().getQuantityString(R.plurals.sleep_woke_up_count,
						wakeUpCount, wakeUpCount);

				String wakeUpValueString = String.format("%d", wakeUpCount);
				// The count's digits are found in the localized plural text so they can be styled
				// apart from the words; for a count 3 at index 8 the spans are label 0–8, value
				// 8–9 and label 9–end.
				final int startLoc = unformattedString.indexOf(wakeUpValueString);
				final int endLoc = startLoc + wakeUpValueString.length();
				final int length = unformattedString.length();

				SpannableString formatMe = new SpannableString(unformattedString);
				Context context = getLatchedActivity();
				TextAppearanceSpan valueSpan = new TextAppearanceSpan(context,
						R.style.mx_text_data_sleep_data_with_units);
				// Two label spans are needed because one span object can be attached to only one
				// range of a Spannable.
				TextAppearanceSpan labelSpan1 = new TextAppearanceSpan(context,
						R.style.mx_text_labels_sleep_units);
				TextAppearanceSpan labelSpan2 = new TextAppearanceSpan(context,
						R.style.mx_text_labels_sleep_units);

				if (startLoc > 0) {
					formatMe.setSpan(labelSpan1, 0, startLoc, 0);
				}
				formatMe.setSpan(valueSpan, startLoc, endLoc, 0);
				if (endLoc < length) {
					formatMe.setSpan(labelSpan2, endLoc, length, 0);
				}

				wakeUpString = formatMe;
			}
		}

		// In the no-recording case both lists are empty, so the chart is set to an empty data set.
		BarData data = new BarData(labels, dataSets);
		barGraphSleep.setData(data);

		// Set text values for total/light/deep/fell/awake/woke-up
		TextView totalSleepView = (TextView) root.findViewById(R.id.value_total_sleep);
		totalSleepView.setText(totalSleepTime);

		TextView lightSleepView = (TextView) root.findViewById(R.id.value_light_sleep);
		lightSleepView.setText(lightTime);

		TextView deepSleepView = (TextView) root.findViewById(R.id.value_deep_sleep);
		deepSleepView.setText(deepTime);

		TextView fellSleepView = (TextView) root.findViewById(R.id.value_fell_sleep);
		fellSleepView.setText(timeToSleep);

		TextView awakeView = (TextView) root.findViewById(R.id.value_awake);
		awakeView.setText(awakeTime);

		TextView wokeUpView = (TextView) root.findViewById(R.id.value_woke_up_sleep);
		wokeUpView.setText(wakeUpString);

		// enable/disable arrows
		arrowRight.setEnabled(canMoveForward());
		arrowLeft.setEnabled(canMoveBackward());

		Calendar cal = Calendar.getInstance();
		// clear zeroes the time fields; Calendar months are 0-based while Joda's are 1-based,
		// hence month - 1.
		cal.clear();
		cal.set(year, month - 1, day);
		String dayString = getColloquialDate(cal.getTime(), 0, 0);
		dayLabel.setText(dayString);
		TextView progressRingText = (TextView) root.findViewById(R.id.progress_ring_text);
		progressRingText.setText(getString(R.string.general_percent_format, percentSleep));

		maybeStartTipAnimation();
	}

	/**
	 * Pulses the rings only when no animation is running, today's sleep tip has not been viewed
	 * and sharing is off; a click on the rings clears it.
	 */
	private void maybeStartTipAnimation() {
		boolean haveAnim = (layoutProgressRings.getAnimation() != null);
		if (!haveAnim && !isTodaysTipViewed(ScreenTip.Type.sleep_tip) && !isShareEnabled()) {
			Animation anim = AnimationUtils.loadAnimation(getLatchedActivity(),
					R.anim.progress_ring_pulse);
			layoutProgressRings.startAnimation(anim);
		}
	}

	@Override
	public void bandEvent(ABBandEvent event) {
		Activity latchedActivity = getLatchedActivity();
		switch (event.event) {
		// Both successful and failed syncs trigger a refresh, and nothing runs when no activity is
		// latched.
		case SYNC_END_OK:
		case SYNC_END_FAIL:
			justSynced = true;
			// The database may have been updated so make sure to reflect that
			if (latchedActivity != null) {
				latchedActivity.runOnUiThread(updateAllRunnable);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		if (clickedId == R.id.button_arrow_left) {
			// Each arrow moves one day, then recomputes isToday, which switches the time mode used
			// by updateAll.
			date = date.plusDays(-1);
			checkIsToday();
			updateAll();
		} else if (clickedId == R.id.button_arrow_right) {
			date = date.plusDays(1);
			checkIsToday();
			updateAll();
		} else if (clickedId == R.id.edit) {
			// With no recordings the edit button goes straight to creating one; otherwise the user
			// picks a recording first.
			if (dayRecordingCount == 0) {
				Bundle b = new Bundle();
				b.putLong("dateMS", date.toDate().getTime());
				showScreen(new ScreenEditSleep(), b);
			} else {
				showChooseRecordingDialog();
			}
		} else if (clickedId == R.id.buttonCreateRecord || clickedId == R.id.buttonCreateRecord_graphic
				|| clickedId == R.id.buttonCreateRecord_button) {
			// pass data
			Bundle b = new Bundle();
			// LocalDate.toDate gives the start of the day in the default zone, passed as millis.
			b.putLong("dateMS", date.toDate().getTime());
			showScreen(new ScreenEditSleep(), b);
		} else if (clickedId == R.id.layoutProgressRings) {
			layoutProgressRings.setAnimation(null);
			fetchCoachItem(ScreenTip.Type.sleep_tip, false);
		}
	}

	/**
	 * Lists one row per recording, start and end formatted as on the axis, and a final create-new
	 * row, so position equal to the array length means create.
	 */
	private void showChooseRecordingDialog() {
		Activity activity = getLatchedActivity();

		AlertDialog.Builder dialog = newDialogBuilder();
		dialog.setTitle(R.string.screen_sleep_popup_pick_sleep_title); // Pick a sleep session

		View view = View.inflate(activity, R.layout.popup_list, null);
		dialog.setView(view);

		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);

		ABSleepRecording[] recordings = recording.recordingSummary().recordings();
		ArrayList<String> items = new ArrayList<String>(recordings.length+1);
		for (int i = 0; i < recordings.length; i++) {
			ABSleepRecording sleepRec = recordings[i];
			final DateTimeFormatter tfEnd;
			final DateTimeFormatter tfStart;
			if (isToday) {
				tfEnd = tfStart = tf;
			} else {
				tfStart = tf.withZone(DateTimeZone.forOffsetMillis(sleepRec.bandTimeZone() * 1000));
				tfEnd = tf.withZone(DateTimeZone.forOffsetMillis(sleepRec.bandTimeZoneEnd() * 1000));
			}
			String startTime = tfStart.print(1000L * sleepRec.startDateGMT());
			String endTime = tfEnd.print(1000L * sleepRec.endDateGMT());
			items.add(getString(R.string.screen_sleep_popup_pick_sleep_format, startTime, endTime));
		}
		items.add(getString(R.string.screen_sleep_popup_pick_sleep_create_new));
		listView.setAdapter(new ArrayAdapter<>(activity, R.layout.list_item_plain, R.id.list_text, items));

		dialog.setNegativeButton(R.string.general_button_cancel, null);
		dialog.setCancelable(true);

		chooseRecordingDialog = dialog.show();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Bundle b = new Bundle();
		ABSleepRecording[] recordings = recording.recordingSummary().recordings();
		// The last row passes the date for a new record; any other row passes the chosen
		// recording's dbid.
		if (position == recordings.length) {
			b.putLong("dateMS", date.toDate().getTime());
		} else {
			b.putLong("dbid", recording.recordingSummary().recordings()[position].dbid());			
		}
		showScreen(new ScreenEditSleep(), b);
		chooseRecordingDialog.dismiss();
	}

	private void checkIsToday() {
		isToday = date.equals(LocalDate.now());
	}

	/**
	 * True when the date is before today or before the newest sleep date, so the arrow can step
	 * past today while later sleep data exists.
	 */
	private boolean canMoveForward() {
		// enable/disable arrows
		boolean result = false;
		ABDate newestDate = new ABDate();
		ABDatabase abdb = ABDatabase.database();
		abdb.mostRecentSleepDate(newestDate, ABTimeMode.HOST_LOCAL, ABNapInclusionType.YES);
		LocalDate newestJodaDate = new LocalDate(newestDate.year, newestDate.month, newestDate.day);
		LocalDate now = LocalDate.now();
		boolean beforeToday = date.compareTo(now) < 0;
		boolean beforeNewest = date.compareTo(newestJodaDate) < 0;
		if (beforeToday || beforeNewest) {
			result = true;
		}
		return result;
	}

	/**
	 * Backward is allowed only while the shown date is strictly after the oldest sleep date.
	 */
	private boolean canMoveBackward() {
		Date oldDate = Convert.toDate(oldestDate);
		Date jodaDate = date.toDate();
		int dateCompare = oldDate.compareTo(jodaDate);
		if (dateCompare < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same UI-thread refresh path as a finished sync.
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
		// With no recordings the clamped index is 0 and the count 0, so null is returned;
		// otherwise the whole day's summary is shared.
		if (dayRecordingIndex >= recording.numberSleepRecordings()) {
			return null; // In case the last element was removed
		}
		return recording;
	}

	@Override
	protected View getRoot() {
		return root;
	}
}
