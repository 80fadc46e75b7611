/*
 * Formats durations, UTC offsets, heights, weights and times of day for display, converts between
 * metric and imperial units, and compares dotted version strings. It also hides covered fragments
 * and empties the fragment back stack. The device helpers read the device database in priority
 * order. whichWatchForMyWatch picks one wireless device, and the image, model-number, brand and
 * model helpers all build on that choice. makePrimary renumbers stored priorities so that the
 * given device comes first, and setThemeForPrimaryDevice applies the theme of whichever device is
 * first in that order.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
    /**
     * Log tag used by the warning in setTimeFieldFormatted.
     */
    public static final String kMe = "Chron-Util";

    /**
     * Both public duration formatters differ only in the string resource; each resource receives
     * hours then minutes as its two format arguments.
     */
    public static String formatDurationSecondsAsHoursColonMinutes(int durationSeconds) {
        return formatDurationSecondsAsHoursMinutes(R.string.format_hours_minutes, durationSeconds);
    }

    public static String formatDurationSecondsForCoachScreen(int durationSeconds) {
        return formatDurationSecondsAsHoursMinutes(R.string.format_hours_minutes_coach, durationSeconds);
    }

    /**
     * Rounds to the nearest minute, and the +30 in the hours step lets a carry reach the hour:
     * 5399 s gives hours 5429/3600=1 and minutes 1829/60=30, so 1:30; 3599 s gives hours 1 and
     * minutes 29/60=0, so 1:00 rather than 0:60.
     */
    private static String formatDurationSecondsAsHoursMinutes(int formatStringId, int durationSeconds) {
        // round duration to the nearest whole minute
        int durationHours = (durationSeconds + 30) / 3600;
        int durationMinutes = (durationSeconds - durationHours * 3600 + 30) / 60;

        return ChronometerApplication.getApplication().getString(formatStringId, durationHours, durationMinutes);
    }

    /**
     * Produces a sign followed by four digits, rounded to the nearest minute: -19800 s becomes
     * sign '-', hours 19830/3600=5, minutes 1830/60=30, so "-0530"; zero yields "+0000".
     */
    public static String formatOffset(int offsetSeconds) {
        char sign;
        if (offsetSeconds < 0) {
            sign = '-';
            offsetSeconds = -offsetSeconds;
        } else sign = '+';
        // The magnitude is rounded after the sign is removed, so negative offsets round the same
        // way as positive ones.
        int hours = (offsetSeconds + 30) / 3600;
        int minutes = (offsetSeconds - hours * 3600 + 30) / 60;
        return String.format("%c%02d%02d", sign, hours, minutes);
    }

    // format height, depending on Settings
    public static String formatHeight(double heightMeters) {
        String formatted;
        // The metric branch passes the raw meters value and leaves precision to the format
        // resource.
        if (Settings.isMetricHeight()) {
            formatted = ChronometerApplication.getApplication().getString(R.string.user_profile_height_meters_format, heightMeters);
        } else {
            // Rounds to whole inches before splitting, so 1.80 m is 70.87 in, which becomes 71 and
            // shows as 5 ft 11 in.
            int heightInches = (int) (Util.metersToInches(heightMeters) + 0.5); // round to nearest inch
            int feet = heightInches / 12;
            int inches = heightInches % 12;
            formatted = ChronometerApplication.getApplication().getString(R.string.user_profile_height_feet_inches_format, feet, inches);
        }
        return formatted;
    }

    // formats weight, depending on Settings
    public static String formatWeight(double weightKg) {
        String formatted;
        if (Settings.isMetricWeight()) {
            formatted = ChronometerApplication.getApplication().getString(R.string.user_profile_weight_kilograms_format, weightKg);
        } else {
            // Pounds are passed unrounded, and the format resource decides how many decimals
            // appear.
            double weightLbs = Util.kgToPounds(weightKg);
            formatted = ChronometerApplication.getApplication().getString(R.string.user_profile_weight_pounds_format, weightLbs);
        }
        return formatted;
    }

    /**
     * Asks Android for the locale's best pattern for the skeleton, for example ordering and
     * separators. The returned formatter uses the default time zone until a caller sets another
     * one.
     */
    public static SimpleDateFormat getBestDateTimeFormat(String skeleton) {
        Locale defaultLocale = Locale.getDefault();

        String bestFormat = android.text.format.DateFormat.getBestDateTimePattern(defaultLocale, skeleton);

        return new SimpleDateFormat(bestFormat);
    }

    /**
     * "Hm" gives a 24-hour hour and minute, while "hma" adds a 12-hour hour and an am/pm marker.
     */
    public static SimpleDateFormat getBestTimeFormat(Context context) {
        return getBestDateTimeFormat(is24HourFormat(context)
                ? "Hm"
                : "hma");
    }

    /**
     * Treats the clock as 24-hour either when the system setting says so or when the default
     * locale's language is Russian, whatever the setting.
     */
    public static boolean is24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context)
                || Locale.getDefault().getLanguage().equals("ru");
    }

    /**
     * Only the hour and minute matter, and the calendar day is fixed. For example, 810 minutes
     * gives hrs 13 and mins 30, which shows 13:30 or 1:30 PM. Values of 1440 or more roll into the
     * next day through GregorianCalendar's lenient handling, so the shown time wraps.
     */
    public static void setTimeFieldFormatted(Context context, TextView textview, int minsPastMidnight) {
        int hrs = minsPastMidnight / 60;
        int mins = minsPastMidnight - hrs * 60;
        Calendar calendar = new GregorianCalendar(2015, Calendar.FEBRUARY, 1, hrs, mins, 0);
        setTimeFieldFormatted(context, textview, calendar);
    }

    public static void setTimeFieldFormatted(Context context, TextView textview, Calendar cal) {
        if (is24HourFormat(context)) {
            Date theDate = cal.getTime();
            SimpleDateFormat tf = getBestDateTimeFormat("Hm");
            // Formats in the calendar's own zone so the shown hour matches the calendar's fields
            // rather than the device zone.
            tf.setTimeZone(cal.getTimeZone());
            String str = tf.format(theDate);
            textview.setText(str);
        } else {
            Date theDate = cal.getTime();
            SimpleDateFormat tfBoth = getBestDateTimeFormat("hma");
            tfBoth.setTimeZone(cal.getTimeZone());
            SimpleDateFormat tfAmpm;
            String strBoth = tfBoth.format(theDate);
            int ampmStyle = 0;
            // The view's tag is expected to hold a decimal style resource id, optionally prefixed
            // with '@', which is stripped. A non-numeric tag makes parseInt throw
            // NumberFormatException, and an empty string tag fails at charAt(0).
            Object tag = textview.getTag();
            if ((tag != null) && (tag instanceof String)) {
                String tagString = (String) tag;
                if (tagString.charAt(0) == '@') {
                    tagString = tagString.substring(1);
                }
                ampmStyle = Integer.parseInt(tagString);
            }
            // Without a style tag the plain 12-hour text is shown and a warning is logged.
            if (ampmStyle == 0) {
                textview.setText(strBoth);
                // this case shouldn't ever happen, but just in case...
                Log.w(kMe, "setTimeFieldFormatted got textview with no style tag -- tag = " + tag);
            } else {
                // Formats only the am/pm marker so its position in the combined string can be
                // found and styled separately.
                tfAmpm = new SimpleDateFormat("a");
                tfAmpm.setTimeZone(cal.getTimeZone());
                String strAmpm = tfAmpm.format(theDate);
                SpannableString formatMe = new SpannableString(strBoth);

                TextAppearanceSpan ampmSpan = new TextAppearanceSpan(context, ampmStyle);
                // Relies on the marker text occurring inside the combined string; the span covers
                // exactly that substring.
                int startLoc = strBoth.indexOf(strAmpm);
                int endLoc = startLoc + strAmpm.length();
                formatMe.setSpan(ampmSpan, startLoc, endLoc, 0);
                textview.setText(formatMe);
            }
        }
    }

    /**
     * Returns the colors in a resource array, or a one-element array holding black when arrayId is
     * -1 or an Exception is thrown partway. An AssertionError from a failed attribute lookup is an
     * Error, not an Exception, so it escapes the catch.
     */
    public static int[] parseColorsFromResource(int arrayId, Context context) {
        int[] result = new int[]{ Color.BLACK };
        try {
            if (arrayId != -1) {
                TypedArray array = context.getResources().obtainTypedArray(arrayId);
                int[] colors = new int[array.length()];
                for (int i = 0; i < colors.length; i++) {
                    // Entries that are theme attribute references are resolved through the
                    // context's current theme, and their data holds the attribute id to look up.
                    if (array.peekValue(i).type == TypedValue.TYPE_ATTRIBUTE) {
                        TypedValue tv = new TypedValue();
                        boolean ret = context.getTheme().resolveAttribute(array.peekValue(i).data, tv, true);
                        if (!ret)
                            throw new AssertionError();
                        colors[i] = tv.data;
                    } else {
                        colors[i] = array.getColor(i, 0);
                    }
                }
                // Recycling happens only on the normal path; an exception in the loop skips it and
                // leaves result as black.
                array.recycle();
                result = colors;
            }
        } catch (Exception e) {
            // TODO: Ensure nothing's required here
        }
        return result;
    }

    public static boolean isStoreInstall(Context context) {
        // The package manager reports which installer package installed this app; null means none
        // is recorded, and any non-null installer counts as true.
        String install = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return (!(install == null));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Short-circuit order avoids dereferencing a missing manager or missing active network.
        return connectivityManager != null
                && connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static double kgToPounds(double kg) {
        // One kilogram is about 2.20462262 pounds.
        return kg * 2.20462262;
    }

    public static double poundsToKg(double pounds) {
        // One pound is exactly 0.45359237 kg by definition.
        return pounds * 0.45359237;
    }

    public static double metersToInches(double meters) {
        // This factor is 1/0.0254, the inverse of inchesToMeters.
        return meters * 39.3700787;
    }

    public static double inchesToMeters(double inches) {
        return inches * 0.0254;
    }

    public static int hostGmtOffsetMillis() {
        final TimeZone hostTimeZone = TimeZone.getDefault();
        // Uses the offset at the current instant, so daylight saving is included: a zone one hour
        // ahead of GMT reports 7200000 while on summer time.
        return hostTimeZone.getOffset(System.currentTimeMillis());
    }

    /* Performs a comparison of dotted numeric version strings.
     *   a negative return value indicates that left < right
     *   a zero return value indicates that left == right
     *   a positive return value indicates that left > right
     */
    public static int compareVersionStrings(String left, String right) {
        // Unequal part counts are rejected here, because the two-argument form passes false.
        return compareVersionStrings(left, right, false);
    }
    /**
     * Compares part by part as integers, so "1.2.10" versus "1.2.9" returns 10-9=1. When unequal
     * lengths are allowed, a shared prefix makes the longer string larger, so "1.2" versus "1.2.0"
     * returns -1. A non-numeric part throws NumberFormatException.
     */
    public static int compareVersionStrings(String left, String right, boolean allowInequalParts) {
        final String[] splitLhs = left.split("\\.");
        final String[] splitRhs = right.split("\\.");
        if ((splitLhs.length != splitRhs.length) && !allowInequalParts)
            throw new AssertionError();

        final int minLength = Math.min(splitLhs.length, splitRhs.length);
        for (int i = 0; i < minLength; i++) {
            final int lhs = Integer.parseInt(splitLhs[i]);
            final int rhs = Integer.parseInt(splitRhs[i]);
            if (lhs != rhs)
                return lhs - rhs;
        }
        return splitLhs.length - splitRhs.length;
    }

    /**
     * Hides fragments that are logically invisible because other fragments cover them.
     * @param fragMgr our activity's fragment manager
     * @param fragTrans the current fragment transaction to update
     * @param targetFrag id of the container the new fragment is placed in
     */
    public static void hideHiddenFragments(FragmentManager fragMgr, FragmentTransaction fragTrans, int targetFrag) {
        // A fragment placed in the root or top-middle container covers the top and middle ones,
        // and the root additionally covers the bottom and top-middle containers. Empty containers
        // are skipped.
        if ((targetFrag == R.id.fragment_root) || (targetFrag == R.id.fragment_top_middle)) {
            Fragment topFrag = fragMgr.findFragmentById(R.id.fragment_top);
            if (topFrag != null)
                fragTrans.hide(topFrag);
            topFrag = fragMgr.findFragmentById(R.id.fragment_middle);
            if (topFrag != null)
                fragTrans.hide(topFrag);
        }
        if (targetFrag == R.id.fragment_root) {
            Fragment topFrag = fragMgr.findFragmentById(R.id.fragment_bottom);
            if (topFrag != null)
                fragTrans.hide(topFrag);
            topFrag = fragMgr.findFragmentById(R.id.fragment_top_middle);
            if (topFrag != null)
                fragTrans.hide(topFrag);
        }
    }

    public static void popToHome(FragmentManager fragMgr) {
        // The count is read once because popBackStack is asynchronous; each call queues one pop,
        // and together they empty the stack back to the first screen.
        int count = fragMgr.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fragMgr.popBackStack();
        }
    }

    public static int deviceCount() {
        ABDatabase abdb = ABDatabase.database();
        // Counts every stored device, whether or not it is wireless.
        ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
        return devices.length;
    }

    /**
     * Returns null if the application has not finished initialising or no wireless device is
     * stored. Among wireless devices in priority order, the first connected one wins. If none is
     * connected, the one with the latest sync time wins, and ties keep the earlier,
     * higher-priority device because the comparison is strict. For example, the order A(idle, sync
     * 100), B(idle, sync 300), C(connected) picks B, then switches to C and stays latched.
     */
    public static ABWirelessDevice whichWatchForMyWatch() {
        ABWirelessDevice bestDevice = null;
        if (ChronometerApplication.getApplication().initted()) {
            ABDatabase abdb = ABDatabase.database();
            ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
            // select the first currently connected device in priority order
            //   if none are currently connected, select the most recently synced

            // establish chosen device
            boolean latchConnected = false;
            for (ABDevice genericDevice : devices) {
                if (genericDevice instanceof ABWirelessDevice) {
                    ABWirelessDevice wirelessDevice = (ABWirelessDevice) genericDevice;
                    if (null == bestDevice) {
                        bestDevice = wirelessDevice;
                        latchConnected = wirelessDevice.connected();
                    } else if (!latchConnected) {
                        // bestDevice is not connected
                        if (wirelessDevice.connected()) {
                            // this device is connected, latch to it
                            bestDevice = wirelessDevice;
                            latchConnected = true;
                        } else {
                            // nobody's connected yet, find the most recently synced device
                            if (wirelessDevice.lastSyncTime() > bestDevice.lastSyncTime()) {
                                // this device has a more recent sync
                                bestDevice = wirelessDevice;
                            }
                        }
                    }
                }
            }
        }
        return bestDevice;
    }

    // sets watch image to the chosen device's model
    public static void setWatchImage(Context context, ImageView watchImageView) {
        // The existing image stays in place when there is no device, either id is negative, or the
        // lookup returns no drawable.
        ABDevice device = Util.whichWatchForMyWatch();
        if (null != device) {
            int brandId = device.brandId();
            int modelId = device.modelId();
            if ((brandId >= 0) && (modelId >= 0)) {
                Drawable drawableFromResource = ModelLookup.drawableForBrandAndModel(context, brandId, modelId);
                if (null != drawableFromResource)
                    watchImageView.setImageDrawable(drawableFromResource);
            }
        }
    }

    public static int getBrandID() {
        ABDevice device = Util.whichWatchForMyWatch();
        // -1 is returned when no wireless device is known.
        if (null == device)
            return -1;
        // May also be negative when the device has no known brand.
        return device.brandId();
    }

    public static int getModelID() {
        ABDevice device = Util.whichWatchForMyWatch();
        if (null == device)
            return -1;
        int brandID = device.brandId();
        int modelID = device.modelId();
        int id = -1;
        // Returns the model id only when both ids are known; otherwise it falls back to the brand
        // id, which may itself be negative.
        if ((brandID >= 0) && (modelID >= 0)) {
            id = modelID;
        } else {
            id = brandID;
        }
        return id;
    }

    // sets watch-logo to the chosen device's brand
    public static void setBrandImage(Context context, ImageView brandImageView) {
        // Uses the same device choice and guards as setWatchImage, but looks up the brand logo
        // instead.
        ABDevice device = Util.whichWatchForMyWatch();
        if (null != device) {
            int brandId = device.brandId();
            int modelId = device.modelId();
            if ((brandId >= 0) && (modelId >= 0)) {
                Drawable drawableFromResource = ModelLookup.brandLogoForBrandAndModel(context, brandId, modelId);
                if (null != drawableFromResource)
                    brandImageView.setImageDrawable(drawableFromResource);
            }
        }
    }

    public static void setModelNumber(Context context, TextView modelNumberTextView) {
        ABDevice device = Util.whichWatchForMyWatch();
        if (null != device) {
            int brandId = device.brandId();
            int modelId = device.modelId();
            if ((brandId >= 0) && (modelId >= 0)) {
                // Sets the text without a null check on the lookup result, unlike the image
                // helpers.
                String modelString = ModelLookup.modelNumberForBrandAndModel(context, brandId, modelId);
                modelNumberTextView.setText(modelString);
            }
        }
    }

    // Bumps the specified device to the top priority, moving the devices ahead of it down by one.
    public static void makePrimary(ABDevice device) {
        // Walks from the end of the priority list back to the target, giving each device at index
        // i priority i+1. It then shifts every device ahead of the target down one place, and
        // gives the target priority 1. For example, with [A,B,C,D] and target C: D becomes 4, B
        // becomes 3, A becomes 2, and C becomes 1. Devices are matched by serial number, and the
        // passed object is the one saved with priority 1.
        final String logTag = "Chron-Util";
        ABDatabase abdb = ABDatabase.database();

        ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);

        int iDev = devices.length - 1;
        // Make sure the list of devices is continuously numbered with no gaps and that we found the requested device
        while ((iDev >= 0) && !devices[iDev].serialNumber().equals(device.serialNumber())) {
            int expectedPriority = iDev + 1;
            // Only devices whose priority actually changes are written back to the database.
            if (devices[iDev].userPriority() != expectedPriority) {
                devices[iDev].setUserPriority(expectedPriority);
                abdb.saveDevice(devices[iDev]);
            }
            iDev--;
        }

        // If the target is never found, every device has already been renumbered to index+1 before
        // the error is logged.
        if (iDev < 0)
            Log.e(logTag, "Could not find device, aborting priority swap!");
        else {
            while (iDev > 0) {
                int oldPriority = iDev;
                int newPriority = oldPriority + 1;
                devices[iDev - 1].setUserPriority(newPriority);
                abdb.saveDevice(devices[iDev - 1]);
                iDev--;
            }
            device.setUserPriority(1);
            abdb.saveDevice(device);
        }
    }

    /**
     * Always returns false for every device, ignoring its argument.
     */
    public static boolean isLowBattery(ABDevice device) {
        // never reports a low battery
        return false;
    }


    /**
     * Uses the first device in priority order, not the connected-first choice of
     * whichWatchForMyWatch. It changes the theme only when that device is wireless with known
     * brand and model, and returns whatever Settings.setTheme reports.
     */
    public static boolean setThemeForPrimaryDevice(Context context) {
        boolean themeChanged = false;
        ABDatabase abdb = ABDatabase.database();
        ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
        if (devices.length > 0) {
            ABDevice dev = devices[0];
            if (dev instanceof ABWirelessDevice) {
                ABWirelessDevice wd = (ABWirelessDevice) dev;
                int brandId = wd.brandId();
                int modelId = wd.modelId();
                if ((brandId >= 0) && (modelId >= 0)) {
                    String themeName = ModelLookup.themeForBrandAndModel(context, brandId, modelId);
                    Log.d("ModelLookup", themeName);
                    themeChanged = Settings.setTheme(themeName);
                }
            }
        }
        return themeChanged;
    }
}
