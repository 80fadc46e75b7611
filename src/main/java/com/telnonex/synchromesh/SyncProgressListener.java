/*
 * Callbacks reporting sync percentage, user-config sending, and firmware download progress and
 * completion.
 */
package com.telnonex.synchromesh;

public interface SyncProgressListener {
	
	public void notifyProgress(int percentDone);
	public void userConfigSent();
	public void notifyFirmwareDownloadProgress( int percentDone );
	public void notifyFirmwareDownloadComplete();
}
