/*
 * Signs a user in and sends them to the screen for their account role, or starts a QR-scanned
 * trial without an account. The login button is enabled only while both fields hold text, and the
 * region buttons store a region index and point the shared API client at that region's server. A
 * login click posts the credentials under tag "38". onResponse handles a successful reply by
 * keeping local settings, saving the user and opening a role-specific screen, and maps each
 * failure code to a toast. Errors from the request layer arrive through reportError and are shown
 * as toasts by messageHandler. Showing and dismissing the loading dialog is deferred while the
 * activity is stopped and replayed in onResume.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.api.ApiClient;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.coldchain.activity.TrialActivity;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.lilly.widget.TrialDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    /**
     * Shared by both input fields, so a change to either one re-evaluates the login button.
     */
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateLoginButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private EditText usernameInput, passwordInput;

    private Button btnLogin;

    private TextView btnTry;

    private CustomDialog loadingDialog;

    /**
     * True from onStop or a state save until onStart or onResume. While it is set, dialog changes
     * are recorded instead of committed, because committing a fragment transaction after the state
     * has been saved throws IllegalStateException.
     */
    private boolean isStopped;

    // 1: show the loading dialog on resume, -1: dismiss it on resume, 0: nothing pending
    private int pendingAction;

    private TrialDialog trialDialog;

    /**
     * Starts as the stored user and prefills the form. On a successful login it is replaced by the
     * server's user, which takes over the stored language and temperature unit.
     */
    private ModuleUser mCurrentUser;

    private Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_login);
        TextView title = findViewById(R.id.tv_title_bar_center);
        title.setText(R.string.str_login);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_psw);
        btnLogin = findViewById(R.id.bt_login);
        btnTry = findViewById(R.id.bt_trial);
        RadioGroup region = findViewById(R.id.rg_region);
        btnLogin.setOnClickListener(this);
        btnTry.setOnClickListener(this);
        usernameInput.addTextChangedListener(mWatcher);
        passwordInput.addTextChangedListener(mWatcher);
        passwordInput.setTypeface(Typeface.DEFAULT);

        // The stored password is filled in only when it is non-empty, so a saved user without a
        // password leaves that field blank.
        mCurrentUser = IoTApplication.getUser(this);
        if (mCurrentUser != null) {
            usernameInput.setText(mCurrentUser.getUsername());
            if (!TextUtils.isEmpty(mCurrentUser.getPsw())) {
                passwordInput.setText(mCurrentUser.getPsw());
            }
        }

        // Stored indexes 0 to 3 select the matching button; any other value leaves no region
        // checked.
        switch (AppPreferences.getBaseUrlType(this)) {
            case 0:
                region.check(R.id.rb_china);
                break;
            case 1:
                region.check(R.id.rb_japan);
                break;
            case 2:
                region.check(R.id.rb_overseas);
                break;
            case 3:
                region.check(R.id.rb_us);
                break;
        }

        // Each choice saves the same index that the switch above reads, sets it as the API region
        // and sets a base URL. The Japan and overseas choices share a URL and differ only in their
        // region index.
        region.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_china) {
                    AppPreferences.saveBaseUrlType(LoginActivity.this, 0);
                    ApiClient.INSTANCE.setApiRegion(0);
                    ApiClient.INSTANCE.setBaseUrl("https://cloud.example/");
                } else if (checkedId == R.id.rb_japan) {
                    AppPreferences.saveBaseUrlType(LoginActivity.this, 1);
                    ApiClient.INSTANCE.setApiRegion(1);
                    ApiClient.INSTANCE.setBaseUrl("https://as.cloud.example/");
                } else if (checkedId == R.id.rb_overseas) {
                    AppPreferences.saveBaseUrlType(LoginActivity.this, 2);
                    ApiClient.INSTANCE.setApiRegion(2);
                    ApiClient.INSTANCE.setBaseUrl("https://as.cloud.example/");
                } else if (checkedId == R.id.rb_us) {
                    AppPreferences.saveBaseUrlType(LoginActivity.this, 3);
                    ApiClient.INSTANCE.setApiRegion(3);
                    ApiClient.INSTANCE.setBaseUrl("https://na.cloud.example/");
                }
            }
        });

        finishOtherActivities();

        // Built on the main thread, so the toasts for errors from the request layer are shown
        // there. Only tag 38, the login request, is shown; other tags are consumed silently.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 38:
                        Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void reportError(String tag, String errorMsg) {
        dismissLoadingDialog();
        Message message = new Message();
        message.what = Integer.parseInt(tag);
        message.obj = errorMsg;
        messageHandler.sendMessage(message);
    }

    private boolean isEmailAddress(String account) {
        String emailPattern = "[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+";
        return account.matches(emailPattern);
    }

    private void updateLoginButtonState() {
        if (!TextUtils.isEmpty(usernameInput.getText()) && !TextUtils.isEmpty(passwordInput.getText())) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the code startQrScan uses. The trimmed scan text opens the trial screen under
        // the key "mmc_id" only if AppUtils accepts it as a device id.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String rd = data.getStringExtra("extra_scan_result").trim();
                if (AppUtils.isValidDeviceId(rd)) {
                    Intent intent = new Intent(this, TrialActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mmc_id", rd);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLoginButtonState();
        isStopped = false;
        if (pendingAction == 1) {
            showLoadingDialog();
        } else if (pendingAction == -1) {
            dismissLoadingDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        isStopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onBackPressed() {
        finishAllActivities();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_login) {
            JSONObject object;
            try {
                // The dialog is requested before the request is built, and both the response and
                // the error paths dismiss it.
                showLoadingDialog();
                object = new JSONObject();
                String username = usernameInput.getText().toString();
                if (isEmailAddress(username)) {
                    object.put("email", username);
                } else {
                    object.put("username", username);
                }
                object.put("password", passwordInput.getText().toString());
                IoTApplication.getDataCenter().sendPost(this, "iot/account/login/", "38", null, object, this, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.bt_trial) {
            // Created once and kept, so the listener is attached only once across repeated opens.
            if (trialDialog == null) {
                trialDialog = new TrialDialog();
                trialDialog.setOnClickListener(this);
            }
            trialDialog.show(getSupportFragmentManager(), "dialog");
        } else if (view.getId() == R.id.tv_confirm) {
            // Dismissed first, then the permission chain runs, and that chain may open system
            // permission dialogs.
            trialDialog.dismiss();
            checkPermissionsAndScan();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(JSONObject response) {
        if (response == null) {
            return;
        }
        try {
            String tag = response.getString("tag");
            int result = Integer.parseInt(response.getString("result"));
            if (tag.equals("38")) {
                dismissLoadingDialog();
                // Defaults 4 and 0 apply when no user was stored. Otherwise the earlier user's
                // values are kept, because the server object below replaces mCurrentUser entirely.
                int language = 4, temperatureUnit = 0;
                switch (result) {
                    case 200:
                        if (mCurrentUser != null) {
                            language = mCurrentUser.getLanguage();
                            temperatureUnit = mCurrentUser.getTemperature_unit();
                        }
                        JSONObject data = response.getJSONObject("data");
                        mCurrentUser = JSON.toJavaObject((JSON) JSON.parse(data.toString()), ModuleUser.class);
                        // Accepts only accounts whose is_show flag is false and whose right is 0,
                        // 1 or 2. Anything else shows the not-match toast and stays on this
                        // screen.
                        if (!mCurrentUser.isIs_show()
                                && (mCurrentUser.getUser_right() == 0
                                || mCurrentUser.getUser_right() == 1
                                || mCurrentUser.getUser_right() == 2)) {
                            mCurrentUser.setLanguage(language);
                            mCurrentUser.setTemperature_unit(temperatureUnit);
                            mCurrentUser.setPsw(passwordInput.getText().toString());
                            // If the reply has no "Set-Cookie" field, getString throws, and the
                            // user is then neither saved nor moved on.
                            String cookie = response.getString("Set-Cookie");
                            mCurrentUser.setUser_cookie(cookie);
                            ApiClient.INSTANCE.setApiRegion(AppPreferences.getBaseUrlType(getApplicationContext()));
                            Intent i = null;

                            // The pro flag picks between two screen sets. Right 0 opens a receiver
                            // screen with role 2, right 1 opens a sender screen with role 1, and
                            // right 2 opens SelectRoleActivity with no role set.
                            boolean pro = AppPreferences.isProChanged(getApplicationContext());
                            if (mCurrentUser.getUser_right() == 0) {
                                i = pro ? new Intent(getApplicationContext(), ReceiverActivityDefault.class) : new Intent(getApplicationContext(), ColdChainReceiverActivity.class);
                                mCurrentUser.setUser_role(2);
                            } else if (mCurrentUser.getUser_right() == 1) {
                                i = pro ? new Intent(getApplicationContext(), SendMultipleActivity.class) : new Intent(getApplicationContext(), ColdChainSenderActivity.class);
                                mCurrentUser.setUser_role(1);
                            } else if (mCurrentUser.getUser_right() == 2) {
                                i = new Intent(getApplicationContext(), SelectRoleActivity.class);
                            }
                            // The user is saved and the database refreshed before the next screen
                            // starts and this one finishes.
                            IoTApplication.saveUser(getApplicationContext(), mCurrentUser);
                            DatabaseManager.getInstance(getApplicationContext()).refreshUser(this);
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.toast_login_not_match, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    // Each known failure code shows its own toast, and code 2 shows nothing. For
                    // an unlisted code, the server's message is shown only when it is present and
                    // non-empty.
                    case 1:
                        Toast.makeText(getApplicationContext(), R.string.toast_login_unknown_error, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        break;
                    case 4:
                        Toast.makeText(getApplicationContext(), R.string.toast_login_wrong_name_or_psw, Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(getApplicationContext(), R.string.toast_login_null_user, Toast.LENGTH_SHORT).show();
                        break;
                    case 18:
                        Toast.makeText(getApplicationContext(), R.string.toast_login_account_locked, Toast.LENGTH_SHORT).show();
                        break;
                    case 4005:
                        Toast.makeText(getApplicationContext(), R.string.toast_psw_expired, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        if (response.has("message")) {
                            String msg = response.getString("message");
                            if (!TextUtils.isEmpty(msg)) {
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * While stopped, it only records the request as 1. Otherwise it always adds a fresh dialog
     * under the "start_post" tag and clears the pending request.
     */
    private void showLoadingDialog() {
        if (isStopped) {
            pendingAction = 1;
        } else {
            if (loadingDialog == null) {
                loadingDialog = new CustomDialog();
            }
            loadingDialog = new CustomDialog();
            loadingDialog.setLoading(true);
            loadingDialog.setSingleButton(false);
            loadingDialog.setContent(getResources().getString(R.string.toast_login));
            loadingDialog.setDialogTag("start_post");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(loadingDialog, "start_post");
            transaction.commit();
            pendingAction = 0;
        }
    }

    /**
     * While stopped, it records -1 for onResume. The pending value is cleared only when a dialog
     * exists to dismiss.
     */
    private void dismissLoadingDialog() {
        if (isStopped) {
            pendingAction = -1;
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                pendingAction = 0;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsAndScan();
        }
    }

    /**
     * Camera is requested with code 102 and location with code 0, one at a time. The scan starts
     * only when both calls return true.
     */
    private void checkPermissionsAndScan() {
        if (requestPermissionIfNeeded(102, Manifest.permission.CAMERA)) {
            if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startQrScan();
            }
        }
    }

    private void startQrScan() {
        Intent intent = new Intent(LoginActivity.this, QRScannerActivity.class);
        // Passes false for the set-user-role extra, and request code 2 sends the result back to
        // onActivityResult.
        intent.putExtra("com.galnenor.iot.pro.EXTRA_SET_USER_ROLE", false);
        startActivityForResult(intent, 2);
    }
}
