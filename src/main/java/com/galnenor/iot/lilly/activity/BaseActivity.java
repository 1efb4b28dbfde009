/*
 * Base class for the app's screens. It applies the user's chosen language to each activity, keeps
 * every instance registered in ActivityStack, locks the screen to portrait and reports pause and
 * resume to analytics. At attach time, from API 24 the base context is swapped for a configuration
 * context that carries the chosen locale; below that level the application resources are updated
 * in place. applyOverrideConfiguration then copies that localized configuration into any override.
 * It also provides helpers for runtime permissions, the app download page, a device-info query
 * string and closing activities, plus empty BundleResultListener callbacks.
 */
package com.galnenor.iot.lilly.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;
import com.galnenor.iot.lilly.BundleResultListener;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.util.ActivityStack;

import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity
        implements BundleResultListener {

    protected String logTag = "LogUtils";

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            // The override takes every field of the base context's configuration, which already
            // carries the chosen locale, except uiMode, which keeps the value the caller
            // requested.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Log.e(logTag, "attachBaseContext");
        // The wrapping must happen before any resources are read; the locale read below already
        // goes through the wrapped context.
        super.attachBaseContext(wrapContextLocale(newBase));
        Locale currentLocale = getResources().getConfiguration().locale;
        Log.e(logTag, "attachBaseContext locale " + currentLocale + "  getLanguageLocale "  );
    }

    public Context wrapContextLocale(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(newBase);
        }
        setConfiguration(newBase);
        return newBase;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResources(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale mLocale = getLanguageLocale(context);
        Log.d(logTag, "updateResources getLanguage locale "+mLocale);
        // Replaces the locale list with the single chosen locale before the new context is built.
        configuration.setLocales(new LocaleList(mLocale));
        return context.createConfigurationContext(configuration);
    }

    protected boolean requestPermissionIfNeeded(int requestCode, String permission) {
        // Returns true when the permission is already granted or the API level is below 23.
        // Otherwise it requests the permission and returns false, and the answer arrives in
        // onRequestPermissionsResult with requestCode.
        if (Build.VERSION.SDK_INT >= 23) {
            if(checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
                // Coarse location is requested together with fine location in one request.
                if (permission.equals(ACCESS_COARSE_LOCATION)) {
                    requestPermissions(new String[]{permission, ACCESS_FINE_LOCATION}, requestCode);
                }
                else
                    requestPermissions(new String[]{permission}, requestCode);
                return false;
            }
        }
        return true;
    }
    protected void openAppDownloadPage(String appName) {
        try {
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse
                    ("http://www.vendor.example/download/app/android/iot/" + appName));
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The page opens only if some activity can handle the intent, which avoids
            // ActivityNotFoundException; otherwise the call does nothing.
            List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = list.size() > 0;
            if (isIntentSafe) {
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void finishAllActivities() {
        ActivityStack.getInstance().finishAll();
    }

    protected String buildDeviceInfo(Context ctx) {
        String deviceInfo = "";
        try {
            // Example: model "Pixel 5", SDK 33, Android "13" and app "1.4.0" give
            // "PhoneModel=Pixel5&SDKVersion=33&AndroidVersion=13&AppVersion=1.4.0" once spaces are
            // removed. If the package lookup throws, the assignment never happens and the initial
            // empty value is returned.
            deviceInfo = "PhoneModel=" + Build.MODEL + "&SDKVersion=" + Build.VERSION.SDK_INT +
                    "&AndroidVersion=" + Build.VERSION.RELEASE + "&AppVersion=" +
                    ctx.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return deviceInfo.replaceAll(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    public Locale getLanguageLocale(Context mContext) {
       // No saved user means code 4, the device locale; the mapping matches
       // IoTApplication.getLanguageLocale.
       int languageValue = IoTApplication.getUser(mContext) != null ? IoTApplication.getUser(mContext).getLanguage() : 4;

        Locale locale;
        if (languageValue == 4) {  //获取系统语言
            locale = IoTApplication.currentLocale;
        } else if (languageValue == 1) {
            locale = Locale.CHINA;
        } else if (languageValue == 2) {
            locale = Locale.ENGLISH;
        } else if (languageValue == 3) {
            locale = Locale.TAIWAN;
        } else if (languageValue == 5){
            locale = Locale.JAPAN;
        } else {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        Log.e(logTag, "getLanguageLocale  "+locale);
        return locale;
    }

    protected void finishOtherActivities() {
        ActivityStack.getInstance().finishAllExcept(this);
    }

    public void setConfiguration(Context context) {
        if (context == null) {
            Log.e(logTag, "No context, MultiLanguageUtil will not work!");
            return;
        }
        // Works on the application context's resources, so the change applies to the whole process
        // rather than to this activity alone.
        Context applicationContext = context.getApplicationContext();
        Log.e(logTag, "setConfiguration "+context);
        Locale locale = getLanguageLocale(applicationContext);

        Resources appResources = applicationContext.getResources();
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
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Added here and removed in onDestroy, so the stack holds each activity between its create
        // and destroy and finishAll and finishAllExcept can act on it.
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume to mark analytics sessions.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Left empty so subclasses override only the callbacks they need.
     */
    @Override
    public void onDataLoaded(int tag, Bundle data) {
    }

    @Override
    public void onDataUpdated(int tag, Bundle data) {
    }

    @Override
    public void onDataFailed(int tag, Bundle data) {
    }
}
