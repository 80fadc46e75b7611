/*
 * Three checks on the library's stored data. A sleep and a workout entered by hand are exported as
 * JSON and marked handled. The database file is then deleted and the library restarted, and
 * importing that JSON must bring back one of each with the same start time and steps. A calories
 * goal and alert must survive setUserConfig, and the import's recording-slot type must refuse a
 * monitor slot with an AssertionError. Each test that starts the library ends it in finally.
 */
package com.telnonex.activitystorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.telnonex.activeband.ABActiveAlert;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs.ABAlertType;
import com.telnonex.activeband.ABDefs.ABGoalType;
import com.telnonex.activeband.ABDefs.ABNapInclusionType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABExportedData;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABLibrary;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWorkoutRecording;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The cloud backup's data: recordings exported as the account client uploads them come back
 * into an emptied database as the restore imports them.
 */
@RunWith(RobolectricTestRunner.class)
// the library alone, in the same sandbox as LibraryLifecycleTest (see there)
@Config(application = Application.class, instrumentedPackages = "com.telnonex.synchromesh")
public class ExportImportTest {
    /**
     * 1700000000 % 86400 is 80000, so NIGHT = 1700000000 - 80000 = 1699920000, the start of the
     * UTC day that holds 1700000000.
     */
    private static final int NIGHT = 1700000000 - 1700000000 % 86400; // a midnight, UTC

    @Test
    public void recordingsSurviveExportAndImport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ABLibrary.enableJsonExport(true); // as the application sets it up
        String backup;
        assertEquals(ABResult.OK, ABLibrary.init(app, "database.db"));
        try {
            ABDatabase db = ABDatabase.database();
            // The sleep runs from one hour before NIGHT to six hours after it, 1699916400 to
            // 1699941600, so it crosses midnight.
            assertEquals(ABResult.OK, db.manuallyEnterSleep(NIGHT - 3600, NIGHT + 6 * 3600, 0, null, new ABSleepRecording[1]));
            // 1200 steps entered between 10:00 and 10:30 UTC on the day starting at NIGHT.
            assertEquals(ABResult.OK, db.manuallyEnterSteps(1200, NIGHT + 10 * 3600, NIGHT + 10 * 3600 + 1800, 0, null, true,
                    new ABWorkoutRecording[1]));

            ABExportedData export = db.getDataExport();
            assertTrue(export.hasDataForExport());
            StringWriter out = new StringWriter();
            JsonWriter writer = new JsonWriter(out);
            export.writeExport(writer, 1000);
            writer.close();
            backup = out.toString();
            // After marking, nothing is left to export, so everything entered above is in backup.
            assertTrue(export.markAsHandled());
            assertFalse("all of it went", export.hasDataForExport());
        } finally {
            ABLibrary.term();
        }

        // The file is deleted only after term, so the second init starts on an empty database, as
        // the two zero counts confirm.
        app.deleteDatabase("database.db");
        assertEquals(ABResult.OK, ABLibrary.init(app, "database.db"));
        try {
            ABDatabase db = ABDatabase.database();
            assertEquals(0, db.sleepRecordingCountIncludeNaps(ABNapInclusionType.YES));
            assertEquals(0, db.workoutRecordingCount());

            DUImport.importDB(ActivityStoreInternal.getInstance(), new JsonReader(new StringReader(backup)), null)
                    .finish(NIGHT + 86400);

            assertEquals(1, db.sleepRecordingCountIncludeNaps(ABNapInclusionType.YES));
            ABSleepRecording sleep = db.sleepRecordingForIndexIncludeNaps(0, ABNapInclusionType.YES);
            // The start time must come back unchanged, 1699916400.
            assertEquals(NIGHT - 3600, sleep.startDateGMT());
            assertEquals(1, db.workoutRecordingCount());
            assertEquals(1200, db.workoutRecordingForIndex(0).steps());
        } finally {
            ABLibrary.term();
        }
    }

    @Test
    public void aCaloriesGoalAndAlertKeepTheirType() throws Exception {
        // the types a restored backup's "kcals" brings; the phone's own screens set steps
        assertEquals(ABResult.OK, ABLibrary.init(RuntimeEnvironment.getApplication(), "database.db"));
        try {
            ABDatabase db = ABDatabase.database();
            // The config is read, changed and written back whole; the checks read it again from
            // the database instead of trusting the local objects.
            ABUserConfig config = db.userConfig();
            ABGoal goal = config.goal();
            goal.setType(ABGoalType.CALORIES);
            config.setGoal(goal);
            ABActiveAlert alert = config.alert();
            alert.setType(ABAlertType.CALORIES);
            config.setAlert(alert);
            assertEquals(ABResult.OK, db.setUserConfig(config));
            assertEquals(ABGoalType.CALORIES, db.userConfig().goal().type());
            assertEquals(ABAlertType.CALORIES, db.userConfig().alert().type());
        } finally {
            ABLibrary.term();
        }
    }

    @Test
    public void recordingSlotOfAnotherTypeIsRefused() throws Exception {
        try {
            // An empty JSON object is passed because the SlotMon type alone is what the test
            // expects to be refused.
            new DUImport.FatRecordingSlot(DUType.SlotMon, new JsonReader(new StringReader("{}")));
            fail("a monitor slot is no recording slot");
        } catch (AssertionError expected) {
            // as DUExport's own switches refuse it
        }
    }
}
