package com.telnonex.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.types.AsyncEvent;
import com.telnonex.types.AsyncEventGesture;
import com.telnonex.types.GestureData;
import com.telnonex.types.StateChange;
import com.telnonex.types.band.records.ABGmtRecord;
import com.telnonex.types.band.records.ABRecord;
import com.telnonex.types.band.records.ABStepRecord;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Byte order, sign and CRC as the band's records and events use them.
 */
public class DataUtilsTest {

    /** A record as the band stores it: little-endian type/offset header, big-endian body. */
    @Test
    public void recordsFromBandBytes() {
        int header = ABRecord.STEP_DATA | 1000 << 6; // offset 1000 sets the header's top bit
        int distAndTime = 1000 | 60 << 10;          // so does an active time of 60 s
        byte[] band = { (byte) header, (byte) (header >> 8), 0x21, (byte) 200, (byte) (distAndTime >> 8), (byte) distAndTime };

        ABStepRecord step = (ABStepRecord) ABRecord.createFromByteArray(band, 0, true);
        assertEquals(ABRecord.STEP_DATA, step.getType());
        assertEquals(1000, step.offset);
        assertEquals(1, step.stepRecordType);
        assertEquals(200, step.measuredSteps);
        assertEquals(1000, step.measuredDistanceM);
        assertEquals(60, step.measuredActiveTimeS);

        byte[] out = new byte[6];
        step.toByteArray(out, 0);
        step.toByteArrayEmbeddedForBand(out, 0);
        assertArrayEquals("written back in the band's form", band, out);

        // a signed 32-bit body: a zone west of Greenwich
        int gmtHeader = ABRecord.GMT | 5 << 6;
        byte[] gmt = { (byte) gmtHeader, (byte) (gmtHeader >> 8), (byte) 0xFF, (byte) 0xFF, (byte) 0x8F, (byte) 0x80 };
        ABGmtRecord rec = (ABGmtRecord) ABRecord.createFromByteArray(gmt, 0, true);
        assertEquals(5, rec.offset);
        assertEquals(-28800, rec.offsetFromGmtSecs);
    }

    /** A gesture event frame: status at byte 4, event id at 5, the gesture little-endian at 6. */
    @Test
    public void gestureEventFromBandBytes() {
        byte[] frame = { 0, 0, 0, 0, (byte) 0x90, 2, GestureData.GESTURE_TAP_TRIPLE_LEFT, 0 };
        AsyncEvent event = AsyncEvent.getAsyncEvent(frame);
        assertTrue(event instanceof AsyncEventGesture);
        assertEquals(AsyncEvent.GESTURE, event.getType());
        assertEquals(GestureData.GESTURE_TAP_TRIPLE_LEFT, ((AsyncEventGesture) event).getGesture());
        assertEquals("the status byte is signed", -112, event.getStatus());
    }

    /** A state-change event frame: the state little-endian at byte 6. */
    @Test
    public void stateChangeEventFromBandBytes() {
        byte[] frame = { 0, 0, 0, 0, 0, 7, (byte) (StateChange.ACCELEROMETER_ON & 0xFF), (byte) (StateChange.ACCELEROMETER_ON >> 8) };
        AsyncEvent event = AsyncEvent.getAsyncEvent(frame);
        assertEquals(AsyncEvent.STATECHANGE, event.getType());
        assertEquals(StateChange.ACCELEROMETER_ON, ((StateChange) event).getStateChange());
    }

    /** CRC-16/CCITT as the firmware store and the calibration digest use it: unsigned, 16 bits. */
    @Test
    public void crcIsCcittUnsigned() {
        assertEquals(0x29B1, DataUtils.crc("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, DataUtils.crc(new byte[0]));
        assertEquals(0xFF00, DataUtils.crc(new byte[] { (byte) 0xFF }));
    }
}
