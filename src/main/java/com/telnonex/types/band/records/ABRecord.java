/*
 * Base for all band records and entry point for decoding them. Each record starts with a 16-bit
 * word: the low 6 bits are the record type and the next 10 bits are an offset. The static
 * factories unpack that word, pick a subclass by type, and let its constructor read the body. The
 * two write methods put the same word back before each subclass appends its own fields.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

public abstract class ABRecord
{
  private static final Logger log = Logger.getLogger( ABRecord.class );

  public static final int RAW_ACC = 1;
  public static final int TIMESTAMP = 2;
  public static final int STEP_DATA = 3;
  public static final int SLEEP_DATA = 4;
  public static final int SUMMARY_REC = 5;
  public static final int MARKER_REC = 6;
  public static final int STATS_REC = 7;
  public static final int GMT = 8;
  public static final int INFO = 9;
  public static final int CAL_STEP_HIST = 10;
  public static final int LOCATION_REC = 11;

  /**
   * Highest type code that has a table entry and a factory case, though the 6-bit header field can
   * hold up to 63.
   */
  public static final int MAX_TYPE = 11;

  private static final int MIN_TYPE = 1;

  private final int TYPE;

  public long recordId;
  public int offset;
  public int epochTime;
  public int gmtOffset;

  /**
   * Total bytes per record, header included, indexed by type code. Slot 0 pads the table so codes
   * 1–11 index it directly.
   */
  private static final int[] sizesByType = new int[] {
    0,
    12,  //  1  RawAcc
    10,  //  2  Timestamp
    6,   //  3  StepRec1
    4,   //  4  SleepRec
    15,  //  5  SummaryRec
    3,   //  6  MarkerRec
    8,   //  7  Stats
    6,   //  8  GMT
    18,  //  9  Info
    6,   // 10  CalRec
    7    // 11 Location

  };

  /**
   * Mask of bits 0 to type-1; for example, type 3 gives 0b111 = 7. The top bit of that mask equals
   * filterBitForABRecType(type).
   */
  public static int getBitMask( int type ) {
    return (1 << type) - 1;
  }

  public static ABRecord createFromByteArray( byte[] src, int index )
  {
    return createFromByteArray( src, index, false );
  }

  /**
   * isBandSrc picks the helper for the header word: bytesToInt16 for band data, bytesToInt16BE
   * otherwise, matching the two write methods. For example, word 326 (0x0146) gives type 326 &
   * 0x3F = 6 and offset 326 >> 6 = 5, which is a marker record.
   */
  public static ABRecord createFromByteArray( byte[] src, int index, boolean isBandSrc )
  {
    int typeOffsetData;
    if( isBandSrc )
      typeOffsetData = DataUtils.bytesToInt16( src, index );
    else
      typeOffsetData = DataUtils.bytesToInt16BE( src, index );

    index += 2;
    int type = typeOffsetData & 0x3F;
    int offset = typeOffsetData >> 6 & 0x3FF;

    return createFromByteArray( src, index, type, offset );
  }


  /**
   * index must point at the first body byte. An unrecognised type, including 0 and 12–63, is
   * logged and raises UnsupportedOperationException rather than returning null.
   */
  public static ABRecord createFromByteArray( byte[] src, int index, int type, int offset )
  {
    ABRecord rec;

    switch( type )
    {
      case ABRecord.LOCATION_REC:
          rec = new ABLocationRecord( type, offset, src, index );
          break;
      case ABRecord.RAW_ACC:
        rec = new ABAccRecord( type, offset, src, index );
        break;
      case ABRecord.TIMESTAMP:
        rec = new ABEpochRecord( type, offset, src, index );
        break;
      case ABRecord.STEP_DATA:
        rec = new ABStepRecord( type, offset, src, index );
        break;
      case ABRecord.SLEEP_DATA:
        rec = new ABSleepRecord( type, offset, src, index );
        break;
      case ABRecord.SUMMARY_REC:
        rec = new ABSummaryRecord( type, offset, src, index );
        break;
      case ABRecord.MARKER_REC:
        rec = new ABMarkerRecord( type, offset, src, index );
        break;
      case ABRecord.STATS_REC:
        rec = new ABStatRecord( type, offset, src, index );
        break;
      case ABRecord.GMT:
        rec = new ABGmtRecord( type, offset, src, index );
        break;
      case ABRecord.INFO:
        rec = ABInfoRecord.createFromByteArray( type, offset, src, index );
        break;
      case ABRecord.CAL_STEP_HIST:
        rec = new ABCalStepHistRecord( type, offset, src, index );
        break;
      default:
        log.error( "Illegal type: " + type );
        throw new UnsupportedOperationException( "Record type = " + type );
    }

    return rec;
  }


  protected ABRecord( int type )
  {
    if( type < MIN_TYPE && type > MAX_TYPE )
    {
      TYPE = -1;
      // TODO - log?
    }
    else
    {
      TYPE = type;
    }

  }


  protected ABRecord( int type, int offset )
  {
    if( type < MIN_TYPE && type > MAX_TYPE )
    {
      TYPE = -1;
      // TODO - log?
    }
    else
    {
      TYPE = type;
    }

    this.offset = offset;
  }


  public int getType()
  {
    return TYPE;
  }


  public abstract int getSize();

  public int getBitMask() {
    return (1 << TYPE) - 1;
  }

  /**
   * The largest entry in the size table, which is the INFO size.
   */
  public static int getMaxSize()
  {
    return 18;
  }


  /**
   * Packs TYPE into bits 0–5 and offset into bits 6–15, then returns index + 2. offset must fit in
   * 0–1023 for the word to decode back unchanged.
   */
  public int toByteArray( byte[] dest, int index )
  {
    int curIndex = index;
    int typeOffsetData = TYPE | (offset << 6);
    DataUtils.int16ToBytesBE( dest, curIndex, typeOffsetData );
    curIndex += 2;
    return curIndex;
  }

  public int toByteArrayEmbeddedForBand( byte[] dest, int index )
  {
    int curIndex = index;
    int typeOffsetData = TYPE | (offset << 6);
    DataUtils.int16ToBytes( dest, curIndex, typeOffsetData );
    curIndex += 2;
    return curIndex;
  }


  /**
   * Returns -1 for codes outside 1–11 instead of throwing.
   */
  public static int sizeForType( int type )
  {
    int size = -1;
    if( type >= MIN_TYPE && type <= MAX_TYPE )
    {
      size = sizesByType[type];
    }
    return size;
  }

  /**
   * One bit per type, with type 1 at bit 0; for example, type 3 gives 4.
   */
  public static int filterBitForABRecType( int t )
  {
    return 1 << (t-1);
  }
}
