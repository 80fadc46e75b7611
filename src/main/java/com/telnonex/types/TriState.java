/*
 * Boolean with a set/unset distinction: TS_TRUE and TS_FALSE count as set, while UNSET_TRUE and
 * UNSET_FALSE still give bool() a default value but report notSet(). fromBool(Boolean) maps null
 * to UNSET_FALSE, and fromValue returns null for any code other than 1, 0, -1 or -2.
 */
package com.telnonex.types;

public enum TriState {
    TS_TRUE(1),    // strong (set) values
    TS_FALSE(0),

    UNSET_FALSE(-1),    // weak (unset) values
    UNSET_TRUE(-2),


    ;

    public static final TriState TRUE = TS_TRUE;
    public static final TriState FALSE = TS_FALSE;


    public boolean isSet()  { return this == TS_TRUE || this == TS_FALSE; }
    public boolean notSet() { return !this.isSet(); }

    public boolean bool() {
        return this == TS_TRUE || this == UNSET_TRUE;
    }

    public static TriState fromBool(boolean b) {
        return b ? TS_TRUE : TS_FALSE;
    }

    public static TriState fromBool(Boolean b) {
        return b == null ? UNSET_FALSE : (b ? TS_TRUE : TS_FALSE);
    }


	private TriState(int value) {
		this.value = value;
	}

	public int value() { return value; }

	private final int value;
	/**
	 * Filled on the first fromValue call so later lookups skip cloning values().
	 */
	private static TriState[] values = null;
	public static TriState fromValue(int i) {
		if (values == null) {
			values = TriState.values();
		}
		for (int j = 0; j < values.length; j++) {
			if (values[j].value() == i) {
				return(values[j]);
			}
		}
		return(null);
	}
}
