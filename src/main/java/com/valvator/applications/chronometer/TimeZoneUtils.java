/*
 * Wraps Joda-Time zones with labels for display and search: an id-derived display name, a
 * "GMT±hh:mm" offset, and city and country names looked up by reflection on generated string
 * resources. getSortedZones builds one WrappedZone per id in a resource array, adds FakeZone
 * entries that reuse a real zone under another city name and id, and sorts them all with
 * WrappedZoneComparator. Every label is fixed at construction for a single instant, so offsets and
 * names reflect daylight saving at that moment. Highlighting in matches and clearMatch uses the
 * one static searchResultSpan, which init must create first.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

public class TimeZoneUtils {

    /**
     * Matches a whole name of up to three uppercase letters, a sign and hh:mm, such as
     * "GMT+05:30"; fuzzyEquals uses it to refuse to equate zones whose name is only a raw offset.
     */
    private static final Pattern offsetStringPattern = Pattern.compile("\\p{Upper}{0,3}[-+]\\d\\d:\\d\\d");
    private static final Pattern tlaPattern = Pattern.compile("\\p{Upper}{0,3}");

    /**
     * The public strings are set once in the constructor, while the spannables carry mutable
     * highlight state that matches and clearMatch rewrite on each search.
     */
    public static class WrappedZone {
        public final DateTimeZone tz;
        public final String displayName;
        public final String displayOffset;

        public final String zoneName;
        public final String countryName;
        public final String cityName;
        public final String combinedCityCountry;

        /**
         * Start positions of the city and country inside combinedCityCountry, with country -1 when
         * it is not shown; matches adds them to field-relative hits to highlight the combined
         * label.
         */
        private int cityNameIndex;
        private int countryNameIndex;

        /**
         * Lowercased copies (default locale) that searches run against; the country copy is ""
         * when no country is known.
         */
        private final String displayOffsetMatchable;
        private final String countryNameMatchable;
        private final String cityNameMatchable;
        private final String zoneNameMatchable;

        public final SpannableString displayOffsetSpannable;
        public final SpannableString countryNameSpannable;
        public final SpannableString cityNameSpannable;
        public final SpannableString zoneNameSpannable;
        public final SpannableString combinedCityCountrySpannable;

        /**
         * The instant "when" decides which name and offset are captured, so the same zone built in
         * summer and in winter can differ; overrideCityName replaces the resource city lookup.
         */
        protected WrappedZone(DateTimeZone tz_, long when, Context context, String overrideCityName) {
            tz = tz_;
            String displayName_ = null;
            String id = tz.getID();
            // Ids with slashes become place names: "America/Argentina/Buenos_Aires" gives "Buenos
            // Aires, Argentina", while "America/Yakutat" gives just "Yakutat"; ids without a slash
            // use the zone's own name at that instant.
            if (id.contains("/")) {
                String[] pieces = id.replaceAll("_", " ").split("/");
                if (pieces.length > 2) {
                    displayName_ = pieces[pieces.length - 1]
                            + ", "
                            + pieces[pieces.length - 2];
                } else {
                    displayName_ = pieces[pieces.length - 1]; // subcity, e.g. "Yakutat"
                }
            } else {
                displayName_ = tz.getName(when);
            }
            displayName = displayName_;
            displayOffset = formatOffset(tz, when);

            zoneName = tz.getName(when);
            if (context == null) {
                countryName = null;
                cityName = null;
            } else {
                // Resource lookups need a context; without one, neither name is looked up.
                countryName = countryForId(id, context);
                if (overrideCityName != null) {
                    cityName = overrideCityName;
                } else {
                    // With no city resource for this id, the id-derived display name stands in as
                    // the city.
                    String tmp = cityForId(id, context);
                    if (tmp == null) {
                        tmp = displayName;
                    }
                    cityName = tmp;
                }
            }
            final boolean displayCityNameOnly; {
                // add country to city name, unless unknown or already part of the city name
                boolean result = false;
                // Country is left out when unknown or already covered by the city, for example a
                // city "Singapore" with country "Singapore".
                if (countryName == null || cityName.equals(countryName) || cityName.endsWith(countryName)) {
                    result = true;
                }
                displayCityNameOnly = result;
            }
            if (displayCityNameOnly) {
                combinedCityCountry = cityName;
                cityNameIndex = 0;
                countryNameIndex = -1;
            } else {
                // The format resource receives city then country; indexOf records the first place
                // each appears so search highlights can be shifted into this combined string.
                combinedCityCountry = context.getResources().getString(
                        R.string.worldtimer_city_country_format,
                        cityName,
                        countryName);
                cityNameIndex = combinedCityCountry.indexOf(cityName);
                countryNameIndex = combinedCityCountry.indexOf(countryName);
            }

            displayOffsetMatchable = displayOffset.toLowerCase();
            // An empty country string keeps the matchable and spannable non-null, so searches on
            // it simply find nothing for a non-empty query.
            countryNameMatchable = countryName != null ? countryName.toLowerCase() : "";
            cityNameMatchable = cityName.toLowerCase();
            zoneNameMatchable = zoneName.toLowerCase();

            displayOffsetSpannable = new SpannableString(displayOffset);
            countryNameSpannable = new SpannableString(countryName != null ? countryName : "");
            cityNameSpannable = new SpannableString(cityName);
            zoneNameSpannable = new SpannableString(zoneName);
            combinedCityCountrySpannable = new SpannableString(combinedCityCountry);
        }

        private WrappedZone(DateTimeZone tz_, long when, Context context) {
            this(tz_, when, context, null);
        }

        private WrappedZone(DateTimeZone tz_, long when) {
            this(tz_, when, null);
        }

        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Plain zones report the Joda id; FakeZone overrides this with its own id string.
         */
        public String realOrFakeId() {
            return tz.getID();
        }

        /**
         * @return true iff search string matches this zone
         */
        public boolean matches(String string) {
            // Tests offset, country, city and zone name independently and returns true if any
            // contains the search string; an empty string matches every field at index 0 with a
            // zero-length span.
            boolean ret = false;
            final int len = string.length();

            // The combined label has no removal branch below, so it is cleared up front; otherwise
            // a highlight from a previous search would linger.
            combinedCityCountrySpannable.removeSpan(searchResultSpan);
    
            // The query is compared against lowercased text as given, so a query containing
            // uppercase letters finds nothing in these fields.
            int index = displayOffsetMatchable.indexOf(string);
            if (index != -1) {
                ret = true;
                displayOffsetSpannable.setSpan(searchResultSpan, index, index + len, 0);
            } else { // remove any previous span
                displayOffsetSpannable.removeSpan(searchResultSpan);
            }
            index = countryNameMatchable.indexOf(string);
            if (index != -1) {
                ret = true;
                countryNameSpannable.setSpan(searchResultSpan, index, index + len, 0);
                if (countryNameIndex != -1) {
                    // For city "Paris", country "France" in "Paris, France", query "fr" hits
                    // country index 0, shifted by countryNameIndex 7 to span 7..9 in the combined
                    // label.
                    index += countryNameIndex;
                    combinedCityCountrySpannable.setSpan(searchResultSpan, index, index + len, 0);
                }
            } else {
                countryNameSpannable.removeSpan(searchResultSpan);
            }
            index = cityNameMatchable.indexOf(string);
            if (index != -1) {
                ret = true;
                cityNameSpannable.setSpan(searchResultSpan, index, index + len, 0);
                if (cityNameIndex != -1) {
                    index += cityNameIndex;
                    // Because the same span object is set again, a city hit moves the combined
                    // highlight away from an earlier country hit; only one range shows.
                    combinedCityCountrySpannable.setSpan(searchResultSpan, index, index + len, 0);
                }
            } else {
                cityNameSpannable.removeSpan(searchResultSpan);
            }
            index = zoneNameMatchable.indexOf(string);
            if (index != -1) {
                ret = true;
                zoneNameSpannable.setSpan(searchResultSpan, index, index + len, 0);
            } else {
                zoneNameSpannable.removeSpan(searchResultSpan);
            }
            return ret;
        }

        /**
         * Removes the shared highlight span from all five spannables, including the combined
         * label.
         */
        public void clearMatch() {
            combinedCityCountrySpannable.removeSpan(searchResultSpan);
            displayOffsetSpannable.removeSpan(searchResultSpan);
            countryNameSpannable.removeSpan(searchResultSpan);
            cityNameSpannable.removeSpan(searchResultSpan);
            zoneNameSpannable.removeSpan(searchResultSpan);
        }
    }

    /**
     * One span instance shared by every zone's spannables; it stays null until init runs.
     */
    public static TextAppearanceSpan searchResultSpan;

    public static void init(Context context) {
        searchResultSpan = new TextAppearanceSpan(context, R.style.search_highlight);
    }

    /**
     * @return all configured zones plus the fake zones, sorted by WrappedZoneComparator
     */
    public static ArrayList<WrappedZone> getSortedZones(Context context, boolean sortByName) {
        return getSortedZones(context, sortByName, System.currentTimeMillis());
    }

    /**
     * Each id goes through DateTimeZone.forID, which throws for an id Joda does not know; fake
     * zones are appended before sorting so they interleave with real ones.
     */
    public static ArrayList<WrappedZone> getSortedZones(Context context, boolean sortByName, long when) {
        String[] ids = context.getResources().getStringArray(R.array.timezone_ids_to_use);
        ArrayList<WrappedZone> list = new ArrayList<WrappedZone>(ids.length);
        for (String tzid : ids) {
            DateTimeZone tz = DateTimeZone.forID(tzid);
            list.add(new WrappedZone(tz, when, context));
        }
        list.addAll(getFakeZones(context, when));
        Collections.sort(list, new WrappedZoneComparator(when, sortByName));
        return list;
    }

    /**
     * Shares a real zone's rules and offsets but shows a different city and reports fakeId from
     * realOrFakeId.
     */
    public static class FakeZone extends WrappedZone {

        public final String fakeId;

        private FakeZone(DateTimeZone tz_, long when, Context context, String cityName, String fakeId_) {
            super(tz_, when, context, cityName);
            fakeId = fakeId_;
        }

        @Override
        public String realOrFakeId() {
            return fakeId;
        }
    }

    /**
     * Cities with the same timezone but different common name,
     * read as (fake id, id, city name) tuples from R.array.extra_time_zones.
     */
    public static ArrayList<FakeZone> getFakeZones(Context context, long when) {
        ArrayList<FakeZone> list = new ArrayList<FakeZone>();
        String[] strings = context.getResources().getStringArray(R.array.extra_time_zones);
        // The array is read as (fake id, zone id, city name) triples, so a length that is not a
        // multiple of three is rejected before any entry is built.
        if (strings.length % 3 != 0) {
            throw new AssertionError("List must contain 3-tuples!");
        }
        int i = 0;
        // With six strings, i takes the values 0 and 3 and the loop stops at 6, building two fake
        // zones.
        while (i < (strings.length - 2)) {
            String fakeId = strings[i++];
            String tzid = strings[i++];
            String cityName = strings[i++];
            DateTimeZone tz = DateTimeZone.forID(tzid);
            list.add(new FakeZone(tz, when, context, cityName, fakeId));
        }
        return list;
    }

    public static WrappedZone zoneForId(String id, long when, Context context) {
        // Unlike FakeZone, the result uses the resource city name rather than an override.
        DateTimeZone tz = DateTimeZone.forID(id);
        if (tz != null) {
            return new WrappedZone(tz, when, context);
        } else {
            return null;
        }
    }

    /**
     * Compares two WrappedZones by their offset or label.
     * <ul>
     * <li>negative if lhs < rhs;</li>
     * <li>equals 0 if lhs == rhs;</li>
     * <li>positive if lhs > rhs.</li>
     * </ul>
     */
    public static class WrappedZoneComparator implements Comparator<WrappedZone> {

        /**
         * Instant at which offsets are compared; sortByName skips the offset step and orders by
         * name only.
         */
        public final long when;
        public final boolean sortByName;

        public WrappedZoneComparator() {
            this(System.currentTimeMillis());
        }

        public WrappedZoneComparator(long when) {
            this(when, false);
        }

        public WrappedZoneComparator(long when_, boolean sortByName_) {
            when = when_;
            sortByName = sortByName_;
        }

        @Override
        public int compare(WrappedZone lhs, WrappedZone rhs) {
            int i;
            if (lhs == rhs) {
                i = 0;
            } else if (!sortByName && (i = (lhs.tz.getOffset(when) - rhs.tz.getOffset(when))) != 0) {
                // result ready
            } else if (lhs.cityName != null && rhs.cityName != null) {
                i = lhs.cityName.compareTo(rhs.cityName);
            } else {
                i = lhs.displayName.compareTo(rhs.displayName);
            }
            return i;
        }

        @Override
        public boolean equals(Object another) {
            // Two comparators are equal only when they are the same instance, regardless of their
            // settings.
            if (another == this) {
                return true;
            }
            return false;
        }
    }

    public static void generateAndDumpFilteredZones() {
    }

    /**
     * The sign comes from the raw offset and the digits from its absolute value: -12600000 ms
     * gives hours 3, minutes 30 and "GMT-03:30".
     */
    public static final String formatOffset(DateTimeZone tz, long when) {
        int offsetNow = tz.getOffset(when);
        int offsetAbs;
        if (offsetNow < 0) {
            offsetAbs = -offsetNow;
        } else {
            offsetAbs = offsetNow;
        }
        int hours = offsetAbs / 3600000;
        int minutes = (offsetAbs % 3600000) / 60000;
        return String.format("GMT%c%02d:%02d", offsetNow < 0 ? '-' : '+', hours, minutes);
    }

    /**
     * Two reflective lookups on R.string: the munged id gives a country code resource, whose
     * lowercased value names a "country_name_" resource; "America/Port-au-Prince" munges to
     * "america_port_au_prince". A missing field at either step returns null.
     */
    public static String countryForId(String id, Context context) {
        String ret = null;
        try {
            Class<R.string> stringClass = R.string.class;
            String mungedId = id.toLowerCase(Locale.US).replace('/', '_').replace('-', '_');
            String fieldName = "tzid_to_country_code_" + mungedId;
            int fieldId = stringClass.getDeclaredField(fieldName).getInt(null);
            String countryCode = context.getResources().getString(fieldId);
    
            String lowerCC = countryCode.toLowerCase(Locale.US);
            fieldName = "country_name_" + lowerCC;
            fieldId = stringClass.getDeclaredField(fieldName).getInt(null);
            ret = context.getResources().getString(fieldId);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return ret;
    }

    /**
     * One reflective lookup with the same id munging; a missing field or resource yields null,
     * which the constructor replaces with the display name.
     */
    public static String cityForId(String id, Context context) {
        String ret = null;
        try {
            Class<R.string> stringClass = R.string.class;
            String mungedId = id.toLowerCase(Locale.US).replace('/', '_').replace('-', '_');
            String fieldName = "tzid_to_city_name_" + mungedId;
            int fieldId = stringClass.getDeclaredField(fieldName).getInt(null);
            ret = context.getResources().getString(fieldId);
        } catch (Resources.NotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return ret;
    }

    /**
     * Treats two zones as equivalent when, at the current time, their names match and are not bare
     * offsets, their offsets match, and their next two transitions fall at the same instants with
     * the same names and offsets afterwards. Null on either side gives false.
     */
    private static boolean fuzzyEquals(DateTimeZone lhs, DateTimeZone rhs) {
        boolean result = false;
        if (lhs == null || rhs == null) {
            // not equal
        } else {
            final long now = System.currentTimeMillis();
            if (!lhs.getName(now).equals(rhs.getName(now))) {
                // not equal
            } else {
                Matcher m = offsetStringPattern.matcher(lhs.getName(now));
                if (m.matches()) {
                    // not equal
                } else if (lhs.getOffset(now) != rhs.getOffset(now)) {
                    // not equal
                } else {
                    // next timezone transition
                    long nextLeft = lhs.nextTransition(now);
                    long nextRight = rhs.nextTransition(now);
                    if (!(nextLeft == nextRight
                            && lhs.getName(nextLeft).equals(rhs.getName(nextRight))
                            && lhs.getOffset(nextLeft) == rhs.getOffset(nextRight))) {
                        // not equal
                    } else {
                        // next timezone transition of the next transition
                        long nextNextLeft = lhs.nextTransition(nextLeft);
                        long nextNextRight = rhs.nextTransition(nextRight);
                        if (!(nextNextLeft == nextNextRight
                                && lhs.getName(nextNextLeft).equals(rhs.getName(nextNextRight))
                                && lhs.getOffset(nextNextLeft) == rhs.getOffset(nextNextRight))) {
                            // not equal
                        } else {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

}
