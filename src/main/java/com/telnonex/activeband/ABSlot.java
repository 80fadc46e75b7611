/*
 * Base time slot: its GMT time in seconds, offset to device-local time, and location.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABLocation;

public interface ABSlot {

    public int timeGMTSecs();

    public int gmtOffsetToDeviceLocal();

    public ABLocation location();
}
