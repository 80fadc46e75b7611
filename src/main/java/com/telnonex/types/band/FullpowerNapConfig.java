package com.telnonex.types.band;

/**
 * Nap durations in seconds; SIZE is the binary length.
 */
public class FullpowerNapConfig {

    public static final int     SIZE = 4;

	public int defaultDurationSecs;		// How long to nap (seconds)
	public int maxDurationSecs;			// The hard limit on the duration of a nap

    @Override
    public boolean equals(Object rhs) {
        // Compares both durations; a null or other type returns false.
        if ((rhs instanceof FullpowerNapConfig)) {
            if (rhs == this) {
                return true;
            }
            FullpowerNapConfig rhs1 = (FullpowerNapConfig) rhs;
            return (   this.defaultDurationSecs == rhs1.defaultDurationSecs
                    && this.maxDurationSecs == rhs1.maxDurationSecs);
        }
        return false;
    }
}
