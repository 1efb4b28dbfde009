/*
 * Application subclass that sets up process-wide state at startup and hands it out through static
 * accessors: the Volley request queue, the data-center helper, the BLE client, the latest GPS fix
 * and the saved user. Before onCreate, attachBaseContext records the device locale and applies the
 * user's chosen language to the base context's resources. onCreate then sets the instance,
 * configures analytics, builds the queue, registers connectivity monitoring that launches
 * CommitService, starts continuous GPS updates and creates the BLE client. The user profile is
 * stored as JSON in private shared preferences by saveUser and read back by getUser, whose
 * language code drives the locale mapping.
 */
package com.galnenor.iot.lilly;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.king.location.LocationClient;
import com.king.location.LocationOption;
import com.king.location.OnExceptionListener;
import com.king.location.OnLocationListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.galnenor.iot.lilly.callback.VolleyRequestUtil;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.util.ConditionalLog;
import com.galnenor.iot.lilly.util.NetworkChangeReceiver;
import com.galnenor.iot.lilly.service.CommitService;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.polidea.rxandroidble2.RxBleClient;

import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public class IoTApplication extends Application {

    /**
     * Set in onCreate; getUser falls back to it for a null context, so that fallback only works
     * after onCreate.
     */
    private static IoTApplication instance;
    /**
     * Latest fix as "longitude,latitude"; null before startLocation and empty from then until the
     * first fix arrives.
     */
    private static String location;
    private static VolleyRequestUtil dataCenter;
    /**
     * Cached offset in milliseconds; zero means not yet computed.
     */
    private static long timezoneOffset;
    /**
     * Preferences file that saveUser writes and getUser reads; both must use this same name.
     */
    private static String sharedPrefsName = "sp_iot_pro";
    /**
     * Device locale captured by updateLocale; language code 4 resolves to it. The CHINA default
     * holds only until updateLocale runs.
     */
    public static Locale currentLocale = Locale.CHINA;
    private static RequestQueue requestQueue;
    public static LocationClient locationClient;
    /**
     * Kept so unregisterNetworkCallback can pass the same object that was registered; only one of
     * this and connectivityReceiver gets set, depending on the SDK level.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private NetworkChangeReceiver connectivityReceiver;

    public static RxBleClient rxBleClient;

    public static IoTApplication getInstance() {
        return instance;
    }

    public static String getLocation() {
        return location;
    }

    public static VolleyRequestUtil getDataCenter() {
        return dataCenter;
    }

    public static long getTimezoneOffset() {
        // Computed on first call and cached. A zone whose current offset is zero keeps the zero
        // value, so it is recomputed on every call. Example: at UTC+8 the result is 8 × 3600 ×
        // 1000 = 28800000.
        if (timezoneOffset == 0) {
            TimeZone timeZone = TimeZone.getDefault();
            timezoneOffset = timeZone.getOffset(System.currentTimeMillis());
        }
        return timezoneOffset;
    }

    public static ModuleUser getUser(Context context) {
        // Fall back to the application instance when no context is given.
        if (context == null)
            context = getInstance();
        // Reads the JSON that saveUser stored under "user_info"; both methods must use the same
        // key.
        return JSON.toJavaObject(JSON.parseObject(context.getSharedPreferences(sharedPrefsName,
                MODE_PRIVATE).getString("user_info", null)), ModuleUser.class);
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private void initRxBleClient(){
        rxBleClient = RxBleClient.create(this);
    }
    /**
     * Below API 21 this listens for the connectivity broadcast. From API 21 a callback starts
     * CommitService each time a network becomes available. Below API 25 it requests any network;
     * from API 25 it follows the default network. unregisterNetworkCallback uses the same SDK
     * split.
     */
    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT < 21) {
            connectivityReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, intentFilter);
        } else {
            ConnectivityManager manager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // network is available for use
                    Intent i = new Intent(getApplicationContext(), CommitService.class);
                    startService(i);
                }
            };
            if (Build.VERSION.SDK_INT < 25) {
                manager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback);
            } else {
                manager.registerDefaultNetworkCallback(networkCallback);
            }
        }
    }

    public static void saveUser(Context context, ModuleUser user) {
        SharedPreferences systemConfig = context.getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = systemConfig.edit();
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getUser already sees the new user.
        editor.putString("user_info", JSON.toJSONString(user));
        editor.apply();
    }

    private void startLocation() {
        // The client is created once and reused; later calls only reset its options and listeners.
        if (locationClient == null) {
            locationClient = new LocationClient(this);
            new Geocoder(this);
        }
        // GPS only, fine accuracy, low power, updates at most every 10000 ms with no minimum
        // distance, continuous rather than a single fix, with last-known location enabled.
        LocationOption option = locationClient.getLocationOption()
                .setProvider(LocationManager.GPS_PROVIDER).setAccuracy(Criteria.ACCURACY_FINE)
                .setPowerRequirement(Criteria.POWER_LOW).setMinTime(10000).setMinDistance(0)
                .setOnceLocation(false).setLastKnownLocation(true);
        locationClient.setLocationOption(option);
        // Cleared so readers see an empty value instead of a stale fix until the listener fires.
        location = "";
        locationClient.setOnLocationListener(new OnLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                double lat = location.getLatitude();
                // Longitude comes first: a fix at latitude 39.9, longitude 116.4 is stored as
                // "116.4,39.9".
                IoTApplication.location = location.getLongitude() + "," + lat;
                ConditionalLog.log("-- " + IoTApplication.location);
            }
        });
        locationClient.setOnExceptionListener(new OnExceptionListener() {
            @Override
            public void onException(int i, @NotNull Exception e) {
                ConditionalLog.log(i + " -- " + e.toString());
            }
        });
        locationClient.startLocation();
    }

    private void unregisterNetworkCallback() {
        // Follows the same SDK split as registerNetworkCallback; the null checks cover the case
        // where nothing was registered.
        if (Build.VERSION.SDK_INT < 21) {
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
        } else if (networkCallback != null) {
            ConnectivityManager manager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Order matters: updateLocale records the device locale first, so a language code of 4, or
        // no saved user, resolves to it inside setConfiguration. The instance field is still null
        // here, so getUser depends on base being non-null.
        updateLocale(base);
        setConfiguration(base);
    }

    public Locale getLanguageLocale(Context context) {
        // No saved user gives code 4. The codes are 1 China, 2 English, 3 Taiwan, 4 device locale,
        // 5 Japan, and anything else simplified Chinese.
        int languageValue = getUser(context) != null ? getUser(context).getLanguage() : 4;

        Locale locale;
        if (languageValue == 4) {  //获取系统语言
            locale = currentLocale;
        } else if (languageValue == 1) {
            locale = Locale.CHINA;
        } else if (languageValue == 2) {
            locale = Locale.ENGLISH;
        } else if (languageValue == 3) {
            locale = Locale.TAIWAN;
        } else if (languageValue == 5) {
            locale = Locale.JAPAN;
        } else {
            locale = Locale.SIMPLIFIED_CHINESE;
        }

        return locale;
    }

    public void updateLocale(Context context) {
        // From API 24 this is the first entry of the device locale list; earlier levels have only
        // a single default locale.
        currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                LocaleList.getDefault().get(0) : Locale.getDefault();
    }

    public void setConfiguration(Context context) {
        if (context == null) {
            Log.e("LogUtils", "No context, MultiLanguageUtil will not work!");
            return;
        }
        Log.e("LogUtils", "setConfiguration "+context);
        Locale locale = getLanguageLocale(context);

        // Changes the given context's own resources in place, so only lookups made through that
        // context's resources see the new locale.
        Resources appResources = context.getResources();
        Configuration appConfiguration = appResources.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            appConfiguration.setLocale(locale);
        } else {
            //noinspection deprecation
            appConfiguration.locale = locale;
        }
        appResources.updateConfiguration(appConfiguration, appResources.getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that any startup code calling getInstance finds it.
        instance = this;
        updateLocale(this);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(true);
        UMConfigure.setEncryptEnabled(true);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setCatchUncaughtExceptions(true);
        requestQueue = Volley.newRequestQueue(this);
        dataCenter = VolleyRequestUtil.getInstance();
        // Connectivity monitoring and location updates begin here and last for the life of the
        // process; onTerminate undoes only the network part.
        registerNetworkCallback();
        startLocation();
        initRxBleClient();
    }

    @Override
    public void onTerminate() {
        // The shared database is closed before the network listener is dropped.
        DatabaseManager.getInstance(getApplicationContext()).close();
        unregisterNetworkCallback();
        super.onTerminate();
    }
}
