/*
 * Packs four step counters (steps, distance, calories, active seconds) into a command-status
 * payload as consecutive 3-byte big-endian fields after the one position the base class writes,
 * and reads them back in the same order.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusStepData extends CommandStatusData {

    public int steps;
    public int distM;
    public int kcals;
    public int activeTimeS;

    public CommandStatusStepData(int steps, int distM, int kcals, int activeTimeS) {
        super(CommandStatusData.TYPE_STEP_DATA);
        this.steps = steps;
        this.distM = distM;
        this.kcals = kcals;
        this.activeTimeS = activeTimeS;
    }

    public CommandStatusStepData() {
        super(CommandStatusData.TYPE_STEP_DATA);
    }


    @Override
    public int serializeData(byte[] antAckMessage, int currentIndex) {
        super.serializeData(antAckMessage, currentIndex);
        currentIndex++;
        // With currentIndex 10 on entry, the base writes at 10 and the four fields land at 11, 14,
        // 17 and 20, each 3 bytes apart.
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, steps);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, distM);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, kcals);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, activeTimeS);
        // The reported length comes from the type, not from counting the bytes just written.
        return getSerializedLengthFromType();
    }

    @Override
    public void deserializeData(byte[] inArray, int index) {
        // index must point at steps itself; deserializeData does not skip the base position the
        // way serializeData does.
        steps = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        distM = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        kcals = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        activeTimeS = DataUtils.bytesToUnsignedInt24BE(inArray, index);
    }
}
