package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's page and session calls (see UMConfigure beside it for
 * why): it keeps the scenario and the page that is in front, and sends nothing.
 */
public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    static EScenarioType scenarioType;
    static boolean catchUncaughtExceptions;
    static Context resumed;

    public static void setScenarioType(Context context, EScenarioType type) {
        scenarioType = type;
    }

    /**
     * Only stored; Umeng's SDK catches and reports crashes while this is on.
     */
    public static void setCatchUncaughtExceptions(boolean enabled) {
        catchUncaughtExceptions = enabled;
    }

    public static void onResume(Context context) {
        resumed = context;
    }

    public static void onPause(Context context) {
        if (resumed == context) {
            resumed = null;
        }
    }
}
