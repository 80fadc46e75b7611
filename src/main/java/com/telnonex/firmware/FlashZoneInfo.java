package com.telnonex.firmware;

import com.telnonex.support.DataUtils;

/**
 * This describes a flash zone as reported in the hello messages
 * of DFU devices
 *
 */
public class FlashZoneInfo {
    /**
     * Three little-packed 32-bit fields of 4 bytes each give 12 bytes, the stride of a zone in the
     * hello stream.
     */
    public static final int SIZE = 12;
    int baseAddr;
    int erasablePageSize;
    int erasablePageCount;
    
    public FlashZoneInfo() {
    }
    
    /**
     * The caller must make sure bytes holds SIZE bytes from startOffset onward; nothing is
     * range-checked here.
     */
    public void unpackStream(byte [] bytes, int startOffset) {
        int i = startOffset;
        baseAddr = DataUtils.bytesToInt32(bytes, i);
        i += 4;
        erasablePageSize = DataUtils.bytesToInt32(bytes, i);
        i += 4;
        erasablePageCount = DataUtils.bytesToInt32(bytes, i);
    }
}
