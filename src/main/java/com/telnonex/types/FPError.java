/*
 * Defines a fixed set of error values as shared static instances, each wrapping one integer code,
 * and maps a code back to its constant name for display. The constructor is private, so the static
 * fields declared here are the only instances. Other code receives or compares these instances,
 * reads the number through getCode and reads the name through toString. Each code is written
 * twice, once as an int constant used by the switch in toString and once as the instance built
 * from it, and both must carry the same number. Zero means no error, most codes are negative, and
 * the audio, thread, USB and CX groups use positive codes.
 */
package com.telnonex.types;

public class FPError {
	
	/**
	 * The integer this instance stands for. It is set once in the constructor and never changed,
	 * it selects the case in toString, and getCode returns it.
	 */
	private final int ERROR_CODE;
	
	/**
	 * Public, so callers can compare getCode() with zero without naming an instance. OK_INT and
	 * SUCCESS_INT hold the same value.
	 */
	public static final int NOERR_INT = 0;  	
	/**
	 * Same value as NOERR_INT, so it cannot also be a case label in toString, because Java rejects
	 * two case labels with equal constant values in one switch.
	 */
	private static final int OK_INT = 0;
	private static final int SUCCESS_INT = 0;
	
	//  Low level errors
	private static final int GENERAL_ERR_INT = -1;
	private static final int CANCEL_INT = -2;		/* request canceled */
	private static final int TIMEOUT_INT = -3;		/* request timed out */
	private static final int IOERR_INT = -4;
	private static final int INTERRUPT_INT = -5;	/* suspended or aborted thread */
	private static final int PARAM_ERR_INT = -6;	/* bad parameter to a function */
	
	private static final int UN_INIT_ERR_INT = -7;
	private static final int NOMEM_INT = -8;
	private static final int CHAN_OPEN_FAIL_INT = -9;
	private static final int FILE_NOT_FOUND_INT = -10;
	private static final int SYNTAX_ERR_INT = -11;
	private static final int NOT_FOUND_INT = -12;
	private static final int USAGE_ERROR_INT = -13;
	private static final int BUSY_ERROR_INT = -14;
	
	/**
	 * Codes go down one step at a time to -34, and the next group starts at -100. No constant is
	 * declared for -35 through -99, so no instance with such a code can exist.
	 */
	private static final int INTERNAL_ERROR_INT = -15;
	private static final int NO_BANDS_FOUND_INT = -16;
	private static final int MON_CONNECT_FAIL_INT = -17;
	private static final int MON_XFER_FAIL_INT = -18;
	private static final int LOST_ON_REBOOT_INT = -19;
	private static final int FP_BOOT_TIMEOUT_INT = -20;
	private static final int NOMON_NOTPROG_INT = -21;
	private static final int OLD_FIRMWARE_INT = -22;
	private static final int COMM_FAILED_INT = -23;
	private static final int CMD_ERROR_INT = -24;  		/* bad command */
	private static final int HW_VER_DIFFER_INT = -25;
	private static final int EXCEPTION_INT = -26;		/* unhandled exception */
	private static final int PERMISSION_ERR_INT = -27;
	private static final int OVERLAPPING_INT = -28;		/* request overlaps with another request */
	private static final int NO_DATA_INT = -29;			/* Response with empty data */
	private static final int UNSUPPORTED_DEVICE_INT = -30; /* Device is not supported */
	private static final int UNSUPPORTED_OPERATION_INT = -31;
	private static final int PARSE_ERROR_INT = -32;
	private static final int SYSTEM_SERVICE_ERROR_INT = -33;
	private static final int SERVICE_UNAVAILABLE_INT = -34;
	
	/**
	 * Codes from -100 to -105, with the next group starting at -200, so -106 through -199 have no
	 * constant either.
	 */
	private static final int NAK_INT = -100;
	private static final int BAD_CONTENT_INT = -101;	/* packet had invalid content */
	private static final int AB_SVC_ERROR_INT = -102; /* exception thrown by service */
	private static final int BAD_RSP_INT = -103; /* expected response or no response recvd */
	private static final int CHECKSUM_INT = -104; /* bad checksum */
	private static final int BAD_HOST_TIME_INT = -105;
	
	private static final int BAD_PROTOCOL_INT = -200; /* Non-specific protocol error */
	private static final int LOST_COMM_INT = -201; /* Communications lost w/ dev */
	private static final int NOCOMM_INT = -202;
	private static final int DB_ERROR_INT = -203;
	private static final int DB_ACCESS_INT = -204; /* Database access error */

	/**
	 * One of the positive codes. A test such as getCode() < 0 does not catch it, while getCode()
	 * != NOERR_INT does.
	 */
	private static final int SYNC_THREAD_EXCEPTION_INT = 200;

	/**
	 * Its position ahead of the audio constants does not matter, because every _INT value is a
	 * compile-time constant and is already fixed when these static instances are built.
	 */
	public static final FPError SYNC_THREAD_EXCEPTION = new FPError(SYNC_THREAD_EXCEPTION_INT);
	
	/**
	 * Audio group, codes 100 to 108 with no gaps, each with a matching instance below and a case
	 * in toString.
	 */
	private static final int NOAUDIO_INT = 100;
	private static final int LOW_AUDIO_INT = 101;
	private static final int BAD_CHANPROT_INT = 102;
	private static final int BAD_CHAN_ID_INT = 103;
	private static final int REPLUG_DEVICE_INT = 104;				/* may need to replug device */
	private static final int NOT_CONFIGURED_INT = 105;
	private static final int AUDIO_CONFIG_FAIL_INT = 106;		/* audio configuration failed */
	private static final int NO_AUDIO_DEVICE_INT = 107;
	private static final int NO_AUDIO_TONE_INT = 108;	
	
	public static final FPError NO_AUDIO_TONE = new FPError(NO_AUDIO_TONE_INT);
	public static final FPError NO_AUDIO_DEVICE = new FPError(NO_AUDIO_DEVICE_INT);
	public static final FPError AUDIO_CONFIG_FAIL = new FPError(AUDIO_CONFIG_FAIL_INT);
	public static final FPError NOT_CONFIGURED = new FPError(NOT_CONFIGURED_INT);
	public static final FPError REPLUG_DEVICE = new FPError(REPLUG_DEVICE_INT);
	public static final FPError BAD_CHAN_ID = new FPError(BAD_CHAN_ID_INT);	
	public static final FPError BAD_CHANPROT = new FPError(BAD_CHANPROT_INT);
	public static final FPError LOW_AUDIO = new FPError(LOW_AUDIO_INT);
	public static final FPError NOAUDIO = new FPError(NOAUDIO_INT);
		
	/**
	 * The only instance with code 0. OK and SUCCESS below point to this same object, so OK ==
	 * NOERR is true and OK.toString() returns "NOERR".
	 */
	public static final FPError NOERR = new FPError(NOERR_INT);
	public static final FPError OK = NOERR;
	public static final FPError SUCCESS = NOERR;
	
	/**
	 * From here through DB_ACCESS the codes are written as literals rather than through the _INT
	 * constants. Changing only one side breaks the pairing, and toString would then name a
	 * different error or throw.
	 */
	public static final FPError GENERAL_ERR = new FPError(-1);
	public static final FPError CANCEL = new FPError(-2);
	public static final FPError TIMEOUT = new FPError(-3);
	public static final FPError IOERR = new FPError(-4);
	public static final FPError INTERRUPT = new FPError(-5);
	public static final FPError PARAM_ERR = new FPError(-6);
	public static final FPError UN_INIT_ERR = new FPError(-7);
	public static final FPError NOMEM = new FPError(-8);
	public static final FPError CHAN_OPEN_FAIL = new FPError(-9);
	public static final FPError FILE_NOT_FOUND = new FPError(-10);
	public static final FPError SYNTAX_ERR = new FPError(-11);
	public static final FPError NOT_FOUND = new FPError(-12);
	public static final FPError USAGE_ERROR = new FPError(-13);
	public static final FPError BUSY_ERROR = new FPError(-14);
	
	public static final FPError INTERNAL_ERROR = new FPError(-15);
	public static final FPError NO_BANDS_FOUND = new FPError(-16);
	public static final FPError MON_CONNECT_FAIL = new FPError(-17);
	public static final FPError MON_XFER_FAIL = new FPError(-18);
	public static final FPError LOST_ON_REBOOT = new FPError(-19);
	public static final FPError FP_BOOT_TIMEOUT = new FPError(-20);
	public static final FPError NOMON_NOTPROG = new FPError(-21);
	public static final FPError OLD_FIRMWARE = new FPError(-22);
	public static final FPError COMM_FAILED = new FPError(-23);
	public static final FPError CMD_ERROR = new FPError(-24);
	public static final FPError HW_VER_DIFFER = new FPError(-25);
	public static final FPError EXCEPTION = new FPError(-26);
	public static final FPError PERMISSION_ERR = new FPError(-27);
	public static final FPError OVERLAPPING = new FPError(-28);
	public static final FPError NO_DATA = new FPError(-29);
	public static final FPError UNSUPPORTED_DEVICE = new FPError(-30);
	public static final FPError UNSUPPORTED_OPERATION = new FPError(-31);
	public static final FPError PARSE_ERROR = new FPError(-32);
	public static final FPError SYSTEM_SERVICE_ERROR = new FPError(-33);
	public static final FPError SERVICE_UNAVAILABLE = new FPError(-34);
	
	public static final FPError NAK = new FPError(-100);
	public static final FPError BAD_CONTENT = new FPError(-101);
	public static final FPError AB_SVC_ERROR = new FPError(-102);
	public static final FPError BAD_RSP = new FPError(-103);
	public static final FPError CHECKSUM = new FPError(-104);
	public static final FPError BAD_HOST_TIME = new FPError(-105);
		
	public static final FPError BAD_PROTOCOL = new FPError(-200);
	public static final FPError LOST_COMM = new FPError(-201);
	public static final FPError NOCOMM = new FPError(-202);
	public static final FPError DB_ERROR = new FPError(-203);
	public static final FPError DB_ACCESS = new FPError(-204);
	
	private static final int BAD_USER_CAL_STATE_INT = -300;

	/**
	 * Built from its int constant like the later groups, so the instance and the case in toString
	 * cannot drift apart when the number changes.
	 */
	public static final FPError BAD_USER_CAL_STATE = new FPError(BAD_USER_CAL_STATE_INT );

	/**
	 * Codes -400 to -409, matched by name with the instances below.
	 */
	private static final int OPEN_FAIL_INT = -400;
	private static final int CLOSE_FAIL_INT = -401;
	private static final int DELETE_FAIL_INT = -402;
	private static final int WRITE_FAIL_INT = -403;
	private static final int READ_FAIL_INT = -404;
	private static final int CURSOR_FAIL_INT = -405;
	private static final int QUERY_FAIL_INT = -406;
	private static final int UPDATE_FAIL_INT = -407;
	private static final int FILE_CORRUPT_INT = -408;
	private static final int DATABASE_FULL_INT = -409;

	public static final FPError OPEN_FAIL = new FPError(OPEN_FAIL_INT);
	public static final FPError CLOSE_FAIL = new FPError(CLOSE_FAIL_INT);
	public static final FPError DELETE_FAIL = new FPError(DELETE_FAIL_INT);
	public static final FPError WRITE_FAIL = new FPError(WRITE_FAIL_INT);
	public static final FPError READ_FAIL = new FPError(READ_FAIL_INT);
	public static final FPError CURSOR_FAIL = new FPError(CURSOR_FAIL_INT);
	public static final FPError QUERY_FAIL = new FPError(QUERY_FAIL_INT);
	public static final FPError UPDATE_FAIL = new FPError(UPDATE_FAIL_INT);
	public static final FPError FILE_CORRUPT = new FPError(FILE_CORRUPT_INT);
	public static final FPError DATABASE_FULL = new FPError(DATABASE_FULL_INT);

	// REGISTER_* available to API users
	public static final int REGISTER_INVALID_INT = -1000;
	/**
	 * These REGISTER ints are public, unlike most _INT values, so a caller can match a code
	 * directly, for example REGISTER_BAD_KEY.getCode() == REGISTER_BAD_KEY_INT, which is -1003.
	 */
	public static final int REGISTER_WRITE_ONLY_INT = -1001;
	public static final int REGISTER_READ_ONLY_INT = -1002;
	public static final int REGISTER_BAD_KEY_INT = -1003;
	public static final int REGISTER_COMMAND_FAILED_INT = -1004;

	public static final FPError REGISTER_INVALID = new FPError(REGISTER_INVALID_INT);
	public static final FPError REGISTER_WRITE_ONLY = new FPError(REGISTER_WRITE_ONLY_INT);
	public static final FPError REGISTER_READ_ONLY = new FPError(REGISTER_READ_ONLY_INT);
	public static final FPError REGISTER_BAD_KEY = new FPError(REGISTER_BAD_KEY_INT);
	public static final FPError REGISTER_COMMAND_FAILED = new FPError(REGISTER_COMMAND_FAILED_INT);

	/**
	 * CX codes run from 300 to 312 with no gaps. The 225 code below sits between the 200 and 300
	 * groups.
	 */
	private static final int CX_WX_ERROR_INT = 300;
	private static final int CX_WORKER_KILLED_INT = 301;
	private static final int CX_WORKER_EXCEPTION_INT = 302;
	private static final int CX_DEVICE_REMOVED_INT = 303;
	private static final int CX_CONNECTOR_EXCEPTION_INT = 304;
	private static final int CX_CURL_INIT_INT = 305;
	private static final int CX_CURL_SETOPT_INT = 306;
	private static final int CX_NO_POST_BODY_INT = 307;
	private static final int CX_PARSE_ERROR_INT = 308;
	private static final int CX_CURL_PERFORM_INT = 309;
	private static final int CX_SERIAL_MISMATCH_INT = 310;
	private static final int CX_RESET_FAIL_INT = 311;
	private static final int CX_CURL_FORM_INT = 312;
	
	private static final int MACOSX_USB_WRITE_HANG_INT = 225;
	
	public static final FPError MACOSX_USB_WRITE_HANG = new FPError(MACOSX_USB_WRITE_HANG_INT);
	
	public static final FPError CX_CURL_FORM = new FPError(CX_CURL_FORM_INT);
	public static final FPError CX_RESET_FAIL = new FPError(CX_RESET_FAIL_INT);
	public static final FPError CX_SERIAL_MISMATCH = new FPError(CX_SERIAL_MISMATCH_INT);	
	public static final FPError CX_CURL_PERFORM = new FPError(CX_CURL_PERFORM_INT);
	public static final FPError CX_PARSE_ERROR = new FPError(CX_PARSE_ERROR_INT);
	public static final FPError CX_NO_POST_BODY = new FPError(CX_NO_POST_BODY_INT);
	public static final FPError CX_CURL_SETOPT = new FPError(CX_CURL_SETOPT_INT);
	public static final FPError CX_CURL_INIT = new FPError(CX_CURL_INIT_INT);
	public static final FPError CX_CONNECTOR_EXCEPTION = new FPError(CX_CONNECTOR_EXCEPTION_INT);		
	public static final FPError CX_DEVICE_REMOVED = new FPError(CX_DEVICE_REMOVED_INT);
	public static final FPError CX_WORKER_EXCEPTION = new FPError(CX_WORKER_EXCEPTION_INT);
	public static final FPError CX_WORKER_KILLED = new FPError(CX_WORKER_KILLED_INT);
	public static final FPError CX_WX_ERROR = new FPError(CX_WX_ERROR_INT);
	
	/**
	 * Returns the name of the constant that holds this code, for example TIMEOUT (code -3) gives
	 * "TIMEOUT". Every instance declared in this class has a case, so the default branch is
	 * reached only when a constant is added without its own case, and then toString throws instead
	 * of returning. A new code therefore needs three matching pieces: the int constant, the
	 * instance and a case here.
	 */
	@Override
	public String toString(){
		
		// Every case assigns this before its break, and the default branch throws. That lets the
		// compiler accept the return below without an initial value.
		String result;
		
		switch(ERROR_CODE){
		
			case NO_AUDIO_TONE_INT:
				result = "NO_AUDIO_TONE"; break;
			case NO_AUDIO_DEVICE_INT:
				result = "NO_AUDIO_DEVICE"; break;
			case AUDIO_CONFIG_FAIL_INT:
				result = "AUDIO_CONFIG_FAIL"; break;
			case NOT_CONFIGURED_INT:
				result = "NOT_CONFIGURED"; break;
			case REPLUG_DEVICE_INT:
				result = "REPLUG_DEVICE"; break;
			case BAD_CHAN_ID_INT:
				result = "BAD_CHAN_ID"; break;
			case BAD_CHANPROT_INT:
				result = "BAD_CHANPROT"; break;
			case LOW_AUDIO_INT:
				result = "LOW_AUDIO"; break;
			case NOAUDIO_INT:
				result = "NOAUDIO"; break;
			// NOERR, OK and SUCCESS all reach this case, since they are one object with code 0.
			case NOERR_INT:
				result = "NOERR"; break;
			case GENERAL_ERR_INT:
				result = "GENERAL_ERR"; break;
			case CANCEL_INT:
				result = "CANCEL"; break;
			case TIMEOUT_INT:
				result = "TIMEOUT"; break;
			case IOERR_INT:
				result = "IOERR"; break;
			case INTERRUPT_INT:
				result = "INTERRUPT"; break;
			case PARAM_ERR_INT:
				result = "PARAM_ERR"; break;
			case UN_INIT_ERR_INT:
				result = "UN_INIT_ERR"; break;
			case NOMEM_INT:
				result = "NOMEM"; break;
			case CHAN_OPEN_FAIL_INT:
				result = "CHAN_OPEN_FAIL"; break;
			case FILE_NOT_FOUND_INT:
				result = "FILE_NOT_FOUND"; break;
			case SYNTAX_ERR_INT:
				result = "SYNTAX_ERR"; break;
			case NOT_FOUND_INT:
				result = "NOT_FOUND"; break;
			case USAGE_ERROR_INT:
				result = "USAGE_ERROR"; break;
			case BUSY_ERROR_INT:
				result = "BUSY_ERROR"; break;
			case INTERNAL_ERROR_INT:
				result = "INTERNAL_ERROR"; break;
			case NO_BANDS_FOUND_INT:
				result = "NO_BANDS_FOUND"; break;
			case MON_CONNECT_FAIL_INT:
				result = "MON_CONNECT_FAIL"; break;
			case MON_XFER_FAIL_INT:
				result = "MON_XFER_FAIL"; break;
			case LOST_ON_REBOOT_INT:
				result = "LOST_ON_REBOOT"; break;
			case FP_BOOT_TIMEOUT_INT:
				result = "FP_BOOT_TIMEOUT"; break;
			case NOMON_NOTPROG_INT:
				result = "NOMON_NOTPROG"; break;
			case OLD_FIRMWARE_INT:
				result = "OLD_FIRMWARE"; break;
			case COMM_FAILED_INT:
				result = "COMM_FAILED"; break;
			case CMD_ERROR_INT:
				result = "CMD_ERROR"; break;
			case HW_VER_DIFFER_INT:
				result = "HW_VER_DIFFER"; break;
			case EXCEPTION_INT:
				result = "EXCEPTION"; break;
			case PERMISSION_ERR_INT:
				result = "PERMISSION_ERR"; break;
			case OVERLAPPING_INT:
				result = "OVERLAPPING"; break;
			case NO_DATA_INT:
				result = "NO_DATA"; break;
			case UNSUPPORTED_DEVICE_INT:
				result = "UNSUPPORTED_DEVICE"; break;
			case UNSUPPORTED_OPERATION_INT:
				result = "UNSUPPORTED_OPERATION"; break;
			case PARSE_ERROR_INT:
				result = "PARSE_ERROR"; break;
			case SYSTEM_SERVICE_ERROR_INT:
				result = "SYSTEM_SERVICE_ERROR"; break;
			case SERVICE_UNAVAILABLE_INT:
				result = "SERVICE_UNAVAILABLE"; break;
			case NAK_INT:
				result = "NAK"; break;
			case BAD_CONTENT_INT:
				result = "BAD_CONTENT"; break;
			case AB_SVC_ERROR_INT:
				result = "AB_SVC_ERROR"; break;
			case BAD_RSP_INT:
				result = "BAD_RSP"; break;
			case CHECKSUM_INT:
				result = "CHECKSUM"; break;
			case BAD_HOST_TIME_INT:
				result = "BAD_HOST_TIME"; break;
			case BAD_PROTOCOL_INT:
				result = "BAD_PROTOCOL"; break;
			case LOST_COMM_INT:
				result = "LOST_COMM"; break;
			case NOCOMM_INT:
				result = "NOCOMM"; break;
			case DB_ERROR_INT:
				result = "DB_ERROR"; break;
			case DB_ACCESS_INT:
				result = "DB_ACCESS"; break;
			// The positive codes (200, 225, 300 to 312) and the REGISTER codes share this switch
			// with the negative ones. Case order has no effect on the result, because each label
			// value is distinct.
			case SYNC_THREAD_EXCEPTION_INT:
				result = "SYNC_THREAD_EXCEPTION"; break;
			case OPEN_FAIL_INT:
				result = "OPEN_FAIL"; break;
			case CLOSE_FAIL_INT:
				result = "CLOSE_FAIL"; break;
			case DELETE_FAIL_INT:
				result = "DELETE_FAIL"; break;
			case WRITE_FAIL_INT:
				result = "WRITE_FAIL"; break;
			case READ_FAIL_INT:
				result = "READ_FAIL"; break;
			case CURSOR_FAIL_INT:
				result = "CURSOR_FAIL"; break;
			case QUERY_FAIL_INT:
				result = "QUERY_FAIL"; break;
			case UPDATE_FAIL_INT:
				result = "UPDATE_FAIL"; break;
			case FILE_CORRUPT_INT:
				result = "FILE_CORRUPT"; break;
			case DATABASE_FULL_INT:
				result = "DATABASE_FULL"; break;

			case BAD_USER_CAL_STATE_INT:
				result = "BAD_USER_CAL_STATE"; break;

			case CX_WX_ERROR_INT:
				result = "CX_WX_ERROR"; break;
			case CX_WORKER_KILLED_INT:
				result = "CX_WORKER_KILLED"; break;
			case CX_WORKER_EXCEPTION_INT:
				result = "CX_WORKER_EXCEPTION"; break;
			case CX_DEVICE_REMOVED_INT:
				result = "CX_DEVICE_REMOVED"; break;
			case CX_CONNECTOR_EXCEPTION_INT:
				result = "CX_CONNECTOR_EXCEPTION"; break;
			case CX_CURL_INIT_INT:
				result = "CX_CURL_INIT"; break;
			case CX_CURL_SETOPT_INT:
				result = "CX_CURL_SETOPT"; break;
			case CX_NO_POST_BODY_INT:
				result = "CX_NO_POST_BODY"; break;
			case CX_PARSE_ERROR_INT:
				result = "CX_PARSE_ERROR"; break;
			case CX_CURL_PERFORM_INT:
				result = "CX_CURL_PERFORM"; break;
			case CX_SERIAL_MISMATCH_INT:
				result = "CX_SERIAL_MISMATCH"; break;
			case CX_RESET_FAIL_INT:
				result = "CX_RESET_FAIL"; break;
			case CX_CURL_FORM_INT:
				result = "CX_CURL_FORM"; break;		
			case MACOSX_USB_WRITE_HANG_INT:
				result = "MACOSX_USB_WRITE_HANG"; break;
			case REGISTER_INVALID_INT:
				result = "REGISTER_INVALID"; break;
			case REGISTER_WRITE_ONLY_INT:
				result = "REGISTER_WRITE_ONLY"; break;
			case REGISTER_READ_ONLY_INT:
				result = "REGISTER_READ_ONLY"; break;
			case REGISTER_BAD_KEY_INT:
				result = "REGISTER_BAD_KEY"; break;
			case REGISTER_COMMAND_FAILED_INT:
				result = "REGISTER_COMMAND_FAILED"; break;
			// Error is not a subclass of Exception, so this is unchecked and passes through catch
			// (Exception e) blocks.
			default:
				throw new Error("Unknown error code!");
		
		}
		
		return result;
	}
	
	/**
	 * The raw number, for comparison or logging. Each code value has exactly one instance here,
	 * since OK and SUCCESS reuse NOERR, so equal codes always mean the same object.
	 */
	public int getCode(){
		return ERROR_CODE;
	}
	
	/**
	 * Private, so only this class can create instances and its static constants are the full set.
	 * No equals is overridden here, so the equals method inherited from Object compares by
	 * identity, which matches comparing codes.
	 */
	private FPError(int code){
		ERROR_CODE = code;
	}
	
	
}
