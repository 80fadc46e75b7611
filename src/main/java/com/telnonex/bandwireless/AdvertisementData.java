/*
 * Decodes a Bluetooth LE advertisement payload into device name, discovery flags, transmit power,
 * advertised service UUIDs and, for recognised manufacturer records, a serial number with optional
 * brand and model. All parsing happens once in the constructor. The payload is walked as a
 * sequence of length, type and data records. hasService then matches a caller's UUID bytes against
 * the collected list. Any exception during parsing is caught and clears the UUID list, but fields
 * already set by earlier records keep their values.
 */
package com.telnonex.bandwireless;

import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class AdvertisementData
{
    private static final Logger log = Logger.getLogger(AdvertisementData.class);

    private       String      name;
    private       String      serial;
    private       long        serialNumber;
    private       int         brandId;
    private       int         modelId;
    private       boolean     hasBrandModel;
    private       int         powerLevel;

    private boolean leLimitedDiscoverableMode;
    private boolean leGeneralDiscoverableMode;
    private boolean bredrNotSupported;
    private boolean controllerSupportsSimultaneousLEAndBREDR;
    private boolean hostSupportsSimultaneousLEAndBREDR;

    /**
     * Each entry is the raw UUID bytes copied out of the payload in payload order, 2, 4 or 16
     * bytes long depending on the record type that held it.
     */
    private final ArrayList<byte[]> UUIDs = new ArrayList<byte[]>();

    public AdvertisementData(byte[] advertBytes)
    {
        // Start at -1 so they read as -1 unless a manufacturer record with format flag 2 supplies
        // real values.
        brandId = -1;
        modelId = -1;

        parseAdvertisingData(advertBytes);
    }

    /**
     * Returns true only when some stored UUID has exactly the same length and bytes as service, so
     * a 16-bit UUID never matches its 128-bit expanded form. A null service, or no UUIDs after a
     * failed parse, gives false.
     */
    public boolean hasService(byte[] service)
    {
        boolean found = false;

        if (service != null)
        {
            int numUUIDs = UUIDs.size();
            log.info("Num UUIDs: " + numUUIDs);

            int serviceLength = service.length;
            log.info("Service length: " + serviceLength);

            for (int i = 0; i < numUUIDs; ++i)
            {
                log.info("UUID number: " + i);
                byte[] uuid = UUIDs.get(i);
                if (uuid == null)
                {
                    log.info("UUID is null");
                    continue;
                }

                if (serviceLength != uuid.length)
                {
                    log.info("UUID length doesn't match service length");
                    continue;
                }

                // Declared outside the loop so that reaching j == serviceLength afterwards shows
                // no byte differed.
                int j;
                for (j = 0; j < serviceLength; ++j)
                {
                    if (uuid[j] != service[j])
                    {
                        break;
                    }
                }

                if (j == serviceLength)
                {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public String  serial()       { return serial;       }
	public long    serialNumber() { return serialNumber; }
	
	public boolean hasBrandModel() { return hasBrandModel; }
    public int brandId()      { return brandId;      }
    public int modelId()      { return modelId;      }
    
    private void parseAdvertisingData(byte[] advertBytes)
    {
        // Below three bytes there is no room for a length byte, a type byte and any data, so
        // nothing is parsed and every field keeps its initial value.
        if (advertBytes == null || advertBytes.length < 3)
        {
            return;
        }

        int i = 0;
        int total = advertBytes.length;

        try
        {
            while (i < total)
            {
                // The length byte counts the type byte plus the data, so bytes 02 01 06 give
                // dataSize 2, then 1 after the type is consumed, and flags 0x06 set general
                // discoverable mode and BR/EDR not supported.
                int dataSize = advertBytes[i++] & 0xFF;
                // A zero length ends parsing right there, so any records that follow, such as zero
                // padding, are ignored.
                if (dataSize == 0)
                {
                    return;
                }

                log.info("Start of loop dataSize: " + dataSize);

                // The type byte is sign-extended, so a type byte of 0xFF arrives here as -1, which
                // is the value the case (byte) 0xFF label matches.
                int type = advertBytes[i++];
                --dataSize;

                switch (type)
                {
                    case 1:
                    {
                        log.info("Flags, dataSize: " + dataSize);
                        if (dataSize != 0)
                        {
                            byte flags = advertBytes[i];

                            if ((flags & 0x01) != 0)
                            {
                                log.info("LE Limited Discoverable Mode");
                                leLimitedDiscoverableMode = true;
                            }

                            if ((flags & 0x02) != 0)
                            {
                                log.info("LE General Discoverable Mode");
                                leGeneralDiscoverableMode = true;
                            }

                            if ((flags & 0x04) != 0)
                            {
                                log.info("BR/EDR Not Supported");
                                bredrNotSupported = true;
                            }

                            if ((flags & 0x08) != 0)
                            {
                                log.info("Simultaneous LE and BR/EDR to Same Device Capable (Controller)");
                                controllerSupportsSimultaneousLEAndBREDR = true;
                            }

                            if ((flags & 0x10) != 0)
                            {
                                log.info("Simultaneous LE and BR/EDR to Same Device Capable (Host)");
                                hostSupportsSimultaneousLEAndBREDR = true;
                            }
                        }

                        // The whole data length is skipped regardless of how many flag bytes were
                        // read, which keeps i on the next record's length byte.
                        i += dataSize;
                    }
                    break;

                    case 2:
                        log.info("More 16-bit UUIDs available");
                        i += dataSize;
                        break;

                    case 3:
                        log.info("Complete list of 16-bit UUIDs available");
                        int uuidSize = 2;
                        // Copies whole UUIDs while both the record and the payload still hold one,
                        // e.g. 5 data bytes yield two 16-bit UUIDs and leave 1 over.
                        while (dataSize >= uuidSize && (i + uuidSize) <= total)
                        {
                            UUIDs.add(Arrays.copyOfRange(advertBytes, i, i + uuidSize));
                            i += uuidSize;
                            dataSize -= uuidSize;
                        }
                        // Leftover bytes mean the record length was not a multiple of the UUID
                        // size, or the record ran past the payload; all UUIDs are then discarded
                        // and parsing stops.
                        if (dataSize != 0)
                        {
                            log.warn("Leftover bytes in UUIDs list, assuming corrupt");
                            UUIDs.clear();
                            return;
                        }
                        break;

                    case 4:
                        log.info("More 32-bit UUIDs available");
                        i += dataSize;
                        break;

                    case 5:
                        log.info("Complete list of 32-bit UUIDs available");
                        uuidSize = 4;
                        while (dataSize >= uuidSize && (i + uuidSize) <= total)
                        {
                            UUIDs.add(Arrays.copyOfRange(advertBytes, i, i + uuidSize));
                            i += uuidSize;
                            dataSize -= uuidSize;
                        }
                        if (dataSize != 0)
                        {
                            log.warn("Leftover bytes in UUIDs list, assuming corrupt");
                            UUIDs.clear();
                            return;
                        }
                        break;

                    case 6:
                        log.info("More 128-bit UUIDs available");
                        i += dataSize;
                        break;

                    case 7:
                        log.info("Complete list of 128-bit UUIDs available");
                        uuidSize = 16;
                        while (dataSize >= uuidSize && (i + uuidSize) <= total)
                        {
                            UUIDs.add(Arrays.copyOfRange(advertBytes, i, i + uuidSize));
                            i += uuidSize;
                            dataSize -= uuidSize;
                        }
                        if (dataSize != 0)
                        {
                            log.warn("Leftover bytes in UUIDs list, assuming corrupt");
                            UUIDs.clear();
                            return;
                        }
                        break;

                    case 20:
                        log.info("Service Solicitation UUIDs (16 bit)");
                        i += dataSize;
                        break;

                    case 21:
                        log.info("Service Solicitation UUIDs (128 bit)");
                        i += dataSize;
                        break;

                    case 8:
                        // The name bytes are decoded with the platform default charset, and a
                        // later name record overwrites an earlier one.
                        name = new String(Arrays.copyOfRange(advertBytes, i, i + dataSize));
                        i += dataSize;
                        log.info("Shortened local name: " + name);
                        break;

                    case 9:
                        name = new String(Arrays.copyOfRange(advertBytes, i, i + dataSize));
                        i += dataSize;
                        log.info("Complete local name: " + name);
                        break;

                    case 10:
                    {
                        // Reads one signed byte in dBm and moves past only that byte, not past
                        // dataSize.
                        powerLevel = advertBytes[i++];
                        log.info("TX Power Level: " + powerLevel + "dBm");
                    }
                    break;

                    case 13:
                        log.info("Class of device");
                        i += dataSize;
                        break;

                    case 14:
                        log.info("Simple Pairing Hash C");
                        i += dataSize;
                        break;

                    case 15:
                        log.info("Simple Pairing Randomizer R");
                        i += dataSize;
                        break;

                    case 16:
                        log.info("TK Value");
                        i += dataSize;
                        break;

                    case 17:
                        log.info("Security OOB Flags");
                        i += dataSize;
                        break;

                    case 18:
                        log.info("Slave Connection Interval Range");
                        i += dataSize;
                        break;

                    case 22:
                        log.info("Service Data");
                        i += dataSize;
                        break;

                    case (byte) 0xFF:
                    {
                        log.info("Manufacturer Specific Data");
                        byte vendorID1 = advertBytes[i++];
                        byte vendorID2 = advertBytes[i++];
                        
                        // Only these three vendor byte pairs are treated as carrying the serial
                        // layout; any other manufacturer record is skipped.
                        if ((vendorID1 == -1 && vendorID2 == -1) ||
                        	(vendorID1 ==  1 && vendorID2 == -17) ||
                        	(vendorID1 == -17 && vendorID2 == 1))
                        {
                            byte formatFlags = advertBytes[i++];

	                        byte[] serialNumberBytes=null;
                            // Format flags 1 and 2 both carry an 8-byte serial, read big-endian
                            // into serialNumber and also kept as a hex string.
                            if (formatFlags == 1 || formatFlags == 2)
                            {
	                            serialNumberBytes = Arrays.copyOfRange(advertBytes, i, i + 8);
                            	i += 8;
	                            serialNumber = DataUtils.bytesToInt64BE(serialNumberBytes, 0);
								serial = DataUtils.bytesToHexString(serialNumberBytes);
                            }
                            
                            // Format 2 adds a one-byte brand followed by a two-byte model after
                            // the serial, which is the only way hasBrandModel becomes true.
                            if (formatFlags == 2) {
	                            brandId = advertBytes[i++];
	                            modelId = DataUtils.bytesToInt16(advertBytes, i);
	                            i += 2;
	                        	hasBrandModel = true;
                            }

                            // When neither format flag matched, the serial bytes are still null
                            // here and the brand and model stay -1.
                            log.info("MFR ID: %02X%02X Serial number: %s brandId: %d modelId: %d", vendorID1, vendorID2, DataUtils.bytesToHexString(serialNumberBytes), brandId, modelId);
                        }
                        else
                        {
                            // Two vendor bytes were already consumed, so only the rest of the
                            // record is skipped.
                            i += (dataSize - 2);
                        }
                    }
                    break;

                    default:
                        i += dataSize;
                        break;
                }
            }
        }
        catch (Exception e)
        {
            log.error("Exception while parsing BLE advertisement data:", e);
            log.warn("Clearing UUIDs");
            UUIDs.clear();
        }
    }
}
