/*
 * Holds nap settings: whether to use a calculated duration, the calculated duration itself, a
 * default duration and a maximum duration, all in seconds. Napster writes its clipped result into
 * calculatedDurationSecs. equals and copyFrom cover all four fields, and toString prints all four.
 */
package com.telnonex.activitystorage;

public class Nap
{
	private boolean useCalculatedDuration;
	private int calculatedDurationSecs;
	private int defaultDurationSecs;
	private int maxDurationSecs;

	public boolean useCalculatedDuration() {return useCalculatedDuration;}
	public int calculatedDurationSecs() {return calculatedDurationSecs;}
	public int defaultDurationSecs() {return defaultDurationSecs;}
	public int maxDurationSecs() {return maxDurationSecs;}

	public void setUseCalculatedDuration(boolean c) {useCalculatedDuration = c;}
	public void setCalculatedDurationSecs(int c) {calculatedDurationSecs = c;}
	public void setDefaultDurationSecs(int d) {defaultDurationSecs = d;}
	public void setMaxDurationSecs(int m) {maxDurationSecs = m;}

	@Override public String toString()
	{
		StringBuilder s = new StringBuilder(getClass().getName() + " with: ");
		s.append("\n\t\tuseCalculatedDuration = " + useCalculatedDuration);
		s.append("\n\t\tcalculatedDurationSecs = " + calculatedDurationSecs);
		s.append("\n\t\tdefaultDurationSecs = " + defaultDurationSecs);
		s.append("\n\t\tmaxDurationSecs = " + maxDurationSecs);
		return s.toString();
	}
	/**
	 * Compares every field; the parameter type is Nap, so this overloads rather than overrides
	 * Object.equals.
	 */
	public boolean equals(Nap n)
	{
		return (useCalculatedDuration == n.useCalculatedDuration &&
				calculatedDurationSecs == n.calculatedDurationSecs &&
				defaultDurationSecs == n.defaultDurationSecs &&
				maxDurationSecs == n.maxDurationSecs);
	}
	/**
	 * Copies all four fields; a null argument throws NullPointerException.
	 */
	public void copyFrom(Nap n)
	{
		useCalculatedDuration = n.useCalculatedDuration;
		calculatedDurationSecs = n.calculatedDurationSecs;
		defaultDurationSecs = n.defaultDurationSecs;
		maxDurationSecs = n.maxDurationSecs;
	}
}
