/*
 * Receives Android GATT callbacks for wireless bands and sends each one to the band looked up from
 * the callback's device, passing connection outcomes on to the manager. After services are
 * discovered, it picks the first known band service. It then queues a notification-enable write
 * for every descriptor of the data comm, steps and stat characteristics while holding the band's
 * descriptor semaphore. onDescriptorWrite writes that queue one descriptor per callback and
 * releases the semaphore when the queue drains or a write fails. Incoming notifications go to the
 * band tagged by source channel, and each successful data-channel write pulls the next pending
 * chunk.
 */
package com.telnonex.bandwireless.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.telnonex.support.Logger;

import java.util.List;
import java.util.UUID;

public class AndroidWirelessBandReceiver extends BluetoothGattCallback {
    private final AndroidWirelessBandManager manager;

    /**
     * Raw GATT status codes that the platform has no named constant for; getStatusName gives these
     * values the same names.
     */
    private static final int GATT_ERROR = 0x85;
    private static final int GATT_ALREADY_OPEN = 0x8d;

    /**
     * Set by tryingToConnect and cleared by connectAttemptFinished; both methods are synchronized,
     * so the flag only changes under the receiver's lock.
     */
    private boolean attemptingConnection;

    private static final Logger log = Logger.getLogger(AndroidWirelessBandReceiver.class);
    /**
     * Equals 0x13, the code that getStatusName labels GATT_DEVICE_DROPPED_CONNECTION.
     */
    private static final int GATT_DEVICE_DROPPED_CONNECTION = 19;
    /**
     * Package-level status values above the one-byte GATT range, so they cannot match a stack
     * status; onConnectionStateChange treats FORCED_DISCONNECT_NOTIFY as a clean disconnect that
     * does not clear the attempt flag.
     */
    static final int FORCED_DISCONNECT_NOTIFY = 0x202;
    static final int RESET_CONNECT_ATTEMPT = 0x303;

    /**
     * Latest receiver built; each constructor call overwrites it.
     */
    static AndroidWirelessBandReceiver receiver;

    public AndroidWirelessBandReceiver(AndroidWirelessBandManager m) {
        manager = m;
        receiver = this;
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Bands are looked up per device, so one receiver serves several bands; a device with no
        // band only gets the log lines, and any characteristic other than data comm is logged as
        // "stat", steps included.
        AndroidWirelessBand awb = AndroidWirelessBand.getBand(gatt.getDevice());
        log.info("Received data from BLE \"%s\" chan",
                 (awb != null && characteristic.equals(awb.bleDataCommChan)) ? "data" : "stat");
        log.info("xdatax  %s ", characteristic);
        if(awb != null) {
            // Tag passed along with the bytes: 9 for data comm, 19 for stat, 29 for steps, and 0
            // when the characteristic matches none of the three.
            int charType = 0;
            if (characteristic.equals(awb.bleDataCommChan))
                charType = 9;
            else if (characteristic.equals(awb.bleStatChan)) {
                charType = 19;
            }
            else if (characteristic.equals(awb.bleStepsChan)) {
                charType = 29;
            }
            awb.readCharacteristic(charType, characteristic.getValue());
        }
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        log.debug("characteristic read status: " + getStatusName(status));
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        log.debug("onCharacteristicWrite status: " + getStatusName(status));
        AndroidWirelessBand awb = AndroidWirelessBand.getBand(gatt.getDevice());

        // Only a successful write on the data comm channel advances the outgoing chunk stream; a
        // failed write or a write on another characteristic leaves pending chunks where they are.
        if (awb != null && characteristic.equals(awb.bleDataCommChan) && status == BluetoothGatt.GATT_SUCCESS)
            awb.sendAnyPendingChunk();
    }

    /**
     * Maps a profile state to a log label; any unmatched value, such as 7, comes back as its
     * decimal text.
     */
    public static String getStateName(int newState) {
        String stateName;
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                stateName = "CONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                stateName = "CONNECTING";
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                stateName = "DISCONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                stateName = "DISCONNECTING";
                break;
            case 4:
                stateName = "CLOSED?";
                break;

            default:
                stateName = Integer.toString(newState);
                break;

        }
        return stateName;
    }

    /**
     * Maps a GATT status to a log label, falling back to the decimal value.
     */
    protected String getStatusName(int status) {

        String statusName = "";
        switch (status)
        {
            case BluetoothGatt.GATT_SUCCESS:
                statusName = "GATT_SUCCESS";
                break;
            case BluetoothGatt.GATT_FAILURE:
                statusName = "GATT_FAILURE";
                break;
            case 0x2: statusName = "GATT_READ_NOT_PERMIT";
                break;
            case 0x3: statusName = "GATT_WRITE_NOT_PERMIT";
                break;
            case 0x5: statusName = "GATT_INSUF_AUTHENTICATION";
                break;
            case 0x6: statusName = "GATT_REQ_NOT_SUPPORTED";
                break;
            case 0xf: statusName = "GATT_INSUF_ENCRYPTION";
                break;
            case 0x7: statusName = "GATT_INVALID_OFFSET";
                break;
            case 0xd: statusName = "GATT_INVALID_ATTR_LEN";
                break;
            case 0x10: statusName = "GATT_UNSUPPORT_GRP_TYPE";
                break;
            case 0x11: statusName = "GATT_INSUF_RESOURCE";
                break;
            case 0x13: statusName = "GATT_DEVICE_DROPPED_CONNECTION";
                break;
            case 0x1: statusName = "GATT_INVALID_HANDLE";
                break;
            case 0x4: statusName = "GATT_INVALID_PDU";
                break;
            case 0x8: statusName = "GATT_INSUF_AUTHORIZATION";
                break;
            case 0x9: statusName = "GATT_PREPARE_Q_FULL";
                break;
            case 0xa: statusName = "GATT_NOT_FOUND";
                break;
            case 0xb: statusName = "GATT_NOT_LONG";
                break;
            case 0xc: statusName = "GATT_INSUF_KEY_SIZE";
                break;
            case 0xe: statusName = "GATT_ERR_UNLIKELY";
                break;
            // The negative cases cover a status byte read as signed: 0x80 is 128, and 128 - 256 =
            // -128, so both spellings give the same name; likewise -127 for 0x81, -123 for 0x85
            // and -115 for 0x8d.
            case -128:
            case 0x80: statusName = "GATT_NO_RESOURCES";
                break;
            case -127:
            case 0x81: statusName = "GATT_INTERNAL_ERROR";
                break;
            case 0x82: statusName = "GATT_WRONG_STATE";
                break;
            case 0x83: statusName = "GATT_DB_FULL";
                break;
            case 0x84: statusName = "GATT_BUSY";
                break;
            case -123:
            case 0x85: statusName = "GATT_ERROR";
                break;
            case 0x86: statusName = "GATT_CMD_STARTED";
                break;
            case 0x87: statusName = "GATT_ILLEGAL_PARAMETER";
                break;
            case 0x88: statusName = "GATT_PENDING";
                break;
            case 0x89: statusName = "GATT_AUTH_FAIL";
                break;
            case 0x8a: statusName = "GATT_MORE";
                break;
            case 0x8b: statusName = "GATT_INVALID_CFG";
                break;
            case 0x8c: statusName = "GATT_SERVICE_STARTED";
                break;
            case -115:
            case 0x8d: statusName = "GATT_ALREADY_OPEN";
                break;
            case 0x8e: statusName = "GATT_NOT_ENCRYPTED";
                break;
            case 0x8f: statusName = "GATT_CONGESTED";
                break;
            // The two package-level codes are named too, so they read clearly in the
            // onConnectionStateChange log.
            case 0x0303: statusName = "RESET_CONNECT_ATTEMPT";
                break;
            case 0x0202: statusName = "FORCED_DISCONNECT_NOTIFY";
                break;

            default:
                statusName = Integer.toString(status);
        }
        return statusName;
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        log.debug("onConnectionStateChange status: " + getStatusName(status) + " for state: "
                          + getStateName(newState));
        BluetoothDevice device = (gatt != null ? gatt.getDevice() : null);

        AndroidWirelessBand awb = AndroidWirelessBand.getBand(device);
        // Any state change ends the band's kick, whatever the new state or status.
        if(awb != null) {
            awb.endKick();
        }
        // Reaching CONNECTED ends the attempt and its timer whatever the status; a status other
        // than the three handled below reports the device neither connected nor disconnected.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectAttemptFinished();
            manager.cancelConnectionTimer();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                log.debug("Connected!");
                manager.adapterConnectedToDevice(device);
            }
            else if (status == GATT_ALREADY_OPEN) {
                manager.cancelConnectionTimer();
                log.warn("Already Connected!");
                manager.adapterConnectedToDevice(device);
                awb.descriptorSemaphore.release();
            }
            else if (status == GATT_ERROR) {
                // The handle is closed and detached from the band before the manager is told; the
                // false flag matches what the disconnected branch passes for any status other than
                // success or a forced notify.
                log.debug("GATT_ERROR Connection! What does it mean?");
                gatt.close();
                if(awb != null) {
                    awb.setGatt(null);
                }
                manager.adapterDisconnectedFromDevice(device, false);
            }
        }
        else if (newState == BluetoothProfile.STATE_CONNECTING) {
            log.warn("CONNECTING!");
            manager.cancelConnectionTimer();

        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            manager.cancelConnectionTimer();
            log.warn("Disconnected!");

            // A forced notify does not count as the end of the attempt, so the attempt flag stays
            // as it was.
            if (status != FORCED_DISCONNECT_NOTIFY){
                connectAttemptFinished();
            }
            // On GATT_ERROR the handle is closed, the band is forgotten by the configuration and
            // its gatt is cleared, all before the manager is told.
            if (status == GATT_ERROR) {
                gatt.close();
                AndroidBandConfiguration.forgetBand(awb);
                if(awb != null) {
                    awb.setGatt(null);
                }
            }

            // The flag is true only for a success status or a forced notify; for example, status
            // 0x85 gives false.
            manager.adapterDisconnectedFromDevice(device, (status == BluetoothGatt.GATT_SUCCESS || status == FORCED_DISCONNECT_NOTIFY));
        }
    }


    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log.debug("onDescriptorRead status: " + getStatusName(status));
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        AndroidWirelessBand awb = AndroidWirelessBand.getBand(gatt.getDevice());
        log.debug("onDescriptorWrite status: " + getStatusName(status));

        // Descriptors go out one per callback: the head stays queued until this success removes
        // it, then the new head is written. With three queued descriptors this runs three times
        // before the semaphore is released and the band is marked connected.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            log.debug("Callback: Wrote GATT Descriptor successfully.");
            awb.descriptorWriteQueue.remove();
            log.debug("SIZE TO WRITE: " + awb.descriptorWriteQueue.size());

            if (awb.descriptorWriteQueue.size() > 0) {
                gatt.writeDescriptor(awb.descriptorWriteQueue.element());
            } else {
                log.debug("Releasing the descriptorSemaphore");
                awb.descriptorSemaphore.release();
                if(awb != null) {
                    awb.bandIsConnected();
                }
            }
        } else {
            log.error("Callback: Error writing GATT Descriptor: " + status);
            awb.descriptorWriteQueue.clear();
            awb.descriptorSemaphore.release();
        }
    }


    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        log.debug("onReadRemoteRssi status: " + getStatusName(status));
        AndroidWirelessBand awb = AndroidWirelessBand.getBand(gatt.getDevice());
        // RSSI is stored only for a successful read on a known band.
        if (awb != null && status == BluetoothGatt.GATT_SUCCESS)
            awb.setRSSI(rssi);
    }


    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        log.debug("onReliableWriteCompleted status: " + getStatusName(status));
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        log.debug("onServicesDiscovered status: " + getStatusName(status));

        // After a failed discovery nothing more happens here, so no descriptor writes start.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService serverSupportedServices = null;
            // The first UUID in SERVICES order that the device offers is used; later ones are not
            // checked.
            for (UUID uuid : AndroidWirelessBandUUIDs.SERVICES) {
                serverSupportedServices = gatt.getService(uuid);
                if (serverSupportedServices != null)
                    break;
            }
            if (null != serverSupportedServices) {
                getCharacteristics(serverSupportedServices, gatt);
            } else {
                log.warn("Band service is NOT supported!");
            }
        }
    }

    /**
     * Caches the three channel characteristics on the band, queues notification-enable writes for
     * all their descriptors, and starts the write chain. The band's descriptor semaphore is
     * acquired first and stays held until onDescriptorWrite empties or clears the queue.
     */
    void getCharacteristics(BluetoothGattService serverSupportedService, BluetoothGatt gatt) {
        AndroidWirelessBand awb = AndroidWirelessBand.getBand(gatt.getDevice());
        log.debug("Getting characteristics");
        try {
            log.debug("Getting the awb.descriptorSemaphore in getCharacteristics");
            awb.descriptorSemaphore.acquire();
        } catch (Exception e) {

        }

        awb.bleDataCommChan = serverSupportedService.getCharacteristic(AndroidWirelessBandUUIDs.DATACOMM);
        if (null != awb.bleDataCommChan) {
            log.debug("Got DataComm Characteristic");
            // Every descriptor of the characteristic is set to enable notifications, not only one;
            // across the three blocks the queue order is data comm, steps, stat.
            List<BluetoothGattDescriptor> dl = awb.bleDataCommChan.getDescriptors();
            log.debug("It has: " + dl.size() + " descriptors");
            for (BluetoothGattDescriptor d : dl) {
                log.debug("with UUID: " + d.getUuid());
                d.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
                awb.descriptorWriteQueue.add(d);
            }
        }

        awb.bleStepsChan = serverSupportedService.getCharacteristic(AndroidWirelessBandUUIDs.STEPS);
        if (null != awb.bleStepsChan) {
            log.debug("Got Steps Characteristic");
            List<BluetoothGattDescriptor> dl = awb.bleStepsChan.getDescriptors();
            log.debug("It has: " + dl.size() + " descriptors");
            for (BluetoothGattDescriptor d : dl) {
                log.debug("with UUID: " + d.getUuid());
                d.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
                awb.descriptorWriteQueue.add(d);
            }
        }

        awb.bleStatChan = serverSupportedService.getCharacteristic(AndroidWirelessBandUUIDs.STAT);
        if (null != awb.bleStatChan) {
            log.debug("Got Stat Characteristic");
            List<BluetoothGattDescriptor> dl = awb.bleStatChan.getDescriptors();
            log.debug("It has: " + dl.size() + " descriptors");
            for (BluetoothGattDescriptor d : dl) {
                log.debug("with UUID: " + d.getUuid());
                d.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
                awb.descriptorWriteQueue.add(d);
            }
        }

        // Local notification delivery is turned on only when both data comm and stat exist; steps
        // is added only alongside them.
        if (null != awb.bleDataCommChan && null != awb.bleStatChan) {
            log.debug("enabling notifications");
            gatt.setCharacteristicNotification(awb.bleDataCommChan, true);
            gatt.setCharacteristicNotification(awb.bleStatChan, true);
            if (null != awb.bleStepsChan) {
                gatt.setCharacteristicNotification(awb.bleStepsChan, true);
            }
        }

        // Only the head is written here; element leaves it in the queue, so onDescriptorWrite can
        // remove it on success and write the next.
        if (awb.descriptorWriteQueue.size() > 0) {
            BluetoothGattDescriptor d = awb.descriptorWriteQueue.element();
            gatt.writeDescriptor(d);
        }
    }

    /**
     * Marks a connection attempt as in progress until connectAttemptFinished runs on a connect or
     * on a disconnect that is not a forced notify.
     */
    synchronized void tryingToConnect() {
        attemptingConnection = true;
    }

    synchronized void connectAttemptFinished() {
        attemptingConnection = false;
    }
}
