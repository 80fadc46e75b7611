/*
 * Drives device firmware updates over an ABChannel using three wire formats: a TI bootstrap-loader
 * framing, the RamDfu request/response messages, and the length-prefixed Dfu messages of the new
 * DFU protocol. A caller installs a complete package with setUpdatePackage, then runs
 * deviceFirmwareUpdateFromFpPkg1 and deviceFirmwareUpdateFromFpPkg2. The first step erases and
 * unlocks the device over the TI framing, loads the package's RAM BSL and jumps to it; the second
 * streams the application and boots it. Images travel as chunks: sendChunks walks the chunk list,
 * and send_chunk splits each chunk through send_array into blocks burned by burn_it, then checks
 * the chunk's CRC. Every exchange goes through write, and the 64-byte byIoBuffer and the public
 * nak fields are shared state overwritten by each call.
 */
package com.telnonex.firmware;

import com.telnonex.firmware.messages.DfuRequest;
import com.telnonex.firmware.messages.DfuRequestBootOp;
import com.telnonex.firmware.messages.DfuRequestEraseFlash;
import com.telnonex.firmware.messages.DfuRequestFlashUtility;
import com.telnonex.firmware.messages.DfuRequestWriteMem;
import com.telnonex.firmware.messages.DfuResponse;
import com.telnonex.firmware.messages.DfuResponseFlashUtility;
import com.telnonex.firmware.messages.DfuResponseHello;
import com.telnonex.firmware.messages.DfuResponseNak;
import com.telnonex.firmware.ram_dfu_messages.RamDfuRequest;
import com.telnonex.firmware.ram_dfu_messages.RamDfuRequestCrc;
import com.telnonex.firmware.ram_dfu_messages.RamDfuRequestSetMem;
import com.telnonex.firmware.ram_dfu_messages.RamDfuResponse;
import com.telnonex.firmware.ram_dfu_messages.RamDfuResponseHwVer;
import com.telnonex.firmware.ram_dfu_messages.RamDfuResponseNak;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;
import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ProgressReporter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The framing is not fixed per instance; the BslType passed to the chunk methods selects it on
 * every call.
 */
public class ABDFUServices {

    private static final Logger log = Logger.getLogger(ABDFUServices.class);

    private static final int TI_DFU_REPORT_ID = 0x3f;
    private static final int BCMD_RX_DATA_BLOCK_FAST = 0x1B;
    private static final int BCMD_RX_PASSWORD = 0x11;
    private static final int TI_MAX_DATA_BLOCK_SIZE = 48;
    private static final int BCMD_LOAD_PC = 0x17;
    private static final int PASSWORD_SIZE = 32;
    private static final int FP_MAX_DATA_BLOCK_SIZE = 57;
    /**
     * Scratch buffer shared by the TI and RamDfu requests; most replies are read back into it, so
     * its contents are only valid until the next exchange.
     */
    private byte[] byIoBuffer = new byte[64];
    private ABChannel channel;
    /**
     * Null until setUpdatePackage accepts a complete package; getPackageHwVer and both update
     * steps dereference it, so that call must come first.
     */
    private ABFirmwarePackage updatePkg;
    private ABFirmwareHelper firmwareHelper;
    private static final int BRSP_DATA_REPLY = 0x3A;
    private static final int BRSP_MESSAGE_REPLY = 0x3B;
    /**
     * Details of the last NAK, filled by check_fp_result or NDP_IsNak and zeroed at the start of
     * every burn_it; an exchange without a NAK does not clear them.
     */
    public int nakCode;
    public int nakParam32;
    public int nakParam16;

    /**
     * Selects the framing used by burn_it and send_chunk: TI_BSL for the TI bootstrap loader,
     * FP_BSL for RamDfu messages and FP_NEW_DFU for Dfu messages sent through NDP_exchange.
     */
    public enum BslType {
        TI_BSL,
        FP_BSL,
        FP_NEW_DFU,
    }

    public ABDFUServices(ABChannel channel) {
        this.channel = channel;
    }

    ABError open() {
        // Without a channel the call fails with CHAN_OPEN_FAIL; otherwise the channel's result
        // code is mapped back to an ABError.
        ABError err = ABError.CHAN_OPEN_FAIL;
        if (channel != null) {
            err = ABError.getErrorFromCode(channel.open().getCode());
        }
        return err;
    }

    ABError close() {
        // Reports GENERAL_ERR when no channel was supplied, unlike open, which reports
        // CHAN_OPEN_FAIL.
        ABError err = ABError.GENERAL_ERR;
        if (channel != null) {
            err = ABError.getErrorFromCode(channel.close().getCode());
        }
        return err;
    }

    ABError disconnect() {
        ABError err = ABError.GENERAL_ERR;
        if (channel != null) {
            // Issued as an ioctl with request 201 and argument 0; the channel's result code is
            // converted to ABError the same way as open and close.
            err = ABError.getErrorFromCode(channel.ioctl(201, 0).getCode());
        }
        return err;
    }

    ABError setUpdatePackage(ABFirmwarePackage firmwarePackage) {
        ABError e;
        // sanity check
        if ((firmwarePackage != null) && firmwarePackage.isComplete()) {
            // A null or incomplete package is rejected and leaves any earlier package installed.
            updatePkg = firmwarePackage;
            e = ABError.NOERR;
        } else {
            e = ABError.DFU_FP_PACKAGE_INCOMPLETE;
        }
        return e;
    }

    ABError getPackageHwVer(OutParam<Integer> out) {
        ABError rc;
        if (out == null) {
            rc = ABError.PARAM_ERR;
        } else if (!updatePkg.isComplete())
            rc = ABError.DFU_FP_PACKAGE_INCOMPLETE;
        else {
            // The value comes from the package's numeric HW_VER entry, not from the device.
            out.set(updatePkg.getNumericValueForKey("HW_VER"));
            rc = ABError.NOERR;
        }
        return rc;
    }

    //
    // Perform the first step of the update
    //
    ABError deviceFirmwareUpdateFromFpPkg1() {
        // The assertion throws instead of returning an error, so callers must install a complete
        // package first. The erase has to come before the unlock, and the BSL load and jump run
        // only while each previous step returned NOERR.
        if (!updatePkg.isComplete()) throw new AssertionError("Update package is not complete in deviceFirmwareUpdateFromFpPkg1()");

        // erase everything
        ABError rc = ti_eraseDevice();

        ABFirmware bsl;

        if (rc == ABError.NOERR) {
            // Sent only after the erase succeeded; the all-0xFF password is tried against the
            // freshly erased device.
            rc = ti_unlockDevice();
            if (rc == ABError.NOERR) {
                // load the RAM BSL
                bsl = updatePkg.getRamBsl();
                // RAM BSL chunks use TI framing with at most 48 data bytes per block and report no
                // progress.
                rc = sendChunks(bsl.getChunks(), BslType.TI_BSL, TI_MAX_DATA_BLOCK_SIZE, null);
                if (rc == ABError.NOERR)
                    rc = ti_setDevicePC(0x2504, false);     // no reply is read
            }
        }
        return rc;
    }

    /**
     * Second step of the update: sends the application and boots it.
     *
     * @param reporter progress reporter, may be null
     */
    ABError deviceFirmwareUpdateFromFpPkg2(ProgressReporter reporter
    ) {
        if (!updatePkg.isComplete()) throw new AssertionError("Update package is not complete in deviceFirmwareUpdateFromFpPkg2()");

        // Both dog_io calls return NOERR, so only sendChunks and fp_bootApp can fail this step.
        ABError rc = dog_io(4);
        if (rc == ABError.NOERR) {
            ABFirmware app = updatePkg.getApplication();
            // The application goes out as RamDfu set-memory blocks of up to 57 bytes, each chunk
            // followed by a device-side CRC check; reporter is told about every block.
            rc = sendChunks(app.getChunks(), BslType.FP_BSL, FP_MAX_DATA_BLOCK_SIZE, reporter);
            if (rc == ABError.NOERR) {
                rc = dog_io(5);
                // Boot is requested only when every chunk was written and verified.
                if (rc == ABError.NOERR) rc = fp_bootApp();
            }
        }

        return rc;
    }

    /**
     * Stops at the first chunk that fails and returns its error; an empty list returns NOERR
     * without touching the channel.
     */
    ABError sendChunks(ArrayList<FWChunk> arrayChunks, BslType type, int maxSize, ProgressReporter reporter) {
        ABError rc = ABError.NOERR;
        int numChunks = arrayChunks.size();
        for (int i = 0; rc == ABError.NOERR && i < numChunks; ++i) {
            rc = send_chunk(arrayChunks.get(i), type, maxSize, reporter);
        }
        return rc;
    }

    ABError ti_eraseDevice() {
        // The request carries a password that the device rejects: 32 bytes of 0xFF with the last
        // two set to 0. The frame is byte 0 = 33 (command plus password), byte 1 the password
        // command and bytes 2 to 33 the password, 34 bytes in all, matching len.
        byte[] badPassword = new byte[PASSWORD_SIZE];
        Arrays.fill(badPassword, (byte) 0xFF);
        badPassword[PASSWORD_SIZE - 2] = 0;
        badPassword[PASSWORD_SIZE - 1] = 0;
        OutParam<Integer> len = new OutParam<>();
        ABError rc;

        len.set(2 + PASSWORD_SIZE);

        byIoBuffer[0] = 1 + PASSWORD_SIZE;     // length: command byte + password
        byIoBuffer[1] = BCMD_RX_PASSWORD;

        System.arraycopy(badPassword, 0, byIoBuffer, 2, PASSWORD_SIZE);
        rc = write_ti_and_check_rsp(byIoBuffer, len);

        // Any other status, including a channel error, is passed back unchanged.
        if (rc == ABError.DFU_TI_PASSWORD_ERROR)            // this is what we expect
            rc = ABError.NOERR;

        return rc;
    }

    ABError ti_unlockDevice() {
        // Same 34-byte frame as ti_eraseDevice but with all 32 bytes 0xFF, and here any status
        // other than NOERR, including a password error, fails the call.
        byte[] goodPassword = new byte[PASSWORD_SIZE];
        Arrays.fill(goodPassword, (byte) 0xFF);

        OutParam<Integer> len = new OutParam<>();
        ABError rc;

        len.set(2 + PASSWORD_SIZE);
        byIoBuffer[0] = 1 + PASSWORD_SIZE;     // length: command byte + password
        byIoBuffer[1] = BCMD_RX_PASSWORD;
        System.arraycopy(goodPassword, 0, byIoBuffer, 2, PASSWORD_SIZE);

        rc = write_ti_and_check_rsp(byIoBuffer, len);

        return rc;
    }

    ABError ti_setDevicePC(int addr) {
        // Defaults to reading and checking the BSL's reply.
        return ti_setDevicePC(addr, true);
    }

    ABError ti_setDevicePC(int addr, boolean readRsp) {
        OutParam<Integer> len = new OutParam<>();
        {
            len.set(5);

            // The address goes out low byte first in three bytes; for 0x2504, bytes 2 to 4 are
            // 0x04, 0x25 and 0x00, and any bits above 24 are dropped.
            byIoBuffer[0] = 4;     // length: command byte + 24-bit address
            byIoBuffer[1] = BCMD_LOAD_PC;
            byIoBuffer[2] = (byte) (addr & 0xff);
            byIoBuffer[3] = (byte) ((addr >> 8) & 0xff);
            byIoBuffer[4] = (byte) ((addr >> 16) & 0xff);

            // With readRsp false the five bytes are only sent and no reply is read, which step one
            // relies on after jumping into the RAM BSL.
            ABError e = readRsp ? write_ti_and_check_rsp(byIoBuffer, len) : write(byIoBuffer, 5, null, null, 0);
            return e;
        }
    }

    ABError fp_bootApp() {
        ABError rc;
        OutParam<Integer> rxLen = new OutParam<>();


        if (channel != null) {
            // The ioctl with 100 and 1 precedes the request and its result is ignored;
            // fp_getHwVersion issues the same call.
            channel.ioctl(100, 1);
        }

        // A one-byte RamDfu request with code 2 is built in byIoBuffer; the reply overwrites the
        // same buffer, and check_fp_result decides success from its first byte.
        RamDfuRequest pdu = new RamDfuRequest(2);
        pdu.fillBytes(byIoBuffer, 0);

        rc = write(byIoBuffer, 1, byIoBuffer, rxLen, 1);
        if (rc == ABError.NOERR) rc = check_fp_result(byIoBuffer);
        return rc;
    }

    ABError fp_getHwVersion(OutParam<Integer> outVer) {
        ABError rc = ABError.NOERR;
        OutParam<Integer> rxLen = new OutParam<Integer>();

        if (outVer != null) {
            if (channel != null) {
                channel.ioctl(100, 1);
            }

            // Same one-byte exchange as fp_bootApp but with request code 1; on success the version
            // is parsed from the reply starting at offset 1.
            RamDfuRequest pdu = new RamDfuRequest(1);
            pdu.fillBytes(byIoBuffer, 0);
            rc = write(byIoBuffer, 1, byIoBuffer, rxLen, 1);
            if (rc == ABError.NOERR) rc = check_fp_result(byIoBuffer);

            // Any failure reports 0xFF as the version. A null outVer skips the exchange entirely
            // and returns NOERR.
            if (rc != ABError.NOERR)
                outVer.set(0xFF);
            else {
                RamDfuResponseHwVer rsp = (RamDfuResponseHwVer) RamDfuResponse.getResponse(byIoBuffer, 1);
                outVer.set(rsp.version);
            }
        }
        return rc;
    }


    ABError NDP_Hello(NewDFUHelloWrapper out) {
        ABError rc;
        if (out == null) rc = ABError.PARAM_ERR;
        else {
            // The hello request is built by DfuRequest.getRequest with code 1.
            DfuRequest helloReq = DfuRequest.getRequest(1);
            ABError e = ABError.NOERR;

            OutParam<byte[]> vecRx = new OutParam<>();
            rc = NDP_exchange(helloReq, vecRx);
            if (rc == ABError.NOERR) {
                DfuResponse x = DfuResponse.getResponse(vecRx.get());
                // out is filled only when the parsed reply is a DfuResponseHello.
                if (x instanceof DfuResponseHello) {
                    out.assignFrom((DfuResponseHello) x);
                }
            }
        }
        return rc;
    }

    /**
     * Erase flash pages
     */
    public ABError NDP_EraseFlash(int pageAlignedStartAddress, int pagesToErase) {
        // The address and page count go out unchanged in an erase-flash request; only the status
        // of the exchange is returned and the reply body is dropped.
        DfuRequestEraseFlash eraseFlashReq = new DfuRequestEraseFlash();
        eraseFlashReq.pageAlignedStartAddr = pageAlignedStartAddress;
        eraseFlashReq.pagesToErase = pagesToErase;

        OutParam<byte[]> vecRx = new OutParam<>();

        return NDP_exchange(eraseFlashReq, vecRx);
    }

    ABError NDP_Crc(int address, int count, OutParam<Integer> outCrc) {
        if (outCrc == null) throw new AssertionError("OutCrc is null in NDP_Crc");

        DfuRequestFlashUtility pdu = new DfuRequestFlashUtility();
        // Sends flash-utility op 4 with the address and count; outCrc receives the reply's crc16
        // field and is left unset when the reply parses as another type.
        pdu.op = 4;

        pdu.startAddress = address;
        pdu.count = count;

        OutParam<byte[]> vecRx = new OutParam<>();

        ABError rc = NDP_exchange(pdu, vecRx);
        if (rc == ABError.NOERR) {
            DfuResponse x = DfuResponse.getResponse(vecRx.get());
            if (x instanceof DfuResponseFlashUtility) {
                DfuResponseFlashUtility flashUtilityResponse = (DfuResponseFlashUtility) x;
                if (outCrc != null) {
                    outCrc.set(flashUtilityResponse.crc16);
                }
            }
        }

        return rc;
    }

    ABError NDP_ActivateImage(int hardwareId) {
        DfuRequestBootOp pdu = new DfuRequestBootOp();
        ABError rc;
        // Only hardware ids 16, 18, 21, 22, 30 and 31 send boot op 1; any other id is logged and
        // rejected with UNSUPPORTED_DEVICE without touching the channel.
        switch (hardwareId) {
            case 16:
            case 18:
            case 30:
            case 31:
            case 21:
            case 22:
                pdu.op = 1;
                OutParam<byte[]> vecRx = new OutParam<>();
                rc = NDP_exchange(pdu, vecRx);
                break;
            default:
                log.error("NDP_ActivateImage() unsupported h/w type: " + hardwareId);
                rc = ABError.UNSUPPORTED_DEVICE;
                break;
        }
        return rc;
    }


    public boolean NDP_IsNak(byte[] responseBytes) {
        boolean z = false;
        // A null response counts as a NAK. For a parsed DfuResponseNak the error code and both
        // parameters are copied into the public nak fields, so the check has a side effect.
        if (responseBytes == null) z = true;
        else {
            DfuResponse x = DfuResponse.getResponse(responseBytes);
            if (x != null && x instanceof DfuResponseNak) {
                z = true;
                DfuResponseNak nak = (DfuResponseNak) x;
                nakCode = nak.errorCode;
                nakParam32 = nak.param32;
                nakParam16 = nak.param16;
            }
        }
        return z;
    }

    private ABError NDP_exchange(DfuRequest tx, OutParam<byte[]> vecRsp) {

        ABError rc;
        OutParam<Integer> ioLen = new OutParam<>();
        byte[] rspBytes;
        // The reply is read in two parts: first exactly 4 bytes holding the body length, then that
        // many body bytes.
        ioLen.set(4);

        rspBytes = new byte[4];
        int txLength = tx.transmitLength();

        byte[] txData = tx.getByteStream();
        // The request and the 4-byte header read share one channel write call with timeout
        // argument 2; the body read uses 1.
        rc = write(txData, txLength, rspBytes, ioLen, 2);

        if (ABError.NOERR == rc) {
            // A header read shorter than 4 bytes ends the exchange with NO_DATA.
            if (ioLen.get() != rspBytes.length) {
                rc = ABError.NO_DATA;
            } else {
                int rxLen = DataUtils.bytesToInt32(rspBytes, 0);
                // Rejects a negative length, and any length to which 4 cannot be added without
                // overflowing int, by returning BAD_RSP at once.
                if (rxLen < 0 || rxLen > Integer.MAX_VALUE - 4) {
                    return ABError.BAD_RSP;
                }
                byte[] vecRx = new byte[rxLen + 4];
                // For a header of 10, vecRx is 14 bytes: the body is read into positions 0 to 9,
                // then shifted to 4 to 13, and the header is copied into 0 to 3, so the buffer
                // holds the whole reply.
                ioLen.set(rxLen);

                // read the rest of data into the big vector(!)
                rc = write(null, 0, vecRx, ioLen, 1);

                // shift the data behind the size field and re-add the size,
                // because it will be needed in the reply structure
                System.arraycopy(vecRx, 0, vecRx, 4, rxLen);
                // The shift and header copy run before the read status is checked; vecRsp is set
                // only on a full-length reply that is not a NAK.
                System.arraycopy(rspBytes, 0, vecRx, 0, 4);

                if (ABError.NOERR == rc) {
                    // A body shorter than the header announced gives NO_DATA.
                    if (ioLen.get() != rxLen) {
                        rc = ABError.NO_DATA;
                    } else {
                        // check for Nak
                        if (NDP_IsNak(vecRx)) {
                            // The NAK details stay in the nak fields for the caller, and vecRsp is
                            // not set.
                            rc = ABError.NAK;
                        } else {
                            vecRsp.set(vecRx);
                            rc = ABError.NOERR;
                        }
                    }
                }
            }
        }
        return rc;
    }

    // Currently a no-op that always succeeds
    private ABError dog_io(int pdu) {
        return ABError.NOERR;
    }

    private ABError check_fp_result(byte[] data) {
        ABError rc;
        // The first reply byte is the status: 129 is success, 255 introduces a NAK whose code,
        // 32-bit and 16-bit parameters are stored in the nak fields, and anything else is BAD_RSP.
        if ((data[0] & 0xFF) == 129) {
            rc = ABError.NOERR;
        } else if ((data[0] & 0xFF) != 255) rc = ABError.BAD_RSP;
        else {
            RamDfuResponseNak nak = (RamDfuResponseNak) RamDfuResponse.getResponse(data);

            nakCode = nak.code;
            nakParam32 = nak.param32;
            nakParam16 = nak.param16;

            // NAK codes 1 to 4 map to specific DFU_FP errors; other codes fall back to BAD_RSP,
            // with the raw code still kept in nakCode.
            switch (nak.code) {
                case 1:
                    rc = ABError.DFU_FP_BAD_RESET_VECTOR;
                    break;

                case 2:
                    rc = ABError.DFU_FP_CRC_FAIL;
                    break;

                case 3:
                    rc = ABError.DFU_FP_MEMCMP_FAIL;
                    break;
                case 4:
                    rc = ABError.DFU_FP_UNKOWN_COMMAND;
                    break;
                default:
                    rc = ABError.BAD_RSP;
            }
        }

        return rc;
    }


    /**
     * Burns one block of numBytes bytes, taken from data at offset, to burnAddress, framing it by
     * type; numBytes must already fit the block limits chosen by send_array.
     */
    ABError burn_it(int burnAddress, int numBytes, byte[] data, int offset, BslType type) {
        ABError rc;
        // Clears the NAK details so that a failure here reports only this block's NAK.
        nakCode = nakParam32 = nakParam16 = 0;

        if (channel != null) {
            channel.ioctl(100, 63);	// for burn_it operations
        }

        if (type == BslType.TI_BSL) {
            // Byte 0 of a TI frame counts the command byte, the 3-byte address and the data. For
            // 48 data bytes, lenCore is 52 and 53 bytes are sent: length, command, address, then
            // the data from offset 5.
            int lenCore = numBytes + 4;

            byIoBuffer[0] = (byte) (lenCore);
            byIoBuffer[1] = BCMD_RX_DATA_BLOCK_FAST;
            DataUtils.int24ToBytes(byIoBuffer, 2, burnAddress);

            System.arraycopy(data, offset, byIoBuffer, 5, numBytes);

            rc = write(byIoBuffer, lenCore + 1, null, null, 0);
        } else if (type == BslType.FP_BSL) {
            // The reply goes to its own 64-byte buffer rather than byIoBuffer, and check_fp_result
            // judges its first byte.
            byte[] rxBuffer = new byte[64];
            OutParam<Integer> rxLen = new OutParam<Integer>();

            RamDfuRequestSetMem pdu = new RamDfuRequestSetMem();
            pdu.address = burnAddress;
            pdu.dataLen = numBytes;
            pdu.data = new byte[numBytes];
            System.arraycopy(data, offset, pdu.data, 0, numBytes);

            pdu.fillBytes(byIoBuffer, 0);
            rc = write(byIoBuffer, pdu.transmitLength(), rxBuffer, rxLen, 2);
            if (rc == ABError.NOERR) rc = check_fp_result(rxBuffer);
        } else if (type == BslType.FP_NEW_DFU) {
            byte[] newDfuTxPdu = new byte[numBytes + 16];
            DfuRequestWriteMem pdu = new DfuRequestWriteMem();
            // The header length is numBytes plus 12, for example 44 for a 32-byte block. The
            // request goes through NDP_exchange, so a device NAK returns NAK and fills the nak
            // fields.
            pdu.header.len = numBytes + 12;

            pdu.address = burnAddress;
            pdu.count = numBytes;
            pdu.data = new byte[numBytes];
            System.arraycopy(data, offset, pdu.data, 0, numBytes);


            OutParam<byte[]> vecRx = new OutParam<>();
            rc = NDP_exchange(pdu, vecRx);
        } else {
            // An unrecognised type returns PARAM_ERR without writing a block.
            rc = ABError.PARAM_ERR;
        }

        return rc;
    }

    /**
     * Splits data into consecutive blocks, advancing the address and offset together. FP_NEW_DFU
     * blocks are 16 bytes smaller than maxSize; with maxSize 57 and 130 bytes of FP_BSL data, the
     * blocks are 57, 57 and 16.
     */
    ABError send_array(int burnAddress, byte[] data, BslType type, int maxSize, ProgressReporter reporter) {
        ABError rc = ABError.NOERR;
        int offset = 0;
        int remainingLength = data.length;
        // An empty array sends nothing and returns NOERR.
        while (remainingLength != 0 && rc == ABError.NOERR) {
            int min;
            if (type != BslType.FP_NEW_DFU)
                min = Math.min(remainingLength, maxSize);
            else
                min = Math.min(remainingLength, maxSize - 16);
            rc = burn_it(burnAddress, min, data, offset, type);
            offset += min;
            burnAddress += min;
            remainingLength -= min;
            if (reporter != null) {
                reporter.reportJustDid(min);
            }
        }
        return rc;
    }

    ABError send_chunk(FWChunk chunk, BslType type, int maxSize, ProgressReporter reporter) {

        // Each chunk is verified as a whole after all its blocks are burned: FP_BSL sends its
        // expected CRC for the device to check, FP_NEW_DFU reads the device CRC back and compares
        // it locally, and TI_BSL has no check.
        ABError rc = send_array(chunk.address, chunk.data, type, maxSize, reporter);
        if (rc == ABError.NOERR) {


            if (channel != null) {
                // The same ioctl with 100 and 63 as in burn_it is issued again before the CRC
                // request.
                channel.ioctl(100, 63);	// for write_chunk operations
            }

            if (type == BslType.FP_BSL) {
                OutParam<Integer> rxLen = new OutParam<Integer>();
                RamDfuRequestCrc pdu = new RamDfuRequestCrc();
                pdu.dataLen = chunk.data.length;
                pdu.address = chunk.address;
                pdu.expectedCrc = chunk.crc;
                pdu.fillBytes(byIoBuffer, 0);

                // The CRC reply overwrites byIoBuffer; a NAK is decoded by check_fp_result, where
                // code 2 maps to DFU_FP_CRC_FAIL.
                rc = write(byIoBuffer, pdu.transmitLength(), byIoBuffer, rxLen, 1);
                if (rc == ABError.NOERR) rc = check_fp_result(byIoBuffer);

            } else if (type == BslType.FP_NEW_DFU) {
                OutParam<Integer> deviceCrc = new OutParam<>();
                rc = NDP_Crc(chunk.address, chunk.data.length, deviceCrc);
                // A local mismatch is reported with the same DFU_FP_CRC_FAIL error as the FP_BSL
                // path.
                if (ABError.NOERR == rc && deviceCrc.get() != chunk.crc) {
                    rc = ABError.DFU_FP_CRC_FAIL;
                }

            }
        }

        return rc;
    }

    /**
     * Sends len bytes of a TI frame, reads the reply into the same buffer and replaces len with
     * the number of bytes received. Byte 1 of the reply is its type: only a message reply (0x3B)
     * is accepted, and its status in byte 2 is mapped to an ABError; a data reply (0x3A) or any
     * other type gives BAD_RSP.
     */
    ABError write_ti_and_check_rsp(byte[] pduInOutBuffer, OutParam<Integer> len) {
        ABError rc = ABError.NOERR;

        if (channel != null) {
            channel.ioctl(100, 63);	// for write_ti_and_rsp operations
        }

        OutParam<Integer> temp = new OutParam<>();

        // The request buffer doubles as the receive buffer, so the sent frame is gone after this
        // call.
        ABError rcChan = write(pduInOutBuffer, len.get(), pduInOutBuffer, temp, 1);
        if (rcChan == ABError.NOERR) {
            if (len != null) len.set(temp.get());
            if (pduInOutBuffer[1] == BRSP_MESSAGE_REPLY) {
                TiCode ec = TiCode.fromValue(pduInOutBuffer[2]);
                log.debug("TI BSL result: " + ec);

                switch (ec) {
                    case NoErr:
                        log.debug("A-OK");
                        break;
                    case FlashWriteCheckFail:
                        rc = ABError.DFU_TI_FLASH_WRITE_CHECK_FAIL;
                        log.debug("Flash write CRC check failed");
                        break;
                    case FlashFailBitSet:
                        rc = ABError.DFU_TI_FLASH_FAIL_BIT_SET;
                        log.debug("Flash controller fail bit set");
                        break;
                    case VoltageChangeDuringProgram:
                        rc = ABError.DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM;
                        log.debug("Voltage change while writing - VPE set");
                        break;
                    case BslLocked:
                        rc = ABError.DFU_TI_BSL_LOCKED;
                        log.debug("BSL is locked");
                        break;
                    case PasswordError:
                        rc = ABError.DFU_TI_PASSWORD_ERROR;
                        log.debug("Password error - device erased");
                        break;
                    case WriteForbidden:
                        rc = ABError.DFU_TI_WRITE_FORBIDDEN;
                        log.debug("Write forbidden");
                        break;
                    case UnknownCommand:
                        rc = ABError.DFU_TI_UNKNOWN_COMMAND;
                        log.debug("Unknown command");
                        break;
                    case TooBigForBuff:
                        rc = ABError.DFU_TI_TOO_BIG_FOR_BUFF;
                        log.debug("Request too big for BSL input buffer");
                        break;
                    default:
                        log.debug("??? (0x%02X)", pduInOutBuffer[2]);
                }

                log.debug("\n");
            } else if (pduInOutBuffer[1] == BRSP_DATA_REPLY) {
                log.debug("TI Data replies are not requested or supported\n");
                rc = ABError.BAD_RSP;
            } else {
                log.debug("Unkonwn TI core response: 0x%02X\n", pduInOutBuffer[1]);
                rc = ABError.BAD_RSP;

            }
        } else {
            // Channel failures are returned as they are, and len keeps its request value.
            rc = rcChan;
            log.debug("Channel error: " + rc);
        }
        return rc;
    }

    /**
     * A null tx means nothing is sent and only a read into rx happens. Otherwise the ByteBuffer
     * wraps tx directly with its limit set to txLen, and bandTimeout is passed straight to the
     * channel. Without a channel the result is NOCOMM.
     */
    ABError write(byte[] tx, int txLen, byte[] rx, OutParam<Integer> rxLen, int bandTimeout) {
        ByteBuffer txBuffer = null;
        if (tx != null) {
            txBuffer = ByteBuffer.wrap(tx);
            txBuffer.limit(txLen);
        }

        ABError rc = ABError.NOCOMM;
        if (channel != null) {
            rc = ABError.getErrorFromCode(channel.write(txBuffer, rx, rxLen, bandTimeout).getCode());
        }
        return rc;
    }

    /**
     * Status codes carried in byte 2 of a TI message reply: 0 for success and 1 to 8 for the
     * failures mapped in write_ti_and_check_rsp.
     */
    enum TiCode implements FPEnum {
        TooBigForBuff(0x08),
        UnknownCommand(0x07),
        WriteForbidden(0x06),
        PasswordError(0x05),
        BslLocked(0x04),
        VoltageChangeDuringProgram(0x03),
        FlashFailBitSet(0x02),
        FlashWriteCheckFail(0x01),
        NoErr(0x00);

        private final int VALUE;
        private static TiCode[] values = null;

        TiCode(int value) {
            this.VALUE = value;
        }

        @Override
        public int value() {
            return VALUE;
        }

        /**
         * Caches values() on first use and lets EnumHelper match on value(); the result is cast
         * back to TiCode.
         */
        static TiCode fromValue(int value) {
            if (values == null) {
                values = TiCode.values();
            }
            return (TiCode) EnumHelper.findValue(values, value);
        }
    }
}
