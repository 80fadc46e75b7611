/*
 * Static helpers for display strings (durations, dates, speed, sizes), numeric min, max and clamp
 * over any Number, ARGB color blending, stream, file and zip copying, great-circle distance,
 * percent-encoding and local-calendar day arithmetic. Most formatters go through formatNoThrow, so
 * a bad pattern yields a marker string instead of an exception. The only shared mutable state is
 * the pair of scratch arrays used by interpolateColor, which is synchronized for that reason, plus
 * the logger used by copy.
 */
package com.telnonex.batman;

import com.telnonex.support.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BATUtilityBelt {

	public static final int MIN_PASSOWRD_CHARS = 8;
	public static final char DEGREE_CHAR = '\u00B0';

	/**
	 * Drops fractional seconds, then fills the array as [seconds, minutes, hours], so it needs at
	 * least 3 slots. Example: 3725.9 becomes 3725 seconds, 62 minutes, 1 hour, giving [5, 2, 1].
	 */
	public static void parseSeconds(double seconds, int[] secsMinsHrs) {
		long secs = (long)seconds;
		long mins = (secs / 60);		
		secs -= (mins * 60);

		long hrs = (mins / 60);
		mins -= (hrs * 60);

		secsMinsHrs[0] = (int) secs;
		secsMinsHrs[1] = (int) mins;
		secsMinsHrs[2] = (int) hrs;
	}
	
	public static String getDurationString(double seconds) {
		int[] hrs = new int[3];
		parseSeconds(seconds, hrs);

		// Ten hours or more collapses to a fixed capped string. Hours show only when nonzero, so
		// 65 seconds gives "1:05".
		return hrs[2]>=10 ? "10:00:00+" : hrs[2] > 0 ?
				formatNoThrow("%d:%02d:%02d", hrs[2], hrs[1], hrs[0]) :
				formatNoThrow("%d:%02d", hrs[1], hrs[0])
			;
	}
	
	public static String getDurationStringHHMM(int mins) {
		int[] hrs = new int[3];
		// Minutes become seconds so parseSeconds can split them. Example: 125 gives "2:05".
		parseSeconds(mins*60, hrs);

		return formatNoThrow("%d:%02d", hrs[2], hrs[1]);				
	}
	
	public static String getDateTimeString(double totalSeconds) {
		// Epoch seconds are truncated and widened before scaling to milliseconds. The result uses
		// the default locale and time zone.
		return DateFormat.getInstance().format(new Date((long)totalSeconds * 1000L));
	}
	
	public static String getDateString(double totalSeconds) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date((long)totalSeconds * 1000L));
	}
	
	public static String getTimeString(double totalSeconds) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date((long) totalSeconds * 1000L));
	}
	
	public static String getGPSSignalStrengthString(double quality) {
		return formatNoThrow("%.2f", quality);
	}
	
	public static String getSpeedString(double mps) {
		double mph = (mps * 2.23694);
		return formatNoThrow("%02.1f m/sec (%02.1f mph)", mps, mph);	
	}
	
	public static String getCadenceString(long spm) {
		return formatNoThrow("%d steps/min", spm);
	}
	
	public static String getDegreesString(double degrees) {
		return formatNoThrow("%.4f%c", degrees, DEGREE_CHAR);
	}
	
	public static String getMetersString(double meters) {
		return formatNoThrow("%d meters", (long)meters);
	}
	
	public static String getElevationString(long meters) {
		// Any value below -1000 is shown as 0m.
		return formatNoThrow("%dm", meters < -1000 ? 0 : meters);
	}
	
	public static String getPaceStringMinsPerMile(double secondsPerMile) {
		// Rounds to whole seconds first, so 479.6 becomes 480 and prints 08'00".
		int secs = (int)Math.round(secondsPerMile);
		int mins = (secs/60);
		
		secs -= (mins*60);
		
		return formatNoThrow("%02d'%02d\"", mins, secs);
	}
	
	public static String getKilobytesString(double bytes) {
		float kb = (float)(bytes / 1000.0);
		return formatNoThrow("%.1f KB", kb);
	}
	
	public static String getKiloCaloriesString(int cals) {
		// Integer division, so 2500 gives "2 calories".
		int kcals = cals / 1000;
		return kcals + " calories";
	}
	
	public static final float CM_PER_INCH      = 2.54f;	
	/**
	 * Derived reciprocal, about 0.3937 inches per centimeter.
	 */
	public static final float INCHES_PER_CM    = 1.0f / CM_PER_INCH;
	public static final float FEET_PER_METER   = 3.28084f;
	public static final float METERS_PER_MILE  = 1609.34f;
	public static final float GRAMS_PER_POUND  = 453.592f;
	public static final float POUNDS_PER_GRAM  = 1.0f / GRAMS_PER_POUND;

	private static final double DEGREES_TO_RADIANS = 0.017453292519943295;
	private static final double EARTH_RADIUS_M = 6.371E06;

	/**
	 * Any exception from String.format is printed and replaced by the marker text, so callers
	 * always get a string back.
	 */
	public static String formatNoThrow(final String fmt, final Object... args) {
		String ret;
		
		try {
			ret = String.format(fmt, args);
		}
		catch (Exception e) {
			e.printStackTrace();
			ret = "*** Formatting error ***";
		}

		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Number> T min(final T ...mins) {
		T minT = (T)mins[0];
		double min = Double.MAX_VALUE;
		
		for(T m : mins) {
			if(m.doubleValue() < min) {
				min = m.doubleValue();
				minT = m;
			}
		}
		
		return minT;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Number> T max(final T ...maxes) {
		T maxT = (T)maxes[0];
		double max = -Double.MAX_VALUE;
		
		for(T m : maxes) {
			if(m.doubleValue() > max) {
				max = m.doubleValue();
				maxT = m;
			}
		}
		
		return maxT;
	}
	
	/**
	 * Unpacks 0xAARRGGBB into fractions 0..1 stored at indexes 0..3 as red, green, blue, alpha.
	 */
	public static void colorToRGBA(int color, double[] argbOfColor) {
		argbOfColor[3] = ((color >> 24) & 0xFF) / 255.0;
		argbOfColor[0] = ((color >> 16) & 0xFF) / 255.0;
		argbOfColor[1] = ((color >> 8)  & 0xFF) / 255.0;  
		argbOfColor[2] = ((color >> 0)  & 0xFF) / 255.0;
	}
	
	/**
	 * Copies vals into the front of arr. arr must be at least vals.length long, and any later
	 * slots are left unchanged.
	 */
	public static <T> void initArr(T[] arr, T ...vals) {
		System.arraycopy(vals, 0, arr, 0, vals.length);
	}
	
	public static void initArr(float[] arr, float ...vals) {
		System.arraycopy(vals, 0, arr, 0, vals.length);
	}
	
	public static void initArr(double[] arr, double ...vals) {
		System.arraycopy(vals, 0, arr, 0, vals.length);
	}
	
	/**
	 * Scratch buffers reused across calls to avoid allocation. Sharing them is why
	 * interpolateColor is synchronized.
	 */
	private final static double[] argbOfColorA = new double[4];
	private final static double[] argbOfColorB = new double[4];
	
	public static synchronized int interpolateColor(int colorA, int colorB, double p) {
		int interpolated;
		
		// Near either end the endpoint color is returned exactly, with no rounding through the
		// channels.
		if(p > 0.99) {
			interpolated = colorB;
		}
		else if(p < 0.01) {
			interpolated = colorA;
		}
		else { 
			colorToRGBA(colorA, argbOfColorA);
			colorToRGBA(colorB, argbOfColorB);
			
			// Linear blend per channel. Example: red 0 and 1.0 at p=0.5 gives 0.5, and 127.5
			// rounds to 128.
			double r = (argbOfColorA[0]*(1-p) + argbOfColorB[0]*p);
			double g = (argbOfColorA[1]*(1-p) + argbOfColorB[1]*p);
			double b = (argbOfColorA[2]*(1-p) + argbOfColorB[2]*p);
			double a = (argbOfColorA[3]*(1-p) + argbOfColorB[3]*p);
			
			interpolated = 0
				| ((int)Math.round( a*255) << 24)
				| ((int)Math.round( r*255) << 16)
				| ((int)Math.round( g*255) << 8)
				| ((int)Math.round( b*255) << 0)
			;
		}
		
		return interpolated;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Number> T clamp(T v, T min, T max) {
		T clampedV = v;
		
		if(v.doubleValue() < min.doubleValue()) clampedV = min;
		else if(v.doubleValue() > max.doubleValue()) clampedV = max;
		
		return clampedV;
	}
	
	public static <T> void reverse(T[] arr) {
		// Swaps from both ends inward. The middle element of an odd-length array stays put.
		for(int i=0, j=arr.length-1; i<j; i++, j--) {
			T temp = arr[i];
			arr[i] = arr[j];
			arr[j] = temp;
		}
	}
	
	public static void reverse(long[] arr) {
		for(int i=0, j=arr.length-1; i<j; i++, j--) {
			long temp = arr[i];
			arr[i] = arr[j];
			arr[j] = temp;
		}
	}
	
	/**
	 * Each file is stored under its bare name with no directory path, so two inputs with the same
	 * name make ZipOutputStream reject the second entry.
	 */
	public static void zipFiles(File zipFile, File[] inputFiles) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));

		try {
			byte[] buffer = new byte[ 1024 ];

			for (File file : inputFiles) {
				FileInputStream in = null;
				
				String zipEntryName = file.getName();
				ZipEntry zipEntry = new ZipEntry( zipEntryName ) ;

				out.putNextEntry(zipEntry) ;

				try {
					in = new FileInputStream(file);
					
					int noBytes;
					while((noBytes = in.read(buffer)) != -1) {
						out.write(buffer, 0, noBytes);
					}

					out.flush();
				}
				finally {
					if(in != null)
						try { in.close(); } catch (IOException e) { /*eat it*/ }
				}

				out.closeEntry() ;
			}

			out.flush();
		}
		finally {
			// Closing in finally releases the zip file even when one input fails partway.
			out.close();
		}
	}

	public static double computeGeographicDistance(double lat1, double long1, double lat2, double long2) {
		double lat1Rad = DEGREES_TO_RADIANS * (lat1);
		double lat2Rad = DEGREES_TO_RADIANS * (lat2);
		double long1Rad = DEGREES_TO_RADIANS * (long1);
		double long2Rad = DEGREES_TO_RADIANS * (long2);

		// Spherical law of cosines on a mean Earth radius in meters. Math.min stops rounding from
		// pushing the cosine above 1, where acos would return NaN, so identical points give 0.
		double distance = EARTH_RADIUS_M * Math.acos(Math.min(1.0, (Math.sin(lat1Rad) * Math.sin(lat2Rad)) + (Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(long2Rad - long1Rad))));
		return distance;
	}
	
	public static String getFileSizeString(double fileBytes) {
		// Decimal units with a US decimal point. Example: 54321 gives "54.3K" and 2500000 gives
		// "2.5M".
		return (fileBytes < 100000 ?
			String.format(Locale.US, "%.1fK", fileBytes / 1000.0) :
			String.format(Locale.US, "%.1fM", fileBytes / 1000000.0)
		);
	}
	
	public static int rand() {
		// Yields a non-negative int below Integer.MAX_VALUE.
		return (int)(Math.random() * Integer.MAX_VALUE);		
	}
	
	private static final Logger log = Logger.getLogger(BATUtilityBelt.class);
	
	/**
	 * Percent-encodes bytes at or above 128 and the listed reserved characters with uppercase hex,
	 * so a space becomes "%20" and a non-ASCII letter becomes two or more escapes.
	 */
	public static String encode(String unencoded) {
		StringBuilder resultStr = new StringBuilder();
		
		// Each UTF-8 byte of the text is one character here, so an escape has two hex digits.
		byte[] bytes = unencoded.getBytes(StandardCharsets.UTF_8);
		
		for (byte b: bytes) {
			// Masking maps negative bytes to 128..255, so isUnsafe escapes them.
			char ch = (char) (b & 0xFF);
			if (isUnsafe(ch)) {
				resultStr.append('%');
				resultStr.append(toHex(ch / 16));
				resultStr.append(toHex(ch % 16));
			} else {
				resultStr.append(ch);
			}
		}
		
		return resultStr.toString();
	}

	private static char toHex(int ch) {
		// Maps 0..15 to '0'..'9' and 'A'..'F'.
		return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	private static boolean isUnsafe(char ch) {
		return ch >= 128 || ch < 0 || " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
	}

	public static boolean isSameDay(Date date1, Date date2) {
		// Compares local calendar days, not 24-hour spans, so 23:59 and 00:01 the next day differ
		// by one.
		return daysBetween(date1, date2) == 0;
	}
	
	public static int daysBetween(Date date1, Date date2) {
		final Calendar cal1 = Calendar.getInstance();
		final Calendar cal2 = Calendar.getInstance();

		cal1.setTime(date1);
		cal2.setTime(date2);

		// Difference in local calendar days, counted across year boundaries.
		int daysBetween = (int)(localDayNumber(cal1) - localDayNumber(cal2));
		
		// abs makes the result independent of argument order.
		return Math.abs(daysBetween);
	}
	
	private static long localDayNumber(Calendar cal) {
		// Shifts UTC millis by the zone and DST offsets of that calendar before dividing into
		// days.
		long localMillis = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		long day = localMillis / 86400000L;
		// Floors instead of truncating toward zero, so -1 ms is day -1, not day 0.
		return (localMillis < 0 && localMillis % 86400000L != 0) ? day - 1 : day;
	}
	
	public static void initCalendar(Calendar cal, int year, int month, int day) {
		cal.set(Calendar.YEAR, year);
		// Calendar months are zero-based. Time-of-day fields are left as they were.
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
	}

	public static void initCalendarTime(Calendar cal, int hour, int minute, int second) {
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		// Zeroing milliseconds lets two calendars set to the same time compare equal.
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	public static int getTimezoneOffsetSecs(long sinceEpochMillis) {
		// The offset includes DST in effect at that instant, converted from milliseconds to
		// seconds.
		return TimeZone.getDefault().getOffset(sinceEpochMillis) / 1000;
	}
	
	// Pipe the input stream to the output stream.
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here, which is left to the caller. The logged total is an int
		// count.
		final int EOF = -1;
        byte[] buffer = new byte[1024];

        int len = 0, n = 0;        
        while (EOF != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            len += n;
        }

        log.info("copy: Wrote " + len + " bytes");
    }
	
/**
 * Any failure, including opening either file, is rethrown as an IOException naming both paths. The
 * finally block closes the input, then flushes and closes the output.
 */
public static void copyFile(File in, File out) throws IOException {
	try {
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);		
		
		try {
			copy(fis, fos);
		}
		finally {
			fis.close();
			fos.flush();
			fos.close();
		}
	}
	catch(Exception e) {
		throw new IOException("Error copying file " + in + " -> " + out, e);
	}
  }
	
  /**
   * Unlike copy, this closes the given input stream as well as the file.
   */
  public static void writeToFile(InputStream is, File to) throws IOException {
    FileOutputStream fout = new FileOutputStream(to);
    
    final int EOF = -1;
    byte[] buffer = new byte[1024];

    try {
      int n = 0;
          
      while (EOF != (n = is.read(buffer))) {
          fout.write(buffer, 0, n);
      }
    }
    finally {
      is.close();
      fout.flush();
      fout.close();
    }
  }

	public static float sum(float[] arr) {
		float sum = 0;
		
		// Float accumulation. An empty array gives 0.
		for(float f : arr) sum += f;
		
		return sum;
	}
	
	public static <T> void shuffle(List<T> l) {
		// Performs ten times size random swaps. For an empty list the bound is 0, so the modulo by
		// size never runs.
		for(int i=0, n=l.size()*10; i<n; i++) {
			int indexA = rand() % l.size();
			int indexB = rand() % l.size();
			
			T temp = l.get(indexA);
			l.set(indexA, l.get(indexB));
			l.set(indexB, temp);
		}
	}
}
