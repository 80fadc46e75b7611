/*
 * Read-only view of one recording: name, state, GMT start and end with band time zones, start and
 * end heart rate, location, device, duration, progress flags, manual flag and database id.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABRecordingState;

public interface ABRecording {
    public String name();

    public ABRecordingState state();

    public int startDateGMT();

    public int bandTimeZone();

    public int endDateGMT();

    public int bandTimeZoneEnd();

    public int heartRateBegin();

    public int heartRateEnd();

    public ABLocation location();

    public ABDevice device();

    public int durationSecs();

    public boolean inProgress();

    public boolean finished();

    public boolean isManuallyCreated();

    public long dbid();
}
