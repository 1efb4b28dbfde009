package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's set-up class. The served SDK (com.umeng.sdk:common 1.5.3)
 * fails bytecode verification under Robolectric, and analytics is an outside service: this keeps
 * the settings the app gives it and sends nothing.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    static Context context;
    static boolean logEnabled;
    static boolean encryptEnabled;

    /**
     * deviceType and pushSecret are ignored and nothing starts, unlike Umeng's init.
     */
    public static void init(Context context, int deviceType, String pushSecret) {
        UMConfigure.context = context.getApplicationContext();
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }
}
