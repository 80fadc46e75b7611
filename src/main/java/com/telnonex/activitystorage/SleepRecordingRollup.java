/*
 * Holds plain public integer fields named as minimum, maximum, total and average figures per
 * category, with no methods or logic, so every field stays zero until a caller sets it.
 */
package com.telnonex.activitystorage;

public final class SleepRecordingRollup {

  public int tEarliestDataGmt;
  public int tMostRecentDataGmt;
  public int nDaysWithData;

  public int nInBedMin;
  public int nInBedMax;
  public int nInBedTotal;
  public int nInBedAvg;

  public int nSleepMin;
  public int nSleepMax;
  public int nSleepTotal;
  public int nSleepAvg;

  public int nTimeToSleepMin;
  public int nTimeToSleepMax;
  public int nTimeToSleepAvg;

  public int nDeepTotal;
  public int nDeepAvg;

  public int nLightTotal;
  public int nLightAvg;

  public int nAwakeTotal;
  public int nAwakeAvg;

  
}
