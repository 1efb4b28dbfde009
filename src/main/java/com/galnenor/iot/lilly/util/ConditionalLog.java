/*
 * Writes a debug log line prefixed with the calling thread's id, but only while the enabled flag
 * is true.
 */
package com.galnenor.iot.lilly.util;

import android.util.Log;

public class ConditionalLog {
    private static boolean enabled;
    public static void log(String msg) {
        if (enabled) {
            Log.d("LogUtils", "[" + Thread.currentThread().getId() + "] -- " + msg);
        }
    }
}
