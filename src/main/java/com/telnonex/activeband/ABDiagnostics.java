/*
 * Declares test and production operations on a band: shipping mode, diagnostic mode, accelerometer
 * and LED tests, vibration, and reads of button state, fault code and production records. Each
 * read fills a caller-supplied object or array and reports its outcome through the returned
 * ABResult.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABBandFaultCode;
import com.telnonex.activeband.ABDefs.ABResult;

import java.util.Date;

public interface ABDiagnostics {

  public ABResult setShippingModeAfterSecsDelay(int secs);

  public ABResult diagnosticModeEnable(boolean enable);

  public ABResult testAccelerometer();

  public ABResult setLED(int ledNumber, int intensityPercent);

  /**
   * Mutable holder that readButtonStateTo fills in.
   */
  public static class ButtonState {
    public boolean closed;  // true => button is closed (pressed)
    public int lastPressedTime;  // seconds GMT
  }

  public ABResult readButtonStateTo(ButtonState buttonState);

  public ABResult setVibrate(boolean vibrate);

  public ABResult readBandFaultCodeTo(ABBandFaultCode[] code);

  public ABResult readProductionDate(Date date);

  public ABResult readProductionTestInfo(int[] testInfo);

  public ABResult readProductionHwRev(int[] hwRev);

  public ABResult readProductionOther(int[] other);

  public ABResult readProductionConfig(int[] config);

}
