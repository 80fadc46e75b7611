/*
 * Drives a band's diagnostic mode over an ABServices connection and runs hardware checks and
 * production reads through it. A caller first calls diagnosticModeEnable(true), which opens the
 * services, on one path sends hello, and writes the test-mode control register; every check and
 * read returns CHAN_OPEN_FAIL until that has succeeded, and diagnosticModeEnable(false) undoes it.
 * Services come either from the channel ChannelSelector reports as active, in which case the
 * synchronizer's audio-modem flag is held while the mode is on, or from a SyncHelper, whose
 * connected() state is checked before each command. Most commands send a four-byte input to
 * monitorDirectCommand with an eight-byte output buffer and map any ABError to an ABResult.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ABServices;
import com.telnonex.synchromesh.BandRegisterKeys;
import com.telnonex.synchromesh.SyncHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * ABDiagnostics interface implementation
 *
 *
 */
public class ABDiagnosticsImpl implements ABIntDiagnostics {

    private static final Logger log = Logger.getLogger(ABDiagnosticsImpl.class);

    /**
     * These are the timeout entries for the HowTo passed with control-register writes; the BLE
     * value is used by the SyncHelper constructor and the other by the channel constructor.
     */
    private static final int TIMEOUT_NORMAL_BLE = 5;
    private static final int TIMEOUT_NORMAL     = 1;

    /**
     * This field is static, so it is shared by all instances and replaced by whichever constructor
     * last set up services; the control-register writes in both enable and disable read it.
     */
    private static ABServices.HowTo gHtNormal;

    private static final ABServices.HowTo HT_NORMAL = new ABServices.HowTo(new int[] {TIMEOUT_NORMAL_BLE});

    /**
     * Stays null when the first constructor skips setup, and then diagnosticModeEnable(true)
     * returns CHAN_OPEN_FAIL.
     */
    private ABServices     services;
    /**
     * True from a successful enable until the next disable; every command checks it first.
     */
    private boolean        isOn;
    /**
     * Set only by the SyncHelper constructor; when it is null, the connected() check before each
     * command is skipped.
     */
    private SyncHelper     syncHelper;
    /**
     * Assigned only by the first constructor; when it is non-null, enabling also holds its
     * audio-modem flag and sends hello.
     */
    private ABSynchronizerImpl  synchronizer;

    /**
     * With a null synchronizer, or while the audio modem is in use, services stays null and
     * diagnostic mode cannot be enabled.
     */
    public ABDiagnosticsImpl (ABSynchronizerImpl synchronizer)
    {
        this.synchronizer = synchronizer;

        if (synchronizer != null && !synchronizer.isAudioModemInUse())
        {
            syncHelper = null;


            // Whatever channel ChannelSelector reports as active is wrapped with the other-mobile
            // platform type.
            ABChannel channel = ChannelSelector.getChannelSelector().getActiveChannel();
            services = new ABServices(channel, ABServices.PlatformType.ON_OTHER_MOBILE);

            if (services == null) throw new AssertionError();

            gHtNormal = new ABServices.HowTo(new int[] {TIMEOUT_NORMAL});
        }
    }


    /**
     * Uses the helper's diagnostic services and leaves synchronizer null, so enabling neither
     * touches the audio-modem flag nor sends hello. A null helper or null services throws
     * AssertionError instead of leaving a half-built object.
     */
    public ABDiagnosticsImpl(SyncHelper helper)
    {
        if (helper == null)
            throw new AssertionError();

        syncHelper = helper;
        services = syncHelper.svcsForDiagnostics();

        if (services == null)
            throw new AssertionError("Could not get services for diagnostics");

        gHtNormal = new ABServices.HowTo(new int[] {TIMEOUT_NORMAL_BLE});
    }

    /**
     * Enabling while already on, or disabling while already off, returns OK with no I/O.
     */
    @Override
    public ABDefs.ABResult diagnosticModeEnable (boolean isEnable)
    {
        if (isEnable && !isOn)
        {
            if (services == null)
                return ABDefs.ABResult.CHAN_OPEN_FAIL;

            // mark the audio modem as in use while diagnostic mode is on
            if (synchronizer != null) synchronizer.setAudioModemInUse(true);

            // Each failure after the flag is set clears it again, and each failure after open also
            // closes the services, so a failed enable holds nothing.
            ABError err = services.open();
            if (err != ABError.NOERR)
            {
                if (synchronizer != null) synchronizer.setAudioModemInUse(false);
                log.error("diagnosticModeEnable failed (1) with error " + err);
                return ABDefs.ABResult.getResultForError(err);
            }

            // Hello is sent only on the synchronizer path, and its HelloInfo result is not kept.
            if (synchronizer != null) {
                ABServices.HelloInfo helloInfo = new ABServices.HelloInfo();
                err = services.hello(helloInfo, false);
                if (err != ABError.NOERR) {
                    services.close();
                    synchronizer.setAudioModemInUse(false);
                    log.error("diagnosticModeEnable failed (2) with error " + err);
                    return ABDefs.ABResult.getResultForError(err);
                }
            }

            // control register 17 switches the band's diagnostic mode
            err = services.setControlRegister(BandRegisterKeys.FP_REGISTER_TEST_MODE_CONTROL,1, null, gHtNormal);

            if (err != ABError.NOERR)
            {
                services.close();
                if (synchronizer != null) synchronizer.setAudioModemInUse(false);
                log.error("diagnosticModeEnable failed (3) with error " + err);
                return ABDefs.ABResult.getResultForError(err);
            }

            // Set only after every step has succeeded, so a failed enable can be retried.
            isOn = true;
        }
        else if (!isEnable && isOn)
        {

            // Writes 0 to the same register to leave the mode; the disable path returns OK
            // whatever this write returns.
            services.setControlRegister(BandRegisterKeys.FP_REGISTER_TEST_MODE_CONTROL,0, null, gHtNormal);
            services.close();
            if (synchronizer != null) synchronizer.setAudioModemInUse(false);
            isOn = false;
        }

        return ABDefs.ABResult.OK;
    }


    @Override
    public ABDefs.ABResult setLED(int number, int intensityPercent)
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;

        // LED number 0..5 or 255, intensity = 0..100%
        if (intensityPercent > 100 || ( number > 5 && number != 255 ))
            return ABDefs.ABResult.PARAM_ERR;

        // The connected check applies only on the SyncHelper path; on the channel path the command
        // is sent without it.
        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;

        ABError err;

        final int cmdId = 0x01;
        // Number 7 or intensity 150 gives PARAM_ERR, while number 255 at 40 sends bytes {-1, 40,
        // 0, 0}, since 255 cast to a byte is -1.
        final byte[] inputData = new byte[] {(byte)number, (byte)intensityPercent, 0, 0};
        byte[] outputData = new byte[8];
        // The output length travels as a one-element byte array holding 8, the size of the output
        // buffer.
        byte[] outputDataLen = new byte[] { (byte)outputData.length };

        err = services.monitorDirectCommand(cmdId, inputData, outputData, outputDataLen);
        if (err != ABError.NOERR)
        {
            log.error("setLED failed with error " + err);
            return ABDefs.ABResult.getResultForError(err);
        }

        return ABDefs.ABResult.OK;
    }


    /**
     * There is no parameter check beyond the enable state and connection, since the boolean maps
     * only onto 0 or 1.
     */
    @Override
    public ABDefs.ABResult setVibrate(boolean enable)
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;


        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;

        ABError err;

        final int cmdId = 0x02;
        final byte[] inputData = new byte[] {(byte)(enable? 1 : 0), 0, 0, 0};
        byte[] outputData = new byte[8];
        byte[] outputDataLen = new byte[] { (byte)outputData.length };


        err = services.monitorDirectCommand(cmdId, inputData, outputData, outputDataLen);
        if (err != ABError.NOERR)
        {
            log.error("setVibrate failed with error " + err);
            return ABDefs.ABResult.getResultForError(err);
        }

        return ABDefs.ABResult.OK;
    }



    /**
     * The caller's ButtonState is filled only on success; every earlier return leaves it
     * untouched.
     */
    @Override
    public ABDefs.ABResult readButtonStateTo(ABDiagnostics.ButtonState outState)
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;

        if (outState == null)
            return ABDefs.ABResult.PARAM_ERR;


        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;

        ABError err;

        final int cmdId = 0x05;
        final byte[] inputData = new byte[] {0, 0, 0, 0};
        byte[] outputData = new byte[8];
        byte[] outputDataLen = new byte[] { (byte)outputData.length };

        err = services.monitorDirectCommand(cmdId, inputData, outputData, outputDataLen);
        if (err != ABError.NOERR)
        {
            log.error("readButtonStateTo failed with error " + err);
            return ABDefs.ABResult.getResultForError(err);
        }

        // A nonzero byte 0 means closed; bytes 1 to 4 are read as a big-endian 32-bit value, so 00
        // 00 01 2C gives 300.
        outState.closed = (outputData[0] != 0);
        outState.lastPressedTime = DataUtils.bytesToInt32BE(outputData, 1);

        return ABDefs.ABResult.OK;

    }

    /**
     * Passes when the average magnitude of three accelerometer readings lies strictly between 550
     * and 1700; a failed read returns its error at once, and earlier readings are discarded.
     */
    @Override
    public ABDefs.ABResult testAccelerometer()
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;

        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;

        ABError err;

        final int             cmdId            = 0x03;
        final byte[]          inputData        = new byte[] {0, 0, 0, 0};
        byte[]                outputData       = new byte[8];
        byte[]                outputDataLen    = new byte[] { (byte)outputData.length };

        // run 3 times and then take the average
        final int numberTimes = 3;
        int i;
        double accAvg;
        double cumAcc = 0;
        double x;
        double y;
        double z;
        double v;

        for (i = 0; i < numberTimes; i++) {
            err = services.monitorDirectCommand(cmdId, inputData, outputData, outputDataLen);
            if (err != ABError.NOERR)
            {
                log.error("testAccelerometer failed with error " + err);
                return ABDefs.ABResult.getResultForError(err);
            }

            // Each axis is a signed big-endian 16-bit value at offsets 0, 2 and 4 of the output.
            x = DataUtils.bytesToInt16BE(outputData, 0);
            y = DataUtils.bytesToInt16BE(outputData, 2);
            z = DataUtils.bytesToInt16BE(outputData, 4);

            // The vector length is the same however the band is turned, so the check does not
            // depend on orientation.
            v = Math.sqrt((x*x+y*y+z*z));

            log.info("testAccelerometer got ("+x+", "+y+", "+z+") --> "+v);
            cumAcc += v;
        }

        accAvg = cumAcc / numberTimes;


        log.info("testAccelerometer average = "+accAvg);

        // Three readings of (0, 0, 1000) each have magnitude 1000 and average 1000, which passes;
        // an average of exactly 550 or 1700 gives TEST_FAILED.
        return (accAvg > 550 && accAvg < 1700) ? ABDefs.ABResult.OK : ABDefs.ABResult.TEST_FAILED;
    }

    /**
     * Only outCode[0] receives the decoded fault, and only when the register read succeeds; the
     * result is the read's error mapped either way.
     */
    @Override
    public ABDefs.ABResult readBandFaultCodeTo(ABDefs.ABBandFaultCode[] outCode)
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;

        if (outCode == null || outCode.length == 0)
            return ABDefs.ABResult.PARAM_ERR;

        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;

        int[] val = new int[1];
        ABError err = services.getControlRegister(BandRegisterKeys.FP_REGISTER_FATAL_ERROR_CODE, val );
        if (err == ABError.NOERR)
        {
            outCode[0] = ABDefs.ABBandFaultCode.fromValue(val[0]);
        }

        return ABDefs.ABResult.getResultForError(err);
    }

    @Override
    public ABDefs.ABResult setShippingModeAfterSecsDelay(int secs)
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;

        // The delay travels as one byte, so only 5 to 255 is accepted; 256 would wrap to 0 as a
        // byte and is rejected here.
        if (secs < 5 || secs > 255)
            return ABDefs.ABResult.PARAM_ERR;

        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;


        final int cmdId = 0x04;
        final byte[] inputData = new byte[] {(byte)0x01, (byte)secs, 0, 0};
        byte[] outputData = new byte[8];
        byte[] outputDataLen = new byte[] { (byte)outputData.length };

        ABError err = services.monitorDirectCommand(cmdId, inputData, outputData, outputDataLen);
        if (err != ABError.NOERR)
        {
            log.error("setShippingModeAfterSecsDelay: failed with error=%s", err.toString());
            return ABDefs.ABResult.getResultForError(err);
        }

        return ABDefs.ABResult.OK;
    }

    /**
     * Delegates to getFlashInfo, which fills outInfo; the result is that call's error mapped to an
     * ABResult.
     */
    @Override
    public ABDefs.ABResult flashInfo(ABServices.FlashInfo outInfo)
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;

        if (outInfo == null)
            return ABDefs.ABResult.PARAM_ERR;

        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;

        ABError err = services.getFlashInfo(outInfo);
        return ABDefs.ABResult.getResultForError(err);
    }

    /**
     * The band returns year, month and day in a three-element array; outDate is changed in place
     * through setTime, so the caller's own Date object carries the result.
     */
    @Override
    public ABDefs.ABResult readProductionDate(Date outDate)
    {
        if (!isOn)
            return ABDefs.ABResult.CHAN_OPEN_FAIL;

        if (outDate == null)
            return ABDefs.ABResult.PARAM_ERR;

        if (syncHelper != null && !syncHelper.connected())
            return ABDefs.ABResult.LOST_COMM;


        int[] readYMD = new int[3];
        ABError err = services.readProductionDate(readYMD);
        if (err == ABError.NOERR)
        {
            final int year = readYMD[0];
            final int month = readYMD[1];
            final int day = readYMD[2];

            // Calendar.getInstance uses the host's default time zone, so the resulting instant
            // depends on that setting.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            // Calendar months count from 0, so a band month of 3 becomes Calendar index 2.
            cal.set(Calendar.MONTH, month-1);
            cal.set(Calendar.DATE, day);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            outDate.setTime(cal.getTimeInMillis());
        }

        return ABDefs.ABResult.getResultForError(err);
    }

    /**
     * Writes the read value into outValue[0] only on success; the three methods below follow the
     * same pattern for a different production field.
     */
    @Override
    public ABDefs.ABResult readProductionHwRev(int[] outValue) {
        if (!isOn) {
            return ABDefs.ABResult.CHAN_OPEN_FAIL;
        }
        if (outValue == null || outValue.length == 0) {
            return ABDefs.ABResult.PARAM_ERR;
        }

        if (syncHelper != null && !syncHelper.connected()) {
            return ABDefs.ABResult.LOST_COMM;
        }

        OutParam<Integer> readValue = new OutParam<Integer>();
        ABError err = services.readProductionHwRev(readValue);

        if (err == ABError.NOERR) {
            outValue[0] = readValue.get().intValue();
        }

        return ABDefs.ABResult.getResultForError(err);
    }

    @Override
    public ABDefs.ABResult readProductionConfig(int[] outValue) {
        if (!isOn) {
            return ABDefs.ABResult.CHAN_OPEN_FAIL;
        }
        if (outValue == null || outValue.length == 0) {
            return ABDefs.ABResult.PARAM_ERR;
        }

        if (syncHelper != null && !syncHelper.connected()) {
            return ABDefs.ABResult.LOST_COMM;
        }

        OutParam<Integer> readValue = new OutParam<Integer>();
        // Guards run in the same order as in the hardware-revision read: enable state, then the
        // output array, then the connection.
        ABError err = services.readProductionConfig(readValue);

        if (err == ABError.NOERR) {
            outValue[0] = readValue.get().intValue();
        }

        return ABDefs.ABResult.getResultForError(err);
    }

    @Override
    public ABDefs.ABResult readProductionTestInfo(int[] outValue) {
        if (!isOn) {
            return ABDefs.ABResult.CHAN_OPEN_FAIL;
        }
        if (outValue == null || outValue.length == 0) {
            return ABDefs.ABResult.PARAM_ERR;
        }

        if (syncHelper != null && !syncHelper.connected()) {
            return ABDefs.ABResult.LOST_COMM;
        }

        OutParam<Integer> readValue = new OutParam<Integer>();
        ABError err = services.readProductionTestInfo(readValue);

        if (err == ABError.NOERR) {
            outValue[0] = readValue.get().intValue();
        }

        return ABDefs.ABResult.getResultForError(err);
    }

    @Override
    public ABDefs.ABResult readProductionOther(int[] outValue) {
        if (!isOn) {
            return ABDefs.ABResult.CHAN_OPEN_FAIL;
        }
        if (outValue == null || outValue.length == 0) {
            return ABDefs.ABResult.PARAM_ERR;
        }

        if (syncHelper != null && !syncHelper.connected()) {
            return ABDefs.ABResult.LOST_COMM;
        }

        OutParam<Integer> readValue = new OutParam<Integer>();
        // The OutParam is unboxed only when the read returned NOERR; on any error outValue keeps
        // its previous contents.
        ABError err = services.readProductionOther(readValue);

        if (err == ABError.NOERR) {
            outValue[0] = readValue.get().intValue();
        }

        return ABDefs.ABResult.getResultForError(err);
    }
}
