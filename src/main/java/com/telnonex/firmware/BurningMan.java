/*
 * Reprograms a device with a firmware package parsed from MXU bytes, choosing the method from the
 * generator's DFU flavor and the protocol the device currently speaks. initialize checks the
 * generator and loads the package, and reprogramDevice then dispatches. MSP_2010 either sends the
 * enter-BSL command or runs a BSL update through ABDFUServices. SYNC_PROTO_DOWNLOAD_AND_ACTIVATE
 * over FP_SYNC downloads through sendFirmwareForFlip and then calls activateFirmware.
 * DIRECT_BURN_2014 runs one metafile phase per call. The package, generator, sentVersion and
 * nextExpectedAppearance persist between calls, and the copying constructor carries them over when
 * services and channel are replaced.
 */
package com.telnonex.firmware;

import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.GenDfuFlavor;
import com.telnonex.activitystorage.Generator;
import com.telnonex.firmware.dfu_enums.NextExpectedAppearance;
import com.telnonex.firmware.metafile.Command;
import com.telnonex.firmware.metafile.MetaFile;
import com.telnonex.firmware.metafile.MetaPhase;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ABException;
import com.telnonex.synchromesh.ABServices;
import com.telnonex.synchromesh.BandRegisterKeys;
import com.telnonex.synchromesh.ProgressReporter;

import java.util.Arrays;

/**
 * BurningMan reprograms the device with the new firmware package.
 * The way it programs depends on the generator's DFU flavor and the
 * protocol the device is currently speaking.
 */
public class BurningMan {
	private static final Logger log = Logger.getLogger(BurningMan.class);

	/**
	 * Cleared once a download is validated or found already on the device, so sentVersion must
	 * capture its version first.
	 */
	private ABFirmwarePackage firmwarePackage = new ABFirmwarePackage();
	private ABFirmwareHelper helper = new ABFirmwareHelper();
	
	private ActivityStoreInternal asi;
	private ABServices services;
	private ABDFUServices dfuServices;
    /**
     * What the device should look like when it next reappears; set to APP_NEW after a direct
     * download and activation, or by DISCONNECT commands in a metafile phase.
     */
    private NextExpectedAppearance nextExpectedAppearance;
    private Generator gen;
    /**
     * Version saved just before the package is cleared, consumed and reset by activateFirmware.
     */
    private String sentVersion;
	
	/**
	 * Starts with no generator and APP_OLD; initialize must succeed before reprogramDevice, which
	 * otherwise fails its assertions.
	 */
	public BurningMan (ActivityStoreInternal asi, ABServices services, ABChannel channel) {
	    this.asi = asi;
        this.services = services;
        this.dfuServices = new ABDFUServices(channel);
        this.nextExpectedAppearance = NextExpectedAppearance.APP_OLD;
	}
	
	/**
	 * Takes over src's package object (shared, not copied), generator, saved version and expected
	 * appearance, but talks through the new services and a fresh ABDFUServices on the new channel;
	 * helper is a new instance.
	 */
	public BurningMan(ABServices updatedServices, ABChannel channel, BurningMan src) {
	    this.asi = src.asi;
	    this.gen = src.gen;
	    this.services = updatedServices;
	    this.dfuServices = new ABDFUServices(channel);
	    this.nextExpectedAppearance = src.nextExpectedAppearance;
	    this.firmwarePackage = src.firmwarePackage;
	    this.sentVersion = src.sentVersion;
	}
	
	/**
	 * Initialize the firmware package from the bytes of an MXU file
	 * @param gen generator the package is meant for
	 * @param mxu raw MXU file contents
	 * @return NOERR on success
	 */
	public ABError initialize(Generator gen, byte [] mxu) {
		ABError rc;
		if (gen == null) {
		    rc = ABError.PARAM_ERR;
		}
		else if (gen.ok() == false) {
		    rc = ABError.DB_ERROR;
		}
		else {
		    // Runs only after the generator checks, so a null or bad generator leaves earlier
		    // state untouched, while every MXU failure below leaves this object empty.
		    clear();
		    if (mxu == null || mxu.length == 0) {
		        rc = ABError.NO_DATA;
		    }
		    else {
		        // A parse error clears the package again, so empty() reports true afterwards; the
		        // generator is stored only when parsing succeeds and yields content.
		        rc = helper.mxuRamToPackage(mxu, this.firmwarePackage);
		        if (rc != ABError.NOERR) {
		            this.firmwarePackage.clear();
		        }
		        else {
		            if (this.firmwarePackage.empty()) {
		                rc = ABError.NO_DATA;
		            }
		            else {
		                this.gen = gen;
		            }
		        }
		    }
		}
		return rc;
	}
	
	/**
	 * Returns the object to its just-constructed state and always reports NOERR.
	 */
	public ABError clear() {
	    ABError rc = ABError.NOERR;
	    firmwarePackage.clear();
	    gen = null;
	    sentVersion = null;
	    nextExpectedAppearance = NextExpectedAppearance.APP_OLD;
	    return rc;
	}
	
	/**
	 * @return true if empty
     */
	public boolean empty() {
	    return firmwarePackage.empty();
	}

    /**
     * @return true if not empty
     */
    public boolean notEmpty() {
        return !empty();
    }
	
	/**
	 * Reflash the device
	 * @param dialect protocol to reflash with
	 * @param progressCallback reports progress
	 */
	public void reprogramDevice(
	            RemoteProtocol dialect, 
	            ProgressReporter.ProgressFunction progressCallback) 
	            throws ABException {
	    // Preconditions are enforced with AssertionError rather than ABException, so calling this
	    // before a successful initialize is treated as a programming error.
	    if (empty()) {
	        throw new AssertionError("BurningMan is empty when trying to reprogram");
	    }
	    if (this.gen == null || this.gen.ok() == false) {
	        throw new AssertionError("Bad Generator when trying to reprogram");
	    }
	    GenDfuFlavor flavor = this.gen.dfuFlavor();
	    if (flavor == GenDfuFlavor.MSP_2010) {
	        
	        // This branch only makes the device reboot into BSL and sends no image; LOST_COMM or
	        // NOCOMM are accepted because the link drops while the device restarts.
	        if (dialect == RemoteProtocol.FP_SYNC) {
    	        // Command the device to reboot itself in BSL mode
    	        // via control register 5
    	        throwIfNotDisconErr(services.setControlRegister(BandRegisterKeys.FP_REGISTER_ENTER_BSL, BandRegisterKeys.FP_REGISTER_ENTER_BSL_KEY));
	        }
	        else if (dialect == RemoteProtocol.TI_BSL) {
	            // The DFU link is closed only on failure; after a successful update it stays open.
	            throwIfErr(dfuServices.open());
	            try {
        	        OutParam<Integer> pkgVer = new OutParam<>();
        	        throwIfErr(dfuServices.getPackageHwVer(pkgVer));
        	        // The package's hardware version must equal the generator's platform id; the
        	        // Integer is unboxed for this comparison.
        	        if (pkgVer.get() != gen.hwPlatformId()) {
        	            throw new ABException(ABError.HW_VER_DIFFER);
        	        }
        	        throwIfErr(dfuServices.setUpdatePackage(firmwarePackage));
        	        throwIfErr(dfuServices.deviceFirmwareUpdateFromFpPkg1());
	            }
	            catch (ABException abe) {
	                dfuServices.close();
	                throw abe;
	            }
	        }
	        else if (dialect == RemoteProtocol.FP_RAM_BSL) {
	            // Unlike TI_BSL, this path opens nothing and closes nothing; it checks the
	            // device's reported version against both the generator and the package.
	            try {
        	        OutParam<Integer> hwVer = new OutParam<>();
        	        throwIfErr(dfuServices.fp_getHwVersion(hwVer));

        	        OutParam<Integer> pkgVer = new OutParam<>();
        	        throwIfErr(dfuServices.getPackageHwVer(pkgVer));

        	        if (hwVer.get() != gen.hwPlatformId()) {
        	            throw new AssertionError("This is a bad Generator and device is out of sync");
        	        }
        	        if (hwVer.get() != gen.hwPlatformId()) {
        	            throw new ABException(ABError.DB_ERROR);
        	        }
        	        // intValue is used on both sides because comparing two Integer objects with !=
        	        // would compare references.
        	        if (hwVer.get().intValue() != pkgVer.get().intValue()) {
        	            throw new ABException(ABError.HW_VER_DIFFER);
        	        }
        	        // Progress is scaled by the application image size, whatever the update sends.
        	        ProgressReporter reporter = new ProgressReporter(
        	                firmwarePackage.getApplication().imageSize(), 
        	                progressCallback);
        	        reporter.reportStart();
        	        throwIfErr(dfuServices.deviceFirmwareUpdateFromFpPkg2(reporter));
                    reporter.reportComplete();
	            }
	            catch (ABException abe) {
	                throw abe;
	            }
	        }
	        else {
	            throw new ABException(ABError.USAGE_ERROR);
	        }
	    }
	    // Direct burn
	    else if (flavor == GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE 
	        && dialect == RemoteProtocol.FP_SYNC) {

            // One hour lets the whole image go in a single call; an unfinished download here is
            // turned into COMM_FAILED instead of being resumed.
            final int activTimeoutSecs = 60 * 60; // 1 hour
            boolean activate = sendFirmwareForFlip(progressCallback, activTimeoutSecs, 
                    new ABServices.HowTo(new int[]{5}));
            if (activate == false) {
                throw new ABException(ABError.COMM_FAILED);
            }

            // Records the new version in the generator before the expected appearance changes to
            // APP_NEW.
            activateFirmware();

            this.nextExpectedAppearance = NextExpectedAppearance.APP_NEW;
	    }
	    else if (flavor == GenDfuFlavor.DIRECT_BURN_2014) {
	        MetaFile mf = firmwarePackage.getMetaFile();
	        throwIf(mf.ok() == false, ABError.DFU_FP_PACKAGE_INCOMPLETE);
	        // A pristine metafile has not started yet, so its first phase is picked from the
	        // dialect: the application phase when the device speaks FP_SYNC, the BSL phase when it
	        // speaks FP_NEW_DFU.
	        if (mf.pristine()) {
	            if (dialect == RemoteProtocol.FP_SYNC) {
	                mf.setFirstPhaseApp();
	            }
	            else if (dialect == RemoteProtocol.FP_NEW_DFU ) {
	                mf.setFirstPhaseBsl();
	            }
	            else {
	                log.error("Cannot init metafile");
	                throw new ABException(ABError.USAGE_ERROR);
	            }
	        }
	        if (dialect == RemoteProtocol.FP_NEW_DFU) {
	            progressCallback.reportProgress(0);
	        }
	        MetaPhase phase = mf.currentPhase();
	        // One phase runs per call; nextPhase is reached only if the phase returns without
	        // throwing, so a failed phase is run again on the next call.
	        executeNdpPhase(phase, dialect, progressCallback);
	        mf.nextPhase();
	    }
	    else {
	        throw new ABException(ABError.USAGE_ERROR);
	    }
	}
	
	/**
     * Sends the firmware to the device, requiring one activation afterwards. 
     * Follow this with activateFirmware().
     * 
     * Assumes: (these are checked for, and an exception is thrown if not successful)
     *  -- The device supports storeAndBurn functionality for FW upgrade
     *  -- The device hardware version matches the firmware
     * 
     * @param progressCallback reports progress
     * @param timeSlice time slice allowed for sending the firmware.
     *      If the time slice expires it returns false indicating that everything
     *      so far has been successful, but more time is needed to finish. The next
     *      call should resume where it left off.
     * @param ht how to talk to the device
     * @return true if download was completed.
     */
    public boolean sendFirmwareForFlip(
                ProgressReporter.ProgressFunction progressCallback,
                int timeSlice,
                ABServices.HowTo ht) 
                throws ABException {
        // Resumable download: the device's store is inspected first, and only the missing or
        // replaced part is sent.
        log.info("sendFirmwareForFlip() enter");
        boolean retDownloadComplete = false;
        ABFirmware fw = firmwarePackage.getApplication();
       
        // verify that storeAndBurn is supported
        if (!services.deviceProtoSupport().storeAndBurnOverTheAirDFU()) {
            // The device must report storeAndBurn support, and its hardware version must equal the
            // package's HW_VER key.
            throw new ABException(ABError.UNSUPPORTED_DEVICE);
        }
       
       // verify hardware version
        if (fw.getNumericValueForKey("HW_VER") != services.hardwareVersion()) {
            throw new ABException(ABError.HW_VER_DIFFER);
        }
       
        //-------------------------------
        // BEGIN THE PROCESS
        //-------------------------------
        throwIfErr(services.fpBootStoreSet(0, ht));
        throwIfErr(services.fpBootStoreOpen(ht));
       
        //-------------------------------
        // Determine what to send; what has already been sent.
        //-------------------------------
        int sendOfs = 0, sendLen = 0, size = 0, crc = 0;
        boolean reset = false;
        {
            OutParam<Integer> sizeOutParam = new OutParam<Integer>();
            OutParam<Integer> crcOutParam = new OutParam<Integer>();
            // Size is the number of stored bytes, and crc is compared below with the image's CRC
            // over that many leading bytes.
            throwIfErr(services.fpBootStoreTell(sizeOutParam, null, crcOutParam, ht));
            size = sizeOutParam.get().intValue();
            crc = crcOutParam.get().intValue();
           
           log.info("sendFirmware got past initial junk");
           
           if (size == 0) {
                log.info("Device has no image on it.  Will send new image.");
                sendOfs = 0;
                sendLen = fw.flattenSize();
            }
            else if (size > fw.flattenSize()) {
                // force a replacement because this oversized image
                // is something else
                log.info("Device has some other (bigger) firmware image on it. Erasing.");
                // A stored image larger than this image cannot be a partial copy of it.
                sendOfs = 0;
                sendLen = fw.flattenSize();
                reset = true;
            }
            else if (size < ABFirmware.MD5_DIGEST_SIZE) {
                // force a replacement because this undersized image
                // is certainly corrupt
                log.info("Device has " + size + " bytes, too litle for MD5 digest. Erasing.");
                // Fewer stored bytes than an MD5 digest cannot be checked against the image, so it
                // is replaced.
                sendOfs = 0;
                sendLen = fw.flattenSize();
                reset = true;
            }
            else {
               byte[] deviceMD5 = new byte[ABFirmware.MD5_DIGEST_SIZE];
               // The stored digest bytes must equal the image's flattenMD5 for the stored data to
               // count as part of this image.
               throwIfErr(services.fpBootStoreRead(ABFirmware.MD5_DIGEST_SIZE, deviceMD5, ht));
               
               byte[] fwMD5 = fw.flattenMD5();
               
               // The format prints 16 bytes, the length of an MD5 digest.
               log.info("Host   MD5: 0x%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                       fwMD5[0], fwMD5[1], fwMD5[2], fwMD5[3], fwMD5[4], fwMD5[5], fwMD5[6], fwMD5[7],
                       fwMD5[8], fwMD5[9], fwMD5[10], fwMD5[11], fwMD5[12], fwMD5[13], fwMD5[14], fwMD5[15]);
               log.info("Device MD5: 0x%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                       deviceMD5[0], deviceMD5[1], deviceMD5[2], deviceMD5[3], deviceMD5[4], deviceMD5[5], deviceMD5[6], deviceMD5[7],
                       deviceMD5[8], deviceMD5[9], deviceMD5[10], deviceMD5[11], deviceMD5[12], deviceMD5[13], deviceMD5[14], deviceMD5[15]);
               
               boolean md5Match = Arrays.equals(deviceMD5, fwMD5);
               log.info("MD5 match? " + md5Match);
        
               // At full length, both digest and full CRC must match to skip sending; the version
               // is saved, the package cleared and the store closed, and true is returned so
               // activation can follow.
               if (size == fw.flattenSize()) {
                   if (md5Match && fw.flattenCrc(0, fw.flattenSize()) == crc) {
                       log.info("Device already has this image on it. Doing nothing.");
                       sendOfs = 0;
                       sendLen = 0;
                       retDownloadComplete = true;
                       sentVersion = firmwarePackage.firmwareVersion();
                       firmwarePackage.clear();
                       throwIfErr(services.fpBootStoreClose(ht));
                   }
                   else {
                       // force replacement because this image is likely corrupt
                       log.info("Device has image of right length, but mismatch. Erasing.");
                       sendOfs = 0;
                       sendLen = fw.flattenSize();
                       reset = true;
                   }
               }
               else if (md5Match && fw.flattenCrc(0, size) == crc) {
                   log.info("Device has correctly received " + size + " bytes of this image already. Continuing.");
                   sendOfs = size;
                   sendLen = fw.flattenSize() - size;
               }
               else {
                   log.info("Device has "+size+" bytes already but " 
                       + (md5Match ? "they are corrupt (CRC mismatch)." :  "they are not from this image."));
                   sendOfs = 0;
                   sendLen = fw.flattenSize();
                   reset = true;
               }
            }
        }

       if (reset) {
           log.info("Erase existing firmware image");
           throwIfErr(services.fpBootStoreReset(ht));
       }
       
       if (sendLen != 0) {
           log.info("Sending image from offset " + sendOfs + " for " + sendLen + " bytes.");

           OutParam<Boolean> allSent = new OutParam<Boolean>();
           // The send may stop when timeSlice expires with allSent false; a later call recomputes
           // the offset from the device's store, so it continues where this one stopped.
           throwIfErr(services.fpBootSendFirmware(
                   fw,
                   sendOfs, 
                   sendLen, 
                   progressCallback,
                   timeSlice,
                   allSent,
                   ht));
           
           if (allSent.get().booleanValue()) {
               log.info("Send complete. Validate.");
               // Validate
               {
                   OutParam<Integer> sizeOutParam = new OutParam<Integer>();
                   OutParam<Integer> crcOutParam = new OutParam<Integer>();
                   // Validation asks the device again and needs both the full size and the CRC
                   // over the whole image, otherwise FPBOOT_VALIDATE_FAIL is thrown.
                   throwIfErr(services.fpBootStoreTell(sizeOutParam, null, crcOutParam, ht));
                   size = sizeOutParam.get().intValue();
                   crc = crcOutParam.get().intValue();     
               }
               if (size != fw.flattenSize() || fw.flattenCrc(0, fw.flattenSize()) != crc) {
                   // validation failed
                   throw new ABException(ABError.FPBOOT_VALIDATE_FAIL);
               }
               log.info("Image validated OK");
               // The version is kept before this clear for activateFirmware to record.
               sentVersion = firmwarePackage.firmwareVersion();
               firmwarePackage.clear();
               retDownloadComplete = true;
           } 
           else {
               log.info("Time slice expired.  sendFirmware() exit.");
           }
           // Closes the store whether or not the time slice ran out.
           throwIfErr(services.fpBootStoreClose(ht));
        }

       log.info("sendFirmware end");
       return retDownloadComplete;
    }
	
	/**
     * Command device to activate firmware that has installed successfully
     * @throws ABException on any error other than LOST_COMM or NOCOMM,
     *  which are expected when the device reboots.
     */
    public void activateFirmware() throws ABException {
        log.info("activateFirmware()");
        // The device may drop the link as it switches images, so LOST_COMM and NOCOMM count as
        // success.
        throwIfNotDisconErr(services.fpBootActivateNewFirmware(new ABServices.HowTo()));
        if (this.gen != null) {
            // Uses sentVersion when a download cleared the package, else the still-loaded
            // package's version; it is then reset so a later activation cannot reuse it.
            gen.setFirmwareVersion(sentVersion != null ? sentVersion : firmwarePackage.firmwareVersion());
        }
        sentVersion = null;
    }
    
    public NextExpectedAppearance nextExpectedAppearance() {
        return nextExpectedAppearance;
    }

	/**
	 * Protocol the device is speaking when reprogramDevice is called; which values are accepted
	 * depends on the generator's DFU flavor.
	 */
	public static enum RemoteProtocol {
	    FP_SYNC,
	    TI_BSL,
	    FP_RAM_BSL,
	    FP_NEW_DFU
	}
	
	/**
	 * Handshakes first, filling helloInfo over FP_SYNC or ndpHelloInfo over FP_NEW_DFU; only one
	 * is filled, and the commands read whichever reports ok.
	 */
	private void executeNdpPhase(MetaPhase phase, RemoteProtocol dialect, ProgressReporter.ProgressFunction progressCallBack) throws ABException {
	    ABServices.HelloInfo helloInfo = new ABServices.HelloInfo();
	    NewDFUHelloWrapper ndpHelloInfo = new NewDFUHelloWrapper();
	    if (dialect == RemoteProtocol.FP_SYNC) {
	        throwIfErr(services.hello(helloInfo, true, new ABServices.HowTo[0]));
	    }
	    else if (dialect == RemoteProtocol.FP_NEW_DFU) {
	        throwIfErr(dfuServices.NDP_Hello(ndpHelloInfo));
	        throwIf(ndpHelloInfo.ok() == false, ABError.BAD_CONTENT);
	    }
	    else {
	        throw new ABException(ABError.UNSUPPORTED_OPERATION);
	    }
	    // Commands run in metafile order until one reports not ok.
	    for (Command cmd = phase.firstCommand() ; cmd.ok()  ; cmd = phase.nextCommand()) {
	        log.info("Execute phase command: " + cmd);
	        switch(cmd.what()) {
	        case VERIFY:
	            int remoteVer;
	            if (helloInfo.ok()) {
	                remoteVer = helloInfo.bandHardwareVersion;
	            }
	            else {
	                remoteVer = ndpHelloInfo.hwPlatformId();
	            } 
	            ABFirmware appFw = firmwarePackage.getApplication();
	            if (appFw.empty()) {
	                log.error("Huh? No Application in MXU package! Doing nothing. Leaving in DFU mode");
	                // Returns without running the phase's remaining commands, leaving the device
	                // as it is.
	                return;
	            }
	            throwIf(appFw.hasKey("HW_VER") == false, ABError.DFU_FP_PACKAGE_INCOMPLETE);
	            int pkgVer = appFw.getNumericValueForKey("HW_VER");
	            throwIf(pkgVer != remoteVer, ABError.HW_VER_DIFFER);
	            log.info("mxu == device at hardware platform " + pkgVer);
	            break;
	        case ERASE:
	            // Only arguments 0 (base address) and 2 (page count) are used.
	            int baseAddr = cmd.arg(0).toInt();
	            int pageCount = cmd.arg(2).toInt();
                log.info("Base=0x%X Pages=%d", baseAddr, pageCount);
	            throwIfErr(dfuServices.NDP_EraseFlash(baseAddr, pageCount));
	            break;
	        case BURN:
	            // Needs the NDP hello, so BURN only works in a phase entered over FP_NEW_DFU;
	            // chunks are sized by the device's receive buffer.
	            throwIf(ndpHelloInfo.ok() == false, ABError.USAGE_ERROR);
	            log.info(ndpHelloInfo.toString());
	            ABFirmware firmware = firmwarePackage.firmwareByContentItemName(cmd.arg(0).toString());
	            ProgressReporter reporter = new ProgressReporter(firmware.imageSize(), progressCallBack);
	            reporter.reportStart();
	            throwIfErr(dfuServices.sendChunks(
                        firmware.getChunks(), 
                        ABDFUServices.BslType.FP_NEW_DFU, 
                        ndpHelloInfo.remoteReceiveBufferSize(),
                        reporter));
	            reporter.reportComplete();
	            break;
	        case DISCONNECT:
	            String to = cmd.arg(0).toString();
	            // APP_NEW and APP_OLD drop the DFU link, BSL sends the register command through
	            // the application services, and an unknown target is only logged, leaving the
	            // expected appearance unchanged.
	            if (to.equals("APP_NEW")) {
	                nextExpectedAppearance = NextExpectedAppearance.APP_NEW;
	                dfuServices.disconnect();
	            }
	            else if (to.equals("APP_OLD")) {
                    nextExpectedAppearance = NextExpectedAppearance.APP_OLD;
                    dfuServices.disconnect();
	            }
	            else if (to.equals("BSL")) {
	                nextExpectedAppearance = NextExpectedAppearance.BSL;
	                log.info("------ COMMAND DEVICE TO ENTER BSL -------");
                    // Command the device to reboot itself in BSL mode
                    // via control register 5
                    throwIfNotDisconErr(services.setControlRegister(BandRegisterKeys.FP_REGISTER_ENTER_BSL, BandRegisterKeys.FP_REGISTER_ENTER_BSL_KEY));
	            }
	            else {
	                log.error("Don't know how to disconnect to '%s'", to);
	            }
	            break;
	        case ACTIVATE:
	            // Relies on gen being set, which reprogramDevice asserts; the version comes from
	            // the package rather than sentVersion.
	            throwIfNotDisconErr(dfuServices.NDP_ActivateImage(gen.hwPlatformId()));
	            this.gen.setFirmwareVersion(firmwarePackage.firmwareVersion());
	            break;
	        default:
	            log.warn("Skipping unknown command " + cmd);
	            break;
	        }
	    }
	}
	
	// Validates that err is either NOERR, LOST_COMM, or NOCOMM.
    // Any other error results in an ABException being thrown.
    private void throwIfNotDisconErr(ABError err) throws ABException {
        if (err != ABError.NOERR && err != ABError.LOST_COMM && err != ABError.NOCOMM) {
            log.error("Throwing " + err);
            throw new ABException(err);
        }
    }
    
    // Validates that err is NOERR.
    // Any other error results in the error being thrown
    private void throwIfErr(ABError err) throws ABException {
        if (err != ABError.NOERR) {
            log.error("Throwing " + err);
            throw new ABException(err);
        }
    }
    
    /**
     * b is the failure condition: true throws err, false does nothing.
     */
    private void throwIf(boolean b, ABError err)  throws ABException {
        if (b) {
            log.error("Throwing " + err);
            throw new ABException(err);
        }
    }
}
