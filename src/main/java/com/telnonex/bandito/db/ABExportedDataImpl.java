/*
 * Adapts an activity store to the data-export interface. writeExport streams up to maxItems items
 * as JSON and keeps the resulting export, which markAsHandled then acts on, so markAsHandled must
 * follow a writeExport call.
 */
package com.telnonex.bandito.db;

import android.util.JsonWriter;

import com.telnonex.activeband.ABExportedData;
import com.telnonex.activitystorage.ActivityStore;
import com.telnonex.activitystorage.DUExport;

import java.io.IOException;

public class ABExportedDataImpl implements ABExportedData {

	private DUExport duExport = null;
	private final ActivityStore activityStore;

	public ABExportedDataImpl(ActivityStore as) {
		activityStore = as;
	}

	@Override
	public boolean hasDataForExport() {
		return DUExport.exportDataAvailable(activityStore);
	}

	@Override
	public boolean writeExport(JsonWriter output, int maxItems) throws IOException, InterruptedException {
		duExport = DUExport.export(activityStore, output, maxItems);
		// True means more data remains after this batch.
		return !duExport.finished();
	}

	@Override
	public boolean markAsHandled() {
		// Returns false if writeExport has not run yet.
		return (duExport != null) && duExport.markAsHandled();
	}
}
