package com.telnonex.types.band.messages;

import com.telnonex.support.Logger;

public class AbResponse
    extends AbMessage
{
    private static final Logger log = Logger.getLogger(AbResponse.class);

    protected AbResponse(byte id, int size) {
        super(id, size);
    }

    protected AbResponse(AbHeader head) {
        super(head.len);
        header = head;
    }

    /**
     * Header precedes the payload; the payload is read from offset 2.
     */
    public static AbResponse getResponse(byte[] rawData)
    {

        AbHeader newHeader = new AbHeader();
        newHeader.unpack(rawData);

        AbResponse response = AbResponse.getResponseForHeader(newHeader);

        // Unknown IDs give null and nothing is unpacked.
        if (response != null) {
            response.unpackResponse(rawData, 2);
        }

        return response;
    }



    /**
     * Maps a request ID to a bare, payload-free response whose ID has the high bit set, e.g. 43
     * gives 0xAB.
     */
    public static AbResponse getResponseForRequest(int requestId)
    {
        AbResponse response = null;

        switch (requestId) {

            /*****************************************************
             * Requests that have no special metadata for responses
             ****************************************************/
            case 2:
            case 4:
            case 8:
            case 10:
            case 12:
            case 14:
            case 15:
            case 20:
            case 26:
            case 28:
            case 38:
            case 39:
            case 42:
            case 43:
            case 48:
            case 49:

                response = new AbResponse((byte)((requestId | 0x80) & 0xFF), 0);
                break;

            // Requests carrying response payloads are not handled here and return null.
            default:
                response = null;
                break;
        }

        return response;
    }

    /**
     * Chooses the response subclass from the ID with the high bit cleared.
     */
    public static AbResponse getResponseForHeader(AbHeader head) {

        AbResponse response = null;

        log.error("RESPONSE ID: " + (0x7F & head.id));
        // NAK
        if (head.id == -1) {
            response = new AbResponseNak(head);
            return response;
        }

        switch (0x7F & head.id) {

            case 1:
                response = new AbResponseHello(head);
                break;
            case 7:
                response = new AbResponseStartGetRecs(head);
                break;
            case 6:
                response = new AbResponseGetRecsForTime(head);
                break;
            case 11:
                response = new AbResponseNextRecordList(head);
                break;
            case 24:
                response = new AbResponseChannelNegotiation(head);
                break;
            case 3:
                response = new AbResponseGetTime(head);
                break;
            case 16:
                response = new AbResponseGetFlashInfo(head);
                break;
            case 18:
                response = new AbResponseGetControlReg(head);
                break;
            case 17:
                response = new AbResponseSetControlReg(head);
                break;
            case 5:
                response = new AbResponseSetRecFilter(head);
                break;
            case 22:
                response = new AbResponseMonitorData(head);
                break;
            case 23:
                response = new AbResponseMonitorIoctl(head);
                break;
            case 19:
                response = new AbResponseReadMemory(head);
                break;
            case 13:
                response = new AbResponseGetAlert(head);
                break;
            case 34:
                response = new AbResponseGetSmartAlarm(head);
                break;
            case 21:
                response = new AbResponseGetCalTable(head);
                break;
            case 25:
                response = new AbResponseMonitorDirectCommand(head);
                break;
            case 35:
                response = new AbResponseBootControl(head);
                break;

            case 37:
                response = new AbResponseBootDataRead(head);
                break;

            case 36:
                response = new AbResponseBootDataWrite(head);
                break;

            case 32:
                response = new AbResponseWriteCommandReg(head);
                break;

            // responses without a payload of their own
            case 2:
            case 4:
            case 8:
            case 10:
            case 12:
            case 14:
            case 15:
            case 20:
            case 26:
            case 28:
            case 38:
            case 39:
            case 42:
            case 43:
            case 48:
            case 49:
                response = new AbResponse(head);
                break;
            // Unrecognised IDs return null; callers must check.
            default:
                response = null;
        }
        return response;
    }

    /**
     * Base version reads nothing; subclasses override to parse their payload.
     */
    void unpackResponse(byte[] rawData, int readStart) {
        return;
    }

    /**
     * Routes the generic read path to the response-specific unpack.
     */
    protected void readBytes(byte[] rawData, int readStart) {
        this.unpackResponse(rawData, readStart);
    }

    protected void fillBytes(byte[] stream, int startPos) {
        return;
    }

}
