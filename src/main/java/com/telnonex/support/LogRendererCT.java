/*
 * Runs file logging on its own consumer thread: the public methods only package a typed Object[]
 * record and deposit it, and process unpacks each record and acts on it. A message record is
 * formatted into one line, turned into bytes (optionally XOR-masked and space-padded to a multiple
 * of four) and appended to the log file, which is created and opened lazily on the first write.
 * Before each write the file size is checked; at the limit the file is closed, renamed with a
 * millisecond suffix, and the oldest matching archive is deleted once five exist. Messages are
 * dropped until a file name has been set.
 */
package com.telnonex.support;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogRendererCT extends ConsumerThread {

	private static final String kMe = "LogRendererCT";
	private File logFile;
	/**
	 * Record type codes stored in element 0 of each deposited Object[]; process switches on them,
	 * so each value must stay distinct.
	 */
	private final int TYPE_CLOSE = 0;
	private final int TYPE_MSG = 1;
	private final int TYPE_ENCRYPT = 2;
	private final int TYPE_SET_NAME = 3;

	private FileChannel fileChannelForLog = null;
	private boolean encryptLog = false;
	
	private final SimpleDateFormat dateFormater = new SimpleDateFormat ("yyyyMMdd kk:mm:sss", Locale.US);

	private final boolean INCLUDE_META_DATA_WHEN_FORCED = true;
	private final String ENCODING_FOR_LOG_FILE = "UTF-8";
	private final byte END_OF_LINE = '\n';
	// XOR key applied to the log bytes, cycled every 4 bytes
	private final byte[] encryptor = {0x01, 0x02, 0x03, 0x04};
	private final byte PAD_CHAR = ' ';
	/**
	 * Size in bytes at which rolloverCheck archives the current file before the next write.
	 */
	private final long MAX_DEFAULT_LOG_BYTES = 100000000;
	/**
	 * Archive count at which manageArchivedLogs deletes the oldest matching file.
	 */
	private final int MAX_DEFAULT_LOG_ARCHIVES = 5;
	
	private long sendLogMessageCallsCount = 0;
	private long fileChannelWriteCount = 0;
	
	/**
	 * Reused for each line built in sendLogMessageInternal and emptied after each use.
	 */
	private final StringBuilder sb;

	/**
	 * Queues a close request; a later message reopens the file, since sendLogMessageToFile opens
	 * the channel whenever it is null.
	 */
	public void close() {
		deposit( new Object[] {TYPE_CLOSE } );
	}

	public void setEncrypted(boolean encrypt) {
		deposit( new Object[] {TYPE_ENCRYPT, encrypt } );
	}

	public void setLogFileName(String nm) {
		deposit( new Object[] {TYPE_SET_NAME, nm } );
	}

	public void sendLogMessage(String tag, String message, Logger.Color type) {
		deposit( new Object[] {TYPE_MSG, tag, message, type } );
	}

	public long getSendLogMessageCallsCount() {
		return sendLogMessageCallsCount;
	}

	public long getFileChannelWriteCount() {
		return fileChannelWriteCount;
	}

	public boolean getEncryptLog() {
		return encryptLog;
	}

	/**
	 * Element 0 selects the action and the rest carry its arguments in the order the public
	 * methods put them; a bad cast or short array is caught and printed, so one bad record does
	 * not escape process.
	 */
	@Override
	protected void process(Object payload, int numItems) {
		try {
			Object[] record = (Object[]) payload;
			int index = (Integer) record[0];

			switch( index ) {
				case TYPE_MSG:
					sendLogMessageInternal( (String)record[ 1 ],
											(String)record[ 2 ],
											(Logger.Color)record[ 3 ] );
					break;
				case TYPE_SET_NAME:
					setLogFileNameInternal( (String)record[ 1 ] );
					break;
				case TYPE_ENCRYPT:
					encryptLog = (Boolean)record[ 1 ];
					break;
				case TYPE_CLOSE:
					closeLogFile();
					break;
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	LogRendererCT() {
		super(false, 10, null );
		// Lowers this thread's priority one step below normal.
		this.setPriority( Thread.NORM_PRIORITY - 1 );
		sb = new StringBuilder();
	}

	private File getLogFilePath() {
		return SystemAccess.getDataFileDir();
	}

	/**
	 * Null or empty names are ignored with an error line; a valid name closes any open channel
	 * first, so the next write opens the new file and the old one is left as it is.
	 */
	private void setLogFileNameInternal(String fileName) {
		if( fileName != null
				&& fileName.length() != 0 ) {
			if( fileChannelForLog != null ) {
				Log.i(kMe,"setLogFileName closing: " + logFile );
				closeLogFile();
			}
			logFile = new File( getLogFilePath(), fileName );
			Log.d(kMe,"setLogFileNameInternal " + logFile.getAbsolutePath() );
		} else
			sendLogMessageInternal( kMe, "setLogFileName got null or empty name", Logger.Color.ERROR );
	}

	/**
	 * Nothing is written until a file name has been set.
	 */
	private void sendLogMessageInternal(String tag, String message, Logger.Color type) {
		if( logFile != null ) {
			sb.append(type.toString());
			sb.append(dateFormater.format (new Date()) );
			sb.append(" ");
			sb.append(Long.toString( Thread.currentThread().getId() ));
			sb.append(" ");
			sb.append(type.toString());
			sb.append(": ");
			sb.append(tag);
			sb.append("-");
			sb.append(message);
			sb.append("\n");
			String entryForFile = sb.toString();
			// Cleared after copying out so the shared builder starts empty for the next record.
			sb.setLength(0);
	
			ByteBuffer bb = null;
			if (encryptLog)
				bb = encryptMessage(entryForFile);
			else
				try {
					bb = ByteBuffer.wrap(entryForFile.getBytes( ENCODING_FOR_LOG_FILE ));
				} catch( UnsupportedEncodingException e ) {
					Log.e(kMe,"sendLogMessage got UnsupportedEncodingException: " + e.getMessage(), e );
				}
			// bb is null when encoding or masking failed; the message is then dropped after a
			// logcat error.
			if( bb == null )
				Log.e(kMe,"sendLogMessage failed to get a ByteBuffer with the message so don't write anything");
			else
				sendLogMessageToFile( bb );
		}
	}

	private ByteBuffer encryptMessage(String msg) {
		ByteBuffer outByteBuffer = null;
		try {
			byte[] msgByteBuffer = msg.getBytes( ENCODING_FOR_LOG_FILE );
			int bytesReq = 0;
			// Rounds the byte length up to a multiple of four, e.g. 10 bytes: 10 & 3 = 2, so 10 +
			// (4 - 2) = 12.
			if( ( msgByteBuffer.length & 3 ) == 0 )
				bytesReq = msgByteBuffer.length;
			else
				bytesReq = msgByteBuffer.length + ( 4 - ( msgByteBuffer.length & 3 ) );
	
			byte[] outBytes;
			if( bytesReq == msgByteBuffer.length )
				// message is correct length
				outBytes = Arrays.copyOf( msgByteBuffer, msgByteBuffer.length );
			else {
				// Example: 10 bytes ending in a newline become 12; bytes 9 to 11 are set to spaces
				// and then byte 11 back to the newline, so the padded line still ends with a
				// single newline.
				boolean moveEndOfLine = false;
				if( msgByteBuffer[ msgByteBuffer.length - 1 ] == END_OF_LINE )
					moveEndOfLine = true;
				// otherwise need to make a buffer of the needed length
				// space pad and move the end of line to the end
				outBytes = Arrays.copyOf( msgByteBuffer, bytesReq );
				int startPaddingIndex = msgByteBuffer.length;
				if( moveEndOfLine )
					startPaddingIndex--;
				for( int i = startPaddingIndex; i < outBytes.length; i++ )
					outBytes[ i ] = PAD_CHAR;
				if( moveEndOfLine )
					outBytes[ outBytes.length - 1 ] = END_OF_LINE;
			}
	
			// Each byte is XORed with the key byte at its index mod 4; because lengths are
			// multiples of four, every line starts a fresh key cycle and can be unmasked on its
			// own by the same pass.
			int encrypt_index = 0;
			for( int i = 0; i < outBytes.length; i++ ) {
				outBytes[ i ] ^= encryptor[ encrypt_index ];
				encrypt_index = ( encrypt_index + 1 ) % 4;
			}
	
			outByteBuffer = ByteBuffer.wrap( outBytes );
		} catch( UnsupportedEncodingException e ) {
			Log.e(kMe,"encryptLogEntry got UnsupportedEncodingException: " + e.getMessage(), e );
		} catch( Exception e ) {
			Log.e(kMe,"encryptLogEntry got Exception: " + e.getMessage(), e );
		}
		return( outByteBuffer );
	}

	private void sendLogMessageToFile(ByteBuffer msgByteBuffer) {
		// Rollover runs before opening, so a file already at the limit is archived and a fresh one
		// is created below.
		rolloverCheck();
		try {
			// either this is the first time we've written or the file is gone
			if( fileChannelForLog == null 
					|| !logFile.exists() ) {
				// a newly created file starts the counts at 0
				if( !logFile.exists() ) {
					Log.d(kMe,"Creating file: " + logFile.getAbsolutePath() );
					if( logFile.createNewFile() )
						Log.d(kMe,"sendLogMessageToFile created logFilePath: "
										+ logFile );
					else
						throw new IOException("Can't create file" + logFile );
					// Both counters restart only when the file is newly created, not when an
					// existing file is reopened.
					sendLogMessageCallsCount = 0;
					fileChannelWriteCount = 0;
				}

				// Append mode keeps earlier content when an existing file is reopened after a
				// close or name change.
				boolean append = true;
				FileOutputStream fos = new FileOutputStream( logFile, append );
				fileChannelForLog = fos.getChannel();
				if( fileChannelForLog == null )
					Log.e(kMe,"sendLogMessageToFile new FileOutputStream failed file: " + logFile + "append: " + append );
			}

			if( fileChannelForLog != null 
					&& msgByteBuffer != null ) {
				fileChannelForLog.write( msgByteBuffer );
				// Forcing after every write, metadata included, keeps the stored file current at
				// each line, at the cost of one sync per message.
				fileChannelForLog.force( INCLUDE_META_DATA_WHEN_FORCED );
				fileChannelWriteCount++;
			} else
				Log.e(kMe,"sendLogMessageToFile got null fileChannelForLog: " + fileChannelForLog 
								+ " msgByteBuffer: " + msgByteBuffer );
		} catch( NonWritableChannelException e ) {
			Log.e(kMe,"sendLogMessageToFile got NonWritableChannelException: " + e.getMessage(), e );
		} catch( ClosedChannelException e ) {
			Log.e(kMe,"sendLogMessageToFile got ClosedChannelException: " + e.getMessage(), e );
		} catch( IOException e ) {
			Log.e(kMe,"sendLogMessageToFile got IOException: " + e.getMessage(), e );
		} catch( Exception e ) {
			Log.e(kMe,"sendLogMessageToFile got Exception: " + e.getMessage(), e );
		}
	}

	private void manageArchivedLogs() {
		// check and get rid of the oldest file if this is the 5th one
		File logsDir = new File(SystemAccess.getDataFileDir().getAbsolutePath());
		// listFiles returns null if the directory cannot be read, in which case nothing is
		// deleted.
		File files[] = logsDir.listFiles();
		if (files != null) {
			Log.d(kMe, "manageArchivedLogs file count: " + files.length + " logsDir: " + logsDir);
			int archiveCount = 0;
			int indexOfOldestArchive = 0;
			long oldestTimestamp = System.currentTimeMillis();
			for (int i = 0; i < files.length; i++) {
				Log.d(kMe, "manageArchivedLogs files[" + i + "] = " + files[i].getName());
				// Any name containing the default file name counts, including the live file and
				// the renamed archives with their millisecond suffix.
				if (files[i].getName().indexOf(LogRenderer.DEFAULT_LOG_FILE_NAME) >= 0) {
					Log.d(kMe, "manageArchivedLogs found archive at i: " + i);
					archiveCount++;
					long fileTimestamp = files[i].lastModified();
					if (fileTimestamp < oldestTimestamp) {
						indexOfOldestArchive = i;
						oldestTimestamp = fileTimestamp;
					}
				}
			}
			// At most one file, the one with the smallest lastModified seen, is deleted per call.
			if (archiveCount >= MAX_DEFAULT_LOG_ARCHIVES) {
				Log.d(kMe, "manageArchivedLogs deleting archive: " + files[indexOfOldestArchive].getAbsolutePath());
				files[indexOfOldestArchive].delete();
			}
		}
	}

	/**
	 * Nulling the channel in finally means even a failed force or close leaves the next write to
	 * reopen the file.
	 */
	private void closeLogFile() {
		if( fileChannelForLog != null ) {
			Log.d(kMe,"closeLogFile fileChannelForLog: " + fileChannelForLog );
			try {
				fileChannelForLog.force( INCLUDE_META_DATA_WHEN_FORCED );
				fileChannelForLog.close();
			} catch( ClosedChannelException cce ) {
				Log.e(kMe,"closeLogFile got ClosedChannelException: " + cce.getMessage(), cce );
			} catch( IOException ioe ) {
				Log.e(kMe,"closeFile got IOException: " + ioe.getMessage(), ioe );
			} finally {
				fileChannelForLog = null;
			}
		}
	}

	private void rolloverCheck() {
		// check if file size limit reached
		String path = logFile.getAbsolutePath();
		if (logFile.length() >= MAX_DEFAULT_LOG_BYTES) {
			Log.d(kMe, "rolloverCheck log file size limit reached so rolling over");
			// close file
			closeLogFile();
			// The archive keeps the full path plus a millisecond suffix, e.g. active.log becomes
			// active.log.<millis>.
			String newPath = path + "." + System.currentTimeMillis();
			// rename it
			File newFile = new File(newPath);
			// If renaming fails the file stays in place with its channel closed, so the next write
			// reopens it in append mode.
			if (logFile.renameTo(newFile)) {
				Log.d(kMe, "rolloverCheck rollover of default log file path: "
						+ path + " to newPath: " + newPath);
				// delete oldest archived file if it'll bring us over the limit
				manageArchivedLogs();
			} else {
				Log.e(kMe, "rolloverCheck unable to rename path: " + path
						+ " to newPath: " + newPath);
			}
		}
	}

	/**
	 * True from the first write's open until the next close, name change or rollover.
	 */
	public boolean isLogFileOpen() {
		return( fileChannelForLog != null );
	}
}
