/*
 * Carries a text value in a command-status payload. Unlike the fixed-size variants, the length it
 * returns comes from the byte count the string write reports, not from the type.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusStringData extends CommandStatusData {

    private String stringValue;

    public CommandStatusStringData(String str) {
        super(CommandStatusData.TYPE_STRING);
        stringValue = str;
    }

    public CommandStatusStringData() {
        super(CommandStatusData.TYPE_STRING);
    }


    public String getStringValue() {
        return stringValue;
    }


    @Override
    public int serializeData(byte[] antAckMessage, int currentIndex) {
        super.serializeData(antAckMessage, currentIndex);
        currentIndex++;
        // The +1 counts the base position written before the string.
        return (DataUtils.stringToBytes(antAckMessage, currentIndex, stringValue) + 1);
    }


    @Override
    public void deserializeData(byte[] inArray, int index) {
        stringValue = DataUtils.bytesToString(inArray, index);
    }

}
