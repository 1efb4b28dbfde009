/*
 * Shows the stored user's username and company and offers logout. A logout tap sends a GET tagged
 * "310" with the stored cookie. onResponse shows the server's "mode" text when the result is 1.
 * Any other result clears the session fields, saves the user and opens the login page. Request
 * failures come through reportError, which logs them and sends a message that the lazily created
 * Handler shows as a toast.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 个人信息界面
 */

public class UserInfoActivity extends BaseActivity implements OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    /**
     * 用户名
     */
    private TextView usernameText;
    /**
     * 所属公司
     */
    private TextView companyText;
    /**
     * 操作成功失败的提示
     */
    private Handler handler;
    /**
     * 当前登录的用户信息
     */
    private ModuleUser user;

    /**
     * 请求错误的回调
     * @param tag
     * 请求的标识
     * @param toastMsg
     * 待显示的信息
     */
    @Override
    public void reportError(String tag, String toastMsg){
        Log.e("UserInfoActivity", "onErrorResponse: tag= " + tag);
        Log.e("UserInfoActivity", "onErrorResponse: toastMsg= " + toastMsg);
        Message message = new Message();
        // parseInt needs a decimal tag such as "310", or it throws before any message is sent.
        message.what = Integer.parseInt(tag);
        message.obj = toastMsg;
        handler.sendMessage(message);
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.tv_title_bar_left: {
                finish();
                break;
            }
            case R.id.bt_logout: {
                // Each tap sends a new request, so repeated taps can produce several responses.
                IoTApplication.getDataCenter().sendGet(this, "iot/account/logout/", "310", user.getUser_cookie(), this, this);
                // Created on the first logout tap and reused afterwards; until then handler is
                // null.
                if (handler == null){
                    handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            switch (msg.what){
                                case 310:
                                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            return true;
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_activity_user_info);
        // Read once here, so onResume shows the values from creation time, not edits saved later
        // by other screens.
        user = IoTApplication.getUser(this);
        TextView backBtn = findViewById(R.id.tv_title_bar_left);
        TextView titleView = findViewById(R.id.tv_title_bar_center);
        backBtn.setText(getResources().getString(R.string.str_back));
        titleView.setText(getResources().getString(R.string.personal_info));
        usernameText = findViewById(R.id.tv_username);
        RelativeLayout changePswLayout = findViewById(R.id.parent_change_psw);
        companyText = findViewById(R.id.tv_company);
        Button logoutButton = findViewById(R.id.bt_logout);

        // 为控件绑定监听器
        backBtn.setOnClickListener(this);
        changePswLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Runs after onCreate, so user is already loaded here.
        usernameText.setText(user.getUsername());
        companyText.setText(user.getCompany());
    }

    @Override
    public void onResponse(JSONObject response) {
        if(response != null) {
            try {
                String result = response.getString("result");
                // Only 1 counts as failure. Any other number logs out, where the settings screen
                // needs exactly 200.
                if (Integer.parseInt(result) == 1) {
                    String error = response.getString("mode");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                } else {
                    // Session fields are cleared before saving; the username stays in the stored
                    // user.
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
