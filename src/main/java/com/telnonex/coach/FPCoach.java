package com.telnonex.coach;

import com.telnonex.batman.BATUtilityBelt;
import com.telnonex.support.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Coach items are flat properties keyed "<id>.<column>"; the id is everything before the last '.',
 * so ids may contain dots but column names may not.
 */
public abstract class FPCoach {
	private static final Logger log = Logger.getLogger(FPCoach.class);

	public static final String DISPLAY_COUNT_STR = "displayCount";
	public static final String ID_STR = "id";

	private Properties props = null;
	/**
	 * Columns seen in the installed properties; anything outside this set is treated as cache data
	 * and persisted by saveCachedProperties.
	 */
	private final Set<String> columns = new HashSet<String>();
	private final Set<String> cacheColumns = new HashSet<String>();
	/**
	 * Insertion-ordered, so ids keep the order in which the installed properties were enumerated.
	 */
	private final Set<String> ids = new LinkedHashSet<String>();

	/*
	 * Return a map which contains the least seen coach item. This is determined by
	 * the displayCount. If the item has never been seen it would be the first one.
	 * 
	 * If the forceNew is false and today's item was already viewed then this will
	 * return the coach items for the last viewed item.
	 */
	public synchronized Map<String, String> todaysCoach(boolean forceNew) {

		// Must run before any lookup, because props stays null until the first load and every
		// accessor dereferences it.
		loadProperties();

		/*
		 * If today's tip has already been viewed then return it.
		 */
		if (!forceNew) {
			// Any failure while reusing today's tip is swallowed so that a fresh tip is still
			// chosen below.
			try {
				if (isTodaysTipViewed()) {
					Map<String, String> values = getCoachById(getLastViewedItem());
					// A null here means the last viewed id no longer exists among the installed
					// items, so a new tip is picked instead.
					if (values != null) {
						return values;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}	

		/*
		 * Clear the previously viewed item for the last time as we are getting a new
		 * one.
		 */
		clearLastViewedItem();

		Map<String, String> values = null;

		Collection<String> candidates = getItemCandidates();
		if ((candidates != null) && (candidates.size() > 0)) {
			/*
			 * Loop through and determine the minimum display count and max display count
			 */
			int minDisplayCount = Integer.MAX_VALUE;
			int maxDisplayCount = 0;
			ArrayList<String> leastSeenTips = new ArrayList<String>();
			// Collects every candidate tied at the lowest count; the list is cleared only when a
			// strictly lower count appears, so ties keep candidate order.
			for (String tipId : candidates) {
				// Candidates with no stored count read as 0, so never-shown tips always win over
				// shown ones.
				int count = getDisplayCount(tipId);
				if (count <= minDisplayCount) {
					if (count < minDisplayCount)
						leastSeenTips.clear();
					leastSeenTips.add(tipId);
					minDisplayCount = count;
				}
				if (count >= maxDisplayCount) {
					maxDisplayCount = count;
				}
			}
			log.debug("Tip minDisplayCount == " + minDisplayCount + ", maxDisplayCount == " + maxDisplayCount
					+ " leastSeenTipsSize=" + leastSeenTips.size());

			// Safe to index 0: the candidates are non-empty and the first candidate always
			// satisfies count <= Integer.MAX_VALUE, so the list holds at least one id.
			final String tipId = leastSeenTips.get(0); 
				// Lets grab the first one.

			log.info("Displaying tip %s", tipId);

			values = getCoachById(tipId);

			// The count is bumped and saved before the view is recorded; a failed save is only
			// printed, leaving the in-memory count ahead of the cache.
			incrementDisplayCount(tipId);
			setMostRecentViewedItem(tipId, new Date());
		} else {			
			log.error("Unable to find any coach items");
		}
		// Null when no candidates exist or when the chosen id is not an installed item.
		return values;
	}

	public final boolean isTodaysTipViewed() {
		Date lastVewedDate = getLastViewedItemDate();
		// Depends on BATUtilityBelt.isSameDay for how a null last-viewed date is handled.
		boolean retVal =  BATUtilityBelt.isSameDay(lastVewedDate, new Date());
		return retVal;
	}
	/**
	 *  Return the number of times the coach item for the specified tipId
	 *  has been seen.
	 */
	private int getDisplayCount(String tipId) {
		if (props.containsKey(tipId + "."  + DISPLAY_COUNT_STR)) {
			String countStr = props.getProperty(tipId + "." + DISPLAY_COUNT_STR);
			// Throws NumberFormatException if a cached count is not an integer.
			return Integer.parseInt(countStr);
		}
		return 0;
	}

	/**
	 * Returns the id portion of the full key. This is what goes before the last '.' in the key.
	 * 
	 * @return each coach item's id
	 */
	private final String getId(String key) {
		// With no '.' in the key, index is -1 and substring(0, -1) throws; every key must contain
		// a dot.
		int index = key.lastIndexOf('.');
		return key.substring(0, index);
	}

	/**
	 * Returns the column portion of the full key. This is what goes after the last '.' in the key.
	 * 
	 * @return the property in a coach item.
	 */
	private final String getColumn(final String key) {
		int index = key.lastIndexOf('.');
		// With no '.', index + 1 is 0 and the whole key becomes the column.
		return key.substring(index + 1);
	}


	/**
	 * Increment the number of times an coach item has been seen.
	 * @param id the coach item's id
	 */
	private void incrementDisplayCount(String id) {

		int displayCount = getDisplayCount(id);
		displayCount += 1;
		props.setProperty(id + "." + DISPLAY_COUNT_STR, String.valueOf(displayCount));
		try {
			saveCachedProperties();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Loads once per instance. Installed properties go in first, then cached ones overwrite them,
	 * so cached values win for the same key. Ids come only from installed keys, so cache-only ids
	 * are never served.
	 */
	private void loadProperties() {
		if (props == null) {
			props = new Properties();
			try {
				props.putAll(loadInstalledProperties());
				for (String key : props.stringPropertyNames()) {
					columns.add(getColumn(key));
					ids.add(getId(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				final Properties cachedProperties = loadCachedProperties();
				for (String key : cachedProperties.stringPropertyNames()) {
					cacheColumns.add(getColumn(key));
				}
				// Done after the column scan so a failure while loading the cache leaves the
				// installed data intact.
				props.putAll(cachedProperties);
			} catch (Exception e) {
				e.printStackTrace();
			}

			log.debug("installed columns: %s", columns.toString());			
			log.debug("cached columns   : %s", cacheColumns.toString());			
		}
	}

	/**
	 * Return a map of all the properties which belong to a particular coach item.
	 */
	public final Map<String, String> getCoachById(final String id) {
		loadProperties();
		Map<String, String> retVal = null;
		if ((id == null) || (id.isEmpty())) {
			return null;
		}

		/*
		 * If we do not have a coach item with the specified id we are done.
		 */
		if (!ids.contains(id)) {
			return null;
		} else {
			retVal = new HashMap<String, String>();
			retVal.put(ID_STR, id);
			// Cache columns are read second, but both loops read the same merged props, so the
			// result is the same either way.
			for (String column : columns ) {
				String val = getValue(id, column, null);
				if (val != null) {
					retVal.put(column, val);
				}
			}
			for (String column : cacheColumns ) {
				String val = getValue(id, column, null);
				if (val != null) {
					retVal.put(column, val);
				}
			}			
		}
		return retVal;
	}	

	/**
	 * Return a collection of all the ids of the coach items.
	 */
	public final Collection<String> getItemIds() {
		// A read-only view backed by the live set, not a copy.
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * Return the String value for the key for an item with id. If no
	 * value is found return defaultValue.
	 */
	public final String getValue(String id, String key, String defaultValue) {
		return props.getProperty(id + "." + key, defaultValue);
	}

	/**
	 * Set the value for the key for the coach item with id.
	 * 
	 * @param id coach item's id
	 * @param key the property's name
	 * @param value the object to be stored if null, then the key is removed.
	 */
	protected final void setValue(String id, final String key, final Object value) {
		if (value == null) {
			props.remove(id + "." + key);
		} else {
			props.setProperty(id + "." + key, value.toString());
		}
		// Recording the key as a cache column makes getCoachById return it even though it came
		// from neither loaded file.
		cacheColumns.add(key);
	}

	/**
	 * Subclass needs to implement this method to return the installed
	 * coach item properties.
	 */
	protected abstract Properties loadInstalledProperties() throws Exception;


	/**
	 * Subclass needs to implement this method to return the cached
	 * coach item properties.
	 */
	protected abstract Properties loadCachedProperties() throws Exception;


	/**
	 * Subclass needs to implement this method to persist the given
	 * properties to the cache.
	 */
	protected abstract void savePropertiesToCache(Properties props) throws IOException;


	/**
	 * Saves every property whose column is not an installed column, such as "displayCount".
	 * @throws IOException	
	 */
	protected void saveCachedProperties() throws IOException {
		Properties cachedProps = new Properties();
		for (String id : props.stringPropertyNames()) {
			final String column = getColumn(id);
			// Filters on the column part only, so a cache key that shares a column name with an
			// installed key is never written back.
			if (!columns.contains(column)) {
				cachedProps.setProperty(id, props.getProperty(id));
			}
		}
		savePropertiesToCache(cachedProps);
	}

	/**
	 * Subclasses need to return a collection coach item id.
	 */
	protected abstract Collection<String> getItemCandidates();

	/**
	 * Set the most recent coach item id that was and the time it was viewed.
	 * This is used to make sure the user gets the same coach item for the
	 * day.
	 */
	protected abstract void setMostRecentViewedItem(String itemId, Date when);

	/**
	 * Subclass needs to return the last coach item id viewed by the user.
	 */
	protected abstract String getLastViewedItem();

	/**
	 * Subclass needs to return the date the last coach item was viewed by the user.
	 */
	protected abstract Date getLastViewedItemDate();

	/**
	 * Subclass needs to clear the coach item id for the last viewed coach item.
	 */
	protected abstract void clearLastViewedItem();


	
	/**
	 * Return the user's profile information such as age and gender.
	 */
	protected abstract FPUserProfile getUserProfile();

}
