package com.telnonex.bandwireless.android;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;

import java.util.HashSet;
import java.util.Set;

/**
 * Static utility class that handles read/write operations for persisting the
 * set of known Band addresses
 *
 */
class AndroidBandConfiguration {
    private static final Logger log = Logger.getLogger(AndroidBandConfiguration.class);

    private static final String KNOWN_DEVICES = "device_addresses";

    private static final String VERSION_FIELD = "version";
    private static final String BOOT_TIME_FIELD = "boot_time";

    private static final String STORE_NAME = "FPBC";
    private static Set<String> knownBandAddresses;
    private static SharedPreferences configuration;

    /**
     * Loads the Configuration object in the store "FPBC".
     * If the stored version or boot time does not match the current one, the store is cleared,
     * re-saved with the current version and boot time, and the devices list starts empty.
     * Otherwise the field "device_addresses" is read into the set "knownBandAddresses"
     */
    static void loadConfiguration() {
        configuration = SystemAccess.getContext().getSharedPreferences(STORE_NAME, 0);
        String softwareID = configuration.getString(VERSION_FIELD, "");
        log.debug("softwareID: " + softwareID);
        long lastBootTime = configuration.getLong(BOOT_TIME_FIELD, 0);
        long currentRunTime =SystemClock.elapsedRealtime();
        // Boot time is wall clock minus time since boot, so it stays constant across app restarts
        // within one boot; a reboot, or a wall clock change, shifts it.
        long currentBootTime = System.currentTimeMillis() - currentRunTime;
        log.debug("Boot time difference is: " + Math.abs(lastBootTime - currentBootTime));
        // Known addresses survive only if the build fingerprint matches and the derived boot time
        // moved by at most 10 ms; anything else, including a first run with the defaults "" and 0,
        // wipes the store.
        if (softwareID.equals(Build.FINGERPRINT) && Math.abs(lastBootTime - currentBootTime) <= 10) {
            // A copy of the returned set is kept and later mutated by addNewBand and forgetBand,
            // then written back under the same key.
            knownBandAddresses = new HashSet<String>(configuration.getStringSet(KNOWN_DEVICES, new HashSet<String>()));
        } else {
            SharedPreferences.Editor editConfiguration = configuration.edit();
            // Clear runs before the puts, so the version and boot time survive the wipe and only
            // the device list is dropped.
            editConfiguration.clear();
            editConfiguration.putString(VERSION_FIELD, Build.FINGERPRINT);
            editConfiguration.putLong(BOOT_TIME_FIELD, currentBootTime);
            editConfiguration.apply();
            knownBandAddresses = new HashSet<String>();
        }
    }

    /**
     * Check if the provided AndroidWirelessBand is known to the current user
     *
     * @param wb the AndroidWirelessBand to check
     *
     * @return true if wb is known to the current user
     */
    static boolean isBandKnown(AndroidWirelessBand wb) {
        boolean known = false;
        if (wb != null) {
            // loadConfiguration must have run first, otherwise knownBandAddresses is null and this
            // throws.
            log.debug("Known from band: " + wb.getDevice().getAddress() + " " + knownBandAddresses.contains(wb.getDevice().getAddress()));
            known = knownBandAddresses.contains(wb.getDevice().getAddress());
        }
        return known;
    }

    /**
     * Check if a known device corresponds to this address
     *
     * @param address the device's address
     *
     * @return true if this device is known
     */
    static boolean isBandKnown(String address) {
        log.debug("Known from address: " + address + " " + knownBandAddresses.contains(address));
        return knownBandAddresses.contains(address);

    }

    /**
     *  Adds a new AndroidWirelessBand to the set and saves this new set to the store
     *
     * @param wb the AndroidWirelessBand that is now known to the current user
     */
    static void addNewBand(AndroidWirelessBand wb) {
        if (wb != null) {
            String address = wb.getDevice().getAddress();
            // Null, empty and already known addresses are skipped, so nothing is written to the
            // store for them.
            if (address != null && address.length() != 0 && !knownBandAddresses.contains(address)) {
                knownBandAddresses.add(address);
                SharedPreferences.Editor editConfiguration = configuration.edit();
                editConfiguration.putStringSet(KNOWN_DEVICES, knownBandAddresses);
                editConfiguration.apply();
            }
        }
    }

    /**
     * Removes a device from the known list and saves the result
     *
     * @param wb the band can no longer be treated as a trusted one
     */
    static void forgetBand(AndroidWirelessBand wb) {
        if (wb != null) {
            String address = wb.getDevice().getAddress();
            // Only a non-empty address that is present triggers removal and a save; other calls
            // leave the store untouched.
            if (address != null && address.length() != 0 && knownBandAddresses.contains(address)) {
                knownBandAddresses.remove(address);
                SharedPreferences.Editor editConfiguration = configuration.edit();
                editConfiguration.putStringSet(KNOWN_DEVICES, knownBandAddresses);
                editConfiguration.apply();
            }
        }
    }
}
