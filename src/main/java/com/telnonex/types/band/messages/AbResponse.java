/*
 * Serves as the base type for replies and as the factory that turns raw bytes into them.
 * getResponse unpacks an AbHeader, and getResponseForHeader picks a subclass from the header id.
 * That object then parses its payload through unpackResponse, starting at byte 2.
 * getResponseForRequest builds an empty acknowledgement object ahead of time for requests whose
 * reply carries no payload. The base class parses and writes no payload bytes, so subclasses
 * supply the format by overriding unpackResponse and fillBytes.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.Logger;

public class AbResponse
    extends AbMessage
{
    private static final Logger log = Logger.getLogger(AbResponse.class);

    protected AbResponse(byte id, int size) {
        super(id, size);
    }

    /**
     * Adopts the received header after the superclass is built from its length, so subclasses can
     * read header.len while unpacking.
     */
    protected AbResponse(AbHeader head) {
        super(head.len);
        header = head;
    }

    public static AbResponse getResponse(byte[] rawData)
    {

        AbHeader newHeader = new AbHeader();
        newHeader.unpack(rawData);

        // Returns null for an unrecognized id; then no payload parsing happens and the caller gets
        // null.
        AbResponse response = AbResponse.getResponseForHeader(newHeader);

        if (response != null) {
            // The payload is taken to start at offset 2 of rawData.
            response.unpackResponse(rawData, 2);
        }

        return response;
    }



    public static AbResponse getResponseForRequest(int requestId)
    {
        AbResponse response = null;

        switch (requestId) {

            /*****************************************************
             * Requests that have no special metadata for responses
             ****************************************************/
            case AbMessage.AB_SET_TIME:
            case AbMessage.AB_APPEND_RECORD:
            case AbMessage.AB_SET_CAL_TABLE:
            case AbMessage.AB_SET_GOAL:
            case AbMessage.AB_SET_ALERT:
            case AbMessage.AB_SET_SMART_ALARM:
            case AbMessage.AB_GOODBYE:
            case AbMessage.AB_WRITE_MEMORY:
            case AbMessage.AB_SET_NAP:
            case AbMessage.AB_SET_SMART_ALARM_LIST:
            case AbMessage.AB_SET_SLEEP_GOAL:
            case AbMessage.AB_RESTORE_TODAY_DATA:
            case AbMessage.AB_SET_TIME_V2:
            case AbMessage.AB_SET_TIME_ZONES:
            case AbMessage.AB_SET_NEXT_DST_CHANGE:
            case AbMessage.AB_SET_HARDWARE_PERSONALIZATION:

                // The reply id is the request id with the high bit set, so 0x05 becomes 0x85. The
                // mask keeps it within one byte, and the size is 0 because these replies carry no
                // payload.
                response = new AbResponse((byte)((requestId | 0x80) & 0xFF), 0);
                break;

            // Requests whose replies carry data, and unknown ids, get null here, so callers must
            // handle a null result.
            default:
                response = null;
                break;
        }

        return response;
    }

    public static AbResponse getResponseForHeader(AbHeader head) {

        AbResponse response = null;

        // Logs every incoming id at error level, with the high bit stripped.
        log.error("RESPONSE ID: " + (0x7F & head.id));
        // NAK
        if (head.id == AbMessage.AB_NAK) {
            response = new AbResponseNak(head);
            return response;
        }

        // NAK is matched on the full id before this switch. Other ids are matched with the high
        // bit cleared, so reply 0x85 selects the case for request 0x05.
        switch (0x7F & head.id) {

            // Ids whose replies carry a payload get a dedicated subclass that parses its layout.
            case AbMessage.AB_HELLO:
                response = new AbResponseHello(head);
                break;
            case AbMessage.AB_START_GET_RECS:
                response = new AbResponseStartGetRecs(head);
                break;
            case AbMessage.AB_GET_RECS_FOR_TIME:
                response = new AbResponseGetRecsForTime(head);
                break;
            case AbMessage.AB_NEXT_RECORD_LIST:
                response = new AbResponseNextRecordList(head);
                break;
            case AbMessage.AB_CHANNEL_NEGOTIATE:
                response = new AbResponseChannelNegotiation(head);
                break;
            case AbMessage.AB_GET_TIME:
                response = new AbResponseGetTime(head);
                break;
            case AbMessage.AB_GET_FLASH_INFO:
                response = new AbResponseGetFlashInfo(head);
                break;
            case AbMessage.AB_GET_CONTROL_REG:
                response = new AbResponseGetControlReg(head);
                break;
            case AbMessage.AB_SET_CONTROL_REG:
                response = new AbResponseSetControlReg(head);
                break;
            case AbMessage.AB_SET_REC_FILTER:
                response = new AbResponseSetRecFilter(head);
                break;
            case AbMessage.AB_MONITOR_DATA:
                response = new AbResponseMonitorData(head);
                break;
            case AbMessage.AB_MONITOR_IOCTL:
                response = new AbResponseMonitorIoctl(head);
                break;
            case AbMessage.AB_READ_MEMORY:
                response = new AbResponseReadMemory(head);
                break;
            case AbMessage.AB_GET_ALERT:
                response = new AbResponseGetAlert(head);
                break;
            case AbMessage.AB_GET_SMART_ALARM:
                response = new AbResponseGetSmartAlarm(head);
                break;
            case AbMessage.AB_GET_CAL_TABLE:
                response = new AbResponseGetCalTable(head);
                break;
            case AbMessage.AB_MONITOR_DIRECT_COMMAND:
                response = new AbResponseMonitorDirectCommand(head);
                break;
            case AbMessage.AB_FPBOOT_CONTROL:
                response = new AbResponseBootControl(head);
                break;

            case AbMessage.AB_FPBOOT_DATA_READ:
                response = new AbResponseBootDataRead(head);
                break;

            case AbMessage.AB_FPBOOT_DATA_WRITE:
                response = new AbResponseBootDataWrite(head);
                break;

            case AbMessage.AB_WRITE_COMMAND_REG:
                response = new AbResponseWriteCommandReg(head);
                break;

            // responses without a payload of their own
            case AbMessage.AB_SET_TIME:
            case AbMessage.AB_APPEND_RECORD:
            case AbMessage.AB_SET_CAL_TABLE:
            case AbMessage.AB_SET_GOAL:
            case AbMessage.AB_SET_ALERT:
            case AbMessage.AB_SET_SMART_ALARM:
            case AbMessage.AB_GOODBYE:
            case AbMessage.AB_WRITE_MEMORY:
            case AbMessage.AB_SET_NAP:
            case AbMessage.AB_SET_SMART_ALARM_LIST:
            case AbMessage.AB_SET_SLEEP_GOAL:
            case AbMessage.AB_RESTORE_TODAY_DATA:
            case AbMessage.AB_SET_TIME_V2:
            case AbMessage.AB_SET_TIME_ZONES:
            case AbMessage.AB_SET_NEXT_DST_CHANGE:
            case AbMessage.AB_SET_HARDWARE_PERSONALIZATION:
                // These plain acknowledgements reuse the base class, whose unpackResponse reads
                // nothing. The id list matches the one in getResponseForRequest.
                response = new AbResponse(head);
                break;
            default:
                // Unknown ids yield null, which getResponse passes through to its caller.
                response = null;
        }
        return response;
    }

    /**
     * Does nothing by default; being package-private, it is overridden by subclasses in this
     * package to parse their payload.
     */
    void unpackResponse(byte[] rawData, int readStart) {
        return;
    }

    protected void readBytes(byte[] rawData, int readStart) {
        // Routes the generic read path into unpackResponse, so a subclass only needs to override
        // one parse method.
        this.unpackResponse(rawData, readStart);
    }

    /**
     * Writes nothing, matching a reply with no payload.
     */
    protected void fillBytes(byte[] stream, int startPos) {
        return;
    }

}
