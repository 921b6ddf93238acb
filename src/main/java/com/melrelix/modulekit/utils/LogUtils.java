/*
 * Writes debug text to Android's error-level log, but only while the static debugEnabled flag is
 * true; the flag starts false.
 */
package com.melrelix.modulekit.utils;

import android.util.Log;

public class LogUtils {
    public static boolean debugEnabled;

    public static void log(String info) {
        if (debugEnabled) {
            Log.e("tag", info);
        }
    }

    public static void log(String tag, String info) {
        if (debugEnabled) {
            Log.e(tag, info);
        }
    }
}
