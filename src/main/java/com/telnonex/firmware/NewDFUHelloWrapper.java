/*
 * Copies a DfuResponseHello into plain fields: the hardware platform id, the device's receive
 * buffer size and a list of flash zones. ok() depends only on a nonzero buffer size, so a wrapper
 * built with no message or after clear() reports not ok, which the burning code uses to tell
 * whether the NDP hello ran. toString prints the application zone and then each auxiliary zone.
 */
package com.telnonex.firmware;

import com.telnonex.firmware.messages.DfuResponseHello;

import java.util.ArrayList;

/**
 * This wraps the DfuResponseHello message.
 * It is instantiated with the messages content, then
 * split it out into convenience methods for all the
 * fields.
 *
 */
public class NewDFUHelloWrapper {

    private int hardwareVersion;
    private int reserved1;
    private int remoteReceiveBufferSize;
    /**
     * Index 0 holds the application zone, followed by the auxiliary zones in message order.
     */
    private ArrayList<FlashZoneInfo> zones = new ArrayList<FlashZoneInfo>();
    
    public NewDFUHelloWrapper(DfuResponseHello src) {
        this();
        assignFrom(src);
    }
    
    public NewDFUHelloWrapper() {
        
    }
    
    public boolean ok() {
        return remoteReceiveBufferSize != 0;
    }
    
    public void clear() {
        hardwareVersion = 0;
        reserved1 = 0;
        remoteReceiveBufferSize = 0;
        zones.clear();
    }
    
    public int hwPlatformId() {
        return hardwareVersion;
    }
    
    public int remoteReceiveBufferSize() {
        return remoteReceiveBufferSize;
    }
    
    /**
     * Throws IndexOutOfBoundsException while no message has been assigned, because the list is
     * then empty.
     */
    public FlashZoneInfo appZone() {
        return zones.get(0);
    }
    
    /**
     * Appends to zones rather than replacing them, so assigning twice without clear() leaves extra
     * zones in the list.
     */
    void assignFrom(DfuResponseHello src) {
        hardwareVersion = src.hardwareVersion;
        reserved1 = src.reserved1;
        remoteReceiveBufferSize = src.maxAcceptableInboundBytes;
        zones.add(src.appZone);
        // Counts down while the index counts up: with auxZoneCount 3 it copies auxZones[0], [1]
        // and [2].
        for (int auxZoneCount = src.auxZoneCount; auxZoneCount != 0; --auxZoneCount) {
            zones.add(src.auxZones[src.auxZoneCount - auxZoneCount]);
        }
    }
    
    void unpack(byte [] bytes) {
        
    }
    
    @Override
    public String toString() {
        // Reads zones.get(0) directly, so it needs an assigned message just as appZone does.
        StringBuilder sb = new StringBuilder();
        sb.append("HW platform: ");
        sb.append(hwPlatformId());
        sb.append('\n');
        sb.append("Remote RX buffer size: ");
        sb.append(remoteReceiveBufferSize());
        sb.append(" bytes\n");
        sb.append("App Zone base: 0x");
        sb.append(Integer.toHexString(zones.get(0).baseAddr));
        sb.append(" Page size: ");
        sb.append(zones.get(0).erasablePageSize);
        sb.append(" Page count: ");
        sb.append(zones.get(0).erasablePageCount);
        sb.append('\n');
        sb.append("Aux zone count: ");
        // Every entry after the application zone counts as an auxiliary zone.
        sb.append(zones.size() - 1);
        sb.append('\n');
        final int numZones = zones.size();
        for (int i=1 ; i<numZones ; ++i) {
            sb.append(' ');
            sb.append("Aux zone ");
            sb.append(i);
            sb.append('\n');
            sb.append("   Zone base: 0x");
            sb.append(Integer.toHexString(zones.get(i).baseAddr));
            sb.append("   Page size: ");
            sb.append(zones.get(i).erasablePageSize);
            sb.append("   Page count: ");
            sb.append(zones.get(i).erasablePageCount);
            if (i+1 <= numZones) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
