/*
 * Wraps one Bluetooth device as a WirelessBand and moves framed data over its GATT
 * characteristics. Outgoing bytes in mOutData are sent one segment per sendAnyPendingChunk call.
 * Each segment starts with a header byte: the low 5 bits hold the total length including the
 * header, 0x40 marks first, 0x20 carries the sequence parity and 0x80 marks last. Incoming
 * datacomm segments are gathered by readCharacteristic into mInData; the last one checks the
 * sequence, flips the buffer and wakes the waiting sender. setGatt must be called before
 * discoverServices or sending, since gatt is used there without a null check.
 */
package com.telnonex.bandwireless.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;

import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandState;
import com.telnonex.support.Logger;
import com.telnonex.types.commandstatus.CommandStatus;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class AndroidWirelessBand extends WirelessBand {

    private static final Logger log = Logger.getLogger(AndroidWirelessBand.class);

    /**
     * Size of DataSegment.bytes; 32 exceeds the largest length the 5-bit header field can express
     * (31).
     */
    private static final int MAX_DATA_SEG_LEN = 32;
    /**
     * Payload bytes per outgoing segment; with the header byte a full segment is 19 bytes, which
     * fits the 5-bit length field.
     */
    protected static final int MAX_WRITE_SEG_LEN = 18;

    /**
     * Filled by the constructor and read by getBand; constructing a second band for the same
     * device replaces the earlier entry.
     */
    private static final HashMap<BluetoothDevice, AndroidWirelessBand> BAND_MAP = new HashMap<BluetoothDevice, AndroidWirelessBand>();

    protected BluetoothDevice device;
    BluetoothGattCharacteristic bleDataCommChan;
    BluetoothGattCharacteristic bleStepsChan;
    BluetoothGattCharacteristic bleStatChan;
    private BluetoothGatt gatt;
    final Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
    /**
     * Single permit; sendAnyPendingChunk acquires and immediately releases it, so a send waits
     * while another holder keeps the permit.
     */
    final Semaphore descriptorSemaphore = new Semaphore(1);
    /**
     * Monitor that endKick uses to wake every thread waiting on it.
     */
    final Object kickLock = new Object();

    public AndroidWirelessBand(BluetoothDevice dev, WirelessBandManager wbm) {
        super(wbm);
        device = dev;
        mOutData = ByteBuffer.allocateDirect(1024);
        // Starts at negative infinity so any real signal reading compares greater.
        RSSI = Double.NEGATIVE_INFINITY;
        name = device.getName();
        uuid = device.getAddress();
        BAND_MAP.put(device, this);
    }

    public void discoverServices() {
        log.warn("about to discover services from AndroidWirelessBand.");
        gatt.discoverServices();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void sendAnyPendingChunk() {
        // An interrupt or other exception while waiting is swallowed and sending proceeds anyway.
        try {
        	log.warn("Getting the descriptorSemaphore");
            descriptorSemaphore.acquire();
            log.warn("Continuing from the descriptorSemaphore");
            descriptorSemaphore.release();
        } catch (Exception ignored) {
        }
        // An empty buffer reports completion before the connection state is checked, so this
        // happens even when not connected.
        if (mOutData == null || mOutData.remaining() == 0) {
            log.debug("AndroidWirelessBand.sendAnyPendingChunk - nothing to do, notify sendComplete()");
            sendComplete();
            return; // no data to send
        }
        if (state != WirelessBandState.CONNECTED) {
            return;
        }
        if (device != null) {
            log.warn("sending a pending chunk and connected 1");
            if (((AndroidWirelessBandManager)manager).bluetoothManager.getConnectionState(device, 7) == BluetoothGattServer.STATE_CONNECTED) {
                DataSegment seg = new DataSegment();
                int remaining = mOutData.remaining();
                int startPos = mOutData.position();
                boolean wasFirst = firstSegment;
                log.debug("AndroidWirelessBand.sendAnyPendingChunk - remaining: " + remaining);
                // Example: 40 bytes queued gives segments of 18, 18 and 4 over three calls; only
                // the third gets the last flag.
                int len = Math.min(remaining, MAX_WRITE_SEG_LEN);
                // Plus one for the header byte, so the 5-bit field counts the whole segment.
                seg.len = len + 1;
                log.debug("AndroidWirelessBand.sendAnyPendingChunk - len: " + len);
                mOutData.get(seg.bytes, 0, len);
                if (firstSegment) {
                    firstSegment = false;
                    seg.len |= (int) 0x40; // first
                    // Only the low bit of sequenceNumber is sent, as flag 0x20.
                    seg.len |= ((sequenceNumber & 0x01) != 0) ? 0x20 : 0;
                    log.debug("sending sequence: " + (sequenceNumber & 0x01));
                }
                // The segment is last when it drains the buffer, including a single segment that
                // is both first and last.
                if (remaining <= MAX_WRITE_SEG_LEN) {
                    seg.len |= (int) 0x80; // last
                }

                boolean ret = false;
                int tries = 0;
                byte[] dataSeg = seg.outBytes();
                log.debug("AndroidWirelessBand.sendAnyPendingChunk - num outBytes: " + dataSeg.length);
                // Up to ten immediate retries with no delay between them.
                while (tries < 10 && !ret) {
                    bleDataCommChan.setValue(dataSeg);
                    ret = gatt.writeCharacteristic(bleDataCommChan);
                    log.info("Writing " + (seg.len & 0x1F) + " bytes to datacomm channel");
                    log.debug("writeCharacteristic was successful: " + ret);
                    ++tries;
                }
                // On failure the buffer position and first flag are restored, so the next call
                // rebuilds the same segment.
                if (!ret) {
                    // Put the segment back so a later call sends it again.
                    ((Buffer) mOutData).position(startPos);
                    firstSegment = wasFirst;
                    log.error("writeCharacteristic failed after " + tries + " tries; segment kept for resend");
                }
            }
        }

    }

    /**
     * Compares only parity: sequenceNumber 5 sends 1, so a received 0 sets transactionError.
     */
    protected void checkTransaction(int receivedSequence) {
        //does the received sequence match the sent one for this transaction?
        transactionError = ((sequenceNumber & 0x01) != receivedSequence);
        if (transactionError) {
            log.error("SEQUENCE # MISMATCH receiveSequence: %d, sentSequence: %d", receivedSequence, (sequenceNumber & 0x01));
        }
    }

    public void readCharacteristic(int characteristic, byte[] inData) {

        if (characteristic == 9) { // datacomm channel
            DataSegment dataSeg = DataSegment.fromBytes(inData);
            // A first-flagged segment discards any partial data from an earlier transaction.
            if (dataSeg.first && mInData != null)
                ((Buffer) mInData).clear();

            if (mInData == null || mInData.capacity() == 0) {
                log.error("UNHANDLED DATA : Received " + inData.length + " bytes on datacomm channel data with no buffer to store it!");
            }

            log.info("Received %d bytes on datacomm chan, dataSeg.last = %s", dataSeg.len, dataSeg.last);

            if (mInData != null) {
                // The header byte is counted in len, so len - 1 payload bytes are stored, clamped
                // to 0..32; header 0x85 stores 4 bytes.
                mInData.put(dataSeg.bytes, 0, Math.max(0, Math.min(dataSeg.len - 1, dataSeg.bytes.length)));
            }

            if (dataSeg.last && mInData != null) {
                checkTransaction(dataSeg.sequence);
                ((Buffer) mInData).flip();
                log.info("Signalling send/recv semaphore");
                transactionInProcess = false;

                // The waiter is notified only if the send side has already set sendComplete.
                synchronized (sendReceiveCompleteSemaphore) {
                    receiveComplete = true;
                    if (sendComplete)
                        sendReceiveCompleteSemaphore.notify();
                }

            }
        } else if (characteristic == 19 || characteristic == 29) { // status or steps channel
            log.warn("Could be stat or step");
            CommandStatus stat = new CommandStatus();
            // An empty notification still passes a default CommandStatus to processCommandStatus.
            if (inData.length > 0) {
                log.warn("It has data, that's encouraging");
                stat.deserializeData(inData);
            }
            processCommandStatus(stat);
        }
    }

    /**
     * Reads a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234; an out-of-range offset
     * yields 0.
     */
    private int getIntFromByteArray(byte[] array, int offset) {
        int value = 0;
        try {
            value = ((array[offset + 1] & 0xFF) << 8) | (array[offset] & 0xFF);
        } catch (ArrayIndexOutOfBoundsException ignore) {
        }
        return value;
    }

    void setGatt(BluetoothGatt bg) {
        gatt = bg;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public void kickStart() {
    }

    void endKick() {
        synchronized (kickLock) {
            kickLock.notifyAll();
        }
    }

    @Override
    public void releaseResources() {
        // The GATT handle is closed only once the band is UNCONNECTED, and it is cleared so later
        // calls do nothing.
        if (gatt != null && state == WirelessBandState.UNCONNECTED) {
            log.debug("Releasing resources!");
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public synchronized void shutdown() {
        super.shutdown();
        device = null;
        mOutData = null;
        log.debug("Shutting down!");
        // The close is skipped while Bluetooth is off, and gatt is cleared whether or not the
        // close succeeds.
        if (gatt != null) {
            try {
                if (((AndroidWirelessBandManager)manager).isBluetoothOn())
                    gatt.close();
            } catch (Exception e) {
                log.error("Tried to close an already closed WirelessBand");
                Thread.dumpStack();
            }
        }
        gatt = null;
    }

    /**
     * Returns null for a device that was never wrapped by a band.
     */
    public static AndroidWirelessBand getBand(BluetoothDevice bd) {
        return BAND_MAP.get(bd);
    }


    public static final class DataSegment {

        public int len;
        public boolean last;
        public boolean first;
        public int sequence;
        public final byte[] bytes = new byte[MAX_DATA_SEG_LEN];

        public DataSegment() {
        }

        public byte[] outBytes() {
            // The low 5 bits give the serialized size including the header; len 0xC5 yields 5
            // bytes, the header plus 4 payload bytes.
            int coreLen = len & 0x1F;
            byte[] serialized = new byte[coreLen];
            // The cast keeps the flag bits in the header byte.
            serialized[0] = (byte) len;
            log.debug("DataSegment out stats - len: " + (len & 0x1F));
            System.arraycopy(bytes, 0, serialized, 1, coreLen - 1);
            return serialized;
        }

        public static DataSegment fromBytes(byte[] data) {

            DataSegment ds = new DataSegment();
            if (data == null || data.length == 0) {
                return ds;
            }

            // The mask stops sign extension, so a header of 0x85 reads as 133 rather than a
            // negative value.
            int len = (int) data[0] & 0xFF;
            ds.len = len & 0x1F;
            ds.sequence = (len & 0x20) != 0 ? 1 : 0;
            ds.last = (len & 0x80) != 0;
            ds.first = (len & 0x40) != 0;
            // The copy is bounded by the declared payload, the array size and the bytes actually
            // received: a header claiming 10 bytes that arrives with 6 copies 5.
            int count = Math.max(0, Math.min(Math.min(ds.len - 1, MAX_DATA_SEG_LEN), data.length - 1));
            System.arraycopy(data, 1, ds.bytes, 0, count);
            return ds;
        }
    }
}
