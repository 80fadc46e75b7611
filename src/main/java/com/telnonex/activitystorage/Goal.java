/*
 * Holds one goal's settings: its type, a start and stop time in minutes, three completion
 * thresholds, an aerobic step count and a sleep duration in seconds. Each field has a plain getter
 * and setter. reset, copyFrom and equals each handle all eight fields, so a new field has to be
 * added to all three to stay consistent.
 */
package com.telnonex.activitystorage;

public class Goal
{
	private GoalType type;
	private int startTimeMins;
	private int stopTimeMins;
	private int thresholdCompleted;
	private int thresholdMajorityComplete;
	private int thresholdPartialComplete;
	private int aerobicSteps;
	private int sleepSecs;
	
	public GoalType type() {return type;}
	public int startTimeMins() {return startTimeMins;}
	public int stopTimeMins() {return stopTimeMins;}
	public int thresholdPartialComplete() {return thresholdPartialComplete;}
	public int thresholdMajorityComplete() {return thresholdMajorityComplete;}
	public int thresholdCompleted() {return thresholdCompleted;}
	public int aerobicSteps() {return aerobicSteps;}
	public int sleepSecs() {return sleepSecs;}

	public void setType(GoalType t) {type = t;}
	public void setStartTimeMins(int m) {startTimeMins = m;}
	public void setStopTimeMins(int m) {stopTimeMins = m;}
	public void setThresholdPartialComplete(int t) {thresholdPartialComplete = t;}
	public void setThresholdMajorityComplete(int t) {thresholdMajorityComplete = t;}
	public void setThresholdCompleted(int t) {thresholdCompleted = t;}
	public void setAerobicSteps(int aerobicSteps) {this.aerobicSteps = aerobicSteps;}
	public void setSleepSecs(int sleepSecs) {this.sleepSecs = sleepSecs;}

	/**
	 * Prints only the type, the two times and the three thresholds, so two goals whose text
	 * matches can still differ in aerobicSteps or sleepSecs.
	 */
	@Override public String toString()
	{
		StringBuilder s = new StringBuilder(getClass().getName() + " with: ");
		s.append("\n\t\ttype = " + type);
		s.append("\n\t\tstartTimeMins = " + startTimeMins);
		s.append("\n\t\tstopTimeMins = " + stopTimeMins);
		s.append("\n\t\tthresholdPartialComplete = " + thresholdPartialComplete);
		s.append("\n\t\tthresholdMajorityComplete = " + thresholdMajorityComplete);
		s.append("\n\t\tthresholdCompleted = " + thresholdCompleted);
		return s.toString();
	}
	/**
	 * Compares all eight fields, including the two that toString leaves out. The parameter is a
	 * Goal, so this overloads Object.equals rather than overriding it, and it runs only where the
	 * argument's static type is Goal. A null argument throws NullPointerException.
	 */
	public boolean equals(Goal g)
	{
		return (type == g.type &&
				startTimeMins == g.startTimeMins &&
				stopTimeMins == g.stopTimeMins &&
				thresholdPartialComplete == g.thresholdPartialComplete &&
				thresholdMajorityComplete == g.thresholdMajorityComplete &&
				thresholdCompleted == g.thresholdCompleted &&
				aerobicSteps == g.aerobicSteps &&
				sleepSecs == g.sleepSecs);
	}
	/**
	 * Clears to the state a freshly built Goal has, except that type becomes UNDEFINED instead of
	 * null.
	 */
	public void reset()
	{
		type = GoalType.UNDEFINED;
		startTimeMins = 0;
		stopTimeMins = 0;
		thresholdPartialComplete = 0;
		thresholdMajorityComplete = 0;
		thresholdCompleted = 0;
		aerobicSteps = 0;
		sleepSecs = 0;
	}
	/**
	 * Copies every field from g into this object, so both compare equal afterwards. A null g
	 * throws NullPointerException.
	 */
	public void copyFrom(Goal g)
	{
		type = g.type;
		startTimeMins = g.startTimeMins;
		stopTimeMins = g.stopTimeMins;
		thresholdPartialComplete = g.thresholdPartialComplete;
		thresholdMajorityComplete = g.thresholdMajorityComplete;
		thresholdCompleted = g.thresholdCompleted;
		aerobicSteps = g.aerobicSteps;
		sleepSecs = g.sleepSecs;
	}
}
