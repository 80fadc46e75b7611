/*
 * Emulates the phone and the user around the app under Robolectric, so tests can drive it by view
 * names and visible texts. A list of activity controllers is the back stack; each step() lets real
 * and looper time pass, then follow() starts the activities and services the app queued, keeps
 * intents that leave the app in left, and drops finished activities, resuming the one below.
 * find() resolves a name to a shown view across the windows WindowManagerGlobal holds, the top one
 * first, and the gestures act on that view and then settle. start() must come first: it installs
 * the URL handler, Bluetooth, clock, battery and notification sound before launching the splash
 * screen.
 */
package com.valvator.applications.chronometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.stubs.band.FakeBand;
import com.telnonex.types.band.records.ABEpochRecord;
import com.telnonex.types.band.records.ABGmtRecord;
import com.telnonex.types.band.records.ABRecord;
import com.telnonex.types.band.records.ABStepRecord;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the app under Robolectric: a phone with Bluetooth on, the launcher
 * activity started, each activity the app starts followed, and a user's taps, typing and waits.
 */
class Host {
    /**
     * Controllers in the order their activities started, the top one last; launch() pushes, while
     * follow() and launcher() remove.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * How many of the application's shown toasts screen() has already reported, so each toast is
     * printed once.
     */
    private int toastsShown;
    /** The last intent the app sent out of itself (to a chooser, a browser, a mail app). */
    Intent left;

    /** Starts the launcher activity and lets the app route itself. */
    Host start() throws Exception {
        // a phone's HttpURLConnection is OkHttp's, which (unlike the JDK's) sends a POST's body
        // without setDoOutput(true); the factory is the JVM's, set once. The phone's network takes
        // the gym service's placeholder host to the stand-in server (OkUrlFactory's connections
        // drop a client's interceptors, so a proxy for that one name).
        try {
            OkHttpClient phone = new OkHttpClient.Builder().proxySelector(new java.net.ProxySelector() {
                @Override
                public List<java.net.Proxy> select(java.net.URI uri) {
                    return java.util.Collections.singletonList(!"www.webservice.example".equals(uri.getHost()) ? java.net.Proxy.NO_PROXY
                            : new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", com.telnonex.stubs.AccountServer.DEFAULT_PORT)));
                }

                @Override
                public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
                }
            }).build();
            // The JVM accepts this factory only once and throws an Error on a second call, so the
            // first test's client serves every later test in the same JVM.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(phone));
        } catch (Error alreadySet) {
            // an earlier test in this JVM set it
        }
        // Bluetooth is on before the first activity starts, so the app finds the adapter enabled
        // from the outset.
        bluetooth(true);
        // a phone's wall clock: the instrumented sync package reads Robolectric's, which starts at 0
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // a phone always has its battery's sticky broadcast: here 80 %, not charging
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
        // and its notification sound, which a smart alarm rung on the phone plays on a loop until the
        // user stops it. Robolectric's looping player posts its next turn twice at each turn's end,
        // so its events double each turn without end: here the sound lasts a day and never comes round
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 0));
        // Keeps every player the app creates, so screen() can tell whether a sound is playing.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launcher();
        return this;
    }

    /**
     * The user opens the app from its launcher icon: the activities still open close first (as
     * when the user leaves the app with Back or from the recent apps; its process and data stay),
     * then the launcher activity starts and the app routes itself.
     */
    void launcher() throws Exception {
        // Only the first controller removed, the top one, is resumed: the ones below were paused
        // and stopped when launch() covered them, so they only need destroying. finish() runs
        // first so each activity sees itself finishing.
        for (boolean shown = true; !stack.isEmpty(); shown = false) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            c.get().finish();
            (shown ? c.pause().stop() : c).destroy();
        }
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ScreenSplash.class));
        // Waits up to 300 steps of 100 ms (30 s) while the splash screen is still on top.
        for (int i = 0; i < 300 && top() instanceof ScreenSplash; i++) {
            step(100);
        }
    }

    /** The serials of the bands in range, which the phone hears while its Bluetooth is on. */
    private final java.util.Set<String> bands = new java.util.LinkedHashSet<>();

    /**
     * Turns the phone's Bluetooth on or off and tells the app as a phone does. While it is off no
     * band is heard and each band's link drops; once it is on again the bands in range are heard.
     */
    void bluetooth(boolean on) throws InterruptedException {
        // The previous state goes into EXTRA_PREVIOUS_STATE, as a phone sends it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean was = adapter.isEnabled();
        shadowOf(adapter).setEnabled(on);
        // Turning off drops every known band's link; turning on puts each back in range, so bands
        // added while off are heard then.
        for (String serial : bands) {
            if (on) {
                FakeBand.inRange(serial);
            } else {
                FakeBand.get(serial).outOfRange();
            }
        }
        // the app may have looked at the adapter already
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, was ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /** The band with this serial leaves the phone's range: its link drops and it is heard no more. */
    void away(String serial) throws InterruptedException {
        // Only serials put in range earlier are known, hence the check.
        FakeBand band = FakeBand.get(serial);
        if (band == null) {
            throw new IllegalArgumentException("no band " + serial + " was put in range");
        }
        bands.remove(band.serial());
        band.outOfRange();
        settle();
    }

    /** Puts a band of this hardware platform in range (see band(serial)); the platform is set before it pairs. */
    FakeBand band(String serial, int hardwareVersion) throws InterruptedException {
        FakeBand.inRange(serial).setHardwareVersion(hardwareVersion);
        return band(serial);
    }

    /**
     * The secure setting that lists the components allowed to listen to notifications;
     * notification() reads it to decide whether the app is told.
     */
    private static final String LISTENERS = "enabled_notification_listeners";

    /** The user grants the app notification access in the phone's settings: the phone binds its listener. */
    void allowNotifications() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), LISTENERS,
                new android.content.ComponentName(app, NotificationService.class).flattenToString());
        // Shares the services map with startServices, so the listener bound here is the same
        // instance service() returns later.
        services.computeIfAbsent(NotificationService.class.getName(),
                name -> Robolectric.buildService(NotificationService.class).create()).bind();
        settle();
    }

    /**
     * Increases with each posted notification, so no two share an id.
     */
    private int notificationId;

    /** Another app posts a notification, which the phone hands to the app's listener if the app has access. */
    void notification(String pkg, String text) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String allowed = android.provider.Settings.Secure.getString(app.getContentResolver(), LISTENERS);
        // The flattened component must appear in the setting; otherwise nothing is delivered and a
        // line is printed instead.
        if (allowed == null || !allowed.contains(new android.content.ComponentName(app, NotificationService.class).flattenToString())) {
            System.out.println("  (the app has no notification access: it is not told)");
            return;
        }
        android.app.Notification n = new android.app.Notification.Builder(app, "messages").setContentText(text).build();
        service(NotificationService.class).onNotificationPosted(new android.service.notification.StatusBarNotification(
                pkg, pkg, ++notificationId, null, 10000 + notificationId, 0, 0, n, android.os.Process.myUserHandle(),
                System.currentTimeMillis()));
        settle();
    }

    /**
     * The phone's clock moves forward to the next HH:MM, as while the phone sleeps, and each alarm
     * the app set with the AlarmManager for that time goes off at its time; prints the
     * notifications that come up.
     */
    void clock(String hhmm) throws Exception {
        String[] hm = hhmm.split(":");
        Application app = RuntimeEnvironment.getApplication();
        android.app.AlarmManager alarms = app.getSystemService(android.app.AlarmManager.class);
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        List<android.app.Notification> before = shadowOf(notifications).getAllNotifications();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time not after now means the next day: at 14:30, "07:00" gives tomorrow 07:00, "15:00"
        // today 15:00, and "14:30" itself tomorrow.
        if (at.getTimeInMillis() <= org.robolectric.shadows.ShadowSystem.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Each pass fires the earliest alarm due by the target and then looks again, so alarms the
        // app sets while handling one are also caught; the loop ends when none is due by then.
        for (;;) {
            long now = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
            org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = null;
            long nextAt = 0;
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
                // the wall clock's alarms, and those of the time since boot
                long t = a.getType() == android.app.AlarmManager.RTC || a.getType() == android.app.AlarmManager.RTC_WAKEUP
                        ? a.getTriggerAtMs() : a.getTriggerAtMs() - SystemClock.elapsedRealtime() + now;
                if (t <= at.getTimeInMillis() && (next == null || t < nextAt)) {
                    next = a;
                    nextAt = t;
                }
            }
            if (next == null) {
                break;
            }
            // The clock never moves backwards: an alarm already due fires at once.
            org.robolectric.shadows.ShadowSystemClock.simulateDeepSleep(Duration.ofMillis(Math.max(0, nextAt - now)));
            shadowOf(alarms).fireAlarm(next);
            settle();
        }
        // After the last alarm the clock moves on to the target itself.
        org.robolectric.shadows.ShadowSystemClock.simulateDeepSleep(Duration.ofMillis(
                Math.max(0, at.getTimeInMillis() - org.robolectric.shadows.ShadowSystem.currentTimeMillis())));
        settle();
        for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
            // Only notifications that came up during this call are printed, with their action
            // titles in brackets.
            if (!before.contains(n)) {
                StringBuilder sb = new StringBuilder("  (notification: ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
                        .append(": ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                for (android.app.Notification.Action action : n.actions == null ? new android.app.Notification.Action[0] : n.actions) {
                    sb.append(" [").append(action.title).append(']');
                }
                System.out.println(sb.append(')'));
            }
        }
    }

    /** The media players the app made, whose sound the user hears while one plays. */
    private final List<android.media.MediaPlayer> players = new ArrayList<>();

    /** The user taps this action (Stop, Snooze) on the newest notification that has it. */
    void answer(String title) throws Exception {
        android.app.Notification newest = null;
        android.app.PendingIntent tap = null;
        for (android.app.Notification n : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            for (android.app.Notification.Action action : n.actions == null ? new android.app.Notification.Action[0] : n.actions) {
                // Among all notifications with that action, the latest post time wins; on a tie,
                // >= lets the later one in the list win.
                if (title.contentEquals(action.title) && (newest == null || n.when >= newest.when)) {
                    newest = n;
                    tap = action.actionIntent;
                }
            }
        }
        if (tap == null) {
            throw new IllegalArgumentException("no notification has " + title);
        }
        tap.send();
        settle();
    }

    /** Takes the intro's demo path through the setup wizard to the home screen. */
    Host home() throws Exception {
        // The wizard's pages in order: the demo choice, four Next taps, accepting the terms, then
        // the last Next.
        for (String s : new String[] {"demo", "button_next", "button_next", "button_next", "button_next",
                "checkBoxAcceptTerms", "button_next"}) {
            click(s);
        }
        // Waits up to 10 s for the main activity to come on top.
        for (int i = 0; i < 100 && !(top() instanceof Main); i++) {
            step(100);
        }
        return this;
    }

    /**
     * Puts the phone in a fixed-offset time zone where it is now early afternoon, so that data of
     * the last few hours falls on today whenever the test runs.
     */
    static void atMidday() {
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // The offset is 14 minus the UTC hour: at 09 UTC it is +5, at 23 UTC it is −9, so the
        // local time is always 14:xx; offsets stay within +14 and −9.
        java.util.TimeZone tz = java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(14 - hour));
        java.util.TimeZone.setDefault(tz);
        // Joda keeps its own default zone, so both are set for code that reads either.
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(tz));
    }

    /** Back to the machine's own time zone. */
    static void ownTimeZone() {
        // null makes the JVM derive its default zone afresh, and Joda is then set to follow it.
        java.util.TimeZone.setDefault(null);
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(java.util.TimeZone.getDefault()));
    }

    /** The number wheels in this view, in layout order. */
    static List<android.widget.NumberPicker> wheels(View v, List<android.widget.NumberPicker> out) {
        // Depth-first, so wheels come out in layout order; the same list is filled and returned.
        if (v instanceof android.widget.NumberPicker) {
            out.add((android.widget.NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                wheels(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** A string of the app's resources. */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Turns a number wheel to a value as a user's fling does, telling its listener. */
    static void spin(android.widget.NumberPicker picker, int value) throws Exception {
        java.lang.reflect.Method set = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        // Calls NumberPicker's private setter with notify true, so its value-change listener fires
        // as it does after a fling, which a plain setValue does not do.
        set.invoke(picker, value, true);
    }

    void type(String name, String text) throws Exception {
        View v = find(name);
        if (v instanceof android.widget.SearchView) {
            // a search box types into its text field
            v = v.findViewById(android.content.res.Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
        }
        if (!(v instanceof EditText)) {
            throw new IllegalArgumentException(name + " is no text field");
        }
        ((EditText) v).setText(text);
        // Settles after typing, so text watchers and what they post have run before the next
        // action.
        settle();
    }

    /** Presses Back: the focused window, a dialog or a focusable popup over the activity, takes it first. */
    void back() throws Exception {
        View focused = null;
        // windows() lists the top one last, so the last focusable window found is the one that
        // takes the key.
        for (View w : windows()) {
            if ((((android.view.WindowManager.LayoutParams) w.getLayoutParams()).flags
                    & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                focused = w;
            }
        }
        // A dialog or popup gets the key down and up itself; the activity gets onBackPressed only
        // when it holds the focus or nothing does.
        if (focused != null && !isActivityDecor(focused)) {
            focused.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            focused.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** Steps in each minute of the walk band() gives a band, and the walk's minutes. */
    static final int WALK_STEPS_PER_MINUTE = 100;
    /**
     * 30 slots of 100 steps each, so a new band carries a walk of 3000 steps.
     */
    static final int WALK_MINUTES = 30;

    /**
     * Puts the band stand-in with this serial in range. A band that holds no records yet is given
     * a plain walk of today's steps (WALK_MINUTES one-minute slots of WALK_STEPS_PER_MINUTE): the
     * inserter times records by the last epoch record (a step record carries only a 10-bit
     * offset from it, and is stamped at its slot's end), so the walk is an epoch record, a GMT
     * record with the phone's offset, then the step slots, with a new epoch record every ten
     * minutes; each epoch record carries its own record id (the band's ids start at 1). The walk
     * ends a minute before now, or starts at local midnight early in the day, so that its steps
     * are today's. The app's sync only runs once the band has signed on after authentication
     * (its band configuration, then the connection-interval notice); until the stand-in sends
     * those, the walk stays on the band.
     */
    FakeBand band(String serial) throws InterruptedException {
        FakeBand band = FakeBand.inRange(serial);
        bands.add(band.serial());
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // A band added while Bluetooth is off stays out of range until bluetooth(true) brings
            // it back.
            band.outOfRange(); // not heard until Bluetooth is on
        }
        // Only an empty band gets the walk, so calling band() again for the same serial adds no
        // second walk.
        if (band.recordCount() == 0) {
            long now = System.currentTimeMillis() / 1000;
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            // The start is 31 minutes before the current minute: at 14:00:30 it is 13:29, so the
            // slots end at 13:30 through 13:59; early in the day, local midnight is taken instead.
            long start = Math.max(midnight.getTimeInMillis() / 1000, (now / 60 - 1 - WALK_MINUTES) * 60);
            List<ABRecord> walk = new ArrayList<>();
            for (int m = 0; m < WALK_MINUTES; m++) {
                if (m % 10 == 0) {
                    ABEpochRecord epoch = new ABEpochRecord();
                    epoch.epochTimestamp = (int) (start + m * 60);
                    // The record's 1-based place in the list: the three epoch records get ids 1,
                    // 13 and 24.
                    epoch.recordId = walk.size() + 1;
                    walk.add(epoch);
                    if (m == 0) {
                        ABGmtRecord gmt = new ABGmtRecord();
                        // The phone's offset at the walk's start, in seconds.
                        gmt.offsetFromGmtSecs = TimeZone.getDefault().getOffset(start * 1000) / 1000;
                        walk.add(gmt);
                    }
                }
                ABStepRecord steps = new ABStepRecord();
                // Seconds from the last epoch record to the slot's end: 60 to 600, well within the
                // 10-bit limit of 1023.
                steps.offset = (m % 10 + 1) * 60;
                steps.stepRecordType = ABStepRecord.SRT_ONE_MINUTE_SLOT;
                steps.measuredSteps = WALK_STEPS_PER_MINUTE;
                steps.measuredDistanceM = 75;
                steps.measuredActiveTimeS = 60;
                walk.add(steps);
            }
            band.addRecords(walk.toArray(new ABRecord[0]));
        }
        settle();
        return band;
    }

    void waitFor(double seconds) throws InterruptedException {
        // Moves on in 100 ms steps: 1 s is 10 steps, 2.5 s is 25.
        for (long t = 0; t < seconds * 1000; t += 100) {
            step(100);
        }
    }

    /** Lets time pass until the condition holds, for at most this many seconds; says whether it held. */
    boolean waitUntil(double seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step and once more after the last, so one that
        // becomes true during the final step still counts.
        for (long t = 0; t < seconds * 1000; t += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step(100);
        }
        return condition.getAsBoolean();
    }

    /** Whether a window on screen shows this text. */
    boolean shows(String text) {
        try {
            // find throws when nothing matches, which is the false case here.
            find(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Lets background threads run, then runs what they posted to the main thread. */
    void step(long ms) throws InterruptedException {
        // The real sleep gives background threads time to work; the main looper then runs what
        // came due in the same span, and follow() takes up what it started.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        follow();
    }

    void settle() throws InterruptedException {
        // Ten steps of 50 ms, half a second of time, after each user action.
        for (int i = 0; i < 10; i++) {
            step(50);
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The covered activity is paused and stopped; one already finishing is left for follow()
        // to drop.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
            // an activity the manifest marks noHistory leaves the back stack once the user leaves it
            try {
                if ((top().getPackageManager().getActivityInfo(top().getComponentName(), 0).flags
                        & android.content.pm.ActivityInfo.FLAG_NO_HISTORY) != 0) {
                    top().finish();
                }
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // setup() takes the new activity through create, start and resume so it is ready to use.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * One controller per service class name, shared with allowNotifications, so repeated starts
     * reach the same instance.
     */
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    /**
     * Grows with every start command, as each start gets its own id.
     */
    private int serviceStartId;

    /**
     * Starts the services the app asked for, one instance a class as Android keeps it; an
     * IntentService does its work on its own thread.
     */
    private void startServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every start the app queued since the last call; a class seen before is not
        // created again.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(cls, next).create();
                services.put(name, service);
            }
            service.withIntent(next).startCommand(0, ++serviceStartId);
        }
    }

    /** The running instance of a service the app started. */
    <T extends Service> T service(Class<T> cls) {
        // Only for a class already started or bound.
        return cls.cast(services.get(cls.getName()).get());
    }

    /** Starts the activities and services the app asked for and drops the activities it finished. */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = true;
        // Repeats while anything changed, because a resumed activity or a new service may queue
        // further activities.
        while (changed) {
            changed = false;
            try {
                startServices();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
                // An intent with no component is not one of the app's activities: it goes to a
                // chooser, browser or mail app, and the last such one is kept.
                if (next.getComponent() == null) {
                    left = next;
                    System.out.println("  (leaves the app: " + next + ")");
                    continue;
                }
                try {
                    launch(next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Scans from the top down; when the top activity is dropped, the one now on top is
            // restarted and resumed, as when it comes back into view.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i).pause().stop().destroy();
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    changed = true;
                }
            }
        }
        // Runs after the stack is final, so windows of activities dropped in this pass close too.
        closeWindowsOfDestroyed();
    }

    /**
     * Closes the windows (dialogs, popups) of activities that have been destroyed, finished or
     * recreated, as a phone closes them with their activity.
     */
    private void closeWindowsOfDestroyed() {
        try {
            for (View v : allWindows()) {
                android.content.Context c = v.getContext();
                // A dialog's context may wrap its activity, so the wrappers are unwound until an
                // activity or a plain context is reached.
                while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
                    c = ((android.content.ContextWrapper) c).getBaseContext();
                }
                if (c instanceof Activity && ((Activity) c).isDestroyed()) {
                    ((Activity) c).getWindowManager().removeViewImmediate(v);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Every window the window manager holds, shown or not, the top one last. */
    @SuppressWarnings("unchecked")
    private static List<View> allWindows() throws ReflectiveOperationException {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // A copy, so callers can remove windows while they iterate.
        return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
    }

    /** The windows on screen, the top one last: the activity, its dialogs and popups. */
    private List<View> windows() throws Exception {
        List<View> shown = new ArrayList<>();
        for (View v : allWindows()) {
            // Of the activity windows, only the top activity's counts; those below are covered.
            if (v.isShown() && (!isActivityDecor(v) || v == top().getWindow().getDecorView())) {
                shown.add(v);
            }
        }
        return shown;
    }

    private boolean isActivityDecor(View v) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getWindow().getDecorView() == v) {
                return true;
            }
        }
        return false;
    }

    View find(String name) throws Exception {
        return find(name, false);
    }

    /**
     * The view that NAME names on screen, the top window's first: an R.id name, else a text (a line
     * break read as a space) or a field's hint. NAME@N takes the N-th match, 1-based, in that order;
     * without it a match a finger can tap wins over one it can't when tappable is set.
     */
    private View find(String name, boolean tappable) throws Exception {
        int n = 0;
        int at = name.lastIndexOf('@');
        // "button_next@2" becomes n = 2 and name "button_next"; a name that starts with @ or ends
        // in no digits is left whole.
        if (at > 0 && name.substring(at + 1).matches("[0-9]+")) {
            n = Integer.parseInt(name.substring(at + 1));
            name = name.substring(0, at);
        }
        int id = 0;
        try {
            // A name that is an R.id field matches by id; any other name matches by text or hint.
            id = R.id.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            // not an id: a text the user sees
        }
        List<View> roots = windows();
        List<View> found = new ArrayList<>();
        // Roots are visited from the top window down, so matches in a dialog come before those in
        // the activity under it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            findText(roots.get(i), id, name, found);
        }
        if (n > 0) {
            if (n <= found.size()) {
                return found.get(n - 1);
            }
        } else {
            for (View v : found) {
                // With tappable set, the first match a finger can reach that is not behind a
                // dialog wins; otherwise the first match is still returned.
                if (!tappable || target(v) != null && !behindDialog(v)) {
                    return v;
                }
            }
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        // The message reports how many matches there were when the @N index ran past them.
        throw new IllegalArgumentException("nothing on screen is " + name + (n > 0 ? " @" + n + " (" + found.size() + " there)" : ""));
    }

    /** Adds the shown views in v, in layout order, that have this id (if not 0), else this text or hint. */
    private void findText(View v, int id, String text, List<View> found) {
        // A hidden view hides its whole subtree, which is skipped.
        if (!v.isShown()) {
            return;
        }
        CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : null;
        CharSequence hint = v instanceof EditText ? ((EditText) v).getHint() : null;
        // A name is matched either by id or by text, never both; a two-line label "Sleep\nMode"
        // matches "Sleep Mode".
        if (id != 0 ? v.getId() == id : shown != null && (text.contentEquals(shown)
                || text.equals(shown.toString().replace('\n', ' ')) || hint != null && text.contentEquals(hint))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                findText(g.getChildAt(i), id, text, found);
            }
        }
    }

    /**
     * What a finger's tap on this view reaches: the innermost clickable view holding it (a view with
     * a click listener is clickable), else the list row that holds it; null if nothing.
     */
    private static View target(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            // A child of an AdapterView is a list row that takes taps through the list.
            if (c.isClickable() || c.getParent() instanceof AdapterView) {
                return c;
            }
        }
        return null;
    }

    /**
     * Whether a window above this view's own takes every tap: a dialog or a focusable popup, which
     * on a phone holds the screen's taps while it is shown.
     */
    private boolean behindDialog(View v) throws Exception {
        List<View> shown = windows();
        // A root that is not on screen gives indexOf −1, so the scan starts at 0 and every shown
        // window is checked.
        for (int i = shown.indexOf(v.getRootView()) + 1; i < shown.size(); i++) {
            if ((((WindowManager.LayoutParams) shown.get(i).getLayoutParams()).flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Taps a view as a finger does: the clickable view that holds it, or the list row. */
    void click(String name) throws Exception {
        // A name that matches nothing throws from find before any of the checks below.
        View v = target(find(name, true));
        if (v == null) {
            throw new IllegalArgumentException(name + " takes no tap: nothing there is clickable");
        }
        if (behindDialog(v)) {
            throw new IllegalArgumentException(name + " is behind a dialog: not tapped");
        }
        // A clickable view must be enabled; a list row must have an enabled list and an enabled
        // position in its adapter.
        if (v.isClickable()) {
            if (!v.isEnabled()) {
                throw new IllegalArgumentException(name + " is disabled: not tapped");
            }
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            if (!list.isEnabled() || list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(pos)) {
                throw new IllegalArgumentException(name + " is in a disabled row: not tapped");
            }
            // Reaches the list's item-click listener with the row's position and id.
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        }
        settle();
    }

    /** Swipes a finger across the middle of a view, towards the left or the right. */
    void swipe(String name, String direction) throws Exception {
        View v = find(name);
        boolean left = direction.equals("left");
        if (!left && !direction.equals("right")) {
            throw new IllegalArgumentException("swipe left or right, not " + direction);
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float y = at[1] + v.getHeight() / 2f;
        // For a left swipe on a 360 px view at x 0 the finger goes from 288 to 72, in ten moves of
        // 21.6 px, 10 ms apart.
        float from = at[0] + v.getWidth() * (left ? 0.8f : 0.2f);
        float to = at[0] + v.getWidth() * (left ? 0.2f : 0.8f);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, from + (to - from) * i / 10, y, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        // the phone's screen draws a frame every 16 ms while the page settles (a pager's scroll
        // moves on only as it is drawn)
        Canvas frame = new Canvas(Bitmap.createBitmap(v.getRootView().getWidth(), v.getRootView().getHeight(), Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms, 640 ms in all, each frame idled and then drawn.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.getRootView().draw(frame);
        }
        settle();
    }

    /**
     * Turns the N-th number wheel on screen (1-based, in layout order) of the top window that has
     * any to the value it shows as this text, or else to this number, as a fling does.
     */
    void spin(int n, String value) throws Exception {
        List<View> roots = windows();
        List<android.widget.NumberPicker> all = new ArrayList<>();
        // Stops at the top-most window that has any shown wheels, so a dialog's wheels win over
        // those under it.
        for (int i = roots.size() - 1; i >= 0 && all.isEmpty(); i--) {
            wheels(roots.get(i), all);
            all.removeIf(w -> !w.isShown()); // the wheels on screen
        }
        if (n < 1 || n > all.size()) {
            throw new IllegalArgumentException("no number wheel " + n + " on screen (" + all.size() + " there)");
        }
        android.widget.NumberPicker picker = all.get(n - 1);
        String[] shown = picker.getDisplayedValues();
        int v = shown == null ? -1 : java.util.Arrays.asList(shown).indexOf(value);
        // A text among the displayed values picks its index plus the minimum: with minimum 0 and
        // values 00, 05, 10, "05" gives 1; any other text is read as the number itself.
        spin(picker, v >= 0 ? picker.getMinValue() + v : Integer.parseInt(value));
        settle();
    }

    /**
     * Drags a finger onto a goal dial's ring at this many degrees clockwise from twelve o'clock,
     * the point the dial measures its turn from.
     */
    void turn(String name, double degrees) throws Exception {
        Dial dial = (Dial) find(name);
        float w = dial.getUsableWidth();
        float h = dial.getUsableHeight();
        float radius = Math.min(w, h) / 2 - 16; // the ring's middle, half its default 32 px arc inside the edge
        // 0° is the top of the ring and 90° its right side, at x = w/2 + radius, y = h/2.
        float x = (float) (w / 2 + radius * Math.sin(Math.toRadians(degrees)));
        float y = (float) (h / 2 - radius * Math.cos(Math.toRadians(degrees)));
        long t = SystemClock.uptimeMillis();
        // Down, move and up all at one point, so the dial takes a single touch there.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            dial.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    /** Draws the screen as a phone shows it: each window at its place, a dialog dimming what is behind it. */
    void shot(String file) throws Exception {
        android.util.DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View w : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            // The dim is painted before the dialog itself, so it darkens only the windows below
            // it.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(android.graphics.Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            android.graphics.Rect at = new android.graphics.Rect();
            // Places each window on the screen by its gravity and x, y, as the window manager
            // does.
            Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new android.graphics.Rect(0, 0, screen.widthPixels, screen.heightPixels), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the user sees: the activity, its fragments, the texts of each window and each toast shown since. */
    String screen() throws Exception {
        StringBuilder out = new StringBuilder();
        Activity a = top();
        out.append("activity: ").append(a == null ? "none" : a.getClass().getSimpleName()).append('\n');
        if (a instanceof FragmentActivity) {
            StringBuilder sb = new StringBuilder();
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) {
                    sb.append(' ').append(f.getClass().getSimpleName());
                }
            }
            out.append("fragments:").append(sb).append('\n');
        }
        for (View w : windows()) {
            StringBuilder sb = new StringBuilder();
            texts(w, sb);
            // Activity windows are labelled texts and all others window, so dialogs stand out.
            out.append(isActivityDecor(w) ? "texts:" : "window:").append(sb).append('\n');
        }
        for (android.media.MediaPlayer p : players) {
            if (p.isPlaying()) {
                out.append("sound: the phone plays the notification sound\n");
                break;
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only the toasts shown since the last call are listed.
        for (; toastsShown < toasts.size(); toastsShown++) {
            // A toast with a view of its own has no text here.
            String text = ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text");
            out.append("toast: ").append(text != null ? text : "(a view of its own)").append('\n');
        }
        return out.toString();
    }

    private void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        // Empty texts are left out; line breaks print as spaces.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText().toString().replace('\n', ' ')).append(']');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }
}
