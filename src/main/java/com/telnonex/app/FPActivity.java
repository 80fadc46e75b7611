/*
 * Gives activities an optional FPLogger and forwards state saving, state restoring and key presses
 * to it while it exists. Header, filename and extra files are kept in fields and pushed to the
 * logger when present. Values set before enableLogging(true) are therefore applied when the logger
 * is created. Every enableLogging call then replaces the extra files with both database paths and
 * the default log path. That path is resolved once and shared by all instances through a static
 * field.
 */
package com.telnonex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class FPActivity extends Activity {

    private final String logTag = "FPLogger:FPActivity";
    public FPLogger logger;
    private String header;
    private String filename;
    private String[] extraFiles;
    private static String defaultLogFilePath = null;

    public FPActivity() {
        super();
    }

    /**
     * Disabling only drops the logger reference. The log-path and extra-file steps below run in
     * both cases, including from onDestroy.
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
        // Overrides any list passed to setExtraFiles earlier, including the one just pushed to the
        // logger above. A different list has to be set after enableLogging.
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

    /* Additional files, such as the databases, that the logger includes with the log */
    public void setExtraFiles(String[] files) {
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
        // The logger sees the key first. If it reports the key as handled, the default Activity
        // handling is skipped.
        if (logger != null && logger.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Because the field is static, the path is resolved once per process. When no files directory
     * is available, an empty path is cached and the lookup is not retried.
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
