package com.telnonex.synchromesh;

import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.types.band.records.ABRecord;

/**
 * Callbacks that KitchenSync makes during a record sync.
 */
public interface KitchenSyncListener {
	/**
	 * Notify the listener when a cooked record is received.
	 * 
	 * @param record
	 *            the cooked record received from the active band
	 * @param percentProgress
	 *            an estimate of what percentage of the total records have been
	 *            processed
	 * @throws ABException
	 */
	void kitchenSyncNotifyCooked(ABRecord record, int percentProgress, boolean matchesCurrFilter, Object state) throws ABException;

	/**
	 * Notify the listener of a time range from which records were acquired.
	 * 
	 * @param range
	 *            the time range
	 * @throws ABException
	 */
	void kitchenSyncNotifySyncTimeRange(TimePeriod range, Object state) throws ABException;

	/**
	 * Notify the listener of the progress during downloads of new firmware.
	 * 
	 * @param percentProgress
	 *            should be a value from 0 to 100 indicating the percentage
	 *            progress made
	 */
	void notifyFirmwareDownloadProgress(int percentProgress);
}
