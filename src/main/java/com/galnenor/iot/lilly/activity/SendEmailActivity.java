/*
 * Lets the user enter one or more email addresses for an order's report and asks the server to
 * send the report to them. The boxes are kept in emailEditTexts. Tapping a box stores its position
 * in currentEmailIndex and toggles a popup of saved addresses, and picking an entry fills that
 * box. Commit checks every box and posts a JSON request with tag "35". It also saves what was
 * typed. onResponse opens the success screen or shows a failure dialog, and reportError hands
 * errors to the handler, which shows them as a toast.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.callback.VolleyRequestUtil;
import com.galnenor.iot.lilly.data_module.EmailAddress;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendEmailActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    /**
     * Container that each extra email box is appended to, below the box from the layout.
     */
    private LinearLayout parentEmailLayout;
    /**
     * Addresses read from preferences once in onCreate; the popup rows are built from this list.
     */
    private List<String> addressList;
    /**
     * Checked by showLoadingDialog so the dialog is not added through the fragment manager after
     * state is saved.
     */
    private boolean stopped;
    /**
     * Created on first use and reused, so the failure dialog replaces the loading content in the
     * same instance.
     */
    private CustomDialog dialog;
    private Handler handler;
    /**
     * Built lazily on the first tap and kept, so its rows reflect addressList as it was then.
     */
    private PopupWindow popupWindow;
    /**
     * Tracks the popup's state so a second tap on a box closes it instead of showing it again.
     */
    private boolean popupShowing = false;
    private String orderId; // 订单Id
    /**
     * Index into emailEditTexts; a picked popup entry is written into the box at this position.
     */
    private int currentEmailIndex = 0;//正在输入报告邮箱位置
    //动态添加的邮箱输入框
    private ArrayList<EditText> emailEditTexts;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent as order_id in the report request.
        orderId = getIntent().getStringExtra("orderId");
        setContentView(R.layout.app_activity_send_email);

        TextView tvLeft = findViewById(R.id.tv_title_bar_left);
        TextView title = findViewById(R.id.tv_title_bar_center);
        TextView tvRight = findViewById(R.id.tv_title_bar_right);
        EditText etEmail = findViewById(R.id.et_email);
        LinearLayout email_add = findViewById(R.id.parent_add_email);
        //添加邮箱输入框的布局
        parentEmailLayout = findViewById(R.id.parent_et_email);

        tvLeft.setText(R.string.str_back);
        title.setText(R.string.str_send_email);
        tvRight.setText(R.string.str_commit);

        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        email_add.setOnClickListener(this);

        //已经存在的输入框
        emailEditTexts = new ArrayList<>();
        // The layout's own box is index 0; added boxes follow in the order they are created.
        emailEditTexts.add(etEmail);

        // Created in onCreate, so messages are handled on the UI thread; only what == -1 is acted
        // on, closing the dialog and toasting msg.obj.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == -1) {
                    dismissDialog();
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //输入框添加监听，用来设置输入提示邮箱
        for (int i = 0; i < emailEditTexts.size(); i++) {
            final int index = i;
            // The index is captured per box, so the popup fills the box that was tapped.
            emailEditTexts.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentEmailIndex = index;
                    toggleEmailSelector(v);
                }
            });
        }


        // With nothing saved the list is empty and the popup opens with no rows.
        EmailAddress allEmail = AppPreferences.getEmail(getApplicationContext());


        if (allEmail != null) {
            addressList = allEmail.getAddressList();
        } else {
            addressList = new ArrayList<>();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // stopped gates showing the dialog through the fragment manager. It is set while the
        // activity is stopped or its state has been saved.
        stopped = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        stopped = true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    private void showLoadingDialog() {
        if (dialog == null) {
            dialog = new CustomDialog();
        }
        if (!stopped) {
            dialog.setLoading(true);
            String msg = getResources().getString(R.string.str_doing);
            dialog.setContent(msg);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    private void showSendFailedDialog() {
        if (dialog != null) {
            String msg = getResources().getString(R.string.str_send_report_email_fail);
            dialog.showSingleButton(msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        }
    }

    private void dismissDialog() {
        // Closed even while stopped, so a reply arriving then does not leave it up for good.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void reportError(String tag, String error) {
        //异常返回给Handler进行解析
        Message msg = new Message();
        msg.what = -1;
        msg.obj = error;
        // Moves the error text onto the handler's thread, where the dialog is dismissed and the
        // toast shown.
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parent_add_email:
                //添加邮箱输入框
                if (emailEditTexts.add(new EditText(this))) {
                    //定义新添加的EDITTEXT
                    EditText newEmailEdit = emailEditTexts.get(emailEditTexts.size() - 1);
                    // Full width, with height from record_height and a top margin of l_distance,
                    // matching the layout's box.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.record_height));
                    lp.setMargins(0, (int) getResources().getDimension(R.dimen.l_distance), 0, 0);
                    //通过布局参数设置到新输入框中
                    newEmailEdit.setLayoutParams(lp);
                    newEmailEdit.setBackgroundResource(R.drawable.white_bg);
                    int padding = (int) getResources().getDimension(R.dimen.ss_distance);
                    newEmailEdit.setPadding(padding, padding, padding, padding);
                    newEmailEdit.setHint(R.string.hint_input_email);
                    newEmailEdit.setTextSize(14f);
                    //输入框添加监听，用来设置输入提示邮箱
                    final int index = emailEditTexts.size() - 1;
                    newEmailEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentEmailIndex = index;
                            toggleEmailSelector(v);
                        }
                    });
                    // Only after this is the box on screen; it stays in emailEditTexts for
                    // validation and submission.
                    parentEmailLayout.addView(newEmailEdit);
                }
                break;
            case R.id.tv_title_bar_left:
                finish();
                break;
            case R.id.tv_title_bar_right:
                submitReport();
                break;
        }
    }

    private void submitReport() {
        try {
            JSONArray emailArray = new JSONArray();
            List<String> list = new ArrayList<>();
            // Blank boxes are skipped for sending but still added to list, so the saved addresses
            // keep one entry per box.
            for (EditText ed : emailEditTexts
            ) {
                String s = ed.getText().toString();
                boolean validEmail = AppUtils.isValidEmail(s);
                // One non-blank invalid address stops the whole submit with a toast, and nothing
                // is sent or saved.
                if (!TextUtils.isEmpty(s) && !validEmail) {
                    String msg = getResources().getString(R.string.str_wrong_email_format, s);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.isEmpty(s)) {
                    emailArray.put(ed.getText().toString());
                }
                list.add(ed.getText().toString());
            }

            // With every box blank nothing happens: no dialog, no request, no save.
            if (emailArray.length() > 0) {
                showLoadingDialog();
                int language; //0中文 1英文 2日文

                // Exact locale equality: zh_CN gives 0, en_US 1, ja_JP 2, and any other locale,
                // e.g. zh_TW or en_GB, falls back to 1.
                Locale locale = getLanguageLocale(this);
                if (locale.equals(Locale.CHINA)) {
                    language = 0;
                } else if (locale.equals(Locale.US)) {
                    language = 1;
                } else if (locale.equals(Locale.JAPAN)) {
                    language = 2;
                } else {
                    language = 1;
                }

                //create json request
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_id", orderId);
                jsonObject.put("unit", IoTApplication.getUser(this).getTemperature_unit());
                // Millisecond offset in whole hours: 28800000 gives 8, and 19800000 (5.5 h)
                // truncates to 5.
                jsonObject.put("zone", IoTApplication.getTimezoneOffset() / 3600000L);
                jsonObject.put("email", emailArray);
                jsonObject.put("language", language);
                ModuleUser user = IoTApplication.getUser(this);
                //send request with callback
                VolleyRequestUtil.getInstance().sendPost(this, "iot/temperature/get_report/",
                        "35", user.getUser_cookie(), jsonObject, this, this);
                EmailAddress emailAddress = new EmailAddress();
                emailAddress.setAddressList(list);
                // Saved right after the request is queued, whatever the reply, and replaces the
                // stored list with the boxes' contents.
                AppPreferences.saveEmail(this, emailAddress);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleEmailSelector(View v) {
        // When the popup is already up, this tap closes it instead.
        if (!popupShowing) {
            //create PopupWindow
            if (popupWindow == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.window_email_selector, null, false);
                LinearLayout container = popupView.findViewById(R.id.ll_email_address);
                for (int i = 0; i < addressList.size(); i++) {
                    View item = LayoutInflater.from(this)
                            .inflate(R.layout.item_email_address, null);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the row's first child as the address text, so the row layout
                            // must keep the address view first.
                            TextView textView = (TextView) ((RelativeLayout) v).getChildAt(0);
                            emailEditTexts.get(currentEmailIndex).
                                    setText(textView.getText().toString());
                            // The flag is cleared here as well as in the dismiss listener.
                            popupWindow.dismiss();
                            popupShowing = false;
                        }
                    });
                    TextView emailAddress = item.findViewById(R.id.tv_email_address);
                    TextView delete = item.findViewById(R.id.tv_email_address_delete);
                    emailAddress.setText(addressList.get(i));
                    container.addView(item);
                    // Any touch on delete, starting with the down event, removes the row from the
                    // popup; addressList and the saved preferences stay as they were.
                    delete.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            LinearLayout parentLayout = (LinearLayout) v.getParent().getParent();
                            parentLayout.removeView((View) v.getParent());
                            return false;
                        }
                    });
                }
                // Focusable, so touches outside reach the popup and close it.
                popupWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // A tap outside closes the popup too, so the next tap on a box opens it again.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupShowing = false;
                    }
                });
            }

            //show PopupWindow
            int[] location = new int[2];
            // Places the popup under the tapped box, e.g. a box whose top is at y=400 with height
            // 120 gets the popup at y=520.
            v.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            y += v.getHeight();
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
            popupShowing = true;
        } else {
            popupWindow.dismiss();
            popupShowing = false;
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                // Both fields arrive as strings; a missing or non-numeric one throws and the reply
                // is dropped.
                int tag = Integer.parseInt(response.getString("tag"));
                int result = Integer.parseInt(response.getString("result"));
                // Replies with any other tag are ignored.
                if (tag == 35) {
                    if (result == 1) {
                        // Success closes the dialog, opens the success screen and finishes this
                        // one, so back from there skips this form.
                        dismissDialog();
                        Intent intent = new Intent(this, SendEmailSuccessActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any result other than 1 turns the open dialog into a single-button
                        // failure message that closes it.
                        showSendFailedDialog();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        //do nothing
    }
}
