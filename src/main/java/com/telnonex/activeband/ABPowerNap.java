/*
 * Declares power-nap settings: maximum and default durations in seconds, a flag for using the MX
 * calculated duration, that calculated value, and needsSync.
 */
package com.telnonex.activeband;

public interface ABPowerNap {

    public void setMaxDurationSecs(int newMaxDurationSecs);

    public int maxDurationSecs();

    public void setDefaultDurationSecs(int newDefaultDurationSecs);

    public int defaultDurationSecs();

    public void setUseMXCalculatedOptimalDuration(boolean bUseMXCalculatedOptimalDuration);

    public boolean useMXCalculatedOptimalDuration();

    public int mxCalculatedDurationSecs();

    public boolean needsSync();
}
