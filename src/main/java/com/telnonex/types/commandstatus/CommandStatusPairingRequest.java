/*
 * Carries a pairing request under type 0x35: the type byte, one byte for the pairing type, then
 * timeoutS and param as 16-bit big-endian values, 6 bytes in all. PairingType maps between the
 * wire byte and its enum constants, and fromValue is used when decoding.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;
import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;

public class CommandStatusPairingRequest extends CommandStatusData
{
    public PairingType pairingType;
    public int timeoutS;
    public int param;

    public CommandStatusPairingRequest(PairingType pairType)
    {
        super(CommandStatusData.TYPE_PAIRING_REQ);
        pairingType = pairType;
    }

    public CommandStatusPairingRequest()
    {
        super(CommandStatusData.TYPE_PAIRING_REQ);
    }

    @Override
	public int serializeData(byte[] outData, int startIndex)
    {
        int idx = startIndex;
        idx += super.serializeData(outData, idx);

        // pairingType must be set before serializing, because its value() is read here; the
        // no-argument constructor leaves it null.
        outData[idx++] = (byte) pairingType.value();
        DataUtils.int16ToBytesBE(outData, idx, timeoutS);
        idx += 2;
        DataUtils.int16ToBytesBE(outData, idx, param);

        return getSerializedLengthFromType();
    }

    @Override
	public void deserializeData(byte[] data, int startIndex)
    {
        int idx = startIndex;

        int decodedPairing = data[idx++];
        pairingType = PairingType.fromValue(decodedPairing);
        timeoutS = DataUtils.bytesToInt16BE(data, idx);
        idx += 2;
        param = DataUtils.bytesToInt16BE(data, idx);
	}

    public enum PairingType implements FPEnum
    {
        BUTTON_PRESS(0x01),
        SHAKE_SHAKE(0x02),
        MULTI_SHAKE(0x03);

        private static PairingType[] values = null;

        private final int value;

        PairingType(int type)
        {
            this.value = type;
        }

        @Override
        public int value()
        {
            return value;
        }

        /**
         * Caches values() on the first call so later lookups reuse one array instead of cloning it
         * each time. It then passes that array and the wire code to EnumHelper.findValue.
         */
        public static PairingType fromValue(int value) {
            if (values == null) {
                values = PairingType.values();
            }
            return EnumHelper.findValue(values, value);
        }
    }
}
