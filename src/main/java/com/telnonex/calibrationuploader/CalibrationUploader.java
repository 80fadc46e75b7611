package com.telnonex.calibrationuploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calibration Uploader is tasked with uploading calibration data, engine version, and 
 * OS version from the device to a server in order to support calibration work.
 * <br>
 * See {@link #initialize(String)} for details on uploading engine and OS version.
 * <br>
 * See {@link #uploadCalibrationToServer(String, CalUploadType, byte[])} for details on uploading calibration data.
 */
public final class CalibrationUploader
{
    /** This constructor has been hidden so that the class cannot be instantiated. */
    private CalibrationUploader() {super();}
        
    /**
     * INITIAL_CAL, INDOOR_CAL and OUTDOOR_CAL take part in upload counting; the version types
     * bypass it.
     */
    public static enum CalUploadType {INITIAL_CAL, INDOOR_CAL, OUTDOOR_CAL, NEW_ENGINE_VER, NEW_OS_VER};
    private static final Logger log = Logger.getLogger (CalibrationUploader.class);
        
    // ******* sharedPref keys *******
    private static final String CALIBRATION_UPLOADER_PREFERENCES = "calibrationUploaderPreferences";
    private static final String ACTIVITY_ENGINE_VER_KEY = "activityEngineVer";
    private static final String OS_BUILD_FINGERPRINT_KEY = "osBuildFingerprint";
    private static final String CALIBRATION_COUNT_INDOOR = "calibrationCountIndoor";
    private static final String CALIBRATION_COUNT_OUTDOOR = "calibrationCountOutdoor";
    private static final String UPLOAD_NEXT_INDOOR_COUNT = "uploadNextIndoorCount";
    private static final String UPLOAD_NEXT_OUTDOOR_COUNT = "uploadNextOutdoorCount";
    private static final String CALIBRATION_UPLOAD_FILE_NAME = "calibrationUploadPkg";
    private static SharedPreferences calPrefs = null;  // used to store persistent data pertaining to calibration uploading
    private static RequestQueue requestQueue = null;   // shared Volley queue used for all uploads
    
    private static final String UNKNOWN = "unknown";
    
    // uploads RIM table to the server every UPLOAD_INTERVAL calibrations
    private static final int UPLOAD_INTERVAL_INDOOR = 3;
    /**
     * An outdoor calibration uploads every 10th time and an indoor one every 3rd.
     */
    private static final int UPLOAD_INTERVAL_OUTDOOR = 10;
    
    // packaging constant
    private static final double SECS_PER_MILLISEC = 0.001;
    /**
     * Sent as uploadPackageVersion so the server can tell package layouts apart.
     */
    private static final int UPLOAD_PACKAGE_VERSION = 1;

    // retry policy constants
    private static final int INITIAL_TIMEOUT_MILLISECS = 20 * 1000;
    private static final int MAX_NUMBER_OF_RETRIES = 540;
    private static final float BACKOFF_MULTIPLIER = 1f;
    
    // server listening
    private static final String CALIBRATION_UPLOAD_SUCCESS = "ok";       // word that server response contains upon success of an upload
    private static final String CALIBRATION_UPLOAD_URL_STAGE = "http://upload-host.example/ae/s/";
    private static final String CALIBRATION_UPLOAD_URL_PRODUCTION = "https://upload-host.example/ae/s/";

    /**
     * Every upload goes to this URL; the other URL constant is not referenced.
     */
    private static final String CALIBRATION_UPLOAD_URL = CALIBRATION_UPLOAD_URL_PRODUCTION;
    
    /**
     * Call this method prior to using {@link #uploadCalibrationToServer(String, CalUploadType, byte[])} to upload
     * engine and OS version to the server.  Firstly, checks if the OS build fingerprint is different from
     * what is saved in sharedPreferences, and if so it uploads the OS version to the server.  Lastly, checks if the 
     * engine version is different, and if so it uploads the engine version to the server.
     * @param mxServiceVersion is used to identify a specific activity engine.
     */
    @SuppressWarnings("deprecation")
    public static void initialize (String mxServiceVersion)
    {
        // get the SharedPreferences instance for this uploader and assign it to calPrefs which will be
        // the global instance for this class
        calPrefs = SystemAccess.getContext().getSharedPreferences (CALIBRATION_UPLOADER_PREFERENCES, Context.MODE_PRIVATE);
        log.info ("initialize begin mxServiceVersion: " + mxServiceVersion + " calPrefs: " + calPrefs.getAll());
        SharedPreferences.Editor editPrefs = calPrefs.edit();
    
        // check if OS version is the same as the last one that was saved, if not it will be sent to the server at this time
        boolean osVerUploadIsNeeded = true;
        // Both a missing key and a differing stored value count as a change, so the first run
        // always uploads the OS version.
        if (calPrefs.contains (OS_BUILD_FINGERPRINT_KEY) && Build.FINGERPRINT.equals (calPrefs.getString (OS_BUILD_FINGERPRINT_KEY, UNKNOWN)))
            osVerUploadIsNeeded = false;
        log.info ("initialize osVerUploadIsNeeded: " + osVerUploadIsNeeded + " android.os.Build.FINGERPRINT:" + Build.FINGERPRINT);
        if (osVerUploadIsNeeded)
        {
            uploadDeviceAndServiceData (mxServiceVersion, CalUploadType.NEW_OS_VER);
            editPrefs.putString (OS_BUILD_FINGERPRINT_KEY, Build.FINGERPRINT); 
        }
        
        // check if service version is the same as the last one that was saved, if not it will be sent to the server at this time
        boolean serviceVerUploadIsNeeded = true;
        // The same rule applies to the engine version; mxServiceVersion must not be null here.
        if (calPrefs.contains (ACTIVITY_ENGINE_VER_KEY) && mxServiceVersion.equals (calPrefs.getString (ACTIVITY_ENGINE_VER_KEY, UNKNOWN)))
            serviceVerUploadIsNeeded = false;
        log.info ("initialize serviceVerUploadIsNeeded: " + serviceVerUploadIsNeeded + " mxServiceVersion: " + mxServiceVersion);
        if (serviceVerUploadIsNeeded)
        {
            uploadDeviceAndServiceData (mxServiceVersion, CalUploadType.NEW_ENGINE_VER);
            editPrefs.putString (ACTIVITY_ENGINE_VER_KEY, mxServiceVersion);
        }
        
        // Both fingerprint and engine version are committed together after their uploads have only
        // been queued. A failed send is therefore not retried by the next initialize.
        editPrefs.commit();
        log.info ("initialize end mxServiceVersion: " + mxServiceVersion + " calPrefs: " + calPrefs.getAll());
    }
    
    private static void uploadDeviceAndServiceData (final String serviceVersion, final CalUploadType type)
    {
        // uploads the device and service data with an empty calibration table
        log.info ("uploadDeviceAndUserData begin type: " + type);
        // Version-only packages carry an empty calibration table, so the server receives device
        // data alone.
        uploadCalibrationToServer (serviceVersion, type, new byte[0]);
        log.info ("uploadDeviceAndUserData end type: " + type);
    }
    
    /**
     * Uploads device data (including serviceVersion) and activity engine calibration table to the server.
     * @param serviceVersion represents the version of the activity engine running on the device.
     * @param type is the CalUploadType enum which is one of the following: 
     * <br> INITIAL_CAL -> the first time calibration is done on the device
     * <br> INDOOR_CAL -> an indoor calibration on the device that is not the first one
     * <br> OUTDOOR_CAL -> an outdoor calibration on the device that is not the first one
     * <br> NEW_ENGINE_VER -> uploads the device data for a changed engine version
     * <br> NEW_OS_VER -> uploads the device data for a changed OS version
     * @param calibrationTableData the calibration table to be uploaded to the server (can be obtained from Activity Engine)
     */
    public static void uploadCalibrationToServer (final String serviceVersion, final CalUploadType type, byte[] calibrationTableData)
    {
        log.info ("uploadCalibrationToServer begin type: " + type + " calibrationTableData:" + calibrationTableData);
        // A null table is sent as an empty one rather than being left out of the package.
        if (calibrationTableData == null)
            calibrationTableData = new byte[0];
        
        boolean isCalibrationType = 
                type == CalUploadType.OUTDOOR_CAL ||    // check whether this is a calibration that can result in an upload 
                type == CalUploadType.INDOOR_CAL  || 
                type == CalUploadType.INITIAL_CAL;
        boolean isInitial = false;
        boolean isOutdoor = false;
        
        int calibrationCount = 0;
        int nextUploadCount = 0;
        // calPrefs is assigned only in initialize, which must run before this method.
        SharedPreferences.Editor editPrefs = calPrefs.edit();
        
        if (isCalibrationType)
        {
            // figure out the type of calibration that occurred and if it needs to be uploaded to the server
            isInitial = (type == CalUploadType.INITIAL_CAL);
            isOutdoor = (type == CalUploadType.OUTDOOR_CAL);
             
            // all INITIAL_CAL calibrations are uploaded, otherwise they must be INDOOR_CAL or OUTDOOR_CAL
            if (isInitial)
            {
                calibrationCount = 1;
                nextUploadCount = 1;
                // Both counters start at 1 after an initial calibration, so later indoor and
                // outdoor calibrations continue counting from there.
                editPrefs.putInt (CALIBRATION_COUNT_INDOOR, calibrationCount);    // just establishing counts for use with subsequent calls
                editPrefs.putInt (CALIBRATION_COUNT_OUTDOOR, calibrationCount); 
            }
            else
            {
                String calibrationCountType = isOutdoor ? CALIBRATION_COUNT_OUTDOOR : CALIBRATION_COUNT_INDOOR;
                int calibrationCountSaved = calPrefs.getInt (calibrationCountType, 0);
                // The count rises on every calibration of this kind, whether or not it is
                // uploaded.
                calibrationCount = calibrationCountSaved + 1;
                editPrefs.putInt (calibrationCountType, calibrationCount);
            
                String nextUploadCountType = isOutdoor ? UPLOAD_NEXT_OUTDOOR_COUNT : UPLOAD_NEXT_INDOOR_COUNT;
                int defaultUploadInterval = isOutdoor ? UPLOAD_INTERVAL_OUTDOOR : UPLOAD_INTERVAL_INDOOR;
                // With no stored target, the first target is one interval away. Without an
                // INITIAL_CAL, indoor counts 1 and 2 are skipped and count 3 uploads.
                int uploadNextCount = calPrefs.getInt (nextUploadCountType, defaultUploadInterval);
                nextUploadCount = uploadNextCount;
            }
        }
        
        // for a calibration, check if it should be uploaded now, for engine/OS versions this is skipped
        if (!isCalibrationType || (isCalibrationType && calibrationCount == nextUploadCount))
        {
            log.info ("uploadCalibrationToServer uploading version: " + UPLOAD_PACKAGE_VERSION + "  type: " + type + " calibrationCount: " + calibrationCount);
            Context context = SystemAccess.getContext(); 
            ApplicationInfo appInfo = context.getApplicationInfo();
            log.info ("uploadCalibrationToServer appInfo: " + appInfo.className + " packageName: " + appInfo.packageName + " processName: " + appInfo.processName);
            Map<String,String> deviceInfo = getDeviceAndServiceData (serviceVersion);
            
            // all INITIAL_CAL calibrations are uploaded, otherwise they must be INDOOR_CAL or OUTDOOR_CAL that reached their upload count
            if (isCalibrationType)
            {
                // save counts in sharedPreferences for each calibration
                if (isInitial)
                {
                    // a new RIM calibrationTable just got uploaded, increase the next upload count, don't increment the saved  calibrationCount 
                    int savedIndoorCount = calPrefs.getInt (CALIBRATION_COUNT_INDOOR, 0);
                    // This reads the committed preferences, not the 1 just put on the editor. On a
                    // first run it gives 0 + 3 = 3 for indoor and 0 + 10 = 10 for outdoor.
                    nextUploadCount = savedIndoorCount + UPLOAD_INTERVAL_INDOOR;
                    editPrefs.putInt (UPLOAD_NEXT_INDOOR_COUNT, nextUploadCount);
                
                    int savedOutdoorCount = calPrefs.getInt (CALIBRATION_COUNT_OUTDOOR, 0);
                    nextUploadCount = savedOutdoorCount + UPLOAD_INTERVAL_OUTDOOR;
                    editPrefs.putInt (UPLOAD_NEXT_OUTDOOR_COUNT, nextUploadCount);
                }
                else
                {
                    // a new RIM calibrationTable just got uploaded, increase the next upload count
                    if (isOutdoor)
                        nextUploadCount = calibrationCount + UPLOAD_INTERVAL_OUTDOOR;  // next calibration count that will result in an upload
                    else
                        nextUploadCount = calibrationCount + UPLOAD_INTERVAL_INDOOR;  
                
                    // store the next upload calibration count value for this calibrationTableType
                    String nextUploadCountType = isOutdoor ? UPLOAD_NEXT_OUTDOOR_COUNT : UPLOAD_NEXT_INDOOR_COUNT;
                    editPrefs.putInt (nextUploadCountType, nextUploadCount);
                }
            }
            
            // This stays null if packaging throws. Both the file save and the upload then do
            // nothing.
            String pkgJSON = null;
            try
            {
                // pack up the information as a 'Package' and send it out...
                Map<String,Object> pkgMap = new HashMap<String,Object>();
                // Milliseconds are converted and truncated to whole seconds as an int.
                pkgMap.put ("timestampUTCSecs", (int)(System.currentTimeMillis() * SECS_PER_MILLISEC));
                pkgMap.put ("uploadPackageVersion", UPLOAD_PACKAGE_VERSION);
                pkgMap.put ("type", type.name());      // e.g. INDOOR_CAL
                pkgMap.put ("deviceInfo", deviceInfo);
                // The raw byte array is handed to JSONObject as is, so its JSON form depends on
                // how org.json wraps arrays.
                pkgMap.put ("calibrationTableData", calibrationTableData);
                
                JSONObject jsonObject = new JSONObject (pkgMap);
                pkgJSON = jsonObject.toString();
                log.info ("uploadCalibrationToServer pkgJSON\n" + pkgJSON);
                
            } catch (Throwable t) {
                log.error ("uploadCalibrationToServer got Throwable", t);
            }
            
            // this is a local backup - we will be able to use it to recover a lost upload
            saveCalibrationUploadPackageInFile (pkgJSON);
            uploadToServer (pkgJSON);  
        }
        
        // The commit also runs when nothing was uploaded, so the incremented calibration count
        // persists between uploads.
        editPrefs.commit();
        log.info ("uploadCalibrationToServer end");
    }
    
    private static void uploadToServer (String pkgJSON)
    {
        // One Volley queue is created on first use and shared by all later calls.
        RequestQueue queue = getRequestQueue();
        if (pkgJSON != null)
        {
            try
            {    
                // The package string is parsed back into a JSONObject to become the request body
                // of the POST.
                JsonObjectRequest req = new JsonObjectRequest (CALIBRATION_UPLOAD_URL, new JSONObject (pkgJSON), 
                    new Response.Listener<JSONObject>() {
                        @Override 
                        public void onResponse (JSONObject response) {
                            try {
                                log.info ("uploadToServer got volley response: " + response.toString(4));
                                // Success is detected by the word appearing anywhere in the
                                // pretty-printed response. Any other response leaves the backup
                                // file in place.
                                if (response.toString(4).contains (CALIBRATION_UPLOAD_SUCCESS))
                                    deleteCalibrationUploadFile();
                            } catch (JSONException e) {
                                log.error ("uploadToServer JsonObjectRequest got JSONExcepion", e);
                            }
                        }
                    }, 
                    new Response.ErrorListener() {
                        @Override 
                        public void onErrorResponse (VolleyError error) {
                            log.error ("uploadToServer JsonObjectRequest got VolleyError", error);
                        }
                    }
                );
                // Each request may be retried up to 540 times, starting from a 20 second timeout
                // with the given backoff multiplier.
                req.setRetryPolicy (new DefaultRetryPolicy (INITIAL_TIMEOUT_MILLISECS, MAX_NUMBER_OF_RETRIES, BACKOFF_MULTIPLIER));
                log.info ("uploadToServer adding upload request to Volley queue");
                queue.add (req);
            } 
            catch (JSONException e) {
                log.error ("uploadToServer JsonObjectRequest got JSONException", e);
            } catch (Exception e) {
                log.error ("uploadToServer got Exception", e);
            }
        }
    }
    
    private static synchronized RequestQueue getRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue (SystemAccess.getContext());
        return requestQueue;
    }
    
    private static Map<String,String> getDeviceAndServiceData (String serviceVersion)
    {
        Context context = SystemAccess.getContext(); 
        ApplicationInfo appInfo = context.getApplicationInfo();
        Map<String,String> deviceInfo = new HashMap<String,String>();
        deviceInfo.put ("activityEngineVersion", serviceVersion);
        // ANDROID_ID is sent as deviceID to identify the device to the server.
        String device_id = Settings.Secure.getString (context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        deviceInfo.put ("deviceID", device_id);
        deviceInfo.put ("model", Build.MODEL);                    // e.g. Nexus 5
        deviceInfo.put ("platformOS", "Android");
        deviceInfo.put ("releaseVersion", Build.VERSION.RELEASE);
        deviceInfo.put ("sdkVersion", String.valueOf (Build.VERSION.SDK_INT));
        deviceInfo.put ("applicationPackage", appInfo.packageName);
        log.info ("getDeviceAndServiceData deviceInfo: " + deviceInfo);
        return deviceInfo;
    }
    
    private static void saveCalibrationUploadPackageInFile (String pkgJSON)
    {
        if (pkgJSON != null)
        {
            String filesDirPath   = SystemAccess.getContext().getFilesDir().getAbsolutePath();
            String calibrationUploadFilePath = filesDirPath + File.separator + CALIBRATION_UPLOAD_FILE_NAME; 
            Writer writer;
            try {
                File outputFile = new File(calibrationUploadFilePath);
            
                // FileWriter replaces any earlier file, so only the most recent package is kept
                // for recovery.
                writer = new BufferedWriter (new FileWriter (outputFile));
                writer.write (pkgJSON);
                log.info ("saveCalibrationUploadPackageInFile wrote a calibration package to a file for later uploading");
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                log.error ("saveCalibrationUploadPackageInFile got IOException", e);
            } catch (Exception e) {
                log.error ("saveCalibrationUploadPackageInFile got Exception", e);
            }
        }
    }
    
    /**
     * The calibration upload package is saved in the app's files directory so that it is available for
     * uploading at the start of the next session.  If that file exists, it is read and uploaded to the server.
     */                     
    public static void uploadCalibrationFromFile()
    {
        String filesDirPath   = SystemAccess.getContext().getFilesDir().getAbsolutePath();
        String calibrationUploadFilePath = filesDirPath + File.separator + CALIBRATION_UPLOAD_FILE_NAME; 
        File file = new File (calibrationUploadFilePath);
        log.info ("uploadCalibrationFromFile file path: " + file.getAbsolutePath());
        
        if (file != null && file.exists())
        {
            log.info ("uploadCalibrationFromFile file last modified: " + file.lastModified());
                
            // The file length is cast to int and the whole file is read in a single call.
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            FileInputStream in = null;
            try {
                String pkgJSON = null;
                try {
                    in = new FileInputStream (file);
                    in.read (bytes);
                    // The bytes are decoded with the platform default charset.
                    pkgJSON = new String (bytes);
                    log.info ("uploadCalibrationFromFile pkgJSON: " + pkgJSON);
                    
                    // A resent package goes through the same path, so a confirmed resend deletes
                    // the file.
                    uploadToServer (pkgJSON);
                }
                catch (Exception e)
                {
                    log.error ("uploadCalibrationFromFile got Exception", e);
                }        
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        log.error ("uploadCalibrationFromFile got Exception", e);
                    }
                }
            }
        }
    }

    /** 
     * Deletes the saved calibration upload package once the server has confirmed the upload.
     */
    private static void deleteCalibrationUploadFile()
    {
        String filesDirPath   = SystemAccess.getContext().getFilesDir().getAbsolutePath();
        String calibrationUploadFilePath = filesDirPath + File.separator + CALIBRATION_UPLOAD_FILE_NAME; 
        File file = new File(calibrationUploadFilePath);
        if (file != null && file.exists())
        {
            // The deletion result is ignored; the log line reports the directory rather than the
            // file.
            file.delete();
            log.info ("deleteCalibrationUploadFile deleted the calibration upload file: " + filesDirPath);
        }
    }
}
