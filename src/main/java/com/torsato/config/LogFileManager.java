/*
 * Appends text to log files on external storage through LogWriter, and clears the primary one in
 * the background. getInstance must be called first: the first call stores the activity, builds
 * both file names in the constructor and sets the two shared static directory paths. The primary
 * directory must already exist for a write to happen, while the secondary directory is created on
 * demand. Writes are synchronized on the instance, and failures are caught and printed rather than
 * thrown to the caller.
 */
package com.torsato.config;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.torsato.error.ErrorUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class LogFileManager {
    private static final String LOG_TAG = "frameLib.lgsu";
    private static volatile LogFileManager instance = null;
    /**
     * Held weakly so the singleton does not keep a finished activity alive; it is set only on the
     * call that creates the instance.
     */
    private static WeakReference<Activity> hostActivity = null;
    /**
     * Static and filled only by the first getInstance call; reset to empty if building the path
     * throws.
     */
    private static String logDirPath = "";
    private static String sysDirPath = "";
    private String primaryLogPath = "";
    private String secondaryLogPath = "";

    /**
     * An exception from ConfigManager, TextHelper or AppInfo is logged and leaves any file name
     * not yet built as an empty string, rather than failing construction.
     */
    private LogFileManager() {
        try {
            primaryLogPath = "" + ConfigManager.getInstance().getLogPrefix()
                    + TextHelper.decode("", TextHelper.getKey()) + AppInfo.getInstance().getAppId()
                    + TextHelper.decode("", TextHelper.getKey());
            secondaryLogPath = "" + ConfigManager.getInstance().getLogPrefix()
                    + ".hugame." + AppInfo.getInstance().getAppId()
                    + TextHelper.decode("", TextHelper.getKey());
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * Double-checked locking on the volatile field; later calls ignore their activity argument and
     * return the existing instance.
     */
    public static LogFileManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (LogFileManager.class) {
                if (instance == null) {
                    hostActivity = new WeakReference<>(activity);
                    instance = new LogFileManager();
                    try {
                        logDirPath = new StringBuilder()
                                .append(Environment.getExternalStorageDirectory())
                                .append(File.separator)
                                .append(TextHelper.decode("", TextHelper.getKey()))
                                .toString();
                        sysDirPath = Environment.getExternalStorageDirectory()
                                + File.separator + "syshugame";
                    } catch (Exception e) {
                        // Only logDirPath is reset here; sysDirPath keeps whatever it held.
                        logDirPath = "";
                    }
                }
            }
        }
        return instance;
    }

    public synchronized void writeLogPrimary(String logMsg) {
        try {
            Log.d(LOG_TAG, "ds");
            File logDir = new File(logDirPath);
            // This directory is never created here, so writes are silently skipped until it
            // exists.
            if (logDir.exists() && logDir.isDirectory()) {
                Log.d(LOG_TAG, "ds...do");
                // The directory and the file name built in the constructor are passed separately,
                // and LogWriter does the actual write.
                LogWriter.getInstance().write(logDirPath, primaryLogPath, logMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void writeLogSecondary(String logProcessMsg) {
        try {
            Log.d(LOG_TAG, "ds");
            File sysDir = new File(sysDirPath);
            if (!sysDir.exists()) {
                // mkdir creates only the last path segment and its result is not checked; the
                // isDirectory test below decides whether the write happens.
                sysDir.mkdir();
            }
            if (sysDir.isDirectory()) {
                Log.d(LOG_TAG, "ds...do");
                LogWriter.getInstance().write(sysDirPath, secondaryLogPath, logProcessMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cleanLogs() {
        try {
            Log.d(LOG_TAG, "cl");
            // Returns at once; the clear runs later on TaskExecutor, outside the instance lock
            // that the write methods hold.
            TaskExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    File logDir = new File(logDirPath);
                    if (logDir.exists() && logDir.isDirectory()) {
                        Log.d(LOG_TAG, "cl...do");
                        LogWriter.getInstance().clear(logDirPath, primaryLogPath);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
