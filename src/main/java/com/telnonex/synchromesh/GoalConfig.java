/*
 * Plain holder for a goal: a type byte, start and stop minutes, three colour thresholds, SIZE 11,
 * and three type codes.
 */
package com.telnonex.synchromesh;

public class GoalConfig {
	public byte type; 
    public int startTimeMins;
    public int stopTimeMins;
    public int greenFlashThreshold;  
    public int greenSolidThreshold;   
    public int yellowFlashThreshold;
	public static final int SIZE = 11;
    static final byte FP_GOAL_TYPE_STEPS = 0x01;
    static final byte FP_GOAL_TYPE_CALORIES = 0x02;
    static final byte FP_GOAL_TYPE_DISTANCE = 0x03;
}
