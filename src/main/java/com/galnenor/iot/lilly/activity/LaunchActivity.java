/*
 * Shows a full-screen splash screen while it checks for an app update and, for a saved user,
 * checks the account with the server. It then sends the user to login, role selection, or a sender
 * or receiver screen. onCreate fires both requests and schedules navigateRunnable after four
 * seconds. onResponse either sets needLogin from the account check or, when a newer version is
 * reported, cancels the pending navigation and shows an upgrade dialog. needLogin is shared by
 * onResponse and navigateRunnable, so where the user lands depends on whether the account answer
 * arrives before the delay ends.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.api.ApiClient;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class LaunchActivity extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback {
    private ModuleUser user;
    private Handler handler;
    /**
     * Starts true, so a missing user, a skipped check, a non-200 result, or an answer that arrives
     * after navigateRunnable has run all lead to LoginActivity.
     */
    private boolean needLogin = true;
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            if (needLogin) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            } else {
                if (user != null) {
                    // Routing order: role 2 with a right other than 1 goes to a receiver screen,
                    // and role 1 with a right other than 0 goes to a sender screen. Right 2 is
                    // tested before role 0, so role 0 with right 2 still goes to
                    // SelectRoleActivity. Role 2 with right 1 fails every test and reaches the
                    // final SelectRoleActivity branch.
                    if (user.getUser_role() == 2 && user.getUser_right() != 1) {
                        // AppPreferences.isProChanged chooses between ReceiverActivityDefault and
                        // ColdChainReceiverActivity; the sender branch below makes the same choice
                        // between SendMultipleActivity and ColdChainSenderActivity.
                        if (AppPreferences.isProChanged(getApplicationContext())) {
                            Intent intent = new Intent(getApplicationContext(), ReceiverActivityDefault.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), ColdChainReceiverActivity.class);
                            startActivity(intent);
                        }
                    } else if (user.getUser_role() == 1 && user.getUser_right() != 0) {
                        if (AppPreferences.isProChanged(getApplicationContext())) {
                            Intent intent = new Intent(getApplicationContext(), SendMultipleActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), ColdChainSenderActivity.class);
                            startActivity(intent);
                        }
                    } else if (user.getUser_right() == 2) {
                        Intent intent = new Intent(getApplicationContext(), SelectRoleActivity.class);
                        startActivity(intent);
                    } else if (user.getUser_role() == 0) {
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    } else {
                        startActivity(new Intent(getApplicationContext(), SelectRoleActivity.class));
                    }
                } else {
                    startActivity(new Intent(getApplicationContext(), SelectRoleActivity.class));
                }
                // Select the server region stored in the preferences
                int urlType = AppPreferences.getBaseUrlType(LaunchActivity.this);
                // Runs only on the logged-in path; types 1 and 2 share region 1, and any value
                // other than 0 to 3 leaves ApiClient's region and base URL unchanged.
                switch (urlType) {
                    case 0:
                        ApiClient.INSTANCE.setApiRegion(0);
                        ApiClient.INSTANCE.setBaseUrl("https://cloud.vendor.example/");
                        break;
                    case 1:
                    case 2:
                        ApiClient.INSTANCE.setApiRegion(1);
                        ApiClient.INSTANCE.setBaseUrl("https://as.cloud.vendor.example/");
                        break;
                    case 3:
                        ApiClient.INSTANCE.setApiRegion(3);
                        ApiClient.INSTANCE.setBaseUrl("https://na.cloud.vendor.example/");
                        break;
                }
            }
            // Called on every path, so the splash screen never stays on the back stack behind the
            // next screen.
            finish();
        }
    };

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void reportError(String url, String errorMsg) {
        // Errors from the version-check request are dropped; for any other error the url argument
        // is parsed as an integer and used as the message code, and the handler acts only on 311,
        // the tag given to the account check below.
        if (url != null && !url.contains("://www.updates.example/download/app/android/iot/check_version_pro.php?")) {
            Message msg = new Message();
            msg.what = Integer.parseInt(url);
            msg.obj = errorMsg;
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_activity_launch);
        // Created on the main thread inside onCreate, so messages are handled where Toast can be
        // shown; every message is consumed, but only 311 produces output.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 311) {
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        IoTApplication.getDataCenter().checkVersion(this, buildDeviceInfo(this), this, this);
        user = IoTApplication.getUser(getApplication());
        // The account check is sent only for a stored user whose isIs_show flag is false; in every
        // other case needLogin stays true.
        if (user != null && !user.isIs_show()) {
            IoTApplication.getDataCenter().sendGet(this, "iot/account/check/", "311", user.getUser_cookie(), this, this);
        }
        // The 4000 ms delay is the window in which the account check can clear needLogin and the
        // version check can cancel navigation.
        handler.postDelayed(navigateRunnable, 4000);
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                // Tag 311 is the account check, anything else is the version check
                if (response.getString("tag").equals("311")) {
                    // Only a result of exactly 200 skips login; a missing key or a non-numeric
                    // result throws into the catch below and leaves needLogin unchanged.
                    int result = Integer.parseInt(response.getString("result"));
                    if (result == 200) {
                        needLogin = false;
                    } else {
                        needLogin = true;
                    }
                } else {
                    String appUpgradeMandatory = response.getString("is_upgrade_mandatory");
                    String appName = response.getString("app_name");
                    String version = response.getString("app_version");
                    String newVersion;
                    // The new version is the text after the first '-' if there is one, otherwise
                    // after the first space; with neither, indexOf gives -1 and the whole string
                    // is kept. For example, "Pro 2.1.0" yields "2.1.0", and "2.1.0" stays as it
                    // is.
                    if (!version.contains("-")) {
                        newVersion = version.substring(version.indexOf(" ") + 1);
                    } else {
                        newVersion = version.substring(version.indexOf("-") + 1);
                    }
                    PackageManager pm = this.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
                    String currentVersion = pi.versionName;
                    // The installed versionName is cut at its first space the same way, so neither
                    // string passed to AppUtils.compareVersions has a leading word; only a
                    // strictly greater new version leads to the dialog.
                    currentVersion = currentVersion.substring(currentVersion.indexOf(" ") + 1);
                    if (!TextUtils.isEmpty(newVersion) && AppUtils.compareVersions(newVersion, currentVersion) > 0) {
                        // Clearing all callbacks and messages cancels the scheduled
                        // navigateRunnable, so the splash screen waits on the dialog instead of
                        // moving on.
                        handler.removeCallbacksAndMessages(null);
                        CustomDialog dialog = new CustomDialog();
                        // Anything other than exactly "NO" is treated as mandatory and gets a
                        // single-button dialog; "NO" gets a two-button dialog with loading turned
                        // off.
                        if (TextUtils.isEmpty(appUpgradeMandatory) || !appUpgradeMandatory.equals("NO")) {
                            dialog.setSingleButton(true);
                        } else {
                            dialog.setSingleButton(false);
                            dialog.setLoading(false);
                        }
                        dialog.setTitle(getResources().getString(R.string.title_app_upgrade));
                        dialog.setContent(getResources().getString(R.string.msg_app_upgrade));
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming opens the download page for appName and then closes
                                // every activity instead of continuing to navigate.
                                openAppDownloadPage(appName);
                                dialog.dismiss();
                                finishAllActivities();
                            }
                        });
                        dialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Declining restores navigation with a shorter 500 ms delay, and
                                // uses whatever needLogin value is current by then.
                                handler.postDelayed(navigateRunnable, 500);
                                dialog.dismiss();
                            }
                        });

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(dialog, "upgrade");
                        transaction.commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
