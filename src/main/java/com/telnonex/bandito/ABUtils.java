/*
 * Collects static helpers that validate time periods, ranges and recording edit times, and convert
 * locations between ABLocation, which flags invalid parts with negative accuracy, and
 * ActivityLocation, which uses sentinel values. Other helpers build day-based time periods using
 * the host's standard time zone offset and map FPError and recording-type values onto their
 * counterparts.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.Time;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.support.Logger;
import com.telnonex.types.FPError;

import java.util.Calendar;

public class ABUtils {

    private final static Logger log = Logger.getLogger(ABUtils.class);

    static public boolean checkPeriod(TimePeriod period) {
        // Equal start and end pass, so a zero-length period counts as valid.
        return ((period.end >= period.start));
    }

    static public boolean checkRange(final ABDefs.ABRange range) {
        // The last test catches wraparound: location 10 with length 5 gives 15 > 10 and passes,
        // while a location near Integer.MAX_VALUE plus a positive length overflows to a negative
        // sum and fails; a negative length also fails.
        return range.location != Integer.MAX_VALUE && range.length != 0
                && range.location + range.length > range.location;
    }

    static private int hostGmtOffset() // in seconds
    {
        // Only ZONE_OFFSET is read, so daylight saving is not included; milliseconds become
        // seconds, e.g. 3600000 gives 3600.
        return Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000;
    }

    // 512.0 (latitude/longitude) and 4.05696E08 (altitude) mark missing values in ActivityLocation
    static private ABDefs.ABLocation makeABLocationFromLatLonAltTimestamp(double lat, double lon, double alt, long time) {
        ABDefs.ABLocation abLoc = new ABDefs.ABLocation();
        abLoc.latitudeDegrees = lat;
        abLoc.longitudeDegrees = lon;
        abLoc.altitudeMeters = alt;
        // Horizontal accuracy depends on latitude alone, and vertical accuracy goes negative if
        // either latitude or altitude holds its sentinel; longitude is copied unchecked.
        abLoc.horizontalAccuracy = (lat == 512.0) ? -1 : 0;
        abLoc.verticalAccuracy = (lat == 512.0 || alt == 4.05696E08) ? -1 : 0;
        abLoc.timestamp = (int) time;
        return abLoc;
    }

    // ABLocation marks invalid values with a negative accuracy, while
    // ActivityLocation uses sentinel values instead.
    static public ActivityLocation makeActivityLocationFromABLocation(ABDefs.ABLocation loc) {
        return new ActivityLocation((loc.horizontalAccuracy >= 0 ? loc.latitudeDegrees
                : 512.0),
                (loc.horizontalAccuracy >= 0 ? loc.longitudeDegrees
                        : 512.0),
                (loc.verticalAccuracy >= 0 ? loc.altitudeMeters
                        : 4.05696E08),
                loc.timestamp);
    }

    static public ABDefs.ABLocation makeABLocationFromActivityLocation(ActivityLocation loc) {
        return (loc == null) ? null
                : makeABLocationFromLatLonAltTimestamp(loc.latitude, loc.longitude, loc.altitudeM, loc.timestamp);
    }

    static public TimePeriod periodForDaysBackFromNow(int nDays) {
        int tEnd = (int) (System.currentTimeMillis() / 1000);
        return Time.periodForTimeAndDaysBackward(tEnd, hostGmtOffset(), nDays);
    }

    static public TimePeriod periodForDaysForwardFromTime(int tGmtStart, int nDays) {
        return Time.periodForTimeAndDaysForward(tGmtStart, hostGmtOffset(), nDays);
    }

    static public boolean checkRecordingEditTimes(int startTime, int startTimeZoneOffSet, int endTime,
                                                  int endTimeZoneOffSet) {

        // Accepts spans up to 20 * 60 * 60 = 72000 seconds: with start 1262304000, an end of start
        // + 72000 passes, while start + 72001 or an end equal to start fails. The offsets are not
        // consulted.
        return (startTime >= 1262304000) && (endTime > startTime) && ((endTime - startTime) <= (20 * 60 * 60)) ? true
                : false;
    }

    static public ABDefs.ABResult abResultFromFpError(FPError err) {
        ABDefs.ABResult res = ABDefs.ABResult.getResultForValue(err.getCode());
        // Any FPError whose code maps to INTERNAL_ERROR is logged as untranslated and still
        // returned.
        if (res == ABDefs.ABResult.INTERNAL_ERROR)
            log.error("Failed to translate error " + err + ", returning INTERNAL_ERROR");
        return res;
    }

    static public RecordingType recordingTypeFromABRecordingType(ABDefs.ABRecordingType type) {
        switch (type) {
            case WORKOUT:
                return RecordingType.TIMED;
            case SLEEP:
                return RecordingType.SLEEP;
            case POWER_NAP:
                return RecordingType.NAP;
        }
        // Any recording type without a case here yields null.
        return null;
    }
}
