/*
 * Defines the common request base and two factories. One factory builds a body-less request for a
 * given id. The other reads a raw packet's two-byte header, masks the top bit off its id, creates
 * the matching subclass and lets it parse the body that follows the header. Ids with no body are
 * answered by the first factory and skip parsing, and ids the switch does not list produce null.
 * Subclasses supply the body layout through readBytes and fillBytes, which AbMessage.getByteStream
 * calls when serializing.
 */
package com.telnonex.types.band.messages;

/**
 * Base class for requests sent to the wireless band; also parses raw request bytes into a wrapped request.
 *
 */

public abstract class AbRequest extends AbMessage
{
    /*---------------------------------------------------------------------
    *                             Consent Data Members
    *---------------------------------------------------------------------*/
    public static final int SET_TIME = (AbMessage.AB_SET_TIME);
    /**
     * Int aliases of the byte ids, so they can serve as case labels in the switches below.
     */
    public static final int GET_TIME = (AbMessage.AB_GET_TIME);
    public static final int GET_FLASH_INFO = AB_GET_FLASH_INFO;
    private static final int GET_ALERT = AB_GET_ALERT;
    public static final int GOODBYE = AbMessage.AB_GOODBYE;

    /*---------------------------------------------------------------------
    *                             Constructors
    *---------------------------------------------------------------------*/


    protected AbRequest(int id_, int len_)
    {
        // The id is narrowed to a byte, so a value such as 0xFF is stored as -1 in header.id.
        super((byte) id_, len_);
    }

    /*---------------------------------------------------------------------
    *                             Public methods
    *---------------------------------------------------------------------*/

    /**
     * Returns a new, default instance of a request with the given "requestID" and no body bytes.
     * Only GET_TIME, GET_FLASH_INFO, GET_ALERT and GOODBYE may be filled; other ids throw on fillBytes().
     *
     * @param requestID Request identifier of the desired object.
     * @return New, default instance of the particular request.
     */
    public static AbRequest getRequest(int requestID)
    {
        AbRequest       aRequest;

        // The body length is AbHeader.SIZE (2), so getByteStream allocates 2 + 2 + 1 = 5 bytes;
        // because fillBytes writes nothing, the two body bytes stay zero.
        aRequest = new AbRequest(requestID, AbHeader.SIZE)
        {
            @Override
            protected void readBytes(byte[] rawData, int startPos)
            {
                // Reading goes through fillBytes so the same id check applies on both paths.
                fillBytes(rawData, startPos);
            }
            
            @Override
            protected void fillBytes(byte[] rawData, int startPos)
            {
                // header.id holds the id given to the factory, and every case constant fits in a
                // byte, so the comparison works on the narrowed value.
                switch(header.id)
                {
                    case GET_TIME:
                    case GET_FLASH_INFO:
                    case GET_ALERT:
                    case GOODBYE:
                        break;

                    default:    //some reqIDs do not have extraBytes
                        throw new java.lang.AssertionError ("You must override fillBytes() in subclasses of AbRequest: " + this.getClass());
                }
            }
        };

        return (aRequest);
    }

    /**
     * Returns a filled instance of a particular ABRequest according to the given RequestID.
     *
     * @param rawData - RequestID, ABHeader object and variable length extraByte's' byte[].
     * @return New instance fullfilled with the read in byte array.
     */
    public static AbRequest getRequest(byte[] rawData)
    {
        // Stays null when the id matches no case, and the caller then receives null.
        AbRequest       aRequest = null;
        AbHeader  header = new AbHeader();

        // Only the first two bytes are read, so rawData must hold at least two or unpack throws
        // ArrayIndexOutOfBoundsException.
        header.unpack(rawData);

        // Masking with 0x7F clears the top bit, so a raw id of 0x83 is handled like 3 (GET_TIME).
        switch((header.id) & 0x7F)
        {
            case AbRequest.SET_TIME:
                // Cases that break continue to readBytes below, which parses the body from index
                // AbHeader.SIZE.
                aRequest = new AbRequestSetTime();
                break;

            //No need to call readBytes for the following since there are no body bytes.
            case AbRequest.GET_TIME:
                // Returns a fresh body-less request whose id is the masked value and whose length
                // is 2, so the raw packet's original id byte and length byte are not kept.
                aRequest = getRequest(AbMessage.AB_GET_TIME);
                return aRequest;

            case AbRequest.GET_FLASH_INFO:
                aRequest = getRequest(AbRequest.GET_FLASH_INFO);
                return aRequest;

            case AbRequest.GET_ALERT:
                aRequest = getRequest(GET_ALERT);
                return aRequest;

            case AbMessage.AB_SET_SMART_ALARM:
                aRequest = new AbRequestSetSmartAlarm();
                break;

            case AbRequest.GOODBYE:
                  aRequest = getRequest(AbRequest.GOODBYE);
                return aRequest;
        

            case AbMessage.AB_HELLO:
                aRequest = new AbRequestHello();
                break;


            case AbMessage.AB_APPEND_RECORD:
                aRequest = new AbRequestAppendRecord();
                break;

            case AbMessage.AB_SET_REC_FILTER:
                aRequest = new AbRequestSetRecFilter();
                break;

            case AbMessage.AB_GET_RECS_FOR_TIME:
                aRequest = new AbRequestGetRecsForTime();
                break;

            case AbMessage.AB_START_GET_RECS:
                aRequest = new AbRequestStartGetRecs();
                break;

            case AbMessage.AB_SET_CAL_TABLE:
                aRequest = new AbRequestSetCalTable();
                break;

            case AbMessage.AB_SET_GOAL:
                aRequest = new AbRequestSetGoal();
                break;

            case AbMessage.AB_NEXT_RECORD_LIST:
                aRequest = new AbRequestNextRecordList();
                break;

            case AbMessage.AB_SET_ALERT:
                aRequest = new AbRequestSetAlert();
                break;

            case AbMessage.AB_SET_CONTROL_REG:
                aRequest = new AbRequestSetControlReg();
                break;

            case AbMessage.AB_GET_CONTROL_REG:
                aRequest = new AbRequestGetControlReg();
                break;

            case AbMessage.AB_GET_CAL_TABLE:
                aRequest = new AbRequestGetCalTable();
                break;

            case AbMessage.AB_WRITE_COMMAND_REG:
                aRequest = new AbRequestWriteCommandReg();
                break;

            case AbMessage.AB_READ_MEMORY:
                aRequest = new AbRequestReadMemory();
                break;

            case AbMessage.AB_WRITE_MEMORY:
                aRequest = new AbRequestWriteMemory();
                break;

            case AbMessage.AB_FPBOOT_CONTROL:
                aRequest = new AbRequestBootControl();
                break;

            case AbMessage.AB_FPBOOT_DATA_WRITE:
                aRequest = new AbRequestBootDataWrite();
                break;

            case AbMessage.AB_FPBOOT_DATA_READ:
                aRequest = new AbRequestBootDataRead();
                break;

            case AbMessage.AB_MONITOR_DATA:
                aRequest = new AbRequestMonitorData();
                break;

            case AbMessage.AB_MONITOR_IOCTL:
                aRequest = new AbRequestMonitorIoctl();
                break;

            // AB_CHANNEL_NEGOTIATE is package-private in AbMessage; it is visible here because
            // both classes share a package.
            case AbMessage.AB_CHANNEL_NEGOTIATE:
                aRequest = new AbRequestChannelNegotiation();
                break;
                
            case AbMessage.AB_MONITOR_DIRECT_COMMAND:
                aRequest = new AbRequestMonitorDirectCommand();
                break;

            case AbMessage.AB_SET_NAP:
                aRequest = new AbRequestSetFPNapConfig(); 
                break;

            case AbMessage.AB_GET_SMART_ALARM:
                aRequest = new AbRequestGetSmartAlarm();
                break;

            case AbMessage.AB_RESTORE_TODAY_DATA:
                aRequest = new AbRequestRestoreTodayData();
                break;

            case AbMessage.AB_SET_TIME_V2:
                aRequest = new AbRequestSetTimeV2();
                break;

            case AbMessage.AB_SET_TIME_ZONES:
                aRequest = new AbRequestSetTimeZones();
                break;

            case AbMessage.AB_SET_SMART_ALARM_LIST:
                aRequest = new AbRequestSetSmartAlarmList();
                break;

            case AbMessage.AB_SET_NEXT_DST_CHANGE:
                aRequest = new AbRequestSetNextDstChange();
                break;

            case AbMessage.AB_SET_HARDWARE_PERSONALIZATION:
                aRequest = new AbRequestSetHardwarePersonalization();
                break;

            // Unlisted ids, including AB_ECHO and AB_ECHO_REPLICATE, leave aRequest null.
            default:
                break;
        }   //end switch((header.id) & 0x7F)

        // Each subclass decides how many body bytes it reads from index 2; the raw length byte
        // does not limit it.
        if (aRequest != null)
            aRequest.readBytes(rawData, AbHeader.SIZE);

        return (aRequest);
    }
}
