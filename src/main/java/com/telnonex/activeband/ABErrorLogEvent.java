/*
 * Plain holder pairing a band fault code with its timestamp.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABBandFaultCode;

public class ABErrorLogEvent {
  public int timestamp;
  public ABBandFaultCode code;
}
