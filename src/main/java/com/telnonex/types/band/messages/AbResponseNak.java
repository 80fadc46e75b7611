/*
 * Represents a NAK response whose one-byte payload is an error code. Decoding stores the code and
 * logs it at info level, and toString shows the decimal code, plus a symbolic name when the code
 * matches one of the constants.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.Logger;

public class AbResponseNak extends AbResponse
{
    /**
     * Error code values, each of which appears as a case in errorCodeToString; they must stay
     * distinct because they are switch labels.
     */
    private static final byte CHANNEG_PROT = 0x12;
    private static final byte CHANNEG_ID = 0x11;
    private static final byte CHANNEG_LEN = 0x10;
    private static final byte NO_RECORD = 3;
    public static final byte NOT_FOUND = 2;
    public static final byte RC_COMMAND_FAILED = 0x13;
    private static final byte STATUS_OK = 0;
    private static final byte PARAMETER_ERROR = 1;
    private static final byte UNKNOWN_PDU = 4;
    public static final byte RC_GENERAL_FAILURE = 10;
    public static final byte RC_READ_ONLY = 11;
    public static final byte RC_WRITE_ONLY = 12;
    public static final byte RC_BAD_KEY = 13;
    public static final byte RC_INVALID_REQ = 14;
    public static final byte RC_PARAM_ERROR = 15;

    private static final Logger log = Logger.getLogger( AbResponse.class );

    public byte errorCode;

    AbResponseNak( AbHeader h )
    {
        super( h );
    }

    public AbResponseNak( int error )
    {
        // The payload length is 1, for the single code byte; the int is cut to its low 8 bits, so
        // 0x113 is stored as 0x13.
        super( (byte) 0xFF, 1 );
        errorCode = (byte) error;
    }


    @Override
    public String toString()
    {
        return "NAK error: " + errorCodeToString();
    }

    @Override
    protected void unpackResponse( byte[] buffer, int startPos )
    {
        errorCode = buffer[ startPos ];
        // Runs on every decode, so each NAK received is logged through toString.
        log.info( toString() );
    }

    private String errorCodeToString()
    {
        // errorCode is a signed byte, so codes from 0x80 up print as negative numbers (0xFF gives
        // "-1"). A code with no matching case keeps just its number, while 13 becomes "13 -
        // RC_BAD_KEY".
        String result = Integer.toString( errorCode );

        switch( errorCode )
        {
            case STATUS_OK:
                result += " - STATUS_OK";
                break;
            case NO_RECORD:
                result += " - NO_RECORD";
                break;
            case NOT_FOUND:
                result += " - NOT_FOUND";
                break;
            case PARAMETER_ERROR:
                result += " - PARAMETER_ERROR";
                break;
            case UNKNOWN_PDU:
                result += " - UNKNOWN_PDU";
                break;
            case RC_BAD_KEY:
                result += " - RC_BAD_KEY";
                break;
            case RC_GENERAL_FAILURE:
                result += " - RC_GENERAL_FAILURE";
                break;
            case RC_INVALID_REQ:
                result += " - RC_INVALID_REQ";
                break;
            case RC_READ_ONLY:
                result += " - RC_READ_ONLY";
                break;
            case RC_WRITE_ONLY:
                result += " - RC_WRITE_ONLY";
                break;
            case RC_PARAM_ERROR:
                result += " - RC_PARAM_ERROR";
                break;
            case CHANNEG_ID:
                result += " - CHANNEG_ID";
                break;
            case CHANNEG_LEN:
                result += " - CHANNEG_LEN";
                break;
            case CHANNEG_PROT:
                result += " - CHANNEG_PROT";
                break;
            case RC_COMMAND_FAILED:
                result += " - RC_COMMAND_FAILED";
                break;
        }

        return result;
    }

    @Override
    protected void fillBytes( byte[] buffer, int startPos )
    {
        buffer[ startPos ] = errorCode;
    }

}
