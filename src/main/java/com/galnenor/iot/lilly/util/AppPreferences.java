/*
 * Reads and writes four settings in one private SharedPreferences file: an email address stored as
 * JSON text, a boolean flag, a restart counter and an integer base URL type. Each getter opens the
 * file and falls back to a default when its key is absent. Each saver writes a single key and
 * commits it with apply, so getters and savers for the same key share state only through that
 * file.
 */
package com.galnenor.iot.lilly.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galnenor.iot.lilly.data_module.EmailAddress;

public class AppPreferences {

    private static String PREFS_NAME = "sp_iot_pro";
    private static String KEY_EMAIL = "sp_key_email";
    private static String KEY_RESTART_COUNT = "sp_key_restart_time_count";
    private static String KEY_CHANGE_PRO = "sp_key_change_pro_lilly";
    private static String KEY_BASE_URL_OVERSEAS = "sp_key_base_url_isoverseas_int";

    public static EmailAddress getEmail(Context context) {
        String email = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_EMAIL, null);
        // The text read here is what saveEmail wrote through JSON.toJSONString, so it maps back
        // onto the same EmailAddress fields.
        JSONObject jsonObject = JSON.parseObject(email);
        return JSON.toJavaObject(jsonObject, EmailAddress.class);
    }

    public static boolean isProChanged(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CHANGE_PRO, false);
    }

    public static int getRestartCount(Context context) {
        // -1 means no count was ever saved, which keeps it apart from a stored 0.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_RESTART_COUNT, -1);
    }

    public static int getBaseUrlType(Context context) {
        // 0 is returned until saveBaseUrlType has stored a value.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_BASE_URL_OVERSEAS, 0);
    }

    public static void saveEmail(Context context, EmailAddress bean) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_EMAIL, JSON.toJSONString(bean));
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    public static void saveProChanged(Context context, boolean changed) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_CHANGE_PRO, changed);
        editor.apply();
    }

    public static void saveRestartCount(Context context, int count) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_RESTART_COUNT, count);
        editor.apply();
    }

    public static void saveBaseUrlType(Context context, int type) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_BASE_URL_OVERSEAS, type);
        editor.apply();
    }
}
