/*
 * Declares JSON export of stored data: checking for pending data, writing up to maxItems entries
 * to a JsonWriter, and marking the data handled.
 */
package com.telnonex.activeband;

import android.util.JsonWriter;

import java.io.IOException;

public interface ABExportedData {

  public boolean hasDataForExport();

  public boolean markAsHandled();

  public boolean writeExport(JsonWriter output, int maxItems) throws IOException, InterruptedException;

}
