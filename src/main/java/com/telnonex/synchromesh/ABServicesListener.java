/*
 * Declares four callbacks for a record pull: its start, the arrival of records, each record with
 * percent done and last flag, and firmware download progress.
 */
package com.telnonex.synchromesh;

import com.telnonex.types.band.records.ABRecord;

public interface ABServicesListener {
	public void startReqRecords(long from) throws ABException;
	public void hereComeRecords() throws ABException;
	public void notifyRecord(ABRecord rec, int percentDone, boolean last) throws ABException;
	public void notifyFirmwareDownloadProgress(int percentDone);
}
