/*
 * Codes whether naps are left out, included, or the only ones used. value() is package-private,
 * while fromValue is public and returns null for an unknown code.
 */
package com.telnonex.activitystorage;

public enum NapIncludeType
{
	NO	(0),
	YES	(1),
	ONLY(2);
	
	private final int value;
	private static NapIncludeType[] values = null;
	
	NapIncludeType(int value) { this.value = value; }
	int value() { return value; }
	public static NapIncludeType fromValue(int n)
	{
		NapIncludeType ret = null;
		if (values == null) values = NapIncludeType.values();
		for (int i = 0; i < values.length; i++) if (values[i].value() == n) {ret = values[i]; break;}
		return ret;
	}
}
