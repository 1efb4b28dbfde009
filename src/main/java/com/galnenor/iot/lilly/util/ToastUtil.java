/*
 * The two methods differ only in the makeText overload: one looks up a string resource by id, the
 * other shows a given String. Each toast is shown as soon as it is built.
 */
package com.galnenor.iot.lilly.util;

import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;

/**
 * Short toasts that need no Context from the caller: they are shown through the application
 * instance, so they only work after IoTApplication.onCreate has run.
 */
public class ToastUtil {

    /**
     * Shows the string resource resId.
     */
    public static void show(int resId) {
        Toast.makeText(IoTApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows text as it is.
     */
    public static void showText(String text) {
        Toast.makeText(IoTApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
