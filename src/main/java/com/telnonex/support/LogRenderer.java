package com.telnonex.support;

import android.util.Log;

/**
 * Static entry points forward every request to one shared instance, which queues it on a
 * LogRendererCT consumer thread. The file is only touched from that thread.
 */
public class LogRenderer implements Thread.UncaughtExceptionHandler {

	private static final String kMe = "LogRenderer";
	private final LogRendererCT ct;
	private static final LogRenderer singleton = new LogRenderer();
	public final static String DEFAULT_TAG = "Fullpower";
	public final static String DEFAULT_LOG_FILE_NAME = "active.log";

	/**
	 * These shared builders are why the format methods are synchronized.
	 */
	private final static StringBuilder formatBuilder = new StringBuilder();
	private final static StringBuilder formatOutput = new StringBuilder();

	private LogRenderer() {
		Log.i(kMe, "DEFAULT_LOG_FILE_PATH: " + "");
		ct = new LogRendererCT();
	}
	
	/**
	 * need to register this component as the uncaught exception handler if you
	 * want the log file to be closed properly
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Only a close request is queued here. The handler never rethrows, so a failure while
		// queuing cannot replace the original exception.
		try {
			Log.e(kMe, "uncaughtException t: " + t + " e: " + e.getMessage(), e);
			ct.close();
		} catch( Throwable tThrowable ) {
			Log.e(kMe, "uncaughtException, while closing the file"
							+ " t:" + t + " e: " + tThrowable.getMessage(), tThrowable);
		}
	}

	public static boolean isLogFileOpen() {
		return singleton.ct.isLogFileOpen();
	}

	public static void setEncryptLog(boolean encrypt) {
		singleton.ct.setEncrypted(encrypt);
	}

	/*
	 * set the file name relative to the platform specific location where the
	 * data files are stored
	 */
	public static void setLogFileName(String fileName) {
		Log.d(kMe, "setLogFileName fileName: " + fileName);
		singleton.ct.setLogFileName(fileName);
	}

	public static void setLogFileNameToDefault() {
		singleton.ct.setLogFileName(DEFAULT_LOG_FILE_NAME);
		Log.d(kMe, "setLogFileNameToDefault sendLogMessageCallsCount: "
						+ singleton.ct.getSendLogMessageCallsCount() 
						+" fileChannelWriteCount: " + singleton.ct.getFileChannelWriteCount());
	}

	/**
	 * Synchronized so that concurrent callers deposit their messages one at a time, in call order.
	 */
	public static synchronized void sendLogMessage(String tag, String message, Logger.Color type) {
		singleton.ct.sendLogMessage(tag, message, type);
	}
	
	/**
	 * PLAIN maps to verbose. Any other Color value goes to standard output instead of logcat.
	 */
	private static void sendLogMessageToLogcat(String tag, String message, Logger.Color type) {
		switch( type ) {
			case INFO: 
				Log.i(tag, message);
				break;
			case DEBUG: 
				Log.d(tag, message);
				break;
			case WARNING: 
				Log.w(tag, message);
				break;
			case ERROR: 
				Log.e(tag, message);
				break;
			case PLAIN:
				Log.v(tag, message);
				break;
			default: 
				System.out.println(message);
				break;
		}
	}

	/*
	 * builds a format pattern for an integer but returns the plain string value
	 */
	public static synchronized String format(int i, int decimalPrecision) {
		formatOutput.setLength(0);
		formatBuilder.setLength(0);
		formatBuilder.append('%');
		if (decimalPrecision > 0)
			formatBuilder.append(decimalPrecision);
		formatBuilder.append('d');
		return Integer.toString(i);

	}

	/*
	 * a precision of 0 truncates to an integer, otherwise the plain string
	 * value of the double is returned
	 */
	public static synchronized String format(double d, int precision) {
		String v;
		// A precision of 0 uses the int cast, which truncates toward zero, so -2.7 gives "-2".
		// Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		if (precision == 0)
			v = Integer.toString((int) d);
		else {
			formatOutput.setLength(0);
			formatBuilder.setLength(0);
			formatBuilder.append('%');
			formatBuilder.append('.');
			formatBuilder.append(precision);
			formatBuilder.append('f');
			v = Double.toString(d);
		}

		return v;
	}

	/*
	 * builds a format pattern for a double but returns the plain string value
	 */
	public static synchronized String format(double d, int decimalPrecision, int wholePrecision) {
		formatOutput.setLength(0);
		formatBuilder.setLength(0);
		formatBuilder.append('%');
		formatBuilder.append(wholePrecision);
		formatBuilder.append('.');
		formatBuilder.append(decimalPrecision);
		formatBuilder.append('f');
		return Double.toString(d);
	}

}
