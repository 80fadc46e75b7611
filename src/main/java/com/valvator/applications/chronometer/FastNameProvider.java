/*
 * A Joda-Time name provider that answers zone-name lookups from java.text DateFormatSymbols zone
 * strings. prepForLocale turns each locale's zone-string table into a map keyed by zone id. getMap
 * builds that map on first use. At most five locale maps are kept. The shorter overloads ignore
 * nameKey and ask for standard-time names.
 */
package com.valvator.applications.chronometer;

import java.text.DateFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.tz.DefaultNameProvider;

public class FastNameProvider extends DefaultNameProvider
{
    private class LruMap extends LinkedHashMap<Locale, Map<String, String[]>>
    {
        /**
         * LinkedHashMap keeps insertion order here, so adding a sixth locale evicts the locale
         * added first, whatever was read most recently.
         */
        public boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > 5;
        }
    }

    private Map<Locale, Map<String, String[]>> allLocales = new LruMap();

    /**
     * Builds the default locale's map up front, so the first lookup for it needs no table scan.
     */
    public FastNameProvider() { prepForLocale(Locale.getDefault()); }

    private Map<String, String[]> getMap(){
        return getMap(Locale.getDefault());
    }

    private Map<String, String[]> getMap(Locale l){
        Map<String, String[]> m = allLocales.get(l);
        if(m == null){
            prepForLocale(l);
        }
        // Reads again after preparing; if the map is still absent, an AssertionError is thrown
        // instead of returning null.
        m = allLocales.get(l);
        if(m == null){
            throw new AssertionError("WTF");
        }
        return m;
    }

    /**
     * Synchronized check and build, so concurrent calls for one locale build its map once.
     */
    public synchronized void prepForLocale(Locale locale) {
        if (allLocales.get(locale) == null) {
            Map<String, String[]> namesById = new LinkedHashMap();
            String[][] dateFormatSymbols =
                    DateFormatSymbols.getInstance(locale).getZoneStrings();
            for (String[] strings : dateFormatSymbols) {
                // Keyed by the first column, the zone id; a repeated id overwrites the earlier
                // row.
                namesById.put(strings[0], strings);
            }
            allLocales.put(locale, namesById);
        }
   }

    public String getShortName(Locale locale, String id, String nameKey)
    {
        return getShortName(locale, id, nameKey, true);
    }

    public String getName(Locale locale, String id, String nameKey)
    {
        return getName(locale, id, nameKey, true);
    }

    public String getShortName(Locale locale, String id, String nameKey, boolean standardTime)
    {
        Map<String, String[]> namesById = getMap(locale);

        String[] strings= namesById.get(id);
        // Row layout is id, long standard, short standard, long daylight, short daylight. Unknown
        // ids give null here, as in getName.
        return strings == null?null:(standardTime?strings[2]:strings[4]);
    }

    public String getName(Locale locale, String id, String nameKey, boolean standardTime)
    {
        Map<String, String[]> namesById = getMap(locale);
        String[] strings = namesById.get(id);
        return strings == null?null:(standardTime?strings[1]:strings[3]);
    }
}
