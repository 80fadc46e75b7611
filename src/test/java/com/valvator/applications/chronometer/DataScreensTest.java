/*
 * Exercises the activity, sleep and workout screens and the calibration path against records
 * entered straight into the database, plus the calendar-day helpers of two utility classes. setUp
 * fixes the local time near 14:00 before taking now and the zone offset, so every entry built from
 * them lands on the intended calendar day. Tests then pass through home() and tap into a screen by
 * view name. Two tests reach below the public database into the activity store to set a
 * recording's calibration flag, which the workout screen then reads back.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.batman.BATUtilityBelt;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.RecordingTimed;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.stubs.AccountServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The day's activity, sleep, workouts and the smart coach, from data in the database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DataScreensTest {
    private AccountServer server;
    private Host host;
    private int now;
    private int offset;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        Host.atMidday();
        host = new Host().start();
        // Taken after atMidday has changed the default zone, so offset matches the zone the app
        // reads.
        now = (int) (System.currentTimeMillis() / 1000);
        offset = TimeZone.getDefault().getOffset(now * 1000L) / 1000;
    }

    @After
    public void tearDown() {
        server.stop();
        Host.ownTimeZone();
    }

    /**
     * Looks a view up by its id's entry name through host.find, so it searches every shown window,
     * the top one first, not just the activity.
     */
    private String text(int id) throws Exception {
        return ((TextView) host.find(getName(id))).getText().toString();
    }

    private static String getName(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    private String string(int id) {
        return host.top().getString(id);
    }

    /** Steps walked in the hour that ended daysAgo days before now. */
    private void steps(int count, int daysAgo) {
        // With daysAgo 1 the hour ends at now − 86,460 s; because the local time is near 14:00,
        // that hour lies entirely within yesterday.
        int end = now - daysAgo * 86400 - 60;
        assertEquals(ABDefs.ABResult.OK, ABDatabase.database().manuallyEnterSteps(count, end - 3600, end, offset, null, false, null));
    }

    @Test
    public void activityShowsTheDaysStepsAndTheArrowsMoveBetweenDays() throws Exception {
        steps(4000, 0);
        steps(2000, 1);
        host.home();
        host.click("activity_click_zone_1");
        assertEquals("4,000", text(R.id.value_steps));
        assertEquals(string(R.string.general_today), text(R.id.text_day));
        // The arrows follow the days that hold data: right is off on today, and left is off on
        // yesterday because nothing earlier was entered.
        assertFalse("no day after today", host.find("button_arrow_right").isEnabled());

        host.click("button_arrow_left");
        assertEquals("2,000", text(R.id.value_steps));
        assertEquals(string(R.string.general_yesterday), text(R.id.text_day));
        assertFalse("nothing before yesterday", host.find("button_arrow_left").isEnabled());

        host.click("button_arrow_right");
        assertEquals("4,000", text(R.id.value_steps));
    }

    @Test
    public void daysAreCountedAcrossTheNewYear() {
        // the screens' Today and Yesterday, and the coach's day, count calendar days
        Date newYearsEve = new GregorianCalendar(2025, Calendar.DECEMBER, 31, 22, 0).getTime();
        Date newYear = new GregorianCalendar(2026, Calendar.JANUARY, 1, 8, 0).getTime();
        Date aYearAgo = new GregorianCalendar(2025, Calendar.JANUARY, 2, 8, 0).getTime();
        // 22:00 on one evening and 08:00 the next morning are only ten hours apart but fall on
        // different calendar days, so both helpers must count 1, not 0.
        assertEquals(1, Utils.daysBetween(newYear, newYearsEve));
        // A morning almost a year earlier must not count as the same day.
        assertFalse(Utils.isSameDay(newYear, aYearAgo));
        assertEquals(1, BATUtilityBelt.daysBetween(newYear, newYearsEve));
        assertFalse(BATUtilityBelt.isSameDay(newYear, aYearAgo));
    }

    @Test
    public void sleepShowsTheNightEnteredByHand() throws Exception {
        // Six hours in bed, from 7 h to 1 h before now; the asserted total, 5:50, is ten minutes
        // less than that span.
        assertEquals(ABDefs.ABResult.OK, ABDatabase.database().manuallyEnterSleep(now - 7 * 3600, now - 3600, offset, null, null));
        host.home();
        host.click("sleep_click_zone_1");
        String total = text(R.id.value_total_sleep);
        assertEquals("5:50", total);
        assertTrue(host.find("textViewManualEntry").isShown());

        // a finger on the night's bars shows the slot under it, and the chart draws its highlight
        View chart = host.find("lineGraphSleep");
        // One ACTION_DOWN at the chart's centre, recycled once dispatched, since
        // MotionEvent.obtain takes from a shared pool.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, chart.getHeight() / 2f, 0);
        chart.dispatchTouchEvent(down);
        down.recycle();
        assertTrue(host.find("text_sleep").isShown());
        // Draws onto an offscreen bitmap so the chart's highlight path runs; the test only needs
        // it not to throw.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void newSleepRecordTakesTheBedTimeFromTheFiveMinutePicker() throws Exception {
        host.home();
        host.click("sleep_click_zone_1");
        host.click("buttonCreateRecord_button");
        host.click("radioButtonBedTime");
        host.click("button_change_time");
        // The latest dialog is the one button_change_time opened.
        IntervalTimePickerDialog dialog = (IntervalTimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(android.content.res.Resources.getSystem()
                .getIdentifier("timePicker", "id", "android"));
        picker.setHour(22);
        picker.setMinute(1); // the second step of the minute wheel: 05
        // The positive button applies the picked time; settle lets the screen update its time text
        // before it is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("10:05 PM", text(R.id.text_viiew_time));

        host.click("button_save");
        // A second of steps gives the save time to reach the database before the count is read.
        host.waitFor(1);
        ABDatabase db = ABDatabase.database();
        assertEquals(1, db.sleepRecordingCountIncludeNaps(ABDefs.ABNapInclusionType.YES));
        ABSleepRecording rec = db.sleepRecordingForIndexIncludeNaps(0, ABDefs.ABNapInclusionType.YES);
        Calendar start = Calendar.getInstance();
        // startDateGMT is in seconds; the Calendar reads it in the default zone set by atMidday,
        // so the hour is local.
        start.setTimeInMillis(1000L * rec.startDateGMT());
        assertEquals(22, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, start.get(Calendar.MINUTE));
    }

    @Test
    public void workoutIsCalibratedWithTheActualDistancePicked() throws Exception {
        ABWorkoutRecording[] out = new ABWorkoutRecording[1];
        // 3000 steps over 1800 s is 100 a minute; true asks for a workout recording, handed back
        // in out[0].
        assertEquals(ABDefs.ABResult.OK, ABDatabase.database().manuallyEnterSteps(3000, now - 1860, now - 60, offset, null, true, out));
        // a steady walk, as the sync marks the timed recordings it can calibrate with
        ActivityStoreInternal store = ((ABDatabaseImpl) ABDatabase.database()).pDB();
        // Fetches the stored recording by the workout's dbid and saves it again through
        // DataAccessManager, so the flag persists where the screen reads it.
        RecordingTimed walk = (RecordingTimed) store.recordingStore().getRecordingById(out[0].dbid());
        walk.setCanUseToCalibrate(true);
        assertTrue(new DataAccessManager(store).saveRecording(walk));
        host.home();
        host.click("extras_click_zone");
        // The Extras share row, then the workout entry, lead to the workout screen.
        host.click(string(R.string.general_button_share));
        host.click(string(R.string.workout_screen_title));
        assertEquals("3,000", text(R.id.value_steps));

        host.click("edit");
        host.click("actual_distance_button");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's wheels in layout order; index 1 is left as it is.
        List<NumberPicker> wheels = Host.wheels(dialog.getWindow().getDecorView(), new ArrayList<NumberPicker>());
        // miles: whole miles on the left wheel, hundredths on the right
        Host.spin(wheels.get(0), 2);
        Host.spin(wheels.get(2), 50);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("2.50", text(R.id.actual_distance_value));

        host.click("button_save_calibration");
        ABDatabase db = ABDatabase.database();
        long id = out[0].dbid();
        assertTrue(db.isMarkedForCalibrationRecordingWithId(id));
        // 2.50 mi × 1609.344 m = 4023.36 m, stored as 4023 whole metres.
        assertEquals(4023, ((ABWorkoutRecording) db.recordingRecForId(id)).calibratedDistMeters());
    }

    @Test
    public void stepsEnteredByHandGoAsFarAsTheirStrides() {
        ABDatabase db = ABDatabase.database();
        ABWorkoutRecording[] slow = new ABWorkoutRecording[1];
        ABWorkoutRecording[] twice = new ABWorkoutRecording[1];
        // 1200 steps over 1800 s is 40 a minute and 2400 over 1800 s is 80 a minute; the two
        // windows do not overlap.
        assertEquals(ABDefs.ABResult.OK, db.manuallyEnterSteps(1200, now - 7260, now - 5460, offset, null, true, slow));
        assertEquals(ABDefs.ABResult.OK, db.manuallyEnterSteps(2400, now - 3660, now - 1860, offset, null, true, twice));
        // both below 90 steps a minute, so of the same stride: twice the steps go twice as far
        assertEquals(2 * slow[0].distanceMeters(), twice[0].distanceMeters(), 1);
    }

    @Test
    public void aWorkoutEnteredByHandIsNotUsedToCalibrate() throws Exception {
        // The recording is never flagged for calibration, and null means the workout is not handed
        // back.
        assertEquals(ABDefs.ABResult.OK, ABDatabase.database().manuallyEnterSteps(3000, now - 1860, now - 60, offset, null, true, null));
        host.home();
        host.click("extras_click_zone");
        host.click(string(R.string.general_button_share));
        host.click(string(R.string.workout_screen_title));
        host.click("edit");
        // Edit shows a text containing "steady pace", and the middle fragment stays ScreenWorkout,
        // so no calibration editor takes over.
        assertTrue(host.screen(), host.screen().contains("steady pace"));
        assertTrue(((Main) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_middle) instanceof ScreenWorkout);
    }
}
