/*
 * Maps goal kinds to fixed integer codes; fromValue builds its lookup array on first use and
 * returns null for a code that has no constant, so callers must check the result.
 */
package com.telnonex.activitystorage;

public enum GoalType
{
	UNDEFINED	(0),
	STEPS		(1),
	CALORIES	(2),
	DISTANCE	(3);
	
	private final int value;
	private static GoalType[] values = null;
	
	GoalType(int value) { this.value = value; }
	public int value() { return value; }
	public static GoalType fromValue(int n)
	{
		GoalType ret = null;
		if (values == null) values = GoalType.values();
		for (int i = 0; i < values.length; i++) if (values[i].value() == n) {ret = values[i]; break;}
		return ret;
	}
}
