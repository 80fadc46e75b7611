/*
 * Lets a slot summary have its slot array produced on request.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABSlot;
import com.telnonex.activeband.ABSlotSummary;

public interface ABSlotSummarySlotLoader {

	ABSlot[] loadSlotsForSummary(ABSlotSummary summary);

}
