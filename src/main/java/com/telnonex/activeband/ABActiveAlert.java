/*
 * Alert settings that can be read and changed: an on/off flag, alert type, threshold, duration in
 * minutes and a daily start and stop window. needsSync has no setter here.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.*;

public interface ABActiveAlert {
	public boolean enabled();
	public boolean needsSync();
	public int threshold();
	public int durationMins();
	public ABAlertType type();
	public int startTimeMinsPastMidnight();
	public int stopTimeMinsPastMidnight();
	
	public void setEnabled(boolean en);
	public void setType(ABAlertType t);
	public void setThreshold(int threshold);
	public void setDurationMins(int durMins);
	public void setStartTimeMinsPastMidnight(int startTimeMins);
	public void setStopTimeMinsPastMidnight(int stopTimeMins);
}
