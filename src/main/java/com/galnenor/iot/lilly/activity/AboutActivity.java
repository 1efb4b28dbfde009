/*
 * Shows the installed app version and asks the server whether a newer one exists, offering an
 * upgrade dialog when it does. A tap on the check row calls the data center's checkVersion with
 * device details, with this activity acting as both the response listener and the error callback.
 * onResponse compares the two versions, and reportError posts its message to a main-thread Handler
 * so the toast appears on the UI thread. Five quick taps on the icon open LogActivity instead.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Activity 关于页面
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    private TextView leftTitleText, centerTitleText,
            iconText, versionText, versionCheckText;
    /**
     * Created in onCreate, so it runs on the main thread's looper; reportError posts through it,
     * so the toast is shown on the UI thread.
     */
    private Handler handler;
    private RelativeLayout versionCheckContainer;

    /**
     * Tap count and last tap time for the hidden log shortcut; a time of zero means no tap has
     * been counted yet.
     */
    private int iconClickCount;
    private long lastIconClickTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_about);

        leftTitleText = findViewById(R.id.tv_title_bar_left);
        centerTitleText = findViewById(R.id.tv_title_bar_center);
        iconText = findViewById(R.id.tv_about_icon);
        versionText = findViewById(R.id.tv_version_about);
        versionCheckText = findViewById(R.id.tv_version_check);
        versionCheckContainer = findViewById(R.id.version_check_container);

        leftTitleText.setText(R.string.str_back);
        centerTitleText.setText(R.string.str_about);
        leftTitleText.setOnClickListener(this);
        iconText.setOnClickListener(this);
        versionCheckContainer.setOnClickListener(this);
        showVersionName();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == -1) {
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_title_bar_left:
                finish();
                break;

            case R.id.version_check_container:
                // The result arrives later, either in onResponse or in reportError.
                IoTApplication.getDataCenter().checkVersion(this,
                        buildDeviceInfo(this), this, this);
                break;

            case R.id.tv_about_icon:
                // Five quick taps on the icon open the log screen
                long now = System.currentTimeMillis();
                // Example: the first tap, with the time still 0, makes the count 1. Taps 2 to 5,
                // each within 3 s of the previous one, reach 5 and open the screen. A gap of 3 s
                // or more resets the count to 0, not 1, so that tap itself does not count.
                if (lastIconClickTime == 0 || now - lastIconClickTime < 3 * 1000)
                    iconClickCount++;
                else
                    iconClickCount = 0;
                lastIconClickTime = now;
                if (iconClickCount == 5) {
                    iconText.setEnabled(false);
                    // Both values are reset, so the next opening needs another full five-tap run.
                    lastIconClickTime = 0;
                    iconClickCount = 0;
                    startActivity(new Intent(this, LogActivity.class));
                    iconText.setEnabled(true);
                }
                break;
        }
    }

    private void showVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String versionName = packageInfo.versionName;
            // Shown with a "v" prefix, for example "v1.4.0"; if the lookup fails, the text stays
            // unchanged.
            versionText.setText("v" + versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        try {
            Log.i("AboutActivity", "onResponse: " + jsonObject.toString());
            // getString throws when a key is missing, and the catch below swallows that, so an
            // incomplete response updates nothing.
            String isMandatory = jsonObject.getString("is_upgrade_mandatory");
            String appName = jsonObject.getString("app_name");
            String serverVersion = jsonObject.getString("app_version");
            // Keeps the text after the first "-", or after the first space when there is no "-".
            // With neither, indexOf gives -1 and the whole string is kept. Example: "pro-1.4.2"
            // becomes "1.4.2".
            serverVersion = serverVersion.substring(serverVersion.indexOf(serverVersion.contains("-") ? "-" : " ") + 1);
            String localVersion = getPackageManager().getPackageInfo(getPackageName(), 0)
                    .versionName;
            // The installed version is trimmed after the first space only, so "release 1.4.0"
            // becomes "1.4.0".
            localVersion = localVersion.substring(localVersion.indexOf(" ") + 1);
            // Versions are compared part by part as numbers; "1.10" counts as newer than "1.9".
            // An empty server version counts as up to date.
            if (TextUtils.isEmpty(serverVersion) || AppUtils.compareVersions(serverVersion, localVersion) <= 0) {
                versionCheckText.setText(R.string.version_check_result_latest);
            } else {
                // The message shows the server version untrimmed.
                versionCheckText.setText(getResources().getString(R.string.version_check_result_new,
                        jsonObject.getString("app_version")));
                final CustomDialog dialog = new CustomDialog();
                // Only an exact "NO" makes the upgrade optional with two buttons; any other value,
                // including an empty one, gives a single-button dialog.
                if (!TextUtils.isEmpty(isMandatory) && isMandatory.equals("NO")) {
                    dialog.setSingleButton(false);
                    dialog.setLoading(false);
                } else {
                    dialog.setSingleButton(true);
                }
                dialog.setTitle(getResources().getString(R.string.title_app_upgrade));
                dialog.setContent(getResources().getString(R.string.msg_app_upgrade));
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming opens the download page for the server's app name and then
                        // closes every activity in the stack.
                        openAppDownloadPage(appName);
                        dialog.dismiss();
                        finishAllActivities();
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().
                        beginTransaction();
                fragmentTransaction.add(dialog, "upgrade");
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void reportError(String TAG, String toastMsg) {
        Log.e("AboutActivity", "onErrorResponse: tag= " + TAG);
        Log.e("AboutActivity", "onErrorResponse: toastMsg= " + toastMsg);

        Message msg = new Message();
        // -1 is the only code the handler acts on; obj carries the toast text.
        msg.what = -1;
        msg.obj = toastMsg;
        handler.sendMessage(msg);
    }
}
