package com.telnonex.types.commandstatus;

import com.telnonex.support.Logger;

/**
 * Represents data transmitted to and from the band.
 * The first byte represents the type of data followed by the data itself
 * <br><br>
 * class types: 	{@link CommandStatusNilData} no data <br>
 * 					{@link CommandStatusByteData} 1 byte of data <br>
 * 					{@link CommandStatusShortData} 2 bytes of data<br>
 * 					{@link CommandStatusIntData} 4 bytes of data<br>
 * 					{@link CommandStatusLongData} 8 bytes of data<br>
 * 					{@link CommandStatusRawData} 0-15 bytes of data, the length = first byte - {@link #TYPE_RAW}<br>
 * 					{@link CommandStatusStringData} <br>
 * 					{@link CommandStatusIntervalRequestData} <br>
 * 					{@link CommandStatusStepData} <br>
 * 					{@link CommandStatusStepData2} <br>
 * 					{@link CommandStatusBandConfigData} <br>
 * 					{@link CommandStatusPairingRequest} <br>
 */
public abstract class CommandStatusData
{
	/**
	 * Every type's low nibble is its value length in bytes; getValueLengthFromType relies on this,
	 * so a new type code must follow the same rule.
	 */
	static final int TYPE_NIL = 0x00;
    static final int TYPE_BYTE = 0x01;
    static final int TYPE_SHORT = 0x02;
    static final int TYPE_INT = 0x04;
    static final int TYPE_LONG = 0x08;
    static final int TYPE_BLE_INTV_REQ = 0x28;
	static final int TYPE_STEP_DATA = 0x2C;
	public static final int TYPE_BAND_CONFIG = 0x3C;
	static final int TYPE_PAIRING_REQ = 0x35;
	static final int TYPE_STEP_DATA2 = 0x4C;
    static final int TYPE_STRING = 0x40;
    /**
     * For raw data the low nibble is the length: 0x13 means 3 raw bytes.
     */
    static final int TYPE_RAW = 0x10;

    private static final Logger log = Logger.getLogger(CommandStatusData.class);

    /**
     * The type the data represents
     */
    private int type;

    /**
     * Set by a subclass type
     * @param type The type which represents the value it holds
     */
    protected CommandStatusData(int type)
    {
        // The type is fixed when the object is built, and that fixes its serialized length too.
        this.type = type;
    }

    /**
     * Gets the type of data being represented
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the length of the data that would be serialized for this class
     * @return The length of the data
     */
    public final int getSerializedLengthFromType()
    {
        // The extra 1 is for the leading type byte.
        return getValueLengthFromType()+1;
    }

    /**
     * Returns the length of the data value being represented (1 less than the entire length)
     * @return the length of the data value
     */
    protected final int getValueLengthFromType()
    {
        //this.type may be negative, so make sure to convert it into an unsigned value
        return this.type & 0x0F;
    }

    /**
     * serializes the type
     * @param outData The buffer where the serialized data is stored
     * @param startIndex The start location in the buffer
     * @return the size of the data serialized
     */
    public int serializeData(byte[] outData, int startIndex)
    {
        // Subclasses call this first and then write their value after the returned offset.
        outData[startIndex] = (byte)type;
        return 1;
    }

    /**
     * Deserializes data from the buffer
     * @param data the byte buffer from which data is retrieved from.
     * @param startIndex the initial index where processing of the buffer will begin from
     */
    public void deserializeData(byte[] data, int startIndex)
    {
        //set the type from the byte
        type = data[startIndex] & 0xFF;
    }

    /**
     * Create a {@link CommandStatusData} subclass defined by the first byte of the data buffer
     * @param codedData The byte array of raw data from the device
     * @param startIndex The start location in the byte array
     * @return A subclass of CommandStatusData, or null if decoding fails
     */
    static CommandStatusData getDataFromRaw(byte[] codedData, int startIndex)
    {
        // Returns null for any type byte not matched below, including 0x1F-style raw codes only if
        // they fall outside 0x10-0x1F.
        CommandStatusData data = null;
        int idx = startIndex;

        // idx moves past the type byte, so each subclass deserializes from the first value byte.
        int decodedType = codedData[idx++] & 0xFF; // & 0xFF to read the byte as unsigned
        switch(decodedType)
        {
            case TYPE_SHORT:
                log.debug("SHORT");
                data = new CommandStatusShortData();
                break;
            case TYPE_BYTE:
                log.debug("BYTE");
                data = new CommandStatusByteData();
                break;
            case TYPE_LONG:
                log.debug("LONG");
                data = new CommandStatusLongData();
                break;
            case TYPE_INT:
                log.debug("INT");
                data = new CommandStatusIntData();
                break;
            case TYPE_NIL:
                log.debug("NIL");
                data = new CommandStatusNilData();
                break;
            case TYPE_STRING:
                log.debug("STRING");
                data = new CommandStatusStringData();
                break;
            case TYPE_BLE_INTV_REQ:
                log.debug("INTV_REQ");
                data = new CommandStatusIntervalRequestData();
                break;
            case TYPE_STEP_DATA:
                log.debug("STEP");
                data = new CommandStatusStepData();
                break;
            case TYPE_BAND_CONFIG:
                log.debug("BAND CONFIG");
                data = new CommandStatusBandConfigData();
                break;
            case TYPE_PAIRING_REQ:
                log.debug("PAIRING");
                data = new CommandStatusPairingRequest();
                break;
            case TYPE_STEP_DATA2:
                log.debug("STEP2");
                data = new CommandStatusStepData2();
                break;
            default: //raw stuff is mostly identified by the prefix byte
                log.debug("DEFAULT");
                // Only codes 0x10-0x1F are raw, and the low nibble gives their length.
                if((decodedType & 0xF0) == 0x10)
                {
                    log.debug("RAW");
                    data = new CommandStatusRawData(decodedType & 0xF);
                }
                break;
        }

        if(data != null)
        {
            data.deserializeData(codedData, idx);
        }

        return data;
    }
}
