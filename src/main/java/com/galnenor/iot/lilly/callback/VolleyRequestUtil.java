/*
 * Sends the app's JSON GET and POST calls, an update check and a logo download through the shared
 * Volley queue held by IoTApplication. Each public method clears the queue cache and cancels
 * pending requests with the same tag. It then builds a request whose anonymous subclass adds a
 * Cookie header, stamps a tag into the parsed JSON and turns failures into localized messages
 * passed to ErrorCallback.reportError, and finally queues it with a single-attempt retry policy.
 * The server base address comes from the base URL type stored in AppPreferences. POST bodies and
 * responses may be gzip-compressed, which the private helpers at the bottom handle.
 */
package com.galnenor.iot.lilly.callback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.pro2.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * <li>开放给外界一个单例的静态方法，用于获取类的实例,VolleyRequestUtil.getInstance() ；</li>
 *
 * <li>通过请求队列添加request来发出一个请求 IoTApplication.getRequestQueue().add(request)</li>
 * <p/>
 * <li>通过方法的重写获取请求response</li>
 * </ul>
 */

public class VolleyRequestUtil {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully constructed instance from
     * any thread.
     */
    private static volatile VolleyRequestUtil instance = null;

    private VolleyRequestUtil() {

    }

    /**
     * 传递数据的默认存货时间 毫秒,默认1分钟
     */
    private static int timeoutMillis = 1 * 60000;


    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static VolleyRequestUtil getInstance() {
        if (instance == null) {
            synchronized (VolleyRequestUtil.class) {
                if (instance == null) {
                    instance = new VolleyRequestUtil();
                }
            }
        }

        return instance;
    }


    /**
     * Issues a GET for path on the host chosen by the stored base URL type and delivers the JSON
     * to callback with a "tag" field added. The same tag labels the request in the queue, so a new
     * call with that tag cancels the previous one still pending.
     */
    public void sendGet(final Context context, final String path, final String tag, final String cookie, Response.Listener<JSONObject> callback, final ErrorCallback errorCallback) {
        // The whole queue cache is emptied, so no earlier cached response can answer this request,
        // and cached entries of other requests are dropped too.
        IoTApplication.getRequestQueue().getCache().clear();
        IoTApplication.getRequestQueue().cancelAll(tag);
        StringBuilder url = new StringBuilder();
        //根据服务器类型选择地址
        int type = AppPreferences.getBaseUrlType(context);
        // Type 0 selects the main host, 1 and 2 share the Asia host and 3 uses the America host;
        // any other value leaves url empty, so the request is built with an empty URL.
        switch (type) {
            case 0:
                url.append("https://cloud.example/" + path);
                break;
            case 1:
            case 2:
                url.append("https://asia.cloud.example/" + path);
                break;
            case 3:
                url.append("https://america.cloud.example/" + path);
                break;

            default:
                break;
        }

        // No body for GET; errorCallback also serves as Volley's error listener because
        // ErrorCallback extends Response.ErrorListener.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url.toString(), null, callback, errorCallback) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null or empty cookie falls back to Volley's default headers; otherwise the map
                // holds only the Cookie header.
                if (!TextUtils.isEmpty(cookie)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", cookie);
                    return headers;
                } else {
                    return super.getHeaders();
                }
            }

            //这个方法中可以拿到json解析的数据进行二次封装处理
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                try {
                    // Decodes with the charset from the Content-Type header, or UTF-8 when the
                    // header names none.
                    String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject jsonObject = new JSONObject(str);
                    // The added tag lets one listener shared by several calls tell which request
                    // this response belongs to.
                    jsonObject.put("tag", tag);
                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException js) {
                    js.printStackTrace();
                }

                // Reached only when decoding or JSON parsing fails; the exception is printed and
                // nothing is reported to errorCallback.
                return null;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                Log.e("VolleyRequestUtil", "parseNetworkError: error= " + volleyError);

                //处理异常的信息
                String errorInfo;
                // Maps the Volley error subclass to a localized message; NoConnectionError is
                // tested before NetworkError, which it extends, so it keeps its own message.
                final Resources res = context.getResources();
                if (volleyError instanceof TimeoutError) {
                    errorInfo = res.getString(R.string.error_timeout);
                } else if (volleyError instanceof NoConnectionError) {
                    errorInfo = res.getString(R.string.error_no_connection);
                } else if (volleyError instanceof AuthFailureError) {
                    errorInfo = res.getString(R.string.error_auth_failure);
                } else if (volleyError instanceof ServerError) {
                    errorInfo = res.getString(R.string.error_server);
                } else if (volleyError instanceof NetworkError) {
                    errorInfo = res.getString(R.string.error_network);
                } else if (volleyError instanceof ParseError) {
                    errorInfo = res.getString(R.string.error_parse);
                } else {
                    errorInfo = res.getString(R.string.error_other);
                }

                // The caller learns the message only through reportError with this request's tag.
                if (errorCallback != null) {
                    errorCallback.reportError(tag, errorInfo);
                }

                return null;
            }
        };

        request.setTag(tag);
        // Timeout of 1 * 60000 = 60000 ms, zero retries and a backoff multiplier of 1.0, so each
        // call makes exactly one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }

    /**
     * Same host choice, cancellation and tagging as sendGet, but body is sent as JSON and both the
     * request body and the response may be gzip-compressed.
     */
    public void sendPost(final Context context, final String path, final String tag, final String cookie, final JSONObject body, Response.Listener<JSONObject> callback, final ErrorCallback errorCallback) {
        IoTApplication.getRequestQueue().getCache().clear();
        IoTApplication.getRequestQueue().cancelAll(tag);

        StringBuilder url = new StringBuilder();
        //根据服务器类型选择地址
        int type = AppPreferences.getBaseUrlType(context);
        switch (type) {
            case 0:
                url.append("https://cloud.example/" + path);
                break;
            case 1:
            case 2:
                url.append("https://asia.cloud.example/" + path);
                break;
            case 3:
                url.append("https://america.cloud.example/" + path);
                break;

            default:
                break;
        }


        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url.toString(), body, callback, errorCallback) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Extra headers are added only when a cookie is present: the server may then
                // answer gzip-compressed, and tags containing "36_" also announce a gzip request
                // body.
                if (!TextUtils.isEmpty(cookie)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", cookie);
                    headers.put("Accept-Encoding", "gzip,deflate");
                    if (tag != null && tag.contains("36_")) {
                        headers.put("Content-Encoding", "gzip");
                    }
                    return headers;
                } else {
                    return super.getHeaders();
                }
            }

            @Override
            public byte[] getBody() {
                // Uses the same condition as the Content-Encoding header in getHeaders, so the
                // body is compressed exactly when that header is sent; the two checks must change
                // together.
                if (!TextUtils.isEmpty(cookie) && tag != null && tag.contains("36_")) {
                    return gzipCompress(body);
                }
                return super.getBody();
            }

            //这个方法中可以拿到json解析的数据进行二次封装处理
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonStr;
                    // Decompresses only when the server marked the response as gzip; a failed
                    // decompression yields "", which new JSONObject rejects, so control ends in
                    // the JSONException branch.
                    if (isGzipEncoded(response.headers)) {
                        jsonStr = gunzipResponse(response, "utf-8");
                    } else {
                        jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    }

                    JSONObject jsonObject = new JSONObject(jsonStr);
                    jsonObject.put("tag", tag);
                    // Only for the login path, the Set-Cookie response header is copied into the
                    // JSON for the listener; if the header is absent, put with a null value leaves
                    // no such key.
                    if ("iot/account/login/".equals(path)) {
                        jsonObject.put("Set-Cookie", response.headers.get("Set-Cookie"));
                    }
                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException js) {
                    // Unlike sendGet, a JSON failure here also reports the parse-error message
                    // under this tag.
                    errorCallback.reportError(tag, context.getResources().getString(R.string.error_parse));
                    js.printStackTrace();
                }

                return null;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                //处理异常的信息
                String errorInfo;
                final Resources res = context.getResources();
                if (volleyError instanceof TimeoutError) {
                    errorInfo = res.getString(R.string.error_timeout);
                } else if (volleyError instanceof NoConnectionError) {
                    errorInfo = res.getString(R.string.error_no_connection);
                } else if (volleyError instanceof AuthFailureError) {
                    errorInfo = res.getString(R.string.error_auth_failure);
                } else if (volleyError instanceof ServerError) {
                    errorInfo = res.getString(R.string.error_server);
                } else if (volleyError instanceof NetworkError) {
                    errorInfo = res.getString(R.string.error_network);
                } else if (volleyError instanceof ParseError) {
                    errorInfo = res.getString(R.string.error_parse);
                } else {
                    errorInfo = res.getString(R.string.error_other);
                }

                if (errorCallback != null) {
                    errorCallback.reportError(tag, errorInfo);
                }

                return null;
            }
        };

        request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }

    // Check version
    public void checkVersion(final Context context, String query, Response.Listener<JSONObject> callback, final ErrorCallback errorCallback) {
        // Unlike the other calls, this one labels the request, the JSON "tag" field and the
        // reportError tag with the fixed endpoint string without the query.
        IoTApplication.getRequestQueue().getCache().clear();
        IoTApplication.getRequestQueue().cancelAll("http://www.updates.example/download/app/android/iot/check_version_pro.php?" + query);
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, ("http://www.updates.example/download/app/android/iot/check_version_pro.php?" + query), null, callback, errorCallback) {

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                //处理异常的信息
                String errorInfo;
                final Resources res = context.getResources();
                if (volleyError instanceof TimeoutError) {
                    errorInfo = res.getString(R.string.error_timeout);
                } else if (volleyError instanceof NoConnectionError) {
                    errorInfo = res.getString(R.string.error_no_connection);
                } else if (volleyError instanceof AuthFailureError) {
                    errorInfo = res.getString(R.string.error_auth_failure);
                } else if (volleyError instanceof ServerError) {
                    errorInfo = res.getString(R.string.error_server);
                } else if (volleyError instanceof NetworkError) {
                    errorInfo = res.getString(R.string.error_network);
                } else if (volleyError instanceof ParseError) {
                    errorInfo = res.getString(R.string.error_parse);
                } else {
                    errorInfo = res.getString(R.string.error_other);
                }

                if (errorCallback != null) {
                    errorCallback.reportError("http://www.updates.example/download/app/android/iot/check_version_pro.php?", errorInfo);
                }

                return null;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject jsonObject = new JSONObject(str);
                    jsonObject.put("tag", "http://www.updates.example/download/app/android/iot/check_version_pro.php?");
                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException js) {
                    js.printStackTrace();
                }
                return null;
            }
        };
        request.setTag("http://www.updates.example/download/app/android/iot/check_version_pro.php?");
        // 5 * 1000 = 5000 ms timeout with no retries, much shorter than the 60000 ms used by the
        // other requests.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }


    /**
     * Fetches the image at logoUrl, sending the cookie when present, and hands the decoded Bitmap
     * to callback under the fixed tag "315", which also cancels an earlier logo load still
     * pending.
     */
    public void loadLogo(String logoUrl, final String cookie, Response.Listener<Bitmap> callback) {
        IoTApplication.getRequestQueue().getCache().clear();
        IoTApplication.getRequestQueue().cancelAll("315");
        // Decodes to at most 60 x 60 pixels, keeping the aspect ratio with CENTER_INSIDE, in
        // RGB_565 at 2 bytes per pixel, so at most 7200 bytes of pixel data; no error listener is
        // passed.
        Request<Bitmap> request = new ImageRequest(logoUrl, callback, 60, 60, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, null) {

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                Log.e("VolleyRequestUtil", "getLogo--parseNetworkError: error= " + volleyError);
                // Errors are only logged and passed on unchanged, with no message mapping or
                // ErrorCallback.
                return volleyError;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (!TextUtils.isEmpty(cookie)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", cookie);
                    return headers;
                } else {
                    return super.getHeaders();
                }
            }
        };
        request.setTag("315");
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }

    /**
     * Check if the response's header contains a gzip indicator
     *
     * @param responseHeaders response headers
     * @return true if the header contains gzip encoding indicator
     */
    private boolean isGzipEncoded(Map<String, String> responseHeaders) {
        boolean isGzip = false;
        // Header names are compared ignoring case and the value by substring, so "gzip, deflate"
        // counts; an empty header map gives false.
        for (String key : responseHeaders.keySet()) {
            String value = responseHeaders.get(key);
            if (value != null && "Content-Encoding".equalsIgnoreCase(key) && value.contains("gzip")) {
                isGzip = true;
                break;
            }
        }

        return isGzip;
    }


    /**
     * Serializes data with toString, encodes it with the platform default charset and gzips the
     * bytes.
     */
    private byte[] gzipCompress(JSONObject data) {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data.toString().getBytes());
            // Closing the gzip stream writes the remaining compressed data and the trailer;
            // reading bos before this would give a truncated stream.
            gos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On an IOException the body becomes an empty array, not the uncompressed JSON.
        return new byte[0];
    }


    private String gunzipResponse(NetworkResponse response, String charset) {

        // The output stream to write decompressed data to
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {

            byteArrayOutputStream = new ByteArrayOutputStream();

            // The input stream over which we will read the compressed data
            InputStream inp = new ByteArrayInputStream(response.data);

            // The gzip input stream to read and decompress data
            GZIPInputStream gzipInputStream = new GZIPInputStream(inp);

            // Read a single byte from the gzip input stream
            int b = gzipInputStream.read();

            // Read until the end
            while (b != -1) {
                // Copies one byte at a time until read returns -1 at the end of the decompressed
                // data.
                byteArrayOutputStream.write(b);
                b = gzipInputStream.read();
            }

            // Close and release the resources
            gzipInputStream.close();


            // The charset comes from the response's Content-Type, falling back to the charset
            // argument, which sendPost passes as "utf-8".
            return new String(byteArrayOutputStream.toByteArray(), HttpHeaderParser.parseCharset(response.headers, charset));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Empty string when decompression fails
        return "";
    }

}
