/*
 * Builds, at class load, the service UUID list from the static serviceUUIDs field of
 * com.telnonex.peripheral.ServiceUUIDs when reflection finds it, or from the single built-in
 * SERVICE otherwise, then turns each string into a byte-reversed array. The static blocks run in
 * textual order, so ALL_SERVICE_BYTES always mirrors the list the first block chose.
 */
package com.telnonex.types.band;

import com.telnonex.support.Logger;

import java.lang.reflect.Field;

public class WirelessBandUUIDs
{
    public static final String LOCAL_BAND = "FF:FF:FF:00:00:00";
    public static final String SYSTEM_MOTION = "FF:77:21:00:00:00";
    
    private final static Logger log = Logger.getLogger(WirelessBandUUIDs.class);
    
    private final static String SERVICE = "F7C9BA7E-6658-4390-B53C-1DE5E1453654";
    private final static String[] ORIGINAL_SERVICE_UUID = new String[] { SERVICE };
    
    public final static String[] ALL_SERVICE_UUIDS;
    
    // Use the peripheral's service UUID list when it is on the classpath, otherwise fall back to the original service
    static {
        String[] serviceUUIDs;
        
        try
        {
            Class<?> serviceUUIDsClass = Class.forName("com.telnonex.peripheral.ServiceUUIDs");
            Field serviceUUIDsField = serviceUUIDsClass.getDeclaredField("serviceUUIDs");
            Object serviceUUIDsObject = serviceUUIDsField.get(null);
            // A value that is not a String[] raises ClassCastException, which none of the catches
            // below handle, so class initialization would fail.
            serviceUUIDs = (String[])serviceUUIDsObject;
        }
        catch( ClassNotFoundException e )
        {
            log.debug("XYZ DEBUG reflection got: ", e);
            serviceUUIDs = ORIGINAL_SERVICE_UUID;
        }
        catch( NoSuchFieldException e )
        {
            log.debug("XYZ DEBUG reflection got: ", e);
            serviceUUIDs = ORIGINAL_SERVICE_UUID;
        }
        catch( IllegalAccessException e )
        {
            log.debug("XYZ DEBUG reflection got: ", e);
            serviceUUIDs = ORIGINAL_SERVICE_UUID;
        }
        
        ALL_SERVICE_UUIDS = serviceUUIDs;
    }
    
    public final static byte[][] ALL_SERVICE_BYTES;
    
    static {
        // Relies on the block above having set ALL_SERVICE_UUIDS, so the two blocks must keep this
        // order.
        int sz = ALL_SERVICE_UUIDS.length;
        ALL_SERVICE_BYTES = new byte[sz][];
        for( int i = 0; i < sz; i++ )
        {
            // A 36-character UUID minus its four dashes leaves 32 hex digits, which become 16
            // bytes.
            String nospaces = ALL_SERVICE_UUIDS[i].replace("-", "");
            byte[] revbytes = hexStringToReversedByteArray(nospaces);
            ALL_SERVICE_BYTES[i] = revbytes;
        }
    }
    
    public final static String DATACOMM = "F7C9B162-6658-4390-B53C-1DE5E1453654";
    public final static String TEST = "F7C90CBC-6658-4390-B53C-1DE5E1453654";
    public final static String STAT = "F7C9BA82-6658-4390-B53C-1DE5E1453654";
    public final static String STEPS = "F7C9BA91-6658-4390-B53C-1DE5E1453654";
    public final static String PROFILE = "F7C9BAFF-6658-4390-B53C-1DE5E1453654";
    
    /**
     * Writes each hex pair from the last slot backwards, so "0A1B" yields {0x1B, 0x0A}; the input
     * must have even length and contain only hex digits.
     */
    private static byte[] hexStringToReversedByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        int destindex = (len / 2) -1;
        for (int i = 0; i < len; i += 2) {
            data[destindex--] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 | Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
