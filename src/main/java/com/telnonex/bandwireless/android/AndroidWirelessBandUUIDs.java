/*
 * Holds the UUIDs used to find the band service and its characteristics during GATT discovery.
 */
package com.telnonex.bandwireless.android;

import com.telnonex.types.band.WirelessBandUUIDs;

import java.util.UUID;

class AndroidWirelessBandUUIDs {
    public static final UUID[] SERVICES;
    static {
        final String[] sS = WirelessBandUUIDs.ALL_SERVICE_UUIDS;
        final int n = sS.length;
        SERVICES = new UUID[n];
        for (int i=0; i<n; i++)
            SERVICES[i] = UUID.fromString(sS[i]);
    }
    /**
     * Characteristics looked up within whichever band service is found.
     */
    public static final UUID DATACOMM = UUID.fromString("F7C9B162-6658-4390-B53C-1DE5E1453654");
    public static final UUID STAT = UUID.fromString("F7C9BA82-6658-4390-B53C-1DE5E1453654");
    public static final UUID STEPS = UUID.fromString("F7C9BA91-6658-4390-B53C-1DE5E1453654");
    public static final UUID TEST = UUID.fromString("F7C90CBC-6658-4390-B53C-1DE5E1453654");
    public static final UUID PROFILE = UUID.fromString("F7C9BAFF-6658-4390-B53C-1DE5E1453654");
}
