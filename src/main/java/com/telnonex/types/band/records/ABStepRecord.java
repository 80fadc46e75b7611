/*
 * Step record (type 3): a step count between two bit-packed fields, six bytes with the header.
 * Decoding unpacks the fields, and toByteArray packs them back in the same layout.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABStepRecord extends ABRecord
{
  public static final int SRT_ONE_MINUTE_SLOT = 0;
  public static final int SRT_TEN_SECOND_SLOT = 1;

  private int activityType;
  public int stepRecordType;
  public int measuredSteps;
  public int measuredDistanceM;
  public int measuredActiveTimeS;

  public ABStepRecord()
  {
    super( ABRecord.STEP_DATA );
  }


  /**
   * In the first byte, bits 0–4 are the activity type, bits 5–6 the record type (SRT_*), and bit 7
   * is ignored. The 16-bit big-endian word holds distance in bits 0–9 and active time in bits
   * 10–15; for example, 0x0C64 gives distance 100 and time 3.
   */
  ABStepRecord( int type, int offset, byte[] src, int index )
  {
    super( ABRecord.STEP_DATA, offset );
    assert type == ABRecord.STEP_DATA;

    byte actTypeAndRecType = src[index++];
    activityType = actTypeAndRecType & 0x1F;
    stepRecordType = actTypeAndRecType >> 5 & 0x3;
    measuredSteps = src[index++] & 0xFF;
    int distAndActiveTime = DataUtils.bytesToInt16BE( src, index );
    measuredDistanceM = distAndActiveTime & 0x3FF;
    measuredActiveTimeS = distAndActiveTime >> 10 & 0x3F;
  }


  public int getSize()
  {
    return 6;
  }


  /**
   * activityType and stepRecordType are OR'd in unmasked, so they must stay within 0–31 and 0–3.
   * Distance and time are masked, so a distance of 1024 m is written as 0.
   */
  @Override
public int toByteArray( byte[] dest, int index )
  {
    int curIndex = index;
    curIndex = super.toByteArray( dest, curIndex );
    byte actTypeAndRecType = (byte)(activityType | stepRecordType << 5);
    int distAndActiveTime = measuredDistanceM & 0x3FF | (measuredActiveTimeS & 0x3F) << 10;
    dest[curIndex++] = actTypeAndRecType;
    dest[curIndex++] = (byte)measuredSteps;
    DataUtils.int16ToBytesBE( dest, curIndex, distAndActiveTime );
    curIndex += 2;

    return curIndex;
  }


  public String toString()
  {
    return "STEP: type: " + activityType + " step type: " + stepRecordType + " steps: " + measuredSteps + " distanceM: " + measuredDistanceM + " timeS: " + measuredActiveTimeS;
  }
}
