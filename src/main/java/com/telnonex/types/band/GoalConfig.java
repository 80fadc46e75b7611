package com.telnonex.types.band;

/**
 * Goal settings; the three thresholds choose which summary is shown.
 */
public class GoalConfig {
    public static final byte FP_GOAL_TYPE_STEPS = 1;
    public static final byte FP_GOAL_TYPE_CALORIES = 2;
    public static final byte FP_GOAL_TYPE_DISTANCE = 3;
    
    public static final int SIZE = 11;	///< The binary size of a GoalConfig

    public byte  type;						///< The type of this goal
    public int startTimeMins;			///< The time in minutes at which to start evaluating this goal
    public int stopTimeMins;				///< The time in minutes at which to stop evaluating this goal
    public int yellowFlashThreshold;		///< The threshold at which to show a yellow flashing goal summary
    public int greenFlashThreshold;		///< The threshold at which to show a green  flashing goal summary
    public int greenSolidThreshold;		///< The threshold at which to show a green  solid    goal summary

    @Override
    public boolean equals(Object rhs) {
        // Compares all six fields; a null or other type returns false.
        if ((rhs instanceof GoalConfig)) {
            if (rhs == this) {
                return true;
            }
            GoalConfig rhs1 = (GoalConfig) rhs;
            return     type == rhs1.type
                    && this.startTimeMins == rhs1.startTimeMins
                    && this.stopTimeMins == rhs1.stopTimeMins
                    && this.yellowFlashThreshold == rhs1.yellowFlashThreshold
                    && this.greenFlashThreshold == rhs1.greenFlashThreshold
                    && this.greenSolidThreshold == rhs1.greenSolidThreshold;
        }
        return false;
    }
};
