/*
 * Carries band traffic over the Modem as an ABChannel. open starts the modem's audio session and
 * close stops it, while write hands request PDUs to the modem and reduces its result to NOERR or
 * WRITE_FAIL. Numeric ioctl requests adjust or report FSK rates through a ModemCapabilities that
 * the constructor loads by reflection, and retry counts and band statistics through the modem.
 * isImplemented checks once whether the modem audio session class can be loaded and caches the
 * answer.
 */
package com.telnonex.bandito;

import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.synchromesh.ABError;
import com.telnonex.types.FPError;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbResponse;
import com.telnonex.types.modem.ModemCapabilities;
import com.telnonex.types.modem.ModemDefs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * An AbChannel implementation that does a modem transport.
 * This implementation is optional and set up by checking for the
 * presence of the fullpower.modem package.
 *
 */
public class ABModemChannel extends ABChannel {

    private static final Logger log                                    = Logger.getLogger(ABModemChannel.class);
    /**
     * Cached result of isImplemented; testedImplementation makes the class lookup run only on the
     * first call.
     */
    private static boolean implemented                                 = false;
    private static boolean testedImplementation                        = false;
    /**
     * Obtained from Modem.sharedModem(); every driver call in this class goes through this field.
     */
    private final Modem protocolDriver = Modem.sharedModem();
    /**
     * Null when the reflective lookup in the constructor fails; the ioctl cases that read or
     * change FSK rates call it directly.
     */
    private ModemCapabilities modemCaps;
    /**
     * Passed to the modem on each open, so a change made through setShowVolumeWarning applies from
     * the next open.
     */
    private boolean showVolumeWarning;

    /**
     * Constructs the modem channel; modem capabilities are loaded by reflection when available.
     */
    public ABModemChannel(Modem inDriver) {
        // getModemCapabilities is invoked as a static method with a null target; any of the four
        // caught reflective failures leaves modemCaps null.
        ModemCapabilities tempCaps = null;
        try {
            Class<?> c = Class.forName("com.telnonex.modem.ModemCapabilitiesImpl");
            Method method = c.getMethod("getModemCapabilities");
            tempCaps = (ModemCapabilities) method.invoke(null);
        }
        catch (ClassNotFoundException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        modemCaps = tempCaps;
    }

    public static boolean isImplemented()
    {
        // The first call fixes the answer, and later calls return it without trying to load the
        // class again.
        if (! testedImplementation)
        {
            testedImplementation = true;
            try {
                Class.forName("com.telnonex.modem.ModemAudioSessionImpl");
                implemented = true;
            }
            catch (Exception e) {}
        }

        return implemented;
    }

    @Override
    public FPError open()
    {
        ABError rc = protocolDriver.start(showVolumeWarning);

        // Any start result other than NOERR becomes OPEN_FAIL; the detailed error only goes to the
        // log.
        if (rc != ABError.NOERR)
        {
            log.error("Modem open had a problem: " + rc);
            // on open failure make sure audio session is stopped and closed
            protocolDriver.stop();
            return FPError.OPEN_FAIL;
        }
        return FPError.NOERR;
    }

    @Override
    public FPError close()
    {
        protocolDriver.stop();
        return FPError.NOERR;
    }

    @Override
    public void cancel() {
        protocolDriver.cancel();
    }

    @Override
    public void resetCancel() {
        protocolDriver.resetCancel();
    }

    @Override
    public FPError ioctl(int req, int dest) {
        FPError rc = FPError.NOERR;

        // Request 5 converts dest from a rate into an rx mode, records it as the current FSK rate
        // and applies it to the audio session. Any request other than 5, 33 or 6 returns PARAM_ERR
        // and changes nothing.
        switch(req) {
            case 5: {
                ModemDefs.ModemRxMode newMode = ModemDefs.ModemRxMode.getModeForRate(dest);
                modemCaps.useFskRate(newMode);
                protocolDriver.audioSession.setRxMode(newMode);
            }
            break;

            case 33:
                protocolDriver.setRetryCount(dest);
                break;

            case 6:
                modemCaps.saveModemSpeed();
                break;

            default:
                rc = FPError.PARAM_ERR;
                break;
        }

        return rc;
    }


    @Override
    public FPError ioctl(int req, OutParam<Integer> dest)
    {
        FPError rc = FPError.NOERR;

        // With a null dest the method returns NOERR without acting, even for an unknown request.
        if (dest != null) {
            switch (req) {
                case 1:
                    dest.set(modemCaps.getCurrentFskRate().getRate());
                    break;

                case 2:
                    dest.set(modemCaps.hasSetModemSpeed() ? 1 : 0);
                    break;

                case 4:
                    dest.set(modemCaps.getMaxFskRate().getRate());
                    break;

                case 3:
                    dest.set(modemCaps.getNextSlowestFskRate().getRate());
                    break;

                case 7:
                    dest.set(modemCaps.getSavedFskRate().getRate());
                    break;

                case 32:
                    dest.set(protocolDriver.modemRetryCount);
                    break;

                // Request 6 saves the modem speed, as in the int overload, and leaves dest unset.
                case 6:
                    modemCaps.saveModemSpeed();
                    break;

                default:
                    rc = FPError.PARAM_ERR;
                    break;
            }
        }

        return rc;
    }


    @Override
    public FPError ioctl(int req, Object... args)
    {
        FPError rc = FPError.NOERR;
        // Null or empty args return NOERR with no action; request 20 stores the modem's band
        // statistics in args[0], replacing whatever the caller put there.
        if (args != null && args.length > 0)
        {
            switch (req) {

                case 20:
                    args[0] = protocolDriver.bandStats();
                    break;

                default:
                    rc = FPError.PARAM_ERR;
                    break;
            }
        }

        return rc;
    }

    @Override
    public FPError write(AbRequest pdu, AbResponse[] outPdu, int bandRspTimeoutSecs)
    {
        // Any modem error other than NOERR becomes WRITE_FAIL; the specific code is only logged.
        ABError rc = protocolDriver.writePdu(pdu, outPdu, bandRspTimeoutSecs);
        log.info("ab write result " + rc.toString());
        return (rc == ABError.NOERR) ? FPError.NOERR : FPError.WRITE_FAIL;
    }


    @Override
    public FPError write(ByteBuffer inBuffer, byte[] outBytes, OutParam<Integer> len, int bandRspTimeoutSecs)
    {
        return FPError.NOERR;
    }


    @Override
    public ChannelType type() {
        return ChannelType.Modem;
    }

    /**
     * Package-private; start reads the value, so it takes effect at the next open.
     */
    void setShowVolumeWarning(boolean showVolumeWarning) {
        this.showVolumeWarning = showVolumeWarning;
    }
}
