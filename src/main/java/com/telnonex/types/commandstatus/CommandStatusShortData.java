/*
 * Holds one 16-bit command-status value. serializeData lets the base class write first, then
 * stores the value big-endian just after it; deserializeData reads it from an index that already
 * points at the value.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusShortData extends CommandStatusData {

    public int shortValue;

    public CommandStatusShortData(int value) {
        super(CommandStatusData.TYPE_SHORT);
        shortValue = value;
    }

    public CommandStatusShortData() {
        super(CommandStatusData.TYPE_SHORT);
    }


    @Override
    public int serializeData(byte[] antAckMessage, int currentIndex) {
        super.serializeData(antAckMessage, currentIndex);
        currentIndex++;
        DataUtils.int16ToBytesBE(antAckMessage, currentIndex, shortValue);
        return getSerializedLengthFromType();
    }

    @Override
    public void deserializeData(byte[] inArray, int index) {
        // No base position is skipped here, unlike serializeData, so the caller must pass the
        // index of the value itself.
        shortValue = DataUtils.bytesToInt16BE(inArray, index);
    }
}
