package com.telnonex.activitystorage;

import android.util.Log;

import com.telnonex.types.TimeZoneConfig;

import org.joda.time.DateTimeZone;

/**
 * TimeZoneInfo is a representation of a timezone to be stored or transported to
 * the band.
 *
 * A time zone can be created via an IANA name with {timezoneInfoForIanaName()}. The
 * name must be in the format supported by {@link org.joda.time} (and {@link java.util.TimeZone}).
 * See {@link org.joda.time.DateTimeZone#getAvailableIDs()} to find a list of supported
 * names.
 *
 * A time zone representing the host can be created with {timezoneInfoForHost()}.
 *
 */
public class TimeZoneInfo {

    private int internalId = INTERNAL_ID_UNSET;

    private final String nameIana;
    private final int gmtOffset;
    private final boolean dst;
    private final int nextGmtOffset;
    private final long nextTimeChange;

    /**
     * Internal ID value for a time zone whose internal ID has not been set.
     * The internal ID is used to distinguish time zone objects that may have
     * the same name and properties, but ought to be treated as different.
     */
    public static final int INTERNAL_ID_UNSET = -1;

    /**
     * HLT internal id.
     */
    public static final int INTERNAL_ID_HLT = 0;

    /**
     * An epoch second of 1 stands for an unknown next change, so a real change at that instant
     * would read as invalid.
     */
    public static final int INVALID_TIME_CHANGE = 1;
    /**
     * Both offsets share this marker, so validOffsetData() rejects an object made by the
     * no-argument constructor.
     */
    public static final int INVALID_TZ_OFFSET = -72000; // outside the range of real offsets

    public TimeZoneInfo() {
        nameIana = null;
        this.gmtOffset = INVALID_TZ_OFFSET;
        this.dst = false;
        this.nextGmtOffset = INVALID_TZ_OFFSET;
        nextTimeChange = INVALID_TIME_CHANGE;
    }

    /**
     * Offsets are in seconds and nextTimeChange is in epoch seconds, matching the factory methods
     * below.
     */
    public TimeZoneInfo(String nameIana, int gmtOffset, boolean dst, int nextGmtOffset, long nextTimeChange) {
        this.nameIana = nameIana;
        this.gmtOffset = gmtOffset;
        this.dst = dst;
        this.nextGmtOffset = nextGmtOffset;
        this.nextTimeChange = nextTimeChange;
    }

    /**
    * Create a TimeZoneInfo object for a particular IANA name in the current
    * time. Keep in mind that, after calling this, the internal ID should be set.
    *  @param nameIana IANA name
    */
    public static TimeZoneInfo timezoneInfoForIanaName(String nameIana) {
    	TimeZoneInfo info;
        // DateTimeZone.forID throws for an unknown ID and returns the default zone for null, so
        // the null branch only covers what forID might return.
        final DateTimeZone tz = DateTimeZone.forID(nameIana);
        if (tz == null) {
            Log.e("BKC DEBUG", "Could not get DateTimeZone for \"" + nameIana + "\"");
            info = new TimeZoneInfo();
        } else {
            final long now = System.currentTimeMillis();
            // For a zone without transitions this is now itself, so the next offset equals the
            // current one and nextTimeChange is the present second.
            final long nextTransition = tz.nextTransition(now);
            info = new TimeZoneInfo(
                    nameIana,
                    tz.getOffset(now) / 1000,
                    !tz.isStandardOffset(now),
                    tz.getOffset(nextTransition) / 1000,
                    nextTransition / 1000);
        }
        return info;
    }

    /**
     * Create a TimeZoneInfo object for the current host timezone in the current
     * time. Keep in mind that, after calling this, the internal ID should be set.
     */
    public static TimeZoneInfo timezoneInfoForHost() {
        TimeZoneInfo info;
        final DateTimeZone tz = DateTimeZone.getDefault();
        if (tz == null) {
            Log.e("BKC DEBUG", "Could not get DateTimeZone for host default");
            info = new TimeZoneInfo();
        } else {
            final long now = System.currentTimeMillis();
            final long nextTransition = tz.nextTransition(now);
            info = new TimeZoneInfo(
                    tz.getID(),
                    tz.getOffset(now) / 1000,
                    !tz.isStandardOffset(now),
                    tz.getOffset(nextTransition) / 1000,
                    nextTransition / 1000);
        }
        return info;
    }

    /**
     * Does it have a name and offset data?
     *
     * @return true if internal state is valid.
     */
    public boolean ok() {
        return validName() && validOffsetData();
    }

    /**
     * @return Internal ID
     */
    public int id() {
        return internalId;
    }

    public void setId(int id) {
        internalId = id;
    }
    /**
     * The cast keeps only the low 32 bits, so large longs wrap around.
     */
    public void setId(long id) { internalId = (int)id; }

    public String name() {
        return nameIana;
    }

    /** Same as gmtOffset(). */
    public int gmtOfs() {
        return gmtOffset;
    }

    /** Same as nextGmtOffset(). */
    public int gmtOfsNew()  {
        return nextGmtOffset;
    }

    public int gmtOffset() {
        return gmtOffset;
    }

    // Was it daylight savings time when requested?
    public boolean dst()  {
        return dst;
    }

    public int nextGmtOffset() {
        return nextGmtOffset;
    }

    /**
     * @return Epoch seconds of the next time change.
     */
    public long nextTimeChange() {
        return nextTimeChange;
    }

    /**
     * @return True iff name is OK to use.
     */
    public boolean validName() {
        return (nameIana != null && nameIana.length() > 0);
    }

    /**
     * @return True if all offset data present, otherwise return false.
     */
    public boolean validOffsetData() {
        return gmtOffset != INVALID_TZ_OFFSET && nextGmtOffset != INVALID_TZ_OFFSET && nextTimeChange != INVALID_TIME_CHANGE;
    }

    @Override
    public String toString() {
        return "id: " + this.id() + " name: " + this.name() + " dst: " + this.dst() + " gmt: " + this.gmtOffset() + " next: " + this.nextTimeChange() + " n-gmt: "
                + this.nextGmtOffset();
    }

    public TimeZoneConfig asTimeZoneConfig() {
        // Throws unless all offset data is present, so objects from the no-argument constructor or
        // a failed lookup cannot be converted.
        if (!validOffsetData()) {
            throw new AssertionError();
        }
        // The ID must fit in one byte; the check is signed, so a negative ID such as
        // INTERNAL_ID_UNSET passes it.
        if (id() >= (1 << 8)) {
            throw new AssertionError(); // only IDs up to 255 fit
        }
        // Epoch seconds must fit in an int for the cast below.
        if (nextTimeChange > Integer.MAX_VALUE) {
            throw new AssertionError();
        }
        final int kFirmwareTzIdMax = 255;

        final TimeZoneConfig ret = new TimeZoneConfig();
        // After the check above this never clamps for IDs in range, so the ID passes through
        // unchanged.
        ret.timezoneId = internalId <= kFirmwareTzIdMax ? internalId : kFirmwareTzIdMax;
        ret.offsetFromGmtSeconds = gmtOffset;
        ret.isDst = dst;
        ret.nextTimeChangeEpoch = (int) nextTimeChange;
        ret.newOffsetFromGmtSeconds = nextGmtOffset;

        return ret;
    }

}
