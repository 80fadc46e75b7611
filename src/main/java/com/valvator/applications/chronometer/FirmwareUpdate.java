package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABLibrary;
import com.telnonex.activeband.ABWirelessDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Keeps the bundled firmware packages in the filesystem and tracks the state
 * of firmware sends to devices.
 */
public class FirmwareUpdate {

    private static final String PREFS_NAME = "fwStore";

    /**
     * We store the app version string in SharedPreferences under this key when
     * we copy all our firmware images to the filesystem.
     * <p/>
     * If it differs from the current version, we will re-copy the images.
     */
    private static final String PREFS_LAST_COPY = "lastCopy";

    private static final boolean DEBUG_INIT = false;

    private static Context context;

    private static File firmwareDir;
    private static SharedPreferences prefs;

    /**
     * Send status per device serial number.
     */
    private static final HashMap<String, FirmwareSendStatus> firmwareStatus = new HashMap<String, FirmwareSendStatus>(4);

    /**
     * Runs on the thread started by initAsync, so it is synchronized with passFirmwareToDevice;
     * the copy loop only runs when the stored app version differs from the current one, and any
     * difference triggers it, including a downgrade.
     */
    public static synchronized void init(final Context ctx) {
        context = ctx;
        File dataDir = context.getFilesDir();
        firmwareDir = new File(dataDir, "firmware");
        firmwareDir.mkdirs();

        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // "0.0.0" means no copy has been recorded yet. It has three components, so the current
        // version string must have three as well, or compareVersionStrings throws.
        String lastCopy = prefs.getString(PREFS_LAST_COPY, "0.0.0");

        String versionString = Version.getVersionString();
        boolean needCopy = compareVersionStrings(lastCopy, versionString) != 0;

        if (needCopy) {
            TypedArray rawIds = context.getResources().obtainTypedArray(R.array.firmware_packages);

            int count = rawIds.length();
            for (int i = 0; i < count; i++) {
                int id = rawIds.getResourceId(i, 0);
                byte[] contents = loadFirmwareFileFromResources(id);
                // A null from a failed resource read reaches quickCheckMxuPackage. A package that
                // fails the check is only logged and skipped.
                maybePutFirmwareInFilesystem(contents);
            }
        }

        // Written even when no copy was needed, so the next launch with the same app version skips
        // the copy loop.
        prefs.edit().putString(PREFS_LAST_COPY, versionString).commit();
    }

    /**
     * Loads the preferences right away and runs init() on a background
     * thread, since copying the firmware images can take a while.
     *
     * @param ctx -- the Context in which to run.
     */
    public static void initAsync(final Context ctx) {
        // prefs is set before the thread starts, so callers like doesDeviceNeedUpdate can read
        // recorded versions right away. The images may still be being copied at that point.
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        new Thread() {
            @Override
            public void run() {
                init(ctx);
            }
        }.start();
    }

    /**
     * Writes a firmware package to the filesystem cache for its platform.
     *
     * @param contents -- original contents of the file
     */
    public static void maybePutFirmwareInFilesystem(byte[] contents) {
        /*
        * We only write thru if there is no valid file on disk yet, or if
        * we know the new file is newer than the one there.
        *
        * If the new contents fail the check, we drop it on the floor.
        */
        int[] platform = new int[1];
        String[] version = new String[1];
        // The check fills platform[0] and version[0]; the platform picks the cache file name and
        // the prefs key for the version.
        boolean quickCheck = ABLibrary.quickCheckMxuPackage(contents, platform, version);
        if (!quickCheck) {
            Log.e("BKC DEBUG", "invalid mxu file, ignoring!");
            return;
        }

        File onDisk = firmwareFileForPlatform(platform[0]);
        boolean writeThru;

        if (!onDisk.exists()) {
            writeThru = true;
        } else {
            // An on-disk file of length zero loads as null and is handed to the check like any
            // other contents.
            byte[] knownGood = loadFirmwareFileFromFileSystem(platform[0]);
            int[] onDiskPlatform = new int[1];
            String[] onDiskVersion = new String[1];
            boolean onDiskGoodContents = ABLibrary.quickCheckMxuPackage(knownGood, onDiskPlatform, onDiskVersion);

            if (onDiskGoodContents) {
                String lhs = version[0];
                String rhs = onDiskVersion[0];

                int compare = compareVersionStrings(lhs, rhs);
                // Equal or older versions leave the existing file alone, so reinstalling the same
                // package does not rewrite it.
                writeThru = compare > 0;
            } else {
                // An unreadable or invalid file on disk is always replaced.
                writeThru = true;
            }
        }

        if (writeThru) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(onDisk);
                out.write(contents, 0, contents.length);
                /* then we actually have all contents, roughly... */
                prefs.edit().putString(String.valueOf(platform[0]), version[0]).commit();
            } catch (IOException e) {
                Log.e("BKC DEBUG", "Copying firmware to disk cache got exception:", e);
                // A write failure is treated as fatal, so the version is never recorded in prefs
                // for a file that failed to write.
                throw new AssertionError();
            } finally {
                try {
                    // out is null only if the FileOutputStream constructor threw.
                    out.close();
                } catch (IOException e) {
                    throw new AssertionError();
                }
            }
        }
    }

    /**
     * Answer, quickly, whether the device needs to be updated.
     * <p/>
     * This is for indicating this to the user, powering notifications, etc.
     * It trusts the version recorded for the filesystem copy; it does not
     * require expensive checks, like reading the actual contents of the file
     * or writing to the device.
     *
     * @param wd -- the device.
     * @return true/false as to whether this update is required.
     */
    public static boolean doesDeviceNeedUpdate(ABWirelessDevice wd) {
        if (wd != null) {
            String updateVersion = firmwareVersionOfUpdate(wd);

            if (updateVersion != null) {
                String deviceVersion = firmwareVersionOfDevice(wd);

                if (deviceVersion != null) {
                    // A device already running a newer version than the cached package also
                    // answers false.
                    return compareVersionStrings(updateVersion, deviceVersion) > 0;
                }
            }
        }

        return false;
    }

    public static String firmwareVersionOfUpdate(ABWirelessDevice wd) {
        // "0.0.0" is returned when no package was cached for this hardware version, so the
        // comparison above stays false for any real device version.
        return prefs.getString(String.valueOf(wd.hardwareVersion()), "0.0.0");
    }

    public static String firmwareVersionOfDevice(ABWirelessDevice wd) {
        return wd.firmwareVersion();
    }

    /**
     * This little piece of code does this:
     * <p/>
     * "1.5.10" > "1.4.1"
     * "2.0.6" < "10.1.1"
     * "0.0.1" > "0.0.0"
     * <p/>
     * and so on.
     *
     * @param lhs -- version string 1
     * @param rhs -- version string 2
     * @return less than zero / zero / greater than zero for less than / equal
     * to / greater than comparison
     */
    public static int compareVersionStrings(String lhs, String rhs) {
        String lhsComponents[] = lhs.split("\\.");
        String rhsComponents[] = rhs.split("\\.");

        // Both strings must have the same number of dot-separated parts, and each part must parse
        // as an int or a NumberFormatException follows.
        if (lhsComponents.length != rhsComponents.length) {
            /*
             * Versions with a different number of components are not
             * comparable, e.g. "1.0" vs. "1.0.0.0".
             */
            throw new AssertionError();
        }

        for (int i = 0; i < lhsComponents.length; i++) {
            int lcomp = Integer.parseInt(lhsComponents[i]);
            int rcomp = Integer.parseInt(rhsComponents[i]);
            if (lcomp != rcomp) {
                // Compares numerically, part by part. For example, "1.5.10" vs "1.4.1" returns 5 -
                // 4 = 1, and "2.0.6" vs "10.1.1" returns -8.
                return lcomp - rcomp;
            }
        }

        return 0;
    }

    /**
     * Pass the firmware to the gently waiting device, so that it may be
     * updated!
     */
    public static synchronized void passFirmwareToDevice(final ABWirelessDevice device) {
        final boolean isDownloadAndActivate = device.supportsDownloadAndActivate();

        final FirmwareSendStatus status = new FirmwareSendStatus();
        status.isDownloadAndActivate = isDownloadAndActivate;
        status.sendButtonPressTime = System.currentTimeMillis();

        // Put in place before the thread starts, so band events that arrive during the send find
        // an entry. Any earlier status for the same serial is replaced.
        firmwareStatus.put(device.serialNumber(), status);

        new Thread() {
            @Override
            public void run() {
                byte[] firmware = loadFirmwareFileFromFileSystem(device.hardwareVersion());

                String version[] = new String[1];
                ABDefs.ABResult result = device.quickCheckMxuPackage(firmware,
                        version);
                if (result != ABDefs.ABResult.OK) {
                    clearFirmwareStatus(device);
                    throw new AssertionError("quickCheck got back result "
                            + result + ", ver " + version[0]);
                }

                if (isDownloadAndActivate) {
                    result = device.downloadFirmwareFromMxuPackage(firmware);
                } else {
                    result = device.updateDeviceWithMxuPackage(firmware);
                }

                if (result == ABDefs.ABResult.OK) {
                    // sendStartTime is only set here. On a connection error the status stays so
                    // the UI can show it; other failures drop it.
                    status.sendStartTime = System.currentTimeMillis();
                } else if (result == ABDefs.ABResult.LOST_COMM
                        || result == ABDefs.ABResult.NOCOMM) {
                    status.connectionError = true;
                } else {
                    // Non-communication failures clear the status so no stale progress is shown.
                    clearFirmwareStatus(device);
                    Log.wtf("BKC DEBUG",
                            "Send firmware got result " + result);
                }
            }
        }.start();
    }

    /*
    * Returns null if the resource couldn't be read completely.
    */
    private static byte[] loadFirmwareFileFromResources(int id) {
        Resources resources = ChronometerApplication.getApplication().getResources();
        AssetFileDescriptor rawFd = resources.openRawResourceFd(id);
        int length = (int) rawFd.getLength();

        byte[] buf = null;
        InputStream in = null;
        try {
            byte[] bytes = new byte[length];
            in = rawFd.createInputStream();
            // A single read call; a short read is treated as failure and null is returned rather
            // than a partial package.
            int amountRead = in.read(bytes, 0, length);

            if (amountRead != length) {
                Log.e("BKC DEBUG",
                        String.format("Read expected %d bytes but got %d", length, amountRead));
            } else {
                buf = bytes;
            }

            return buf;
        } catch (IOException e) {
            Log.e("BKC DEBUG", "trying to read raw resource got exception:", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                /* nothing to do about it, don't barf */
            }
        }

        return buf;
    }

    /*
    * Returns null if the file is empty or couldn't be read completely.
    */
    private static byte[] loadFirmwareFileFromFileSystem(int platform) {
        File onDisk = firmwareFileForPlatform(platform);
        int length = (int) onDisk.length();

        Log.d("BKC DEBUG", "firmware length is " + length);

        byte[] buf = null;

        // An empty or missing file gives length 0 and yields null.
        if (length == 0) {
            // do nothing
        } else {
            InputStream in = null;
            try {
                byte[] bytes = new byte[length];
                in = new FileInputStream(onDisk);
                int amountRead = in.read(bytes, 0, length);

                if (amountRead != length) {
                    Log.e("BKC DEBUG",
                            String.format("Read expected %d bytes but got %d", length, amountRead));
                } else {
                    buf = bytes;
                }
            } catch (IOException e) {
                Log.e("BKC DEBUG", "trying to read raw resource got exception:", e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    /* nothing to do about it, don't barf */
                }
            }
        }

        return buf;
    }

    private static File firmwareFileForPlatform(int platformVersion) {
        return new File(firmwareDir, String.valueOf(platformVersion) + ".mxu");
    }

    public static boolean shouldWeBotherUserAboutUpdatingThisDevice(ABWirelessDevice device) {
        if (!doesDeviceNeedUpdate(device)) {
            return false;
        }

        String lastVersionWeBotheredThemAbout = prefs.getString(device.serialNumber(), null);
        if (lastVersionWeBotheredThemAbout == null) {
            // The first time, the current update version is recorded right away; later calls
            // answer true only for a strictly newer version than the one recorded.
            botheredUserAboutUpdating(device);
            return true;
        } else {
            int compare = compareVersionStrings(
                    firmwareVersionOfUpdate(device),
                    lastVersionWeBotheredThemAbout);
            return compare > 0;
        }
    }

    public static void botheredUserAboutUpdating(ABWirelessDevice device) {
        prefs.edit().putString(device.serialNumber(), firmwareVersionOfUpdate(device)).commit();
    }

    public static void successfullyUpdatedDevice(ABWirelessDevice device) {
        // Clears the per-serial reminder record so a later update prompts again. These keys share
        // the prefs file with the per-platform version keys.
        prefs.edit().remove(device.serialNumber()).commit();
    }

    public static void updateFirmwareStatus(ABBandEvent event) {
        ABWirelessDevice device = (ABWirelessDevice) event.device;

        switch (event.event) {
            case FIRMWARE_DOWNLOAD_COMPLETE: {
                // Assumes passFirmwareToDevice created a status for this serial; an event with no
                // entry makes status null here.
                FirmwareSendStatus status = firmwareStatus.get(event.device.serialNumber());
                status.complete = true;
                status.sendCompleteTime = System.currentTimeMillis();
                status.progress = 100;
                if (status.isDownloadAndActivate) {
                    ABDefs.ABResult result = device.activateFirmware();
                    if (result != ABDefs.ABResult.OK) {
                        throw new AssertionError("Couldn't activate firmware!  " + result);
                    }
                    // For devices without download-and-activate, success is decided later, on
                    // DISCONNECTED.
                    status.success = true;

                    successfullyUpdatedDevice(device);
                }
            }
            break;

            case FIRMWARE_DOWNLOAD_PROGRESS: {
                FirmwareSendStatus status = firmwareStatus.get(event.device.serialNumber());
                // param1 carries the percentage as an Integer; 100 is what DISCONNECTED reads as a
                // finished update.
                status.progress = (Integer) event.param1;
                status.downloadProgressTime = System.currentTimeMillis();
            }
            break;

            case FIRMWARE_DOWNLOAD_FAIL: {
                if (event.param1 == ABDefs.ABResult.LOST_COMM) {
                    FirmwareSendStatus status = getFirmwareStatus(event.device);
                    status.connectionError = true;
                } else {
                    firmwareStatus.remove(event.device.serialNumber());
                    Log.wtf("BKC DEBUG",
                            "Got " + event.event + " with unexpected code "
                                    + event.param1);
                }
            }
            break;

            case DISCONNECTED: {
                FirmwareSendStatus status = firmwareStatus.get(event.device.serialNumber());
                if (status != null) {
                    long now = System.currentTimeMillis();
                    // Keeps the first disconnect time across several disconnects; disconnectTime
                    // holds the latest one.
                    if (status.initialDisconnectTime == 0) {
                        status.initialDisconnectTime = now;
                    }
                    status.disconnectTime = now;

                    // Such devices reboot after taking the package, so a disconnect after full
                    // progress is counted as success.
                    if (status.progress == 100
                            && !status.isDownloadAndActivate) {
                        status.complete = true;
                        status.success = true;
                        status.sendCompleteTime = now;

                        successfullyUpdatedDevice(device);
                    }
                }
            }
            break;

            case CONNECTED:
                /* fall-thru */
            case FIRMWARE_UPDATE_REQUIRED:
                break;
            default:
                // Any band event not listed above throws, so a new event type must be added to
                // this switch.
                throw new AssertionError("Impossible default case!");
        }
    }

    public static FirmwareSendStatus getFirmwareStatus(ABDevice device) {
        return firmwareStatus.get(device.serialNumber());
    }

    public static FirmwareSendStatus getFirmwareStatus(String device) {
        return firmwareStatus.get(device);
    }

    public static void clearFirmwareStatus(ABDevice device) {
        firmwareStatus.remove(device.serialNumber());
    }

    public static void clearFirmwareStatus(String device) {
        firmwareStatus.remove(device);
    }
}
