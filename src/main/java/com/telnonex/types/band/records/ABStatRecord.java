/*
 * Stats record (type 7): three unsigned 16-bit counts (idle, rest and active) after the header,
 * eight bytes in all. They are read and written big-endian.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABStatRecord extends ABRecord
{
  public int secondsIdle;
  public int secondsRest;
  public int secondsActive;

  public ABStatRecord()
  {
    super( ABRecord.STATS_REC );
  }


  /**
   * The body is read big-endian whichever endianness the factory used for the header. Each 0xFFFF
   * mask keeps a count in 0–65535; for example, bytes 0x01 0x2C give 300.
   */
  ABStatRecord( int type, int offset, byte[] src, int index )
  {
    super( ABRecord.STATS_REC, offset );
    assert type == ABRecord.STATS_REC;

    this.secondsIdle = DataUtils.bytesToInt16BE( src, index ) & 0xFFFF;
    index += 2;
    this.secondsRest = DataUtils.bytesToInt16BE( src, index ) & 0xFFFF;
    index += 2;
    this.secondsActive = DataUtils.bytesToInt16BE( src, index ) & 0xFFFF;
  }


  public int getSize()
  {
    return 8;
  }


  @Override
public int toByteArray( byte[] dest, int index )
  {
    int curIndex = index;
    curIndex = super.toByteArray( dest, curIndex );
    DataUtils.int16ToBytesBE( dest, curIndex, secondsIdle );
    curIndex += 2;
    DataUtils.int16ToBytesBE( dest, curIndex, secondsRest );
    curIndex += 2;
    DataUtils.int16ToBytesBE( dest, curIndex, secondsActive );
    curIndex += 2;

    return curIndex;
  }


  public String toString()
  {
    return "STATS: idle sec: " + secondsIdle + " rest secs: " + secondsRest + " active secs: " + secondsActive;
  }
}
