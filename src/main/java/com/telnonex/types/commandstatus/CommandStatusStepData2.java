package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusStepData2 extends CommandStatusData {

    public int steps;
    public int distM;
    public int kcals;
    public int activeTimeMs;

    public CommandStatusStepData2(int outSteps, int outDist, int outKcals, int outActiveTimeMs) {
        // Same wire layout as CommandStatusStepData, but the last field is in milliseconds under a
        // different type code.
        super(76);
        steps = outSteps;
        distM = outDist;
        kcals = outKcals;
        activeTimeMs = outActiveTimeMs;
    }

    public CommandStatusStepData2() {
        super(76);
    }


    @Override
    public int serializeData(byte[] antAckMessage, int currentIndex) {
        super.serializeData(antAckMessage, currentIndex);
        currentIndex++;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, steps);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, distM);
        currentIndex += 3;
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, kcals);
        currentIndex += 3;
        // In 24 bits, activeTimeMs wraps after 16777215 ms, a little under 4.7 hours.
        DataUtils.int24ToBytesBE(antAckMessage, currentIndex, activeTimeMs);
        return getSerializedLengthFromType();
    }

    @Override
    public void deserializeData(byte[] inArray, int index) {
        // Read unsigned, in the same order serializeData writes the fields.
        steps = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        distM = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        kcals = DataUtils.bytesToUnsignedInt24BE(inArray, index);
        index += 3;
        activeTimeMs = DataUtils.bytesToUnsignedInt24BE(inArray, index);
    }
}
