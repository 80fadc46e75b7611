package com.telnonex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valvator.applications.chronometer.R;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is intended to be embedded into another object, either an instance of 
 * android.app.Activity or an instance of android.app.Service.  Once in place, it 
 * allows "capturing" logs in one of the following ways:
 * <ul>
 * 	<li> Hit the Volume Up + Volume Down chord
 * 	<li> Hit the camera key
 *  <li> Long-press the D key
 * </ul>
 * 
 * || Notes to clients
 * 
 * The version string is read at runtime from a class defined as follows:
 * package_name.Version, where package_name is the value returned by
 * Context.getPackageName().  This value is *not* the java package name of the
 * class defining the logger object.
 */
public class FPLogger 
{
	private static final String LOG_TAG = "FPLogger";
	
	// 'Pseudo' enum for log modes
	private static final int LOG_MODE_ACTIVITY = 1;
	private static final int LOG_MODE_SERVICE  = 2;
	private static final int LOG_MODE_AUX      = 3;
	
	/**
	 * A volume key counts as half of the chord only if the other volume key went down less than
	 * this many milliseconds earlier.
	 */
	private static final long UP_DOWN_CHORD_MAX_TIME = 100L; // ms
	
	private static final String RECORD_DIR = "FPRecords";
	
	// Packaging constants
	static final String FILENAME_STR_KEY = "filename";
	static final String HEADER_STR_KEY = "header";
	static final String LOGGER_INTERFACE_NAME = "FPLOGGER";
	
	static final String PACKAGE_SEPARATOR_CHAR = ".";
	
	static final int REQUEST_CODE = 1;
	
	private static final String VERSION_CLASS_NAME = "Version";
	
	
	// UI toast flags
	private static final int TOAST_FLAG_UNKNOWN = 0;
	/**
	 * Each status value fits in one nibble of toastFlags; zero means the section is hidden from
	 * the toast.
	 */
	private static final int TOAST_FLAG_PENDING = 1;
	private static final int TOAST_FLAG_STARTED = 2;
	private static final int TOAST_FLAG_COMPLETE = 3;
	
	
	/**
	 * These are bit shifts, not states: each section owns the nibble starting at this bit, so the
	 * shift divided by 4 indexes TOAST_LABELS.
	 */
	private static final int TOAST_FLAG_LOG = 0;
	private static final int TOAST_FLAG_SCREEN = 4;
	private static final int TOAST_FLAG_NOTES = 8;
	private static final int TOAST_FLAG_VERSION = 12;
	private static final int TOAST_FLAG_EXTRAS = 16;
	/**
	 * Used as a status value rather than a shift; all four bits set makes showToast print "ERR".
	 */
	private static final int TOAST_FLAG_ERROR = 15;
	
	/**
	 * Mask for one nibble; updateToast shifts it by the section's bit offset to clear that section
	 * before setting it.
	 */
	private static final int TOAST_FLAG_MASK = 15;
	
	/**
	 * Order must match the nibble shifts above: index i is read from bits i*4 to i*4+3.
	 */
	private static final String[] TOAST_LABELS =
		{
			"Logs", "Scrn", "Note", "Vers", "Xtra"
		};
		
	
	private final Context context;
	private final Handler handler;
	private final SimpleDateFormat dateFormat;
	
	private String filename;
	private String header;
	private File targetDir;
	
	private File sdcard;
	private String loggerInterfaceName;
	private String[] extraFiles;
	
	private long downVolumePressed = 0L;
	private long upVolumePressed = 0L;
	
	private NotesDialog notesDialog = null;
	
	/**
	 * This toast is shared by all of the threads started internally.  Each of these threads
	 * updates the status of its section (one nibble of toastFlags) when a transition occurs.
	 */
	private static int toastFlags;
	private static Toast theToast;
	    
	/** Set individual operations on/off */
	private boolean systemLogEnabled = true;
	private boolean scEnabled = true;
	private boolean notesEnabled = true;
	private boolean filesEnabled = true;
	private boolean versionFileEnabled = true;
	
	/**
	 * Called when an FPLogger is used on an Activity.
	 * 
	 * @param parent The android.app.Activity object that's viewable on the screen.
	 */
	public static FPLogger create(Activity parent)
	{
		FPLogger logger = new FPLogger(parent);
		
		// DEFAULT setting
		logger.setLogMode(LOG_MODE_ACTIVITY);
		
		return logger;
	}
	
	
	/**
	 * Called when an FPLogger is used on an Service.
	 * 
	 * @param parent The android.app.Service object started from this context.
	 */
	public static FPLogger create(Service parent)
	{
		FPLogger logger = new FPLogger(parent);
		
		// DEFAULT setting
		logger.setLogMode(LOG_MODE_SERVICE);
		
		return logger;
	}
	
	
	/**
	 * Private constructor; instances are made through the <code>create()</code> factory methods.
	 * 
	 * @param parentContext The context that's attempting to create FPLogger.
	 */
	private FPLogger(Context parentContext)
	{
		context = parentContext;
		
		// Get the sdcard directory relative to the FPRecords directory
		sdcard = Environment.getExternalStorageDirectory();
		String path = sdcard.getPath();
		
		// Just use the shared public data
		String filePath = path + File.separator + RECORD_DIR;
		targetDir = new File(filePath);
		
		/** Common time-stamp format: yyyy-MM-dd_HH.mm.ss */
		dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
	
		// The result is discarded here; header is only filled in when a capture starts.
		getVersionString();
		
		handler = new Handler();
	}
	
	
	public void setHeader(String header)
	{
		this.header = header;
	}

	
	public void onSaveInstanceState(Bundle outState)
	{
		if (notesDialog != null)
		{
			Bundle dialogBundle = notesDialog.onSaveInstanceState();
			outState.putBundle("dialogBundle", dialogBundle);
		}
	}
	
	
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Bundle dialogBundle = savedInstanceState.getBundle("dialogBundle");
		if (dialogBundle != null)
		{
			if (notesDialog == null)
				notesDialog = new NotesDialog(context);
			
			notesDialog.onRestoreInstanceState(dialogBundle);
		}
	}
	
	
	/**
	 * Returns true only when a capture was started, so the caller can consume the key event.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_CAMERA:
				handled = true;
				break;
				
			// Long-press on the D key
			case KeyEvent.KEYCODE_D:
				if (event.isLongPress())
					handled = true;
				break;
					
			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				long now = System.currentTimeMillis();
				
				// Example: up at 1050 ms after down at 1000 ms gives 50 < 100 and triggers a
				// capture; both timestamps are then reset so the next single press cannot
				// retrigger.
				if (now - downVolumePressed < UP_DOWN_CHORD_MAX_TIME)
				{
					// Capture the logs!
					handled = true;
					
					upVolumePressed = 0;
					downVolumePressed = 0;
				}
				else
				{
					// Remembered so that a volume-down arriving within the chord window completes
					// the chord.
					upVolumePressed = now;
				}
			}
			break;
			
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				long now = System.currentTimeMillis();
				
				if (now - upVolumePressed < UP_DOWN_CHORD_MAX_TIME)
				{
					// Capture the logs!
					handled = true;
					
					upVolumePressed = 0;
					downVolumePressed = 0;
				}
				else
				{
					downVolumePressed = now;
				}
			}
			break;
			
		} // switch (keyCode)
		
		if (handled)
		{
			captureLogs();
		}

		return handled;
	}
	
	
	/**
	 * Turn on logging, screen capture, etc.
	 */
	void captureLogs(String directory, String filename)
	{
		// Create the target directory before any writer thread starts
		isDirectoryReady();
		
		if (systemLogEnabled) 
		{
			// The toast is only reset when the system log is captured, so in a mode without it the
			// other sections update the previous toast state.
			startToast();
			updateToast(TOAST_FLAG_LOG, TOAST_FLAG_STARTED);
			
			writeLog(filename);
		}
		
		if (scEnabled)
			writeScreenCapture(filename);
		
		// The notes dialog needs an Activity window, so services skip it even when notes are
		// enabled.
		if (notesEnabled && (context instanceof Activity))
			showNotesDialog(filename);
			
		if (filesEnabled)
			writeExtraFiles(filename);
		
		if (versionFileEnabled)
			writeVersionFile(filename);
	}
	
	
	void setLogMode(int mode)
	{
		Log.d(LOG_TAG, "setLogMode(): mode = " + mode);
		
		switch (mode)
		{
			// Logging for an activity involves taking log data, screen capture,
			// asking/logging text, and capturing files
			case LOG_MODE_ACTIVITY:
				enableSystemLog(true);
				enableScreenCapture(true);
				enableNotes(true);
				enableFiles(true);
				enableVersionFile(false);
				break;
			
			// Logging for a service does not include a screen capture
			case LOG_MODE_SERVICE:
				enableSystemLog(true);
				enableScreenCapture(false);
				enableNotes(true);
				enableFiles(true);
				enableVersionFile(true);
				break;
			
			// For "auxiliary" mode - just gather up the extra files and
			// the version file
			case LOG_MODE_AUX:
				enableSystemLog(false);
				enableScreenCapture(false);
				enableNotes(false);
				enableFiles(true);
				enableVersionFile(true);
				break;
		}
	}
	
	
	/**
	 * Set filename, default to date string if none is set
	 */
	void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	
	void setExtraFiles(String[] extras)
	{
		extraFiles = extras;
	}
	
	
	private void enableSystemLog(boolean enabled)
	{
		systemLogEnabled = enabled;
	}
	
	
	private void enableScreenCapture(boolean enabled)
	{
		scEnabled = enabled;
	}
	
	
	private void enableNotes(boolean enabled)
	{
		notesEnabled = enabled;
	}
	
	
	private void enableFiles(boolean enabled)
	{
		filesEnabled = enabled;
	}
	
	
	private void enableVersionFile(boolean enabled)
	{
		versionFileEnabled = enabled;
	}
	
	
	// If filename is null, will use date string 
	private String getFilename()
	{
		return ((filename != null) ? filename : getDateString());
	}
	
	
	public void captureLogs()
	{
		// If SD card is in a fault state, don't even try to write files
		if ((sdcard.canWrite() == false) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Log.w(LOG_TAG, "captureLogs(): SD card not writeable, capture aborted");
			Toast.makeText(context, "SD card not writeable, capture aborted", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Set to version string by default
		if (header == null)
			header = getVersionString();
		
		// If no filename was set externally, use the date instead
		String filename = getFilename();
		
		captureLogs(getTargetDirString(), filename);
	}
	
	
	private void writeScreenCapture(String filename)
	{
		if (context instanceof Activity)
		{
			updateToast(TOAST_FLAG_SCREEN, TOAST_FLAG_STARTED);
			
			Rect r = new Rect();
			Activity a = (Activity)context;
			
			// make a Canvas we can draw to that is the same size as the window
			Window w = a.getWindow();
			View v = w.findViewById(android.R.id.content);
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(b);

			// This is where the work happens!
			v.draw(bitmapCanvas);
			
			writeImageFile(b, filename);
		}
		else
		{
			// Service version
			Log.w(LOG_TAG, "Screen capture aborted.  NOT an Activity");
		}
	}
	
	
	private void writeImageFile(final Bitmap screen, final String name)
	{
		// Do dump in separate Thread
		new Thread()
		{
			public void run()
			{
				// The directory is created before the capture starts; this checks it again here,
				// on this thread, before writing.
				if (isDirectoryReady())
				{
					BufferedOutputStream bos = null;
	    	   				
					String targetFile = targetDir.getPath() + File.separator + name + ".png";
					
					try
					{
						bos = new BufferedOutputStream(new FileOutputStream(targetFile));
						
						screen.compress(Bitmap.CompressFormat.PNG, 100, bos);
						
						bos.flush();
						bos.close();
					}
					catch (FileNotFoundException ffe)
					{
						Log.w(LOG_TAG, "Could not open file: " + targetFile + "\n" + ffe.toString());
					}
					catch (IOException ioe)
					{
						Log.w(LOG_TAG, "Error writing file\n" + ioe.toString());
					}
	            }
				
				// Reported as complete even when the directory was not ready or the write failed.
				updateToast(TOAST_FLAG_SCREEN, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}


	/**
	 * Starts a logcat dump into a file on the SD card.
	 */
	private void writeLog(final String filename)
	{
		// Do dump in separate Thread
		new Thread()
		{
			public void run()
			{
				String targetFile = targetDir.getPath() + File.separator + filename + ".log.txt";
				
				try
				{
					// The -d flag makes logcat dump the buffer and exit; exec returns without
					// waiting, so COMPLETE means the process was started, not that the file is
					// finished.
					Runtime.getRuntime().exec(new String[] { "logcat", "-v", "threadtime", "-d", "-f", targetFile });
				}
				catch (IOException ioe)
				{
					Log.e(LOG_TAG, "Error starting logcat");
					updateToast(TOAST_FLAG_LOG, TOAST_FLAG_ERROR);
					return;
				}
				
				updateToast(TOAST_FLAG_LOG, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}
	
	
	void writeNotes(final String notes, final String filename)
	{
		if (targetDir == null)
		{
			targetDir = getTargetDir();
		}
		
		// This work is carried out in a separate Thread
		new Thread()
		{
			public void run()
			{
				String targetFile = targetDir.getPath()  + File.separator 
										+ filename + ".note.txt";
				
                String textToWrite = notes.trim();
				// Blank or whitespace-only notes create no file, but the section still ends as
				// COMPLETE.
				if (textToWrite.length() != 0)
				{
					updateToast(TOAST_FLAG_NOTES, TOAST_FLAG_STARTED);
					writeTextFile(textToWrite, targetFile);
				}
				
				updateToast(TOAST_FLAG_NOTES, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}
	 
	
	private void writeTextFile(String text, String path)
	{
		BufferedWriter out = null;
 
		try 
		{
			File newFile = new File(path);
			
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile),"UTF8"));
			
			// The same header is written to both the notes file and the version file.
			if (header != null)
			{
				// Write out the header
				out.write(header);

				// Write out a new-line
				out.write("\n");
			}
			
			// Write out the text field
			out.write(text);
			
			// Write out the file
			out.flush();
		} 
		catch (IOException up) 
		{
			Log.w(LOG_TAG, "Problem writing file: " + path + "\n" + up.toString());
		}
		finally 
		{
			if (out != null)
			{
				// Close the file
				try 
				{
					out.close();
				} 
				catch (IOException ioe) 
				{ /* Do nothing */ }
			}
		}
	}
	
	
	// If the target directory does not exist, create it.
	private boolean isDirectoryReady()
	{
		boolean ready = false;
		
		try
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
					(sdcard.canWrite() == true))
			{
				if (targetDir.exists() == false)
					targetDir.mkdir();
				
				if (targetDir.exists() && (targetDir.canWrite() == true))
					ready = true;
			}		
		}
		catch (SecurityException se)
		{
			Log.w(LOG_TAG, "Could not access " + RECORD_DIR + "\n" + se.toString());
		}
          
		return ready;
	}

	
	private void showNotesDialog(String filename)
	{
		notesDialog = new NotesDialog(context);
		notesDialog.setFilename(filename);
		notesDialog.show();
	}
	
	
	// Copy each extra file into the target directory, prefixed with the capture name
	private void writeExtraFiles(final String filename)
	{
		if (extraFiles != null)
		{
			// This runs on the calling thread, so large files block the key handler until copied.
			updateToast(TOAST_FLAG_EXTRAS, TOAST_FLAG_STARTED);
			
			for (int i = 0; i < extraFiles.length; i++)
			{
				File theFile = new File(extraFiles[i]);
				String filenameBase = theFile.getName();
				// Example: "/data/x/prefs.xml" with capture name "2024-01-01_10.00.00" becomes
				// "2024-01-01_10.00.00.prefs.xml" in the target directory.
				String targetFile = targetDir.getPath() + File.separator + filename + "." + filenameBase;
				
				copyFile(extraFiles[i], targetFile);
			}
			
			updateToast(TOAST_FLAG_EXTRAS, TOAST_FLAG_COMPLETE);
		}
	}
	
	
	private void writeVersionFile(String filename)
	{
		// Do dump in separate Thread
		new Thread()
		{
			public void run()
			{
				String targetFile = targetDir.getPath() + File.separator + filename + ".version.txt";
				String versionString = getVersionString();
				
				if (versionString != null && versionString.length() != 0)
				{
					updateToast(TOAST_FLAG_VERSION, TOAST_FLAG_STARTED);
					writeTextFile(versionString, targetFile);
				}
				
				updateToast(TOAST_FLAG_VERSION, TOAST_FLAG_COMPLETE);
			}
		}.start();
	}
	

	/**
	 * Copies input file to output file
	 * @param inputFilePath Source file to copy
	 * @param outputFilePath Destination file to copy to
	 */
	private void copyFile(String inputFilePath, String outputFilePath)
	{
		File currentFile = new File(inputFilePath);
		File outputFile = new File(outputFilePath);
		
		// Missing source files are skipped silently.
		if (currentFile.exists() == true)
		{
			try
			{
				FileChannel src = new FileInputStream(currentFile).getChannel();		
				FileChannel dst = new FileOutputStream(outputFile).getChannel();
				// A single transferFrom call may copy fewer bytes than src.size(); the return
				// value is not checked.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
			}
			catch (IOException ioe)
			{
				Log.w(LOG_TAG, "copyFile" + " from " + inputFilePath
						+ " to " + outputFilePath + " FAILED! " + ioe);
			}
		}
	}

	
	/**
	 * Creates a string representing the current moment in time, usable in a log
	 * filename.
	 * 
	 * @return Date string
	 */
	private String getDateString()
	{
		return dateFormat.format(new Date());
	}
	
	
	/**
	 * POST: On return, <code>sdcard</code> will point to the external storage directory.
	 * @return The fully qualified directory in which to write the capture files.
	 */
	private String getTargetDirString()
	{
		// Refresh the external storage directory
		sdcard = Environment.getExternalStorageDirectory();
		String path = sdcard.getPath();
		
		// Just use the shared public data
		String filePath = path + File.separator + RECORD_DIR;
		
		return filePath;
	}
	
	
	/**
	 * @return The File path to the output directory
	 */
	private File getTargetDir()
	{
		return new File(getTargetDirString());
	}
	
	
	/**
	 * Uses <code>Class.forName()</code> to load the class containing the version string 
	 * properties.  The class name is built from the package name returned by
	 * Context.getPackageName() rather than the java package of this class.
	 * @return string containing file's version info, or null if it could not be read
	 */
	private String getVersionString()
	{
		String verStr = null;
		
		// Built from the Android package name, e.g. "com.example.app" gives
		// "com.example.app.Version".
		String s = context.getPackageName() + PACKAGE_SEPARATOR_CHAR + VERSION_CLASS_NAME;
		
		try
		{
			Class<?> clz = Class.forName(s);
			
			// Class for version info found.
			Field f = clz.getDeclaredField("PROJECT_NAME");
			String sPROJECT_NAME = (String)f.get(null);
	
			f = clz.getDeclaredField("MANIFEST_PROJECT");
			String sMANIFEST_PROJECT = (String) f.get(null);
	
			f = clz.getDeclaredField("VERSION_NAME");
			String sVERSION_NAME = (String) f.get(null);
	
			f = clz.getDeclaredField("VERSION_CODE");
			String sVERSION_CODE = (String) f.get(null);
	
			f = clz.getDeclaredField("SVN_REVISION");
			String sSVN_REVISION = (String) f.get(null);
	
			f = clz.getDeclaredField("BUILD_TIME");
			String sBUILD_TIME = (String) f.get(null);
	
			f = clz.getDeclaredField("BUILD_TYPE");
			String sBUILD_TYPE = (String) f.get(null);
	
			
			// Construct output string buffer
			StringBuffer sbuf = new StringBuffer();
			
			sbuf.append("------------------------------------------------------------------\n");
			sbuf.append("PROJECT_NAME: \t\t" + sPROJECT_NAME + "\n");
			sbuf.append("MANIFEST_PROJECT: \t" + sMANIFEST_PROJECT + "\n");
			sbuf.append("VERSION_NAME: \t\t" + sVERSION_NAME + "\n");
			sbuf.append("VERSION_CODE: \t\t" + sVERSION_CODE + "\n");
			sbuf.append("SVN_REVISION: \t\t" + sSVN_REVISION + "\n");
			sbuf.append("BUILD_TIME: \t\t" + sBUILD_TIME + "\n");
			sbuf.append("BUILD_TYPE: \t\t" + sBUILD_TYPE + "\n");
			sbuf.append("------------------------------------------------------------------\n");
			sbuf.append("\n\n");
			
			verStr = sbuf.toString();
		}
		catch (Exception e)
		{
			Log.w(LOG_TAG, "getVersionString(): could not get version info: " + e);
		}
        
		return verStr;
	}


	/**
	 * @return A broadcast receiver that captures the logs when it receives a broadcast
	 */
	private BroadcastReceiver getActionCameraReceiver()
	{
        return  new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	Log.d(LOG_TAG, "ActionCameraReceiver: onReceive() for package " + context.getPackageName());
            	
            	captureLogs();
            }
        };
	}
	
	
	// Start a Toast message giving a visual indication of the capture progress.
	// Each status change cancels the toast and shows it again with new text.
	private void startToast()
	{
		// Each nibble starts off as PENDING
		toastFlags = 0x1111;
		theToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		
		showToast();
	}

	
	// Rebuilds the toast text from toastFlags on the handler's thread
	private void showToast()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// Cancelling first lets the new text replace the old toast instead of queuing
				// behind it.
				theToast.cancel();

				// Need to iterate, adding one string per non-zero flag
				StringBuffer s = new StringBuffer(128);
				
				for (int i = 0; i < TOAST_LABELS.length; i++)
				{
					int flag = (toastFlags >> (i * 4)) & 0xf;
					
					if (flag != 0)
					{
						s.append(TOAST_LABELS[i]);
						s.append(" capture... "); 
						s.append((flag == TOAST_FLAG_PENDING) ? "Pending" : 
							(flag == TOAST_FLAG_STARTED) ? "Started" : 
								(flag == TOAST_FLAG_COMPLETE) ? "Complete" : "ERR");
						s.append("\n");
					}
				}
				
				// Delete the last newline character
				s.setLength(s.length() - 1);
				
				theToast.setText(s.toString());
				theToast.show();
			}
		});
	}
	
	
	private void updateToast(int whichFlag, int newValue)
	{
		// Rejects values wider than one nibble so they cannot spill into a neighbouring section.
		if ((newValue & (~TOAST_FLAG_MASK)) != 0)
		{
			throw new Error(); 
		}
		
		toastFlags &= ~(TOAST_FLAG_MASK << whichFlag);
		toastFlags |=  (newValue << whichFlag);
		
		showToast();
	}
	

	/**
	 * This dialog provides an editable notes field to the user.  Upon clicking done,
	 * the notes are written to a file.
	 */
	private class NotesDialog extends Dialog implements View.OnClickListener
	{
		private String filename;
		  
		NotesDialog(Context context)
		{
			super(context);
			setTitle("Debug capture");
		}
				
		
		@Override
		protected void onCreate(Bundle icicle) 
		{
			super.onCreate(icicle);
			setContentView(R.layout.notes_dialog);

			Button done = (Button)findViewById(R.id.done);
			done.setOnClickListener(this);
		}
			
		
		@Override
		public Bundle onSaveInstanceState()
		{
			Bundle state = super.onSaveInstanceState();
			state.putString("filename", filename);
			
			return state;
		}
		
		
		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState)
		{
			super.onRestoreInstanceState(savedInstanceState);
			filename = savedInstanceState.getString("filename");
		}
		
		
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.done)
			{
				dismiss();
				// Cleared before writing so onSaveInstanceState no longer saves a dismissed
				// dialog.
				notesDialog = null;
				
				EditText notes = (EditText) findViewById(R.id.notes);
				// The filename comes from the capture or from restored state, so notes written
				// after a rotation still match the other capture files.
				writeNotes(notes.getText().toString(), filename);
			}
		}
	
		
		public void setFilename(String filename)
		{
			this.filename = filename;
		}
	
		
	} // class NotesDialog

}
