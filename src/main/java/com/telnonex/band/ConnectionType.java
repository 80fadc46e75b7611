package com.telnonex.band;

/**
 * Identifies one band connection by a payload plus an integer type code. Equality needs both to
 * match, while the hash uses the payload alone.
 */
public class ConnectionType {

    /** Connection via BLE. */
    public static final int BLE				    = 35;
    public static final int USB                 = 25;
    /**
     * Private, so callers outside this class reach the modem type only through the AUDIO_MODEM
     * constant.
     */
    private static final int MODEM 				= 15;
    public static final  int LOCAL			    = 45;
    private static final String AUDIO_MODEM_STRING = "AUDIO_MODEM";

    /** Connection via audio port using the Modem. */
    public static final ConnectionType AUDIO_MODEM = new ConnectionType(AUDIO_MODEM_STRING, MODEM);


    private final Object payload;
    private final int type;

    /**
     * Constructor.
     *
     * @param payload The payload which can uniquely identify the connection.  Examples
     * include a string representing the name of the Bluetooth interface or the serial
     * port used by the USB connection.
     * @param type The type of connection (MODEM, USB, BLE)
     */
    public ConnectionType (Object payload, int type) {
        this.payload = payload;
        this.type = type;
    }

    /**
     * Returns a unique ID for the connection
     * @return
     */
    public int getId() {
        // The ID is the payload hash, so two connections with equal payloads but different types
        // share an ID.
        return hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o !=  null && o instanceof ConnectionType) {
            ConnectionType ct = (ConnectionType) o;
            // A null payload throws NullPointerException here, even though hashCode tolerates a
            // null payload.
            equal = type==ct.getType() && payload.equals(ct.getPayload());
        }

        return equal;
    }


    @Override
    public int hashCode() {
        // A null payload hashes to 0.
        return payload != null? payload.hashCode() : 0;
    }

    /**
     * Returns the payload of this connection type.
     * @return The payload that identifies this connection.
     */
    public Object getPayload() {
        return payload;
    }

    /**
     * Returns the type of connection (LOCAL, MODEM, etc.)
     *
     * @return Connection type
     */
    public int getType() {
        return type;
    }


}
