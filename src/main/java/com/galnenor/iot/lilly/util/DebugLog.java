/*
 * Writes the message to the debug log under a fixed tag, with no condition.
 */
package com.galnenor.iot.lilly.util;

import android.util.Log;

public class DebugLog {
    public static void debug(String msg) {
        Log.d("LogUtils", msg);
    }
}
