/*
 * Extends the band listener with callbacks that name the ConnectionType concerned, plus one that
 * receives a list of bands.
 */
package com.telnonex.band;

import java.util.List;

public interface DetailedBandDetectorListener extends BandDetectorListener {
        public void addBandList(List<ConnectionType> bandList);

        public void bandMayBeConnected(ConnectionType connectionLaunched);

        public void bandIsDisconnected(ConnectionType connectionDisconnected);

}
