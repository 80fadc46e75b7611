/*
 * Sleep record (type 4): two unsigned bytes, activity type and sleep metric, after the 16-bit
 * header, four bytes in all. They are decoded and re-encoded in the same order.
 */
package com.telnonex.types.band.records;

public class ABSleepRecord extends ABRecord
{
  public int activityType;
  public int sleepMetric;

  public ABSleepRecord()
  {
    super( ABRecord.SLEEP_DATA );
  }


  /**
   * Each byte is masked to 0–255, and on write only the low byte of each field is kept.
   */
  ABSleepRecord( int type, int offset, byte[] src, int index )
  {
    super( ABRecord.SLEEP_DATA, offset );
    assert type == ABRecord.SLEEP_DATA;
    this.activityType = (src[index++]) & 0xFF;
    this.sleepMetric = (src[index++]) & 0xFF;
  }


  public int getSize()
  {
    return 4;
  }


  @Override
public int toByteArray( byte[] dest, int index )
  {
    int curIndex = index;
    curIndex = super.toByteArray( dest, curIndex );
    dest[curIndex++] = (byte)activityType;
    dest[curIndex++] = (byte)sleepMetric;

    return curIndex;
  }


  public String toString()
  {
    return "SLEEP: activity: " + activityType + " sleep metric: " + sleepMetric;
  }
}
