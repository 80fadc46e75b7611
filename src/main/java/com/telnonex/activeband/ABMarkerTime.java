/*
 * Immutable pair of a marker and its timestamp, as returned by getMarkersWithTime.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABMarker;

public class ABMarkerTime {
  public final ABMarker marker;
  public final int timestamp;
  
  public ABMarkerTime(ABMarker marker, int timestamp) {
    this.marker = marker;
    this.timestamp = timestamp;
  }
}
