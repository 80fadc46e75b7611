/*
 * Uses the same layout as CommandStatusStepData: four 3-byte big-endian fields after the base
 * position. It is tagged TYPE_STEP_DATA2 instead, and its last field is named as milliseconds,
 * though the layout gives that field no extra width.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusStepData2 extends CommandStatusData {

    public int steps;
    public int distM;
    public int kcals;
    public int activeTimeMs;

    public CommandStatusStepData2(int steps, int distM, int kcals, int activeTimeMs) {
        super(CommandStatusData.TYPE_STEP_DATA2);
        this.steps = steps;
        this.distM = distM;
        this.kcals = kcals;
        this.activeTimeMs = activeTimeMs;
    }

    public CommandStatusStepData2() {
        super(CommandStatusData.TYPE_STEP_DATA2);
    }


    @Override
    public int serializeData(byte[] antAckMessage, int currentIndex) {
        super.serializeData(antAckMessage, currentIndex);
        // Skips the single position the base call writes at, and the fields then sit 3 bytes
        // apart; for example, an entry index of 0 puts steps at 1 and activeTimeMs at 10.
        currentIndex++;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, steps);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, distM);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, kcals);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, activeTimeMs);
        return getSerializedLengthFromType();
    }

    @Override
    public void deserializeData(byte[] inArray, int index) {
        // Reads the fields in write order, starting at index with no base position to skip.
        steps = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        distM = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        kcals = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        activeTimeMs = DataUtils.bytesToUnsignedInt24BE(inArray, index);
    }
}
