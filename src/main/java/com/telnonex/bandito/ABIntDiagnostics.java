/*
 * Adds to ABDiagnostics a call that fills a caller-supplied ABServices.FlashInfo and returns an
 * ABResult.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.synchromesh.ABServices;

public interface ABIntDiagnostics extends ABDiagnostics {
    public ABDefs.ABResult flashInfo(ABServices.FlashInfo outInfo);
}
