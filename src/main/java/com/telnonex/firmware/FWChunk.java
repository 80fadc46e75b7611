package com.telnonex.firmware;

import com.telnonex.support.DataUtils;

/**
 * This is a package level class for internal use 
 */
class FWChunk {
    int address;
    byte [] data;
    short crc;
    
    public FWChunk() {
    }
    
    public FWChunk(int address, byte [] data) {
        this.address = address;
        this.data = data;
        crc();
    }
    
    /**
     * CRC of the whole data array, truncated to 16 bits.
     */
    private void crc() {
        crc = (short) DataUtils.crc(data);
    }

}
