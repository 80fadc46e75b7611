/*
 * Collects static helpers used across the app: unit constants, display formatting for durations,
 * dates, speeds, distances, sizes and paces, numeric and array utilities, color and rectangle
 * interpolation, percent-encoding, view enabling, file copying, zipping and emailing, great-circle
 * distance, calendar-day arithmetic, and lookup of the next enabled alarm in ABDatabase. Most
 * formatters route through formatNoThrow, so a bad format yields an error string instead of an
 * exception. A few methods chain together: the duration formatters split time with parseSeconds,
 * isSameDay relies on daysBetween, which zeroes times with initCalendarTime, findNextAlarmIndex
 * scans days through findNextAlarmIndexOnDay, and copyFile delegates to copy. The only shared
 * mutable state is the icA and icB scratch arrays, which are guarded by the synchronized
 * interpolateColor.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABSmartAlarm;
import com.telnonex.activeband.ABSmartAlarmManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils
{
    /**
     * INCHES_PER_CM with CM_PER_INCH, and GRAMS_PER_POUND with POUNDS_PER_GRAM, are reciprocal
     * pairs, so changing one means changing its partner.
     */
    public static final float INCHES_PER_CM = 0.39370078f;
    public static final float CM_PER_INCH = 2.54f;
    public static final float FEET_PER_METER = 3.28084f;
    public static final float GRAMS_PER_POUND = 453.592f;
    public static final float POUNDS_PER_GRAM = 0.0022046245f;
    public static final int MIN_PASSWORD_CHARS = 8;
    public static final float METERS_PER_MILE = 1609.34f;

    public static final char DEGREE_CHAR = (char)0x00B0;

    private static final Pattern EMAIL_PATTERN =Pattern.compile("\\S+@\\S+\\.\\S+");

        /**
         * Writes whole seconds, minutes and hours to indexes 0, 1 and 2 of the caller's array,
         * which needs at least three slots. The cast drops the fraction, so 3725.9 becomes 3725
         * and gives 5 s, 2 min and 1 h. Hours are not wrapped at 24.
         */
        public static void parseSeconds(double seconds, final int[] secsMinsHrs)
        {
                long secondsL = (long)seconds;
                long minutes = secondsL / 60;
                    secondsL -= minutes * 60;
                long hours = minutes / 60;
                    minutes -= hours * 60;

                secsMinsHrs[0] = (int)secondsL;
                secsMinsHrs[1] = (int)minutes;
                secsMinsHrs[2] = (int)hours;
        }

        /**
         * Shows M:SS under an hour and H:MM:SS up to ten hours, and anything of ten hours or more
         * collapses to a fixed string. For example, 59.9 s gives "0:59" and 3725 s gives
         * "1:02:05".
         */
        public static String getDurationString(double seconds)
        {
            int[] smh = new int[3];

            parseSeconds(seconds, smh);

            if (smh[2] >= 10)
                return "10:00:00+";
            else if (smh[2] > 0)
                return formatNoThrow("%d:%02d:%02d", smh[2], smh[1], smh[0]);
            else
                return formatNoThrow("%d:%02d", smh[1], smh[0]);
        }

        /**
         * Formats a minute count as H:MM: 125 becomes 7500 s and then "2:05". Hours are not capped
         * here.
         */
        public static String getDurationStringHHMM(int minutes)
        {
            int[] smh = new int[3];

            parseSeconds(minutes * 60, smh);
            return formatNoThrow("%d:%02d", smh[2], smh[1]);
        }

        /**
         * The three date helpers take seconds since the epoch, drop any fraction before scaling to
         * milliseconds, and format in the default locale and time zone.
         */
        public static String getDateTimeString(double utcSeconds)
        {
            DateFormat fmt = DateFormat.getInstance();
            Date dt = new Date((long)utcSeconds * 1000);
            return fmt.format(dt);
        }

        public static String getDateString(double utcSeconds)
        {
            DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
            Date dt = new Date((long)utcSeconds * 1000);
            return fmt.format(dt);
        }

        public static String getTimeString(double utcSeconds)
        {
            DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT);
            Date dt = new Date((long)utcSeconds * 1000);
            return fmt.format(dt);
        }

        public static String getGPSSignalStrengthString(double gpsSignalStrength)
        {
            return formatNoThrow("%.2f", gpsSignalStrength);
        }

        /**
         * For example, 3.0 m/s is about 6.71 mph, giving "3.0 m/sec (6.7 mph)".
         */
        public static String getSpeedString(double metersPerSec)
        {
            final double MPH_PER_MPS = 2.23694;

            final double mph = metersPerSec * MPH_PER_MPS;
            return formatNoThrow("%02.1f m/sec (%02.1f mph)", metersPerSec, mph);
        }

        public static String getCadenceString(long stepsPerMin)
        {
            return formatNoThrow("%d steps/min", stepsPerMin);
        }

        public static String getDegreesString(double degrees)
        {
            return formatNoThrow("%.4f%c", degrees, DEGREE_CHAR);
        }

        public static String getMetersString(double meters)
        {
            return formatNoThrow("%d meters", (long)meters);
        }

        /**
         * Only readings below -1000 are replaced by 0m; any other value, including a smaller
         * negative, is printed as whole meters, so -5 gives "-5m".
         */
        public static String getElevationString(long elev)
        {
            if (elev < -1000)
                elev = 0;

            StringBuilder sb = new StringBuilder();
            sb.append(elev).append("m");
            return sb.toString();
        }

        /**
         * Rounds to whole seconds before splitting, so 452.6 s per mile shows as 07'33".
         */
        public static String getPaceStringMinsPerMile(double secsPerMile)
        {
            int secs = (int)Math.round(secsPerMile);
            int mins = secs / 60;
                secs -= mins * 60;

            return formatNoThrow("%02d'%02d\"", mins, secs);
        }

        /**
         * Uses 1000 bytes per kilobyte, so 2048 bytes shows as "2.0 KB".
         */
        public static String getKilobytesString(double totalBytes)
        {
            float kiloBytes = (float)(totalBytes / 1000.0);
            return formatNoThrow("%.1f KB", kiloBytes);
        }

        /**
         * The input is divided by 1000 with integer division, so 2500 gives "2 calories".
         */
        public static String getKiloCaloriesString(int calories)
        {
            int kiloCals = calories / 1000;
            return kiloCals + " calories";
        }

        /**
         * Formats with the default locale. Any exception from String.format, such as a mismatched
         * argument, is printed and replaced by a fixed error string, so callers always get text
         * back.
         */
        public static String formatNoThrow(String format, Object ...args)
        {
            String fs;

            try
            {
                fs = String.format(format, args);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                fs = "*** Formatting error ***";
            }

            return fs;
        }

        /**
         * Compares by doubleValue and returns the first element holding the smallest value,
         * because ties fail the strict test. An empty array throws ArrayIndexOutOfBoundsException
         * at arr[0].
         */
        public static <T extends Number> T min(T ...arr)
        {
            double dmin = Double.MAX_VALUE;
            T min = arr[0];

            for (T i : arr)
            {
                if (i.doubleValue() < dmin)
                {
                    dmin = i.doubleValue();
                    min = i;
                }

            }

            return min;
        }

        /**
         * Mirror of min: -Double.MAX_VALUE seeds the search so any finite value replaces it, and
         * ties keep the earliest element.
         */
        public static <T extends Number> T max(T ...arr)
        {
            double dmax = -Double.MAX_VALUE;
            T max = arr[0];

            for (T i : arr)
            {
                if (i.doubleValue() > dmax)
                {
                    dmax = i.doubleValue();
                    max = i;
                }
            }

            return max;
        }

        /**
         * Converts an android 32 bit argb color to a 4 element array of doubles holding r,g,b,a values where each
         * element has a range from 0-1.
         */

        public static void colorToRGBA(int argb, double[] argbOut)
        {
            argbOut[3] = ((argb>>24) & 0xff) / 255.0; // a
            argbOut[0] = ((argb>>16) & 0xff) / 255.0; // r
            argbOut[1] = ((argb>> 8) & 0xff) / 255.0; // g
            argbOut[2] = ((argb>> 0) & 0xff) / 255.0; // b
        }

        /**
         * initializes an array with generic elements. Both arrays should be of the same type and array 'a' should be
         * at least as large as array b. The elements from array 'b' will be copied in order to array 'a' beginning at
         * array 'a's 0th element.
         */

        public static <T> void initArr(final T[] a, T ...b)
        {
            // Only b.length slots are written, and any later slots of a stay untouched; a shorter
            // a makes arraycopy throw.
            System.arraycopy(b, 0, a, 0, b.length);
        }

        public static void initArr(final float[] a, float ...b)
        {
            System.arraycopy(b, 0, a, 0, b.length);
        }

        public static void initArr(final double[] a, double ...b)
        {
            System.arraycopy(b, 0, a, 0, b.length);
        }

        /**
         * Scratch buffers reused by every interpolateColor call; the method is synchronized
         * because concurrent calls would otherwise overwrite each other's channels here.
         */
        private static final double[] icA = new double[4];
        private static final double[] icB = new double[4];

        /**
         * Interpolates between two android 32 bit argb colors. The interpolation factor must be in the range 0-1.
         * The result is another android 32 bit argb color.
         *
         * @return Interpolated color
         */

        public static synchronized int interpolateColor(final int aCol, final int bCol, final double interp)
        {
            // Near either end the input color is returned unchanged, skipping the channel math and
            // rounding.
            if (interp > 0.99)
                return bCol;

            if (interp < 0.01)
                return aCol;

            // Example: black 0xFF000000 to white 0xFFFFFFFF at 0.5 gives each color channel 0.5;
            // 0.5 * 255 = 127.5 rounds to 128, producing 0xFF808080.
            colorToRGBA(aCol, icA);
            colorToRGBA(bCol, icB);

            // interpolate the values of the two colors...

            double rr = (icA[0] * (1 - interp)) + (icB[0] * interp);
            double gg = (icA[1] * (1 - interp)) + (icB[1] * interp);
            double bb = (icA[2] * (1 - interp)) + (icB[2] * interp);
            double aa = (icA[3] * (1 - interp)) + (icB[3] * interp);

            // now convert the result to an android 32 rgba color...

            return ((int)(Math.round(aa * 255)) << 24) |
                    ((int)(Math.round(rr * 255)) << 16) |
                    ((int)(Math.round(gg * 255)) << 8) |
                    ((int)(Math.round(bb * 255)) << 0);
        }

        /**
         * Compares as doubles but returns one of the three passed objects, so the result keeps the
         * caller's boxed type; value 12 with min 0 and max 10 returns the max object.
         */
        public static <T extends Number> T clamp(final T value, final T min, final T max)
        {
            return value.doubleValue() < min.doubleValue() ? min : value.doubleValue() > max.doubleValue() ? max : value;
        }

        /**
         * Swaps from both ends toward the middle in place; an empty or one-element array is left
         * as is because b < e fails at once.
         */
        public static <T> void reverse(final T[] arr)
        {
            int b, e;

            for (b = 0, e = arr.length - 1; b < e  ; ++b, --e)
            {
                T tmp = arr[b];
                arr[b] = arr[e];
                arr[e] = tmp;
            }
        }

        public static void reverse(final long[] arr)
        {
            int b, e;

            for (b = 0, e = arr.length - 1; b < e  ; ++b, --e)
            {
                long tmp = arr[b];
                arr[b] = arr[e];
                arr[e] = tmp;
            }
        }

        /**
         * Math.random() is below 1, so the result ranges from 0 to Integer.MAX_VALUE - 1 and is
         * never negative.
         */
        public static int rand()
        {
            return(int)(Math.random() * Integer.MAX_VALUE);
        }

        /**
         * Replaces each character that isUnsafe accepts with % and two uppercase hex digits, and
         * copies the rest; a space (32) becomes "%20" and '/' (47) becomes "%2F".
         */
        public static String encode(String input)
        {
            StringBuilder resultStr = new StringBuilder();
            for (char ch : input.toCharArray())
            {
                if (isUnsafe(ch))
                {
                    resultStr.append('%');
                    resultStr.append(toHex(ch / 16));
                    resultStr.append(toHex(ch % 16));
                }
                else
                {
                    resultStr.append(ch);
                }
            }
            return resultStr.toString();
        }

        /**
         * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'.
         */
        private static char toHex(int ch)
        {
            return(char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
        }

        private static boolean isUnsafe(char ch)
        {
            return ch > 128 || ch < 0 || " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
        }

    /**
     * Sets each child, recurses into child groups, then sets vg itself last, so every descendant
     * at any depth gets the same flag.
     */
    public static void setViewGroupEnabled(ViewGroup vg, boolean enabled)
    {
        for (int i = 0, n = vg.getChildCount(); i < n; ++i)
        {
            View c = vg.getChildAt(i);

            c.setEnabled(enabled);

            if (c instanceof ViewGroup)
                setViewGroupEnabled((ViewGroup)c, enabled);
        }

        vg.setEnabled(enabled);
    }

    /**
     * Writes a flat archive in which each entry is named by the file's name only, so two files
     * with the same name in different folders make putNextEntry throw ZipException. The output
     * stream is closed in finally even when a read fails.
     */
    public static void zipFiles(File outName, File[] files) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outName));
        try
        {
            byte[] buf = new byte[1024];
            for (File file : files)
            {
                String filename = file.getName();
                ZipEntry zipEntry = new ZipEntry(filename);
                zos.putNextEntry(zipEntry);
                // Each input is closed in its own finally; a close failure is ignored so it never
                // replaces an exception thrown by the copy.
                FileInputStream in = null;
                try
                {
                    in = new FileInputStream(file);

                    int len;
                    while ((len = in.read(buf)) != -1)
                    {
                        zos.write(buf, 0, len);
                    }
                    zos.flush();
                }
                finally
                {
                    if(in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch(IOException ignored) { }
                    }
                }

                zos.closeEntry();
            }
            zos.flush();
        }
        finally
        {
            zos.close();
        }
    }

    public static double computeGeographicDistance(double lat1, double lon1, double lat2, double lon2)
    {
        // Inputs are in degrees and are converted to radians first. The cosine sum is clamped to
        // [-1, 1] because rounding can push it just outside, where Math.acos returns NaN;
        // identical points give 1 and a distance of 0.
        double Rad=Math.PI/180.0;

        lat1*= Rad;
        lon1*= Rad;

        lat2*= Rad;
        lon2*= Rad;

        // spherical law of cosines with the mean earth radius in meters
        return Math.acos( Math.min( 1.0, Math.max( -1.0, Math.sin( lat1 ) * Math.sin( lat2 ) + Math.cos( lat1 ) * Math.cos( lat2 ) * Math.cos( lon2 - lon1 ) ) ) ) * 6371000.0;
    }

    /**
     * Converts an android Bitmap resource to a new bitmap with the same image but with the passed color overlaid
     * upon all non transparent pixels.
     *
     * @param sourceBitmap source bitmap image
     * @param color color to apply upon pixels
     * @return recolored bitmap
     */

    public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color)
    {
        // The result is a new mutable bitmap with the same size as the source.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // MULTIPLY multiplies each pixel's channels, alpha included, by the color's, so
        // transparent pixels stay transparent and a white pixel takes on the color exactly.
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        p.setColorFilter(filter);

        Canvas canvasResult = new Canvas(resultBitmap);

        canvasResult.drawBitmap(sourceBitmap, 0, 0, p);

        return resultBitmap;
    }

    /**
     * Uses decimal units and the US locale, so the decimal mark is always a dot; 99999 bytes gives
     * "100.0K", and 1500000 gives "1.5M".
     */
    public static String getFileSizeString(double length)
    {
        if (length < 100000)
            return String.format(Locale.US, "%.1fK", length / 1000);
        else
            return String.format(Locale.US, "%.1fM", length / (1000 * 1000));
    }

    /**
     * Same day means zero calendar days apart in the default time zone, not within 24 hours.
     */
    public static boolean isSameDay(Date date1, Date date2)
    {
        return daysBetween(date1, date2) == 0;
    }

    public static int daysBetween(Date date1, Date date2)
    {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(date1);
        cal2.setTime(date2);
        initCalendarTime(cal1, 0, 0, 0);
        initCalendarTime(cal2, 0, 0, 0);

        // Both times are moved to midnight and the day-of-year difference is corrected by the
        // whole days between them, so dates in different years count real calendar days. It
        // uses the default time zone.
        int dateDiff = cal1.get(java.util.Calendar.DAY_OF_YEAR) - cal2.get(java.util.Calendar.DAY_OF_YEAR);
        // Example: with cal1 on Dec 31 of a non-leap year and cal2 on the next Jan 1, dateDiff is
        // 365 - 1 = 364 and the millisecond difference is -1 day, so forLeapYear is -1 - 364 =
        // -365. The total is -1, reported as 1. Rounding absorbs 23- or 25-hour days around
        // daylight saving changes.
        int forLeapYear = (int)Math.round((cal1.getTimeInMillis() - cal2.getTimeInMillis()) / 86400000.0) - dateDiff;

        dateDiff += forLeapYear;

        return Math.abs(dateDiff);
    }

    /**
     * month uses Calendar's zero-based numbering, so January is 0; the time fields are left as
     * they were.
     */
    public static void initCalendar(Calendar calendar, int year, int month, int day)
    {
        calendar.set(java.util.Calendar.YEAR, year);
        calendar.set(java.util.Calendar.MONTH, month);
        calendar.set(java.util.Calendar.DAY_OF_MONTH, day);
    }

    /**
     * Milliseconds are cleared too, so two calendars set to the same date and time give equal
     * getTimeInMillis values.
     */
    public static void initCalendarTime(Calendar calendar, int hour, int minute, int seconds)
    {
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
        calendar.set(java.util.Calendar.MINUTE, minute);
        calendar.set(java.util.Calendar.SECOND, seconds);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
    }

    /**
     * Return the number of seconds between a UTC moment in time and its corresponding local time
     * (which adjusts for daylights savings time as appropriate)
     * @param utcTimeMillis the number of millis since January 1, 1970 UTC
     * @return the number of seconds between UTC and local time at that instant.
     */

    public static int getTimezoneOffsetSecs(long utcTimeMillis)
    {
        return TimeZone.getDefault().getOffset(utcTimeMillis) / 1000;
    }

    /**
     * initialDate is in seconds since the epoch; the long cast before multiplying keeps the
     * millisecond value from overflowing int. No change listener is registered.
     */
    public static void initDatePicker(DatePicker datePicker, int initialDate)
    {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis((long)initialDate * 1000);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
    }

    public static int findNextAlarmIndex()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Converts Sunday=1 to bit 0, matching the day mask used by findNextAlarmIndexOnDay.
        int today = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int index = -1;
        // Example: on a Wednesday at 14:30, pass 0 looks for Wednesday alarms after 870 minutes,
        // passes 1 to 6 check Thursday through Tuesday from midnight, and pass 7 checks Wednesday
        // again from midnight.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);

        // After the first day, the time is reset to just before 00:00 so later days consider every alarm.
        // Running to i = 7 revisits today, catching alarms earlier than the current time. Returns
        // -1 when none is found.
        for (int i = 0; i <= 7 && index < 0; ++i, hour = 0, min = -1)
            index = findNextAlarmIndexOnDay((today + i) % 7, hour, min);

        return index;
    }

    private static int findNextAlarmIndexOnDay(int today, int hours, int mins)
    {
        final int minsNow = hours * 60 + mins;
        // The stop time must be strictly greater than minsNow; on the reset days minsNow is -1,
        // so an alarm at exactly 00:00 is matched.
        final int flag = 1 << today;
        ABSmartAlarm bestAlarm = null;
        ABSmartAlarmManifest manifest = ABDatabase.database().userConfig().alarms();
        int index = -1;

        // Keeps the enabled alarm for this day with the earliest stop time after minsNow, and a
        // tie goes to the lower index because the comparison is strict. Slots without userData are
        // skipped, and the slot index is returned rather than the alarm.
        for (int i = 0; i < ABSmartAlarmManifest.MAX_ALARMS; ++i)
        {
            ABSmartAlarm alarm = manifest.getAlarm(i);

            if (alarm.userData() != null &&
                    alarm.enabled() &&
                    (alarm.dayMask() & flag) != 0 &&
                    alarm.stopTimeMinsPastMidnight() > minsNow)
            {
                if (bestAlarm == null || bestAlarm.stopTimeMinsPastMidnight() > alarm.stopTimeMinsPastMidnight())
                {
                    bestAlarm = alarm;
                    index = i;
                }
            }
        }

        return index;
    }

    /**
     * Reads until the stream reports its end; neither stream is flushed or closed here, so the
     * caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        final byte[] buffer = new byte[1024];
        int len = 0;

        while (true)
        {
            int n = in.read(buffer);

            if (n < 0)
                break;

            len += n;
            out.write(buffer, 0, n);
        }

        Log.i("Utils:copy", "Wrote " + len + " bytes");
    }

    /**
     * Both streams are closed in finally. Any exception, including one from opening or closing, is
     * rethrown as an IOException that names both files and carries the original as its cause.
     */
    public static void copyFile(File source, File dest) throws IOException
    {
        try
        {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(dest);
            try
            {
                Utils.copy(in, out);
            }
            finally
            {
                in.close();
                out.flush();
                out.close();
            }
        }
        catch(Exception e)
        {
            throw new IOException("Error copying file " + source + " -> " + dest, e);
        }
    }

    /**
     * The attachment goes out as a content URI built from the CachedFileProvider authority and the
     * file's name only, so its directory is not part of the URI. A null file sends the message
     * without an attachment.
     */
    public static void emailFile(Context context, File file, String to, String subject, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setData(Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("message/email");

        if (file != null)
        {
            intent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://" + CachedFileProvider.getAuthority(context) + "/" + file.getName()));
        }

        context.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Unlike copy, this closes the caller's input stream as well as the file, in finally, even
     * when a read or write fails.
     */
    public static void writeToFile(InputStream in, File fileName) throws IOException
    {
        FileOutputStream out = new FileOutputStream(fileName);

        try
        {
            byte[] buf = new byte[1024];

            while(true)
            {
                int n = in.read(buf);

                if (n < 0)
                    break;

                out.write(buf, 0, n);
            }
        }
        finally
        {
            in.close();

            out.flush();
            out.close();
        }
    }

    /**
     * An empty array gives 0.
     */
    public static float sum(float[] arr)
    {
        float result = 0;

        for (float f : arr)
            result += f;

        return result;
    }

    /**
     * Blends each edge linearly and rounds to the nearest pixel, so left 0 to 100 at frac 0.25
     * gives 25. At or beyond either end, the passed Rect object itself is returned, not a copy.
     */
    public static Rect interpolate(Rect startRect, Rect endRect, float frac)
    {
        float nfrac;

        if (frac <= 0.0f)
            return startRect;
        else
            if (frac >= 1.0f)
                return endRect;

        nfrac = 1 - frac;

        return new Rect(
                Math.round(startRect.left * nfrac + endRect.left * frac),
                Math.round(startRect.top * nfrac + endRect.top * frac),
                Math.round(startRect.right * nfrac + endRect.right * frac),
                Math.round(startRect.bottom * nfrac + endRect.bottom * frac));
    }

    public static String getDistanceUnitsStringAbbrev(Context context)
    {
        return Settings.isMetricDistance() ? context.getResources().getString(R.string.activity_distance_units_km) : context.getResources().getString(R.string.activity_distance_units_mi);
    }

    /**
     * A null address returns false instead of reaching the matcher.
     */
    public static boolean isValidEmail(String em)
    {
        return em != null ? EMAIL_PATTERN.matcher(em).matches() : false;
    }
}
