/*
 * Marker record (type 6): a single event code after the 16-bit type/offset header, three bytes in
 * all. Decoding reads that code as an unsigned byte and encoding writes its low byte after the
 * header. toString maps the code to the name of its constant.
 */
package com.telnonex.types.band.records;

public class ABMarkerRecord extends ABRecord
{

  /**
   * Event codes carried in the marker byte; 13 and 14 have no constant. LOG uses the high bit
   * (128), which the unsigned read keeps positive, so a decoded LOG byte still matches.
   */
  public static final int STOP_WATCH_START = 1;
  public static final int SLEEP_MODE_START = 2;
  public static final int SLEEP_MODE_STOP = 3;
  public static final int USB_PLUGGED = 4;
  public static final int USB_UNPLUGGED = 5;
  public static final int SMART_ALARM_TRIGGER = 6;
  public static final int CALIBRATION_UPDATED = 7;
  public static final int FULLPOWER_NAP_MODE_START = 8;
  public static final int FULLPOWER_NAP_MODE_STOP = 9;
  public static final int FULLPOWER_NAP_ALARM_TRIGGER = 10;
  public static final int GET_ACTIVE_ALERT = 11;
  public static final int START_DFU_MODE = 12;
  public static final int SINGLE_BUTTON = 15;   // button up after a short push
  public static final int DOUBLE_BUTTON = 16;   // two button pushes within a short interval
  public static final int SLEEP_AUTO_STOP = 17;   // autosleep stops when it detects wake
  public static final int NAP_AUTO_STOP = 18;   // autonap stops automatically
  public static final int BATTERY_CHARGE_COMPLETE = 19;
  public static final int TIMED_STOP = 20;
  public static final int TIMED_AUTO_STOP = 21;
  public static final int SNOOZE_ALARM_TRIGGER = 22;
  public static final int SLEEPTRACKER_EVENT = 23;
  public static final int LOG = 0x80;

  /**
   * Holds 0–255 when decoded; a value set directly is cut to its low byte on write.
   */
  public int markerType;

  public ABMarkerRecord()
  {
    super( ABRecord.MARKER_REC );
  }


  /**
   * Unlike the other record constructors, this one does not check type. The factory only routes
   * MARKER_REC here, and the record type is fixed to MARKER_REC whatever the argument.
   */
  ABMarkerRecord( int type, int offset, byte[] src, int index )
  {
    super( ABRecord.MARKER_REC, offset );
    markerType = src[index] & 0xFF;
  }


  /**
   * Header (2 bytes) plus the marker byte (1), matching the size table entry for MARKER_REC.
   */
  public int getSize()
  {
    return 3;
  }


  /**
   * Returns index + 3: the parent writes the header big-endian, and the marker code follows it.
   */
  @Override
public int toByteArray( byte[] dest, int index )
  {
    int curIndex = index;
    curIndex = super.toByteArray( dest, curIndex );
    dest[curIndex++] = (byte)markerType;
    return curIndex;
  }


  /**
   * Returns only the constant's name, with no record-type prefix; a code without a constant gives,
   * for example, "Unknown - 13".
   */
  public String toString()
  {
    String markerTypeStr;
    switch( markerType )
    {
      case STOP_WATCH_START:
        markerTypeStr = "STOP_WATCH_START";
        break;
      case SLEEP_MODE_START:
        markerTypeStr = "SLEEP_MODE_START";
        break;
      case SLEEP_MODE_STOP:
        markerTypeStr = "SLEEP_MODE_STOP";
        break;
      case USB_PLUGGED:
        markerTypeStr = "USB_PLUGGED";
        break;
      case USB_UNPLUGGED:
        markerTypeStr = "USB_UNPLUGGED";
        break;
      case SMART_ALARM_TRIGGER:
        markerTypeStr = "SMART_ALARM_TRIGGER";
        break;
      case CALIBRATION_UPDATED:
        markerTypeStr = "CALIBRATION_UPDATED";
        break;
      case FULLPOWER_NAP_MODE_START:
        markerTypeStr = "FULLPOWER_NAP_MODE_START";
        break;
      case FULLPOWER_NAP_MODE_STOP:
        markerTypeStr = "FULLPOWER_NAP_MODE_STOP";
        break;
      case FULLPOWER_NAP_ALARM_TRIGGER:
        markerTypeStr = "FULLPOWER_NAP_ALARM_TRIGGER";
        break;
      case GET_ACTIVE_ALERT:
          markerTypeStr = "GET_ACTIVE_ALERT";
          break;
      case START_DFU_MODE:
          markerTypeStr = "START_DFU_MODE";
          break;
      case SINGLE_BUTTON:
          markerTypeStr = "SINGLE_BUTTON";
          break;
      case DOUBLE_BUTTON:
          markerTypeStr = "DOUBLE_BUTTON";
          break;
      case SLEEP_AUTO_STOP:
          markerTypeStr = "SLEEP_AUTO_STOP";
          break;
      case NAP_AUTO_STOP:
          markerTypeStr = "NAP_AUTO_STOP";
          break;
      case BATTERY_CHARGE_COMPLETE:
          markerTypeStr = "BATTERY_CHARGE_COMPLETE";
          break;
      case TIMED_STOP:
          markerTypeStr = "TIMED_STOP";
          break;
      case TIMED_AUTO_STOP:
          markerTypeStr = "TIMED_AUTO_STOP";
          break;
      case SNOOZE_ALARM_TRIGGER:
          markerTypeStr = "SNOOZE_ALARM_TRIGGER";
          break;
      case SLEEPTRACKER_EVENT:
        markerTypeStr = "SLEEPTRACKER_EVENT";
        break;
      case LOG:
        markerTypeStr = "LOG";
        break;
      // When decoding from bytes, this is reached for 0, 13, 14, 24–127 and 129–255.
      default:
        markerTypeStr = "Unknown - " + markerType;
    }

    return markerTypeStr;
  }
}
