/*
 * Round-trips requests through their byte form: each test fills a request's fields, serializes it
 * with getByteStream, and hands the bytes to a factory (AbRequest.getRequest for band requests,
 * DfuRequest.getRequest for boot loader ones). The factory must return the same subclass with
 * equal fields. The goal request is also checked for its length, a zero byte sum and big-endian
 * field order.
 */
package com.telnonex.types.band.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.firmware.messages.DfuRequest;
import com.telnonex.firmware.messages.DfuRequestBootOp;
import com.telnonex.firmware.messages.DfuRequestEraseFlash;

import org.junit.Test;

public class AbRequestTest {
    @Test
    public void setGoalRequestSurvivesBytesAndChecksum() {
        AbRequestSetGoal req = new AbRequestSetGoal();
        req.data.type = 1;
        req.data.startTimeMins = 420;
        req.data.stopTimeMins = 1320;
        req.data.yellowFlashThreshold = 5000;
        req.data.greenFlashThreshold = 8000;
        req.data.greenSolidThreshold = 10000;
        byte[] bytes = req.getByteStream();

        // Header, 11 body bytes and one trailing checksum byte.
        assertEquals(AbHeader.SIZE + 11 + 1, bytes.length);
        // Bytes are signed, but masking the total to its low 8 bits gives the same result as an
        // unsigned sum modulo 256.
        int sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        assertEquals("the packet sums to zero", 0, sum & 0xFF);
        // big-endian on the wire: 420 = 0x01A4 right after the type byte
        assertEquals(0x01, bytes[AbHeader.SIZE + 1]);
        // The cast is needed because the byte reads back as -92; comparing it with the int 0xA4
        // (164) would fail.
        assertEquals((byte) 0xA4, bytes[AbHeader.SIZE + 2]);

        // The factory picks the subclass from the bytes alone, which the instanceof check
        // confirms.
        AbRequest parsed = AbRequest.getRequest(bytes);
        assertTrue(parsed instanceof AbRequestSetGoal);
        AbRequestSetGoal goal = (AbRequestSetGoal) parsed;
        assertEquals(1, goal.data.type);
        assertEquals(420, goal.data.startTimeMins);
        assertEquals(1320, goal.data.stopTimeMins);
        assertEquals(5000, goal.data.yellowFlashThreshold);
        assertEquals(8000, goal.data.greenFlashThreshold);
        assertEquals(10000, goal.data.greenSolidThreshold);
    }

    /** The set-time request and the boot loader's requests read their body back from the bytes. */
    @Test
    public void timeAndBootLoaderRequestsParseBack() {
        AbRequestSetTime time = new AbRequestSetTime();
        time.year = 2026;
        time.month = 12;
        time.hour = 7;
        // A negative offset (8 hours west) checks that the sign survives the round trip.
        time.offsetFromGmtSeconds = -28800;
        AbRequestSetTime readTime = (AbRequestSetTime) AbRequest.getRequest(time.getByteStream());
        assertEquals(2026, readTime.year);
        assertEquals(12, readTime.month);
        assertEquals(7, readTime.hour);
        assertEquals(-28800, readTime.offsetFromGmtSeconds);

        DfuRequestEraseFlash erase = new DfuRequestEraseFlash();
        erase.pageAlignedStartAddr = 0x8000;
        erase.pagesToErase = 12;
        // Boot loader requests go through their own factory rather than AbRequest.getRequest.
        DfuRequestEraseFlash readErase = (DfuRequestEraseFlash) DfuRequest.getRequest(erase.getByteStream());
        assertEquals(0x8000, readErase.pageAlignedStartAddr);
        assertEquals(12, readErase.pagesToErase);

        DfuRequestBootOp boot = new DfuRequestBootOp();
        boot.op = DfuRequestBootOp.BOOT_OP_ACTIVATE;
        boot.address = 0x4000;
        DfuRequestBootOp readBoot = (DfuRequestBootOp) DfuRequest.getRequest(boot.getByteStream());
        assertEquals(DfuRequestBootOp.BOOT_OP_ACTIVATE, readBoot.op);
        assertEquals(0x4000, readBoot.address);
    }
}
