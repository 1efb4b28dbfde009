/*
 * Settings screen. onCreate looks up the rows and wires their clicks, shows the app version, and
 * creates a main-thread Handler, a worker pool and the database manager. onResume reloads the
 * stored user each time, refreshes the role, unit, language and account labels, counts records on
 * the worker and posts the results back through the Handler, then starts CommitService. Toggling
 * the app switch, or opening with the "hasChangeConfig" extra, makes back navigation relaunch a
 * main screen picked by role and the stored flag. It also finishes every activity in
 * ActivityStack. Change region sends a logout request whose success clears the session and opens
 * login.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.callback.VolleyRequestUtil;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.util.ActivityStack;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 设置界面
 */

public class SettingsActivity extends BaseActivity implements OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    /**
     * 账户信息展示的TextView
     */
    private TextView accountText;
    /**
     * 角色修改的布局
     */
    private LinearLayout changeRoleLayout;
    /**
     * 角色信息展示的TextView
     */
    private TextView roleText;
    /**
     * 温度单位展示的TextView
     */
    private TextView tempUnitText;
    /**
     * 语言展示的TextView
     */
    private TextView languageText;
    /**
     * 本地记录显示的TextView
     */
    private TextView localCountText;
    /**
     * 本地记录的整体布局
     */
    private FrameLayout localRecordLayout;
    /**
     * 应用版本号展示的TextView
     */
    private TextView versionText;
    /**
     * 显示开始时间重置次数的布局
     */
    private FrameLayout resetStartTimeLayout;
    /**
     * 显示开始时间重置次数的TextView
     */
    private TextView resetStartCountText;
    /**
     * 程序开关的Switch，用来决定程序的主界面是什么
     */
    private Switch appSwitch;
    /**
     * 操作成功失败提示使用的Handler
     */
    private Handler handler;
    /**
     * 多线程运行模块
     */
    private DelayedThreadPool executor;
    /**
     * 获取、存储本地记录等数据的工具类
     */
    private DatabaseManager recordStore;
    /**
     * 后台登录对象，包含登录的用户名、密码、角色、温度单位等
     */
    private ModuleUser user;
    /**
     * 配置是否已改变
     */
    private boolean hasChangedConfig;

    /**
     * 获取本地记录的个数，并绑定数据
     */
    private void loadLocalRecordCount(){
        // countAll runs off the main thread, and the text update is posted to the Handler. The row
        // gets its click listener only after the first count arrives, so it does nothing before
        // then.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final long count = recordStore.countAll();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The count is passed as a long into the record_count format string.
                        localCountText.setText(getResources().getString(R.string.record_count, count));
                        localRecordLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getApplicationContext(), LocalRecordActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 获取开始时间重置的次数
     */
    private void loadResetStartCount(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The database count is always queried, but a stored preference other than -1
                // wins. Stored 3 with 5 pending rows shows 3; stored -1 shows 5.
                long resetCount = recordStore.countPendingResets();
                int storedCount = AppPreferences.getRestartCount(SettingsActivity.this);
                if (storedCount != -1){
                    resetCount = storedCount;
                }
                // Narrowed to int for the label; a count beyond the int range would wrap.
                final int count = (int)resetCount;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetStartCountText.setText(getResources().getString(R.string.record_count, count));
                        resetStartTimeLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getApplicationContext(), ResetStartTimeActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 显示App的版本号
     */
    private void showVersion(){
        PackageManager manager;
        PackageInfo info;
        try{
            manager = getPackageManager();
            // The flag does not affect versionName. If the package is not found, the version text
            // keeps its layout value.
            info = manager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            String version = info.versionName;
            versionText.setText("V" + version);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * 启动提交服务
     */
    private void startCommitService(){
        // Runs on every onResume. Calling startService on a running service delivers another start
        // command to it.
        Intent intent = new Intent(getApplicationContext(), CommitService.class);
        startService(intent);
    }

    /**
     * 初始化开关按钮，并为按钮设置监听器
     */
    private void setupAppSwitch(){
        // The stored flag is applied before the listener is attached, so setting the initial state
        // does not count as a change.
        boolean isPro = AppPreferences.isProChanged(this);
        appSwitch.setChecked(isPro);
        appSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle is saved at once. The change flag stays true even if the user
                // toggles back to the original state.
                AppPreferences.saveProChanged(SettingsActivity.this, isChecked);
                hasChangedConfig = true;
            }
        });
    }

    /**
     * 请求错误的回调
     * @param tag
     * 请求的标识
     * @param toastMsg
     * 待显示的信息
     */
    @Override
    public void reportError(String tag, String toastMsg){
        // The tag must be a decimal integer string, or Integer.valueOf throws; the logout call's
        // "310" maps to what 310. The message is shown only once the callback Handler from the
        // change-region confirm has replaced the plain one; the plain Handler's default
        // handleMessage ignores it.
        Message message = new Message();
        message.what = Integer.valueOf(tag);
        message.obj = toastMsg;
        handler.sendMessage(message);
    }

    @Override
    public void onBackPressed(){
        // True after a switch toggle, or when the page was opened with the "hasChangeConfig"
        // extra.
        if (hasChangedConfig){
            boolean proChanged = AppPreferences.isProChanged(getApplicationContext());
            Intent intent;
            // Role 1 goes to the sender screens. Every other value, including the -1 set on
            // logout, goes to the receiver screens.
            if (user.getUser_role() == 1){
                // 发货方进入Pro版还是优化版的发货app
                if (proChanged){
                    intent = new Intent(this, SendMultipleActivity.class);
                }else {
                    intent = new Intent(this, ColdChainSenderActivity.class);
                }
            }else {
                // 收货方进入Pro版还是优化版的收货app
                if (proChanged){
                    intent = new Intent(this, ReceiverActivityDefault.class);
                }else {
                    intent = new Intent(this, ColdChainReceiverActivity.class);
                }
            }
            startActivity(intent);
            // The new screen is started first; finishAll then closes the tracked activities, and
            // finish closes this one explicitly.
            ActivityStack.getInstance().finishAll();
            finish();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.fl_account: {
                Intent intent = new Intent(this, UserInfoActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.parent_change_role: {
                Intent intent = new Intent(this, SelectRoleActivity.class);
                intent.putExtra("com.galnenor.iot.pro.EXTRA_SET_USER_ROLE", true);
                startActivity(intent);
                break;
            }
            case R.id.fl_temp_unit: {
                // 跳转到温度单位选择界面
                Intent intent = new Intent(this, SelectUnitActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.fl_print_qr: {
                // 跳转到打印二维码界面
                Intent qrIntent = new Intent(this, PrintQRActivity.class);
                startActivity(qrIntent);
                break;
            }
            case R.id.fl_language: {
                // 跳转到语言选择界面
                Intent languageIntent = new Intent(this, LanguageActivity.class);
                startActivity(languageIntent);
                break;
            }
            case R.id.fl_change_region: {
                final CustomDialog dialog = new CustomDialog();
                dialog.setSingleButton(false);
                dialog.setLoading(false);
                dialog.setTitle(getResources().getString(R.string.str_change_region));
                dialog.setContent(getResources().getString(R.string.str_change_region_desc));
                dialog.setConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the logout GET with request tag "310" and the stored cookie. This
                        // activity receives both the JSON response and the error report.
                        VolleyRequestUtil util = IoTApplication.getDataCenter();
                        util.sendGet(SettingsActivity.this, "iot/account/logout/", "310", user.getUser_cookie(), SettingsActivity.this, SettingsActivity.this);
                        // Replaces the Handler from onCreate with one that toasts msg.obj for what
                        // 310. The count loaders still work afterwards, because a posted Runnable
                        // runs directly and bypasses this callback.
                        handler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 310:
                                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                return true;
                            }
                        });
                    }
                });
                dialog.setCancelListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Committed without executing pending transactions, and a fresh dialog is made per
                // tap, so each tap adds its own instance under the same tag.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, "changeRegion");
                transaction.commit();
                break;
            }
            case R.id.fl_version: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_title_bar_left: {
                onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Lets the opener force the relaunch-on-back behaviour even before the switch is touched.
        hasChangedConfig = getIntent().getBooleanExtra("hasChangeConfig", false);
        setContentView(R.layout.app_activity_settings);
        TextView backBtn = findViewById(R.id.tv_title_bar_left);
        TextView titleView = findViewById(R.id.tv_title_bar_center);
        FrameLayout accountLayout = findViewById(R.id.fl_account);
        accountText = findViewById(R.id.tv_account);
        changeRoleLayout = findViewById(R.id.parent_change_role);
        roleText = findViewById(R.id.tv_role);
        FrameLayout printQrLayout = findViewById(R.id.fl_print_qr);
        FrameLayout languageLayout = findViewById(R.id.fl_language);
        languageText = findViewById(R.id.tv_language);
        localCountText = findViewById(R.id.tv_local_count);
        versionText = findViewById(R.id.tv_version);
        localRecordLayout = findViewById(R.id.fl_local_record);
        FrameLayout tempUnitLayout = findViewById(R.id.fl_temp_unit);
        tempUnitText = findViewById(R.id.tv_curr_temp_unit);
        resetStartTimeLayout = findViewById(R.id.fl_reset_start_time);
        resetStartCountText = findViewById(R.id.tv_reset_start_count);
        appSwitch = findViewById(R.id.sw_chang_app);
        FrameLayout versionLayout = findViewById(R.id.fl_version);
        FrameLayout changeRegionLayout = findViewById(R.id.fl_change_region);

        // 为页面设置标题和相关的监听器
        backBtn.setText(R.string.str_back);
        titleView.setText(R.string.str_settings);
        backBtn.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        tempUnitLayout.setOnClickListener(this);
        printQrLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        changeRegionLayout.setOnClickListener(this);
        changeRoleLayout.setOnClickListener(this);

        // 显示APP的版本号
        showVersion();
        versionLayout.setOnClickListener(this);

        // Created on the main thread before onResume, so the loaders there can post UI updates to
        // it.
        handler = new Handler();
        executor = new DelayedThreadPool();
        recordStore = DatabaseManager.getInstance(getApplicationContext());

        setupAppSwitch();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // 从本地获取登录后台的用户信息
        user = IoTApplication.getUser(this);
        roleText.setText(user.getUser_role() == 2 ? R.string.consignee : R.string.consignor);
        tempUnitText.setText(user.getTemperature_unit() == 1 ? R.string.temp_unit_item_f : R.string.temp_unit_item_c);
        // Only user_right 2 sees the change-role row; every other value hides it.
        if (user.getUser_right() != 2){
            changeRoleLayout.setVisibility(View.GONE);
        }else {
            changeRoleLayout.setVisibility(View.VISIBLE);
        }
        accountText.setText(user.getUsername());
        // Language codes 1 to 5 map to labels; any other value leaves the previous text in place.
        if (user.getLanguage() == 4) {
            languageText.setText(R.string.language_follow_system);
        } else if (user.getLanguage() == 1) {
            languageText.setText(R.string.language_cn);
        } else if (user.getLanguage() == 2) {
            languageText.setText(R.string.language_en);
        } else if (user.getLanguage() == 3) {
            languageText.setText(R.string.language_tw);
        } else if (user.getLanguage() == 5) {
            languageText.setText(R.string.language_jp);
        }

        // 异步获取本地记录的个数和开始时间重置的次数
        loadLocalRecordCount();
        loadResetStartCount();
        startCommitService();
    }

    @Override
    public void onResponse(JSONObject response) {
        // A null response is ignored. "result" is read as a string and parsed as an int; a missing
        // key throws JSONException, which is caught below.
        if(response != null) {
            try {
                int result = Integer.valueOf(response.getString("result"));
                switch (result) {
                    case 200:
                        // Only session fields are cleared and saved. Username, unit and language
                        // stay in the stored user.
                        user.setPsw(null);
                        user.setUser_cookie(null);
                        user.setUser_role(-1);
                        user.setUser_right(-1);
                        user.setUrl(null);
                        user.setCompany(null);
                        IoTApplication.saveUser(this, user);
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        // Result 1 shows the server's "mode" text; any other code besides 200 does
                        // nothing.
                        String error = response.getString("mode");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error){
    }

}
