/*
 * Setter callbacks for one slot: time, steps, aerobic flag, calories, distance and a long start
 * time.
 */
package com.telnonex.types;

public interface StoreSlot {
	public static final int REQUEST_SIZE = 6;

	public void setSlotTime(int stepCount);
	public void setSlotSteps(int stepCount);
	public void setSlotAerobic(boolean aerobic);
	public void setSlotCalories(int aerobicCalories);
	public void setSlotDistance(int aerobicDistance);
	public void setSlotStartTime(long time);
}
