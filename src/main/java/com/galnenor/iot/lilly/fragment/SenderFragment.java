/*
 * Runs a shipper's order form and builds a ModuleOrder from it for the host listener. The user
 * enters or scans a device id, a courier number and a container number, chooses a goods profile
 * and fills in the receiver details. Text watchers and the editor action keep mmcId and courierId
 * in step with the inputs and refresh the order button. Scan results and edit screens come back
 * through onActivityResult under request codes 2 to 4 and 50 to 55. The public methods let the
 * host push in a profile, a JSON receiver reply, a title icon, saved state or a full reset. In
 * reset mode the form is prefilled from a passed-in order and the button only rewrites that
 * order's receiver fields.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.LocationUtils;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SenderFragment extends BaseFragment implements View.OnClickListener {
    private ImageView titleStartIcon; // 标题栏左侧图标
    private TextView titleBarLeft;
    private ImageView titleBarEnd;
    private ScrollView scrollContainer;
    private EditText mmcIdInput;
    private ImageView scanMmcButton;
    private TextView nowTempText; // 当前温度
    private ImageView mmcArrow; // 扫码识别到的设备箭头
    private EditText courierIdInput;
    private ImageView scanCourierButton; // 扫描识别快递单号
    private ImageView courierArrow; // 扫码识别到的快递单号箭头
    private TextView goodsTypeText;
    private TextView goodsTempRangeText;
    private EditText containerInput; // 周转箱号码
    private TextView receiverText; // 收件人
    private TextView receiverCompanyText; // 收件公司
    private TextView receiverContactsText; // 收件人联系人
    private TextView receiverPhoneText; // 收件人手机号码
    private Button orderButton; // 订单启动按钮

    /**
     * Read once in onCreate from the arguments. It decides which listeners onCreateView attaches
     * and whether the order button edits the passed order or builds a new one.
     */
    private boolean resetMode; // 进入到该Fragment表示正常发货订单还是重复发货订单
    private ModuleUser userInfo;
    private ModuleOrder order;
    private String mmcId;
    private ModuleProfile profile;
    /**
     * Connection temperature stored into the order. resetForm and a device change from the edit
     * screen set it to -10000, and restoreState or fillResetInfo fill it.
     */
    private float connTemp;
    private String courierId;
    /**
     * Copied into the order as is. It is only set from restored state, and resetForm sets it to
     * -1.
     */
    private int batteryLevel;
    /**
     * Becomes true once fillReceiverFromJson has run, whatever its code. sendCourierId clears it
     * when a new number goes out, and submitOrder asks for confirmation while it is false.
     */
    private boolean hasCheckedNumber;
    /**
     * The last courier number handed to the listener, so sendCourierId can skip repeats. resetForm
     * sets it to "" rather than null.
     */
    private String lastCourierId;

    /* MMC_ID编辑监听器 */
    private TextWatcher mmcIdWatcher = new TextWatcher() {
        // Guards against re-entry: s.replace below fires afterTextChanged again on the same
        // watcher, and this flag makes that nested call skip the formatting.
        private boolean isUpdating = false; // 默认为false
        // Trimmed length after the last grouping pass. A value above zero makes the next edit take
        // the trim branch, which sets it back to 0, so the two branches take turns.
        private int lastLength = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) { // 最后再判断一次
            if (!isUpdating) {
                isUpdating = true;
                // Grouping pass: the text is split into groups of four, upper-cased and written
                // back. The cursor is then moved to the end of the trimmed result, because the
                // replace would otherwise leave it where the edit happened.
                if (lastLength <= 0) {
                    String oldMmcId = s.toString();
                    String newMmcId = AppUtils.formatInGroups(oldMmcId, 4);
                    s.replace(0, s.length(), newMmcId.toUpperCase());
                    lastLength = newMmcId.trim().length();
                    mmcIdInput.setSelection(lastLength); // 更新光标位置
                } else {
                    s.replace(0, s.length(), s.toString().trim());
                    lastLength = 0;
                }

                // A valid id locks the input so it can't drift from the mmcId sent out. Outside
                // reset mode it shows the edit arrow and passes the normalized id to the listener
                // under code 33.
                if (AppUtils.isValidDeviceId(s.toString())) {
                    mmcIdInput.setEnabled(false);
                    mmcId = AppUtils.normalizeDeviceId(s.toString());
                    if (!resetMode) {
                        mmcArrow.setVisibility(View.VISIBLE);
                        Bundle bundle = new Bundle();
                        bundle.putString("mmc_id", mmcId);
                        getListener().onDataUpdated(33, bundle);
                    }
                }

                // Runs on every outer pass, so the button follows both a valid id becoming invalid
                // and the reverse.
                updateOrderButtonState();
            }
            isUpdating = false;
        }
    };

    /* 快递单号编辑监听器 */
    private TextWatcher courierIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // courierId mirrors the raw field text, untrimmed. Calls to setText from scans, edits
            // and fillResetInfo land here too.
            courierId = s.toString();
            updateOrderButtonState();
        }
    };

    /* 快递单号输入框键盘动作监听 */
    private TextView.OnEditorActionListener courierEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Pressing done freezes the courier field and sends the number once. onClick, the scan
            // and edit results and fillResetInfo also call this action by hand to finish the field
            // the same way.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                scanCourierButton.setVisibility(View.GONE);
                courierIdInput.setEnabled(false);
                if (!TextUtils.isEmpty(courierId)) sendCourierId();
                if (!resetMode) courierArrow.setVisibility(View.VISIBLE);
            }
            // Returns true for every action, so the keyboard's default handling never runs for
            // this field.
            return true;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userInfo is read here and used in onCreateView without a null check, so the fragment
        // needs a context by this point.
        if (getContext() != null) userInfo = IoTApplication.getUser(getContext());

        Bundle arguments = getArguments();
        if (arguments != null) {
            resetMode = arguments.getBoolean("resetMode", false);
            // In reset mode this order is required. fillResetInfo and the order button read it
            // without checking for null.
            order = arguments.getParcelable("order");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_fragment_sender, container, false);
        titleStartIcon = view.findViewById(R.id.iv_title_bar_start);
        titleBarLeft = view.findViewById(R.id.tv_title_bar_left);
        TextView titleBarCenter = view.findViewById(R.id.tv_title_bar_center);
        titleBarEnd = view.findViewById(R.id.iv_title_bar_end);
        scrollContainer = view.findViewById(R.id.scroll_container);
        mmcIdInput = view.findViewById(R.id.et_mmc_id);
        scanMmcButton = view.findViewById(R.id.iv_scan_mmc);
        nowTempText = view.findViewById(R.id.tv_now_temp);
        mmcArrow = view.findViewById(R.id.iv_mmc_arrow);
        courierIdInput = view.findViewById(R.id.et_courier_id);
        scanCourierButton = view.findViewById(R.id.iv_scan_courier);
        courierArrow = view.findViewById(R.id.iv_courier_arrow);
        LinearLayout parentType = view.findViewById(R.id.parent_type);
        goodsTypeText = view.findViewById(R.id.tv_goods_type);
        goodsTempRangeText = view.findViewById(R.id.tv_goods_temp_range);
        containerInput = view.findViewById(R.id.et_container);
        ImageView scanContainerButton = view.findViewById(R.id.iv_container_scan);
        receiverText = view.findViewById(R.id.tv_receiver);
        receiverCompanyText = view.findViewById(R.id.tv_receiver_company);
        receiverContactsText = view.findViewById(R.id.tv_receiver_contacts);
        receiverPhoneText = view.findViewById(R.id.tv_receiver_phone);
        orderButton = view.findViewById(R.id.bt_order);

        // The left title shows the user's company until fillResetInfo swaps it for a back label in
        // reset mode.
        titleBarLeft.setText(userInfo.getCompany());
        titleBarCenter.setText(R.string.consignor);
        mmcIdInput.addTextChangedListener(mmcIdWatcher);
        courierIdInput.addTextChangedListener(courierIdWatcher);
        courierIdInput.setOnEditorActionListener(courierEditorActionListener);
        // Leaving the field also sends the number. Repeats are filtered inside sendCourierId, so a
        // blur followed by done sends the same value only once.
        courierIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !TextUtils.isEmpty(courierId)) sendCourierId();
            }
        });
        // Reset mode leaves the scan, arrow, type and settings controls without click listeners,
        // so only the receiver fields and the order button react.
        if (resetMode) { // 填写所有内容
            scanContainerButton.setVisibility(View.GONE);
            fillResetInfo();
        } else {
            // Outside reset mode the listener gets code 315 once per view creation, with no
            // payload.
            getListener().onDataUpdated(315, null);
            // 其他监听事件
            titleBarEnd.setOnClickListener(this);
            scanMmcButton.setOnClickListener(this);
            mmcArrow.setOnClickListener(this);
            courierArrow.setOnClickListener(this);
            scanCourierButton.setOnClickListener(this);
            parentType.setOnClickListener(this);
            scanContainerButton.setOnClickListener(this);
        }
        // The receiver fields and the order button are clickable in both modes.
        receiverText.setOnClickListener(this);
        receiverCompanyText.setOnClickListener(this);
        receiverContactsText.setOnClickListener(this);
        receiverPhoneText.setOnClickListener(this);
        orderButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // All three inputs are passed because any one of them may own the keyboard
                    // when the fragment is hidden.
                    imm.hideSoftInputFromWindow(mmcIdInput.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(courierIdInput.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(containerInput.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_left:
                // The left title only acts as back in reset mode. Outside it, the title has no
                // listener at all.
                if (resetMode && getActivity() != null) getActivity().onBackPressed();
                break;

            case R.id.iv_title_bar_end:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                break;

            case R.id.iv_scan_mmc:
                // Scanning a device needs location services turned on and two permissions,
                // location (request 0) and then camera (request 2). A true return from
                // requestPermissionIfNeeded starts the scan here, and onRequestPermissionsResult
                // handles the same codes when it returns later.
                if (LocationUtils.isLocationEnabled(getActivity())) {
                    if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION) && requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                        startQrScan(2); // 启动扫码
                    }
                } else {
                    final CustomDialog dialog = new CustomDialog();
                    dialog.setSingleButton(true);
                    dialog.setTitle(getResources().getString(R.string.location_request_title)); // 提示标题
                    dialog.setContent(getResources().getString(R.string.location_request_content)); // 提示内容
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 转到地理位置服务
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 0 has no case in onActivityResult, so coming back from
                            // settings changes nothing. The user taps scan again.
                            startActivityForResult(intent, 0);
                            dialog.dismiss();
                        }
                    });
                    if (getFragmentManager() != null)
                        dialog.show(getFragmentManager(), "enable_location");
                }
                break;

            // Each edit screen gets the current value under "content" and a type equal to its
            // request code, 50 to 55. onActivityResult matches on the same number.
            case R.id.iv_mmc_arrow: // 手动修改设备号
                Intent modifyMmcIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyMmcIntent.putExtra("content", mmcId);
                modifyMmcIntent.putExtra("modify_type", 50);
                startActivityForResult(modifyMmcIntent, 50);
                break;

            case R.id.iv_courier_arrow: // 手动修改快递单号
                Intent modifyCourierIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyCourierIntent.putExtra("content", courierId);
                modifyCourierIntent.putExtra("modify_type", 51);
                startActivityForResult(modifyCourierIntent, 51);
                break;

            case R.id.iv_scan_courier: // 扫描识别快递单号
                if (requestPermissionIfNeeded(3, Manifest.permission.CAMERA)) {
                    startQrScan(3);
                }
                break;

            case R.id.parent_type: // 启动类型选择函数
                // The type row passes code 312 to onDataFailed. A profile that later arrives in
                // onDataLoaded under 312 is applied by applyProfile.
                getListener().onDataFailed(312, null);
                break;

            case R.id.iv_container_scan: // 扫描识别周转箱
                if (requestPermissionIfNeeded(4, Manifest.permission.CAMERA)) {
                    startQrScan(4);
                }
                break;

            case R.id.tv_receiver: // 收件人信息手动修改
                Intent modifyReceiverIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyReceiverIntent.putExtra("content", receiverText.getText().toString());
                modifyReceiverIntent.putExtra("modify_type", 52);
                startActivityForResult(modifyReceiverIntent, 52);
                break;

            case R.id.tv_receiver_contacts: // 联系人信息手动修改
                Intent modifyContactsIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyContactsIntent.putExtra("content", receiverContactsText.getText().toString());
                modifyContactsIntent.putExtra("modify_type", 53);
                startActivityForResult(modifyContactsIntent, 53);
                break;

            case R.id.tv_receiver_company: // 收货公司信息手动修改
                Intent modifyCompanyIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyCompanyIntent.putExtra("content", receiverCompanyText.getText().toString());
                modifyCompanyIntent.putExtra("modify_type", 54);
                startActivityForResult(modifyCompanyIntent, 54);
                break;

            case R.id.tv_receiver_phone: // 收货人手机号码手动修改
                Intent modifyPhoneIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyPhoneIntent.putExtra("content", receiverPhoneText.getText().toString());
                modifyPhoneIntent.putExtra("modify_type", 55);
                startActivityForResult(modifyPhoneIntent, 55);
                break;

            case R.id.bt_order: // 订单开始
                if (resetMode) {
                    // Reset mode only writes the four receiver fields back into the passed order
                    // and hands it on under code 45. The device, courier and profile data stay as
                    // they were.
                    order.setClient_id(receiverText.getText().toString());
                    order.setCompany_address(receiverCompanyText.getText().toString());
                    order.setContact_id(receiverContactsText.getText().toString());
                    order.setContact_number(receiverPhoneText.getText().toString());

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("order", order);
                    getListener().onDataUpdated(45, bundle);
                } else {
                    // Forcing done first copies a half-typed courier number into courierId and
                    // sends it for checking before the order is built.
                    courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE); // 破获未完成状态
                    if (profile == null) {
                        Toast.makeText(getContext(), R.string.toast_null_profile, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Without a completed check the user must confirm. Cancel keeps the form as it
                    // is, and confirm submits without the receiver lookup.
                    if (hasCheckedNumber) submitOrder();
                    else {
                        final CustomDialog dialog = new CustomDialog();
                        dialog.setTitle(getResources().getString(R.string.title_no_check_number));
                        dialog.setContent(getResources().getString(R.string.content_no_check_number));
                        dialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                submitOrder();
                            }
                        });
                        dialog.show(getFragmentManager(), "not_check_number");
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and edits leave the form unchanged. Each case below expects data
        // carrying the result extra.
        if (resultCode != Activity.RESULT_OK) return;
        String content;
        switch (requestCode) {
            case 2:
                content = data.getStringExtra("extra_scan_result").trim();
                // Device ids are checked before being written. Writing a valid id runs
                // mmcIdWatcher, which locks the field and sends it out.
                if (AppUtils.isValidDeviceId(content)) mmcIdInput.setText(content);
                else
                    Toast.makeText(getContext(), R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
                break;

            case 3:
                content = data.getStringExtra("extra_scan_result").trim();
                courierIdInput.setText(content);
                // The scanned number is treated like a typed one followed by done, so it is frozen
                // and sent for checking.
                courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;

            case 4:
                content = data.getStringExtra("extra_scan_result").trim();
                containerInput.setText(content);
                break;

            // The edited id is normalized before checking and comparing. For example, if the field
            // shows a grouped, upper-cased form of the same id, nothing is cleared. Only a
            // different device clears the shown temperature, sets connTemp to -10000 and sends -22
            // to the listener.
            case 50:
                content = AppUtils.normalizeDeviceId(data.getStringExtra("content"));
                if (AppUtils.isValidDeviceId(content)) { // 合法的iot设备
                    if (!content.equals(AppUtils.normalizeDeviceId(mmcIdInput.getText().toString()))) {
                        nowTempText.setText(null);
                        connTemp = -10000; // 清空设备温度
                        getListener().onDataUpdated(-22, null);
                    }
                    mmcIdInput.setText(content);
                } else
                    Toast.makeText(getContext(), R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
                break;

            case 51:
                content = data.getStringExtra("content").trim();
                courierIdInput.setText(content);
                courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;

            case 52:
                content = data.getStringExtra("content").trim();
                receiverText.setText(content);
                // Outside reset mode updateOrderButtonState controls the button. In reset mode,
                // editing any receiver field is the only thing that enables it.
                if (resetMode) orderButton.setEnabled(true);
                break;

            case 53:
                content = data.getStringExtra("content").trim();
                receiverContactsText.setText(content);
                if (resetMode) orderButton.setEnabled(true);
                break;

            case 54:
                content = data.getStringExtra("content").trim();
                receiverCompanyText.setText(content);
                if (resetMode) orderButton.setEnabled(true);
                break;

            case 55:
                content = data.getStringExtra("content").trim();
                receiverPhoneText.setText(content);
                if (resetMode) orderButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission in the result is checked. A denial stops here without a
        // message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Granting location (request 0) moves on to the camera request under code 2. Requests
            // 2, 3 and 4 start the scan with their own code.
            if (requestCode == 0) {
                if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA))
                    startQrScan(2);
            } else startQrScan(requestCode);
        }
    }

    @Override
    public void onDataLoaded(int msgWhat, Bundle bundle) {
        super.onDataLoaded(msgWhat, bundle);
        switch (msgWhat) {
            case 312:
                applyProfile(bundle);
                break;
        }
    }

    /* 启动扫描界面 */
    private void startQrScan(int requestCode) {
        // Maps request codes 2, 3 and 4 to scan types 0, 1 and 2. Any other code starts the
        // scanner with no scan_type extra, and the result returns under the same code.
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        switch (requestCode) {
            case 2:
                intent.putExtra("scan_type", 0);
                break;
            case 3:
                intent.putExtra("scan_type", 1);
                break;
            case 4:
                intent.putExtra("scan_type", 2);
                break;
        }
        startActivityForResult(intent, requestCode);
    }

    /* 请求快递信息填充收件人 */
    private void sendCourierId() {
        // Sends only when the number has not been checked yet or differs from the last one sent.
        // For example, after "A1" has been checked, "A1" again is skipped, while "A2" clears
        // hasCheckedNumber and goes out under code 39. courierId must not be null here, and
        // callers test it with isEmpty first.
        if (!hasCheckedNumber || !courierId.equals(lastCourierId)) {
            hasCheckedNumber = false;
            Bundle bundle = new Bundle();
            bundle.putString("courier_id", courierId);
            getListener().onDataUpdated(39, bundle);
            lastCourierId = courierId;
        }
    }

    /* 修改当前Fragment标题栏左侧图片 */
    public void setTitleStartIcon(Bitmap bitmap) {
        if (bitmap != null) {
            titleStartIcon.setImageBitmap(bitmap);
            titleStartIcon.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBarLeft.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.END_OF, R.id.iv_title_bar_start);
            titleBarLeft.setLayoutParams(params);
        }
    }

    /* 根据请求结果填载收件人相关信息 */
    public void fillReceiverFromJson(int code, JSONObject jsonObject) {
        // Any code other than 200 leaves the fields untouched but still counts as checked, so the
        // order button won't ask for confirmation afterwards.
        hasCheckedNumber = true; // 这里不管成功与否都表示曾经执行过校验操作
        if (code == 200) {
            try {
                // Only empty fields are filled, so values the user typed or edited win over the
                // reply. If a key is missing, the fields filled before it stay filled and the rest
                // are skipped.
                if (TextUtils.isEmpty(receiverText.getText()))
                    receiverText.setText(jsonObject.getString("client_name"));
                if (TextUtils.isEmpty(receiverContactsText.getText()))
                    receiverContactsText.setText(jsonObject.getString("name"));
                if (TextUtils.isEmpty(receiverCompanyText.getText()))
                    receiverCompanyText.setText(jsonObject.getString("company_address"));
                if (TextUtils.isEmpty(receiverPhoneText.getText()))
                    receiverPhoneText.setText(jsonObject.getString("phone"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /* 重置该Fragment */
    public void resetForm() {
        scrollContainer.scrollTo(0, 0);
        // Clearing mmcIdInput and courierIdInput runs their watchers, which update mmcId,
        // courierId and the button before the fields below are reset.
        mmcIdInput.setText(null);
        nowTempText.setText(null);
        containerInput.setText(null);
        scanMmcButton.setVisibility(View.VISIBLE);
        mmcArrow.setVisibility(View.GONE);
        courierIdInput.setText(null);
        scanCourierButton.setVisibility(View.VISIBLE);
        courierArrow.setVisibility(View.GONE);
        goodsTypeText.setText(null);
        goodsTempRangeText.setText(null);
        receiverText.setText(null);
        receiverCompanyText.setText(null);
        receiverContactsText.setText(null);
        receiverPhoneText.setText(null);

        // The inputs are enabled again after the text is cleared because a valid id or a done
        // action left them locked.
        mmcIdInput.setEnabled(true);
        courierIdInput.setEnabled(true);
        mmcId = null;
        connTemp = -10000;
        batteryLevel = -1;
        courierId = null;
        profile = null;
        hasCheckedNumber = false;
        // "" rather than null keeps courierId.equals(lastCourierId) in sendCourierId comparing
        // against a real string.
        lastCourierId = "";
    }

    /* 恢复该Fragment未完成的状态 */
    public void restoreState(Bundle oldInstanceState) {
        // Reads the temperature and battery level saved under these keys and shows the temperature
        // in the user's unit. The scan button is hidden, as the device is already chosen.
        connTemp = oldInstanceState.getFloat("EXTRA_MMC_TEMP");
        batteryLevel = oldInstanceState.getInt("SEND_BATTERY_LEVEL");
        // userInfo is read again because restoreState may run before onCreate has set it.
        userInfo = IoTApplication.getUser(getContext());
        nowTempText.setText(AppUtils.formatTemperature(getContext(), userInfo.getTemperature_unit(), connTemp));
        scanMmcButton.setVisibility(View.GONE);
        nowTempText.setVisibility(View.VISIBLE);
    }

    /* 将收到的Profile填载到当前界面 */
    public void applyProfile(Bundle bundle) {
        if (bundle != null) {
            ModuleProfile profile = bundle.getParcelable("currProfile");
            if (profile != null) {
                // Only a non-null profile replaces the stored one, so a bundle without
                // "currProfile" keeps any earlier choice.
                this.profile = profile; // 记录Profile用于开启订单
                goodsTypeText.setText(profile.getDelivery_of_goods());
                // Temperature unit 1 shows the range in Fahrenheit, and any other value shows
                // Celsius. Both ends are formatted the same way and joined with "~" into the unit
                // string.
                if (userInfo.getTemperature_unit() == 1) {
                    String tempRange = AppUtils.formatFahrenheit(profile.getLow_temperature()) + "~"
                            + AppUtils.formatFahrenheit(profile.getHigh_temperature());
                    goodsTempRangeText.setText(getResources().getString(R.string.unit_f, tempRange));
                } else {
                    String tempRange = AppUtils.formatCelsius(profile.getLow_temperature()) + "~"
                            + AppUtils.formatCelsius(profile.getHigh_temperature());
                    goodsTempRangeText.setText(getResources().getString(R.string.unit_c, tempRange));
                }
            }
        }
    }

    /* 所有资料填写完毕后执行提交，组建订单 */
    private void submitOrder() {
        // Courier numbers are capped at 99 characters. For example, a 120-character number is cut
        // to its first 99 and a toast shows the limit. courierId is non-null here because the
        // button only turns on with a non-empty number.
        if (courierId.length() > 99) {
            courierId = courierId.substring(0, 99);
            Toast.makeText(getContext().getApplicationContext(), getResources().getString(R.string.toast_num_too_long, 99), Toast.LENGTH_SHORT).show();
        }

        // A new order is built rather than the field order, which holds the one from the
        // arguments. Profile data, device, temperature, courier and container numbers, receiver
        // fields, the current time and the application's location are combined.
        ModuleOrder order = new ModuleOrder();
        order.setOperate(1);
        order.setCommit_state(0);
        order.setMac(mmcId);
        order.setProfile_id(profile.getProfile_id());
        order.setConn_temp(connTemp);
        order.setNumber(courierId);
        order.setTraynumber(containerInput.getText().toString());
        order.setStart_time(new Date());
        order.setGood_type(profile.getDelivery_of_goods());
        order.setLow_temp(profile.getLow_temperature());
        order.setHigh_temp(profile.getHigh_temperature());
        order.setVersion(profile.getVersion());
        order.setSend_coordinate(IoTApplication.getLocation());
        // The profile's content is copied only for profile version 1.
        if (profile.getVersion() == 1) {
            order.setContent(profile.getContent());
        }
        order.setRecord_interval(profile.getRecord_interval());
        order.setDelayed(profile.getDelayed());
        order.setBattery_level(batteryLevel);
        order.setClient_id(receiverText.getText().toString());
        order.setCompany_address(receiverCompanyText.getText().toString());
        order.setContact_id(receiverContactsText.getText().toString());
        order.setContact_number(receiverPhoneText.getText().toString());

        Bundle bundle = new Bundle();
        bundle.putParcelable("order", order);
        // The finished order goes to the listener under code 22. The form itself is not cleared
        // here.
        getListener().onDataUpdated(22, bundle);
    }

    /* 根据本地暂存的数据填写界面 */
    private void fillResetInfo() {
        titleBarLeft.setText(R.string.str_back);
        titleBarLeft.setOnClickListener(this);
        titleBarEnd.setVisibility(View.GONE);
        // Setting the device id runs mmcIdWatcher, which locks the valid id. With resetMode set,
        // no arrow is shown and nothing is sent.
        mmcIdInput.setText(order.getMac());
        connTemp = order.getConn_temp();
        nowTempText.setText(AppUtils.formatTemperature(getContext(), userInfo.getTemperature_unit(), connTemp));
        scanMmcButton.setVisibility(View.GONE);
        nowTempText.setVisibility(View.VISIBLE);
        courierIdInput.setText(order.getNumber());
        // Done runs after the courier text is set, so courierIdWatcher has already copied it into
        // courierId. The field is then frozen and the number sent for checking like a fresh one.
        courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        goodsTypeText.setText(order.getGood_type());
        // The drawables are removed from the range text because the goods type can't be changed in
        // reset mode.
        goodsTempRangeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // The range is formatted in Celsius first and swapped for Fahrenheit when the user's unit
        // is 1, the same rule applyProfile uses.
        String lowTemp = AppUtils.formatCelsius(order.getLow_temp());
        String highTemp = AppUtils.formatCelsius(order.getHigh_temp());
        int unitId = R.string.unit_c;
        if (userInfo.getTemperature_unit() == 1) {
            unitId = R.string.unit_f;
            lowTemp = AppUtils.formatFahrenheit(order.getLow_temp());
            highTemp = AppUtils.formatFahrenheit(order.getHigh_temp());
        }
        goodsTempRangeText.setText(getResources().getString(unitId, lowTemp + "~" + highTemp));
        containerInput.setText(order.getTraynumber());
        receiverText.setText(order.getClient_id());
        receiverCompanyText.setText(order.getCompany_address());
        receiverContactsText.setText(order.getContact_id());
        receiverPhoneText.setText(order.getContact_number());
    }

    /* 更新订单开始按钮 */
    private void updateOrderButtonState() {
        // Reset mode always disables the button here, since only the receiver edits in
        // onActivityResult turn it on there. Otherwise it needs a valid device id and a non-empty
        // courier number. A profile is not required, and onClick checks for one instead.
        if (resetMode || !AppUtils.isValidDeviceId(mmcId) || TextUtils.isEmpty(courierId))
            orderButton.setEnabled(false);
        else orderButton.setEnabled(true);
    }
}
