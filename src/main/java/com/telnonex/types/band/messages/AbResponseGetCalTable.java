/*
 * Holds a calibration-table reply: a 4-byte big-endian timestamp followed by a 248-byte buffer of
 * 5-byte step-calibration entries. header.len counts the timestamp plus the entry bytes in use.
 * serializeCalEntry appends at header.len - 4 and grows the length by 5, while deSerializeCalEntry
 * treats it as the limit on valid entries. Unpacking and filling always move the whole buffer,
 * however many entries are valid.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.SupplyStepCalibrationData;
import com.telnonex.types.calibration.StepCalibrationData;

public class AbResponseGetCalTable extends AbResponse
{
    public byte[] data;  // MAX_CAL_TABLE_DATA_PAYLOAD
    public int timestamp;
    
    private static final int MAX_CAL_TABLE_DATA_PAYLOAD = 248;
    
    private void init()
    {
        timestamp = 0;
        data = new byte[MAX_CAL_TABLE_DATA_PAYLOAD];
    }
    
    AbResponseGetCalTable(AbHeader head) 
    {
        super(head);
        init();
    }
    
    public AbResponseGetCalTable()
    {
        super((byte) -107, 4);
        init();
    }
    
    // entry layout, 5 bytes: 1 Index, 2 MinCadence, 1 DistancePerStep, 1 CaloriesPerStep
    // returns null if no such entry
    public StepCalibrationData deSerializeCalEntry(final int index)
    {
        StepCalibrationData entry;
        
        // Entries are 5 bytes apart: index 2 starts at byte 10. It is returned only when
        // header.len - 4 exceeds 10, for example header.len 19 holding three entries.
        int validDataLen = index * 5;

        // header length includes the 4-byte timestamp
        if (validDataLen >= (header.len - 4))
        {
            entry = null;
        }
        else
        {
            int pos = validDataLen;
            byte rowNumber = data[pos++];
            // Min cadence uses bytesToInt16 rather than the big-endian helper used for the
            // timestamp; serializeCalEntry writes it with the matching int16ToBytes.
            short minCadence = (short)DataUtils.bytesToInt16(data, pos);
            pos += 2;
            byte distancePerStep = data[pos++];
            byte caloriesPerStep = data[pos++];
            
            entry = new StepCalibrationData(rowNumber, minCadence, distancePerStep, caloriesPerStep);
        }
        
        return entry;
    }
       

    public boolean serializeCalEntry(SupplyStepCalibrationData scd)
    {
        boolean inserted;
        
        // Refuses an entry that would push the length past 252. From a length of 4 this allows 49
        // entries, 4 + 49 * 5 = 249.
        if ((header.len + 5) > 252)
        {
            inserted = false;
        }
        else
        {
            // Appends right after the last valid entry, since header.len includes the 4-byte
            // timestamp.
            int pos = header.len - 4;
            data[pos++] = scd.getRowNumber();
            DataUtils.int16ToBytes(data, pos, scd.getMinCadence());
            pos += 2;
            data[pos++] = (byte)scd.getDistancePerStep();
            data[pos++] = (byte)scd.getCaloriesPerStep();
            header.len += 5;
            inserted = true;
        }
        
        return inserted;
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        DataUtils.int32ToBytesBE(stream, startPos, timestamp);
        // Copies the full 248-byte buffer even when fewer entries are valid.
        System.arraycopy(data, 0, stream, startPos + 4, MAX_CAL_TABLE_DATA_PAYLOAD);                
    }

    @Override
    void unpackResponse(byte[] rawData, int readIndex)
    {
        timestamp = DataUtils.bytesToInt32BE(rawData, readIndex);
        System.arraycopy(rawData, readIndex + 4, data, 0, MAX_CAL_TABLE_DATA_PAYLOAD);            
    }
 
}
