/*
 * Defines constants for an audio modem: sync counts, buffer size, sample rate, per-mode symbol and
 * tone frequencies, and interruption codes. It also defines three enums wrapping integer codes.
 * Each enum stores its code, returns it from value(), and resolves a raw code in fromValue through
 * EnumHelper.findValue. That lookup runs over a values() array cached on first use. Because lookup
 * goes by code, a constant's ordinal() need not equal its value().
 */
package com.telnonex.types.modem;

import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;

public class ModemDefs
{

    public final static int		kModemDefaultTxSyncCount = 2;
    public final static int		kModemMaxTxSyncCount = 10;
    public final static int		kModemMaxBufDataSizeBytes = 256;

    ///> Some generic modem defines
    static final int		kModemSampRate = 44100;
    static final double		kModemHostVolumeThreshold = .9;

    public static final int		ANDROID_GENERIC = 0x00001000;

    /**
     * Each 2-ary tone is an integer multiple of its FSYM. Here 7350 = 5 × 1470 and 4410 = 3 ×
     * 1470; for 6300 and 7350, F0 is twice FSYM and F1 equals FSYM.
     */
    public static final int		RX_MODE_2_ARY_FSK_1470_FSYM = 1470;
    public static final int		RX_MODE_2_ARY_FSK_1470_F0 = 7350;
    public static final int		RX_MODE_2_ARY_FSK_1470_F1 = 4410;

    public static final int		RX_MODE_2_ARY_FSK_2940_FSYM = 2940;
    public static final int		RX_MODE_2_ARY_FSK_2940_F0 = 11760;
    public static final int		RX_MODE_2_ARY_FSK_2940_F1 = 5880;

    public static final int		RX_MODE_2_ARY_FSK_4410_FSYM = 4410;
    public static final int		RX_MODE_2_ARY_FSK_4410_F0 = 13230;
    public static final int		RX_MODE_2_ARY_FSK_4410_F1 = 8820;

    public static final int		RX_MODE_2_ARY_FSK_6300_FSYM = 6300;
    public static final int		RX_MODE_2_ARY_FSK_6300_F0 = 12600;
    public static final int		RX_MODE_2_ARY_FSK_6300_F1 = 6300;

    public static final int		RX_MODE_2_ARY_FSK_7350_FSYM = 7350;
    public static final int		RX_MODE_2_ARY_FSK_7350_F0 = 14700;
    public static final int		RX_MODE_2_ARY_FSK_7350_F1 = 7350;

    public static final int		RX_MODE_2_ARY_OOK_1470_FSYM = 1470;
    public static final int		RX_MODE_2_ARY_OOK_1470_FON = 4410;

    public static final int		RX_MODE_4_ARY_FSK_2940_FSYM = 2940;
    /**
     * The four tones are 4, 3, 2 and 1 times the 2940 symbol frequency.
     */
    public static final int		RX_MODE_4_ARY_FSK_2940_F0 = 11760;
    public static final int		RX_MODE_4_ARY_FSK_2940_F1 = 8820;
    public static final int		RX_MODE_4_ARY_FSK_2940_F2 = 5880;
    public static final int		RX_MODE_4_ARY_FSK_2940_F3 = 2940;

    /**
     * Codes for the int that ModemAudioSessionListener.interrupt receives.
     */
    public static final int	BEGIN_INTERRUPTION = 37;
    public static final int	END_INTERRUPTION = 38;

    public enum ModemResultCode implements FPEnum {
        NOERR( 0 ),
        ROUTE_NOT_COMPATIBLE( 1 ),
        VOLUME_LOW( 2 ),
        NO_AUDIO_INPUT( 3 ),
        AUDIO_SERVER_DIED( 4 ),
        INTERRUPTED( 5 ),
        IOERR( 6 ),
        /**
         * Code 21 sits between 6 and 7 in declaration order, so ordinal() and value() differ from
         * this constant onward.
         */
        SYSTEM_VOLUME_OVERRIDE( 21 ),
        TX_TIMEOUT( 7 ),
        TX_INTERRUPTED( 8 ),
        RX_TIMEOUT( 9 ),
        RX_INVALID_DATA( 10 ),
        RX_BUFFER_OVERFLOW( 11 ),
        RX_INTERRUPTED( 12 );
        
        /**
         * Mirror each code as a compile-time int constant, usable as a case label when switching
         * on a raw code. They must stay equal to the constructor arguments above.
         */
        public static final int	NOERR_INT 					= 0;
        public static final int	ROUTE_NOT_COMPATIBLE_INT 	= 1;
        public static final int VOLUME_LOW_INT 				= 2;
        public static final int NO_AUDIO_INPUT_INT 			= 3;
        public static final int AUDIO_SERVER_DIED_INT 		= 4;
        public static final int INTERRUPTED_INT 			= 5;
        public static final int IOERR_INT 					= 6;
        public static final int SYSTEM_VOLUME_OVERRIDE_INT 	= 21;
        public static final int TX_TIMEOUT_INT 				= 7;
        public static final int TX_INTERRUPTED_INT 			= 8;
        public static final int RX_TIMEOUT_INT 				= 9;
        public static final int RX_INVALID_DATA_INT 		= 10;
        public static final int RX_BUFFER_OVERFLOW_INT 		= 11;
        public static final int RX_INTERRUPTED_INT 			= 12;
        
        /**
         * Built on the first fromValue call; values() returns a new array on each call, so caching
         * avoids rebuilding it on every lookup.
         */
        private static ModemResultCode [] values = null;
        private final int CODE;
        private ModemResultCode(int code) {
                this.CODE = code;
        }
        public int value() { return CODE; }
        
        public static ModemResultCode fromValue(int value) {
                if (values == null) {
                        values = ModemResultCode.values();
                }
                return (ModemResultCode)EnumHelper.findValue(values, value);
        }

    };
    
    public enum ModemRxMode implements FPEnum  {
    	MODE_2_ARY_FSK_1470( 0 ),
    	MODE_2_ARY_FSK_2940( 1 ),
    	MODE_2_ARY_FSK_4410( 2 ),
    	MODE_2_ARY_FSK_6300( 3 ),
    	MODE_2_ARY_FSK_7350( 4 ),
    	/**
    	 * These two codes, 32 and 33, lie outside the 0..4 range used by the 2-ary FSK modes.
    	 * MODE_UNKNOWN uses -1.
    	 */
    	MODE_4_ARY_FSK_2940( 32 ),
    	MODE_2_ARY_OOK_1470( 33 ),

    	MODE_UNKNOWN( -1 );

    	public static final int	MODE_2_ARY_FSK_1470_INT = 0;
    	public static final int	MODE_2_ARY_FSK_2940_INT = 1;
    	public static final int	MODE_2_ARY_FSK_4410_INT = 2;
    	public static final int	MODE_2_ARY_FSK_6300_INT = 3;
    	public static final int	MODE_2_ARY_FSK_7350_INT = 4;
    	public static final int	MODE_4_ARY_FSK_2940_INT = 32;
    	public static final int	MODE_2_ARY_OOK_1470_INT = 33;
    	public static final int	MODE_UNKNOWN_INT = -1;

    	private static ModemRxMode [] values = null;
    	private final int RATE;
    	private ModemRxMode( int rate ) { this.RATE = rate; }
    	public int value() { return RATE; }

    	/**
    	 * Returns the mode code, not a frequency: MODE_2_ARY_FSK_7350.getRate() is 4, not 7350.
    	 */
    	public int getRate() { return RATE; }
    	
        public static ModemRxMode fromValue(int value) {
            if (values == null) {
                values = ModemRxMode.values();
            }
            return (ModemRxMode)EnumHelper.findValue(values, value);
    }

    	/**
    	 * Takes a mode code such as 4, not a frequency; 7350 matches none of the codes.
    	 */
    	public static ModemRxMode getModeForRate( int rate ) {
    		return fromValue(rate);
    		
    	}
    };
    	
    /**
     * Uses the same codes as ModemRxMode but has no MODE_UNKNOWN. Its _INT constants are
     * package-private.
     */
    public enum ModemTxMode implements FPEnum {
    	MODE_2_ARY_FSK_1470( 0 ),
    	MODE_2_ARY_FSK_2940( 1 ),
    	MODE_2_ARY_FSK_4410( 2 ),
    	MODE_2_ARY_FSK_6300( 3 ),
    	MODE_2_ARY_FSK_7350( 4 ),
    	MODE_4_ARY_FSK_2940( 32 ),
    	MODE_2_ARY_OOK_1470( 33 );

    	static final int	MODE_2_ARY_FSK_1470_INT = 0;
    	static final int	MODE_2_ARY_FSK_2940_INT = 1;
    	static final int	MODE_2_ARY_FSK_4410_INT = 2;
    	static final int	MODE_2_ARY_FSK_6300_INT = 3;
    	static final int	MODE_2_ARY_FSK_7350_INT = 4;
    	static final int	MODE_4_ARY_FSK_2940_INT = 32;
    	static final int	MODE_2_ARY_OOK_1470_INT = 33;
    	
    	private static ModemTxMode [] values = null;
    	private final int RATE;
    	private ModemTxMode( int rate ) { this.RATE = rate; }
    	public int value() { return RATE; }

        /**
         * Caches the values array in the same way as ModemResultCode.fromValue.
         */
        public static ModemTxMode fromValue(int value) {
            if (values == null) {
                values = ModemTxMode.values();
            }
            return (ModemTxMode)EnumHelper.findValue(values, value);
    }

  }

}
