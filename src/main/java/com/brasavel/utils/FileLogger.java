/*
 * Writes each error message to logcat and, once App.appContext is set, appends it with a timestamp
 * to a log file. Any file error is only logged and is never thrown to the caller.
 */
package com.brasavel.utils;

import android.util.Log;

import com.brasavel.capsule.base.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs to logcat and appends the line, with its time, to log.txt in the app's directory.
 */
public class FileLogger {

    private static final String TAG = "FileLogger";

    public static void e(String msg) {
        Log.e(TAG, msg);
        // Before App.appContext is set, the message goes to logcat only.
        if (App.appContext == null) {
            return;
        }
        FileWriter writer = null;
        try {
            // true opens the file for appending, so earlier lines are kept.
            writer = new FileWriter(new File(App.getSdCardPath(App.appContext), "log.txt"), true);
            writer.write(StringUtil.getFormatDate("yyyy-MM-dd HH:mm:ss") + " " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        } finally {
            // Closing in finally releases the file even when the write fails.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed", e);
                }
            }
        }
    }
}
