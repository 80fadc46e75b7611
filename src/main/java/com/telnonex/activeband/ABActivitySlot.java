package com.telnonex.activeband;

/**
 * Activity broken out in designated length slots.
 * @see ABActivity
 * @see ABActivitySummary
 */
public interface ABActivitySlot extends ABSlot {
	/**
	 * Per-slot activity values; the slot length comes from the summary that produced this slot.
	 */
	public int steps();
	public boolean aerobic();
	public int activeTimeSecs();
	public double speedMetersSecond();
	public double distanceMeters();
	/**kcals burned > RMR_Kcal**/
	public double kiloCalories();
	/**total kcals burned this slot**/
	public double kiloCaloriesRMR();
}
