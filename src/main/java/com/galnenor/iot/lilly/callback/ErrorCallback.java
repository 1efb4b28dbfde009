/*
 * Volley error listener that also receives a plain error message together with its request tag.
 */
package com.galnenor.iot.lilly.callback;

import com.android.volley.Response;

public interface ErrorCallback extends Response.ErrorListener {

    void reportError(String tag, String error);
}
