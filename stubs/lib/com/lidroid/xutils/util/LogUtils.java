/*
 * Stand-in for xUtils 2's LogUtils (com.lidroid.xutils), a library no registry serves.
 * Only the level the app calls: e(String), written to the Android log.
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "xUtils";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
