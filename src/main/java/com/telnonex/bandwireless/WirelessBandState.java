/*
 * Enumerates a band's connection states, each with an integer code from -1 (unknown) to 2
 * (connected).
 */
package com.telnonex.bandwireless;

public enum WirelessBandState
{
   UNKNOWN          (-1),
   UNCONNECTED      (0),
   PENDING_CONNECT  (1),
   CONNECTED        (2);

   private final int state;
   WirelessBandState (int state)
   {
      this.state = state;
   }
   public int value ()
   {
      return state;
   }
}
