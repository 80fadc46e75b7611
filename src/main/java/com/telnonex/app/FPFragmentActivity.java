/*
 * Gives support-library FragmentActivity subclasses an optional FPLogger. State saving, state
 * restoring and key presses are forwarded to it only while it exists. Header, filename and extra
 * files are stored in fields and pushed to a live logger, so settings made before
 * enableLogging(true) reach it when it is created. Each enableLogging call finishes by replacing
 * the extra files with both database paths and the default log path. That path is cached per
 * instance here.
 */
package com.telnonex.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public abstract class FPFragmentActivity extends FragmentActivity {

    private final String logTag = "FPLogger:FPFragmentActivity";
    private FPLogger logger;
    private String header;
    private String filename;
    private String[] extraFiles;
    /**
     * An instance field, so each activity resolves the path on its own first enableLogging call.
     */
    private String defaultLogFilePath = null;

    public FPFragmentActivity() {
        super();
    }

    /**
     * Passing false only clears the reference. The path lookup and the extra-file reset below run
     * either way, including from onDestroy.
     */
    protected void enableLogging(boolean e) {

        if (e) {
            if (logger == null) {
                logger = FPLogger.create(this);
            }
            logger.setHeader(this.header);
            logger.setFilename(this.filename);
            logger.setExtraFiles(extraFiles);
        } else {
            logger = null;
        }
        getLogFilePath();
        // Replaces whatever setExtraFiles received earlier and the list just handed to the logger.
        // A caller wanting other files must set them after this call.
        setExtraFiles(new String[] {
                this.getDatabasePath("ActivityStorageDB").getPath(),
                this.getDatabasePath("ActiveBandDB").getPath(),
                defaultLogFilePath});            
    }

    protected void setHeader(String s) {
        if (logger != null) {
            logger.setHeader(s);
        }
        header = s;
    }

    protected void setFilename(String s) {
        if (logger != null) {
            logger.setFilename(s);
        }
        filename = s;
    }

    protected void setExtraFiles(String[] files) {
        if (logger != null) {
            logger.setExtraFiles(files);
        }
        extraFiles = files;
    }

    /* Returns the logger, or null while logging is disabled */
    protected FPLogger getLogger() {
        return logger;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        enableLogging(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (logger != null) {
            logger.onSaveInstanceState(bundle);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (logger != null) {
            logger.onRestoreInstanceState(bundle);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result from the logger consumes the key before FragmentActivity handles it.
        if (logger != null && logger.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs its lookup only while the field is null. Without a files directory, an empty path is
     * stored and kept.
     */
    private void getLogFilePath() {
        if (defaultLogFilePath == null) {
            Context ctx = getApplicationContext();
            if (ctx != null && ctx.getFilesDir() != null) {                        
                defaultLogFilePath = ctx.getFilesDir().getAbsolutePath() + "/active.log";
            } else {
                defaultLogFilePath = "";
            }
        }
    }
}
