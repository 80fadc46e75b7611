/*
 * Checks for a newer published version before moving on. startUpdateCheck reads the first line at
 * the check URL on a background thread, compares it with the compare version and stores the result
 * in needsNewVersion. promptOrContinue then shows a download prompt or starts the given intent.
 * The setters must run before the URLs are used.
 */
package com.telnonex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class UpdateSplash extends FPActivity {
	
	private String getNewURL;
	private String versionToCheck = "";
	/**
	 * Stays false until the check thread ends with a line that differs. A failed fetch or no line
	 * also leaves it false.
	 */
	private boolean needsNewVersion;
	private String checkURL;
	
	/**
	 * If a new version of the application is available for download, a
	 * prompting dialog pops up; otherwise it launches the given intent
	 */
	protected void promptOrContinue(Intent i){
		if (needsNewVersion()){
			promptDownload(i);
		} else{
			startActivity(i);
		}
	}
	/**
	 * Starts a thread that reads the version published at the check URL.
	 * If it is different than the compare version, needsNewVersion() returns true.
	 */
	protected void startUpdateCheck() {
		
		new Thread(){
			public void run(){
				URL url;
				BufferedReader br = null;
				String versionString = null;
				boolean foundIt = false;
				try {
					url = new URL(checkURL);
					br = new BufferedReader(new InputStreamReader(url.openStream()));
					// Only the first line is used. For example, compare version "1.2" and a first
					// line of "1.3 " trim to "1.2" and "1.3", which differ, so the result is true.
					versionString = br.readLine();
					foundIt = true;
				} catch (Exception e) {
					Log.e("SPLASH", "Exception trying to determine current version.", e);
				} finally{
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							// ignore close failure
						}
					}
					if (foundIt && versionString != null){
						// The match must be exact, so any differing string counts as needing a new
						// version, whether it is older or newer.
						if (versionToCheck.equals(versionString.trim()))
							needsNewVersion = false;
						else
							needsNewVersion = true;
					} else {
						needsNewVersion = false;
					}
				}
			}
		}.start();
		
	}
	protected void promptDownload(final Intent continueIntent){
		AlertDialog.Builder prompt = new AlertDialog.Builder(this);
		prompt.setCancelable(false);
		prompt.setTitle("Warning!");
		prompt.setMessage("A new version of this application is available. If you don't wish to download it right now, press continue.");
		// Download Now only opens the download page, and continueIntent is not started.
		prompt.setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface di, int which) {
				Intent download = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getNewURL)); 
	    		startActivity(download);
			}
		});
		prompt.setNegativeButton("Use Current", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface di, int which) {
				startActivity(continueIntent);
			}
		});
		prompt.show();
	}
	
	protected void setVersionCheckURL(String check){
		checkURL = check;
	}
	
	protected void setDownloadPageURL(String download){
		getNewURL = download;
	}
	
	protected void setCompareVersion(String check){
		// A null argument is ignored and the previous value is kept; that value starts as the
		// empty string.
		if (check != null)
			versionToCheck = check.trim();
	}
	
	protected boolean needsNewVersion(){
		return needsNewVersion;
	}
	
}
