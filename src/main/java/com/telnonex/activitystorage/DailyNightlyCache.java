/*
 * Keeps daily and nightly summary records in memory, keyed by date plus time mode and nap setting.
 * Records go in through upsert and are read back with summaryFor, which builds the same dotted key
 * from its arguments. One shared static instance is provided for each record kind.
 */
package com.telnonex.activitystorage;

import java.util.LinkedHashMap;

public class DailyNightlyCache<T> {

	public static final DailyNightlyCache<DailyRecord> dailyCache = new DailyNightlyCache<DailyRecord>();
    public static final DailyNightlyCache<NightlyRecord> nightlyCache = new DailyNightlyCache<NightlyRecord>();
    
    private final LinkedHashMap<String, T> map;
    
    public DailyNightlyCache() {
    	map = new LinkedHashMap<String, T>();
    }
    
    
    public T summaryFor(int yr, int mon, int day, TimeMode timeMode, NapIncludeType naps) {
    	return map.get(key(yr, mon, day, timeMode, naps));
    }
    
    /**
     * The generic type is erased, so the header is reached by checking the runtime class, and any
     * other type throws AssertionError. An entry with the same key is replaced.
     */
    public void upsert(T rec, TimeMode timeMode, NapIncludeType naps) {
    	if (rec instanceof DailyRecord)
    		map.put(key(((DailyRecord)rec).header, timeMode, naps), rec);
    	else if (rec instanceof NightlyRecord)
			map.put(key(((NightlyRecord)rec).header, timeMode, naps), rec);
    	else
    		throw new AssertionError();
    }
    
    /**
     * Both arguments are ignored and every entry is dropped.
     */
    public void clear(ActivityStoreInternal asi, TimePeriod period) {
    	clear();
    }
    
    public void clear() {
    	map.clear();
    }
    
    public int size() {
    	return map.size();
    }
    
    
    /*package*/ String key(DailyNightlyHeader hdr, TimeMode timeMode, NapIncludeType naps) {
    	return key(hdr.year, hdr.month, hdr.day, timeMode, naps);
    }
    
    /*package*/ String key(int yr, int mon, int day, TimeMode timeMode, NapIncludeType naps) {
    	// Year 1, month 2 and day 3 give "1.2.3." followed by the string forms of the time mode
    	// and nap setting.
    	return "" + yr + "." + mon + "." + day + "." + timeMode + "." + naps;
    }
}
