/*
 * Shows an order received through the "order" argument as a receiver form, where the user enters a
 * courier id, a tray id, receiver details, start and end times and a goods profile, then commits
 * it with the connect button. onCreate reads the order, the date format and the unit type.
 * onCreateView then calls initViews, which fills the device mac and start time and routes every
 * click to onClick. Edits come back through onActivityResult, keyed by request code, and the
 * profile comes back through applyProfile. On connect, the form is copied into the same order
 * object and passed to the listener, and the goods and time fields are locked.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment: Iot Scan order info
 *
 */
public class ReceiverFragmentNotSend extends BaseFragment implements View.OnClickListener {

    // the mmc device mac
    private TextView mmcIdView;

    // current temp
    private TextView nowTempView;

    // courier id
    private EditText courierIdInput;
    private ImageView scanCourierButton;
    private ImageView courierArrowView;
    private Button connectButton;

    private TextView tempRangeView;
    private TextView goodsTypeView;
    private ImageView goodsArrowView;

    // tray id
    private EditText containerIdInput;

    private TextView receiverView;
    private TextView receiverCompanyView;
    private TextView receiverContactsView;
    private TextView receiverPhoneView;

    private TextView startTimeView;
    private TextView endTimeView;
    private ImageView setStartTimeButton;
    private ImageView setEndTimeButton;

    private ModuleOrder order;
    private SimpleDateFormat dateFormat;
    private int unitType;
    private String courierId;

    /**
     * Keeps the courierId field in step with the input. Every edit re-checks the connect button,
     * including text set from a scan or the modify page.
     */
    private TextWatcher courierIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            courierId = s.toString();
            updateConnectEnabled();
        }
    };

    /**
     * On Done, the courier input is locked only if connect is enabled: the scan icon is hidden,
     * typing is disabled, and the arrow that opens the modify page (code 51) is shown. Returning
     * true for every action marks it handled, so the framework's default handling of the action is
     * skipped.
     */
    private TextView.OnEditorActionListener courierEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                if(connectButton.isEnabled()) {
                    scanCourierButton.setVisibility(View.GONE);
                    courierIdInput.setEnabled(false);
                    courierArrowView.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }
    };

    /**
     * Depends on onCreate having found arguments, because it reads order and dateFormat without
     * null checks. Only the views that are changed later are kept in fields; the title bar and
     * container scan views stay local.
     */
    private void initViews(View root) {
        TextView returnButton = root.findViewById(R.id.tv_title_bar_left);
        TextView centerTitle = root.findViewById(R.id.tv_title_bar_center);
        returnButton.setText(R.string.str_back);
        centerTitle.setText(R.string.consignee);

        mmcIdView = root.findViewById(R.id.tv_mmc_id);
        nowTempView = root.findViewById(R.id.tv_now_temp);

        courierIdInput = root.findViewById(R.id.et_courier_id);
        scanCourierButton = root.findViewById(R.id.iv_scan_courier);
        courierArrowView = root.findViewById(R.id.iv_courier_arrow);
        connectButton = root.findViewById(R.id.bt_connect);

        tempRangeView = root.findViewById(R.id.tv_temp_range);
        goodsTypeView = root.findViewById(R.id.tv_goods_type);
        goodsArrowView = root.findViewById(R.id.iv_goods_arrow);

        containerIdInput = root.findViewById(R.id.et_container_id);
        ImageView scanContainerButton = root.findViewById(R.id.iv_scan_container);

        startTimeView = root.findViewById(R.id.tv_start_time);
        endTimeView = root.findViewById(R.id.tv_end_time);
        setStartTimeButton = root.findViewById(R.id.iv_set_start_time);
        setEndTimeButton = root.findViewById(R.id.iv_set_end_time);

        receiverView = root.findViewById(R.id.tv_receiver);
        receiverCompanyView = root.findViewById(R.id.tv_receiver_company);
        receiverContactsView = root.findViewById(R.id.tv_receiver_contacts);
        receiverPhoneView = root.findViewById(R.id.tv_receiver_phone);

        // set content
        mmcIdView.setText(AppUtils.formatInGroups(order.getMac(), 4));
        // The start time comes from the order. The end time shows a placeholder string until one
        // is picked and returned under code 43.
        startTimeView.setText(dateFormat.format(order.getStart_time()));
        endTimeView.setText(R.string.time_cur);

        // add the courier id listeners
        courierIdInput.addTextChangedListener(courierIdWatcher);
        courierIdInput.setOnEditorActionListener(courierEditorListener);

        // set listeners
        returnButton.setOnClickListener(this);
        // All of these are dispatched by view id in onClick, so a new clickable view needs both a
        // listener here and a case there.
        courierArrowView.setOnClickListener(this);
        scanCourierButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        receiverView.setOnClickListener(this);
        receiverCompanyView.setOnClickListener(this);
        receiverContactsView.setOnClickListener(this);
        receiverPhoneView.setOnClickListener(this);
        goodsTypeView.setOnClickListener(this);
        tempRangeView.setOnClickListener(this);
        goodsArrowView.setOnClickListener(this);
        scanContainerButton.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        setStartTimeButton.setOnClickListener(this);
        setEndTimeButton.setOnClickListener(this);
    }

    /**
     * Judge the connectButton enabled state
     */
    private void updateConnectEnabled() {
        // Connect needs two things: the mac stored in the order must pass isValidDeviceId, and the
        // courier id must be non-empty. The text in mmcIdView is not consulted, so a device id
        // scanned under code 2 does not change this result.
        if(!AppUtils.isValidDeviceId(order.getMac()) || TextUtils.isEmpty(courierId)) {
            connectButton.setEnabled(false);
        } else {
            connectButton.setEnabled(true);
        }
    }

    /**
     * Deal with the temp result delivered with request 21.
     * @param data data holding the temp result
     */
    private void handleTempResult(Bundle data) {
        // The bundle must carry "isTempCorrect" and, when it is true, "temp_now". The reading is
        // stored on the order as its connection temperature. It is displayed in the user's own
        // temperature unit, not in unitType.
        if(data.getBoolean("isTempCorrect")) {
            float temp = data.getFloat("temp_now");
            if(order != null)
                order.setConn_temp(temp);
            ModuleUser user = IoTApplication.getUser(getContext());
            nowTempView.setText(AppUtils.formatTemperature(getActivity(), user.getTemperature_unit(), temp));
        } else
            Toast.makeText(getContext(), R.string.temp_scan_wrong, Toast.LENGTH_SHORT).show();
    }

    /**
     * Jump to the QR scanner. The type of scan is determined by requestCode.
     * @param requestCode to distinct the type of content to scan.
     */
    private void startScanActivity(int requestCode) {
        // Maps the request code to the scanner's "scan_type": 2 becomes 0 (device id), 3 becomes 1
        // (courier id), 4 becomes 2 (tray id). Any other code starts the scanner with no
        // scan_type. Nothing happens while the fragment has no context. The same code comes back
        // in onActivityResult.
        if(getContext() != null) {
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
    }

    @Override
    public void onDataUpdated(int requestCode, Bundle data) {

    }

    @Override
    public void onDataFailed(int id, Bundle requestBundle) {

    }

    /**
     * Only request code 21, the temperature result, is handled here; other codes only reach the
     * base class.
     */
    @Override
    public void onDataLoaded(int requestCode, Bundle data) {
        super.onDataLoaded(requestCode, data);
        switch (requestCode) {
            case 21:
                handleTempResult(data);
                break;
            default:break;
        }

    }

    /**
     * Receive the result passed onActivityResult. These data mainly come from QR scanner and the
     * info modify page.
     *
     * @param requestCode the related request code when starting the jump
     * @param resultCode the result code return by the activity which has been jumped to
     * @param data the data return by the activity which has been jumped to
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped here. Every case below assumes data is non-null
        // and holds the extra it reads.
        if(resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 4:
                // A scanned tray id is shown as is and is read back from the input only when
                // connect is pressed.
                containerIdInput.setText(data.getStringExtra("extra_scan_result").trim());
                break;
            case 2:
                // A scanned device id is shown only if it is valid; otherwise the old text stays
                // and a toast is shown. The order's mac is not changed.
                String deviceId = data.getStringExtra("extra_scan_result").trim();
                if(AppUtils.isValidDeviceId(deviceId))
                    mmcIdView.setText(deviceId);
                else
                    Toast.makeText(getContext(), R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // setText runs the watcher first, which stores courierId and re-checks connect.
                // The synthetic Done then locks the input, but only if connect just became
                // enabled. Swapping the two calls would test the old id.
                String scannedCourierId = data.getStringExtra("extra_scan_result").trim();
                courierIdInput.setText(scannedCourierId);
                courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case 51:
                // The courier id edited on the modify page goes through the same steps as a
                // scanned one: the watcher first, then the lock on Done.
                String modifiedCourierId = data.getStringExtra("content").trim();
                courierIdInput.setText(modifiedCourierId);
                courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case 52:
                // The receiver fields are only shown here. They are copied into the order when
                // connect is pressed, so the view text is the single source until then.
                String receiver = data.getStringExtra("content").trim();
                receiverView.setText(receiver);
                break;
            case 53:
                String contacts = data.getStringExtra("content").trim();
                receiverContactsView.setText(contacts);
                break;
            case 54:
                String company = data.getStringExtra("content").trim();
                receiverCompanyView.setText(company);
                break;
            case 55:
                String phone = data.getStringExtra("content").trim();
                receiverPhoneView.setText(phone);
                break;
            case 422:
                // SetTimeActivity returns the picked time as a serialized Calendar under
                // "extra_value". It is written both to the order and to the view, because connect
                // compares the order's times.
                Calendar cal = (Calendar) data.getSerializableExtra("extra_value");
                Date startTime = cal.getTime();
                order.setStart_time(startTime);
                startTimeView.setText(dateFormat.format(startTime));
                break;
            case 43:
                // The end time is stored on the order. Once set, it takes part in the
                // start-before-end check on connect.
                cal = (Calendar) data.getSerializableExtra("extra_value");
                Date endTime = cal.getTime();
                order.setEnd_time(endTime);
                endTimeView.setText(dateFormat.format(endTime));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_connect:
                // Connect refuses in two cases. The first is an order with no goods type, which
                // means applyProfile has not filled it. The second is an end time that is set and
                // earlier than the start time. An end time that was never picked passes this
                // check.
                if(TextUtils.isEmpty(order.getGood_type()))
                    Toast.makeText(getContext(), R.string.toast_null_profile, Toast.LENGTH_SHORT).show();
                else if(order.getEnd_time() != null && order.getStart_time().after(order.getEnd_time()))
                    Toast.makeText(getContext(), R.string.toast_wrong_start_end_time, Toast.LENGTH_SHORT).show();
                else {
                    // can not modify the contents anymore except the mmc id and temp.
                    connectButton.setEnabled(false);
                    // Locks the profile and time pickers by hiding their icons and making their
                    // texts unclickable. The receiver fields and the tray input stay editable.
                    goodsArrowView.setVisibility(View.GONE);
                    goodsTypeView.setClickable(false);
                    tempRangeView.setClickable(false);
                    setStartTimeButton.setVisibility(View.GONE);
                    setEndTimeButton.setVisibility(View.GONE);
                    startTimeView.setClickable(false);
                    endTimeView.setClickable(false);

                    // the order contains information contents that need to be sent.
                    order.setNumber(courierId);
                    // Copies the view texts into the order. Empty views give empty strings, not
                    // null.
                    order.setClient_id(receiverView.getText().toString());
                    order.setCompany_address(receiverCompanyView.getText().toString());
                    order.setContact_id(receiverContactsView.getText().toString());
                    order.setContact_number(receiverPhoneView.getText().toString());
                    order.setTraynumber(containerIdInput.getText().toString());

                    // The order goes to the listener through onDataFailed with code 12 and
                    // "not_send" set to true, followed by onDataUpdated with code 22 and no data.
                    // What these codes trigger is decided by the listener.
                    Bundle params = new Bundle();
                    params.putParcelable("order", order);
                    params.putBoolean("not_send", true);
                    getListener().onDataFailed(12, params);
                    getListener().onDataUpdated(22, null);
                }
                break;
            case R.id.iv_set_start_time:
            case R.id.tv_start_time:
                // The picker starts at the order's current start time. The same value, 422, is
                // sent as "extra_type" and used as the request code, and the result is handled
                // under case 422.
                Intent intent = new Intent(getContext(), SetTimeActivity.class);
                Calendar cal = Calendar.getInstance();
                cal.setTime(order.getStart_time());
                intent.putExtra("extra_type", 422);
                intent.putExtra("extra_value", cal);
                startActivityForResult(intent, 422);
                break;
            case R.id.iv_set_end_time:
            case R.id.tv_end_time:
                // The picker starts at the order's end time if there is one, and at the current
                // time otherwise. Its result arrives under code 43.
                intent = new Intent(getContext(), SetTimeActivity.class);
                intent.putExtra("extra_type", 43);
                cal = Calendar.getInstance();
                if(order != null && order.getEnd_time() != null) {
                    cal.setTime(order.getEnd_time());
                } else {
                    cal.setTime(new Date());
                }
                intent.putExtra("extra_value", cal);
                startActivityForResult(intent, 43);
                break;
            case R.id.iv_goods_arrow:
            case R.id.tv_temp_range:
            case R.id.tv_goods_type:
                // Any tap on the goods type, temperature range or goods arrow hands the current
                // order to the listener under code 312 for profile selection.
                Bundle bundle = new Bundle();
                bundle.putParcelable("order", order);
                getListener().onDataFailed(312, bundle);
                break;
            case R.id.iv_courier_arrow:
                // Opens the modify page with the current courier id. "modify_type" and the request
                // code are both 51, and the edited value returns through onActivityResult case 51.
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", courierId);
                intent.putExtra("modify_type", 51);
                startActivityForResult(intent, 51);
                break;
            case R.id.tv_receiver_phone:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverPhoneView.getText().toString());
                intent.putExtra("modify_type", 55);
                startActivityForResult(intent, 55);
                break;
            case R.id.tv_receiver_contacts:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverContactsView.getText().toString());
                intent.putExtra("modify_type", 53);
                startActivityForResult(intent, 53);
                break;
            case R.id.tv_receiver_company:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverCompanyView.getText().toString());
                intent.putExtra("modify_type", 54);
                startActivityForResult(intent, 54);
                break;
            case R.id.tv_receiver:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverView.getText().toString());
                intent.putExtra("modify_type", 52);
                startActivityForResult(intent, 52);
                break;
            case R.id.iv_scan_courier:
                // If requestPermissionIfNeeded returns true, the scan starts at once. Otherwise a
                // later grant reaches onRequestPermissionsResult with code 3, which starts the
                // same scan there.
                if(requestPermissionIfNeeded(3, Manifest.permission.CAMERA))
                    startScanActivity(3);
                break;
            case R.id.tv_title_bar_left:
                if(getActivity() != null)
                    getActivity().onBackPressed();
                break;
            case R.id.iv_title_bar_end:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, order and dateFormat stay null and unitType stays 0. initViews then
        // fails on its first read of the order.
        if(getArguments() != null) {
            order = getArguments().getParcelable("order");
            // The pattern puts spaces around the dashes. Both time views and every picked time are
            // formatted with it.
            dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm", Locale.getDefault());
            // A unit type of 1 makes applyProfile show the range in Fahrenheit; any other value,
            // including the default 0, shows Celsius.
            unitType = getArguments().getInt("unit_type", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.app_fragment_receiver_not_send, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden && getActivity() != null) {
            // Hides the keyboard for both text inputs when the fragment is hidden, so it does not
            // stay open over the next screen.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(courierIdInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(containerIdInput.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Acts only on a grant, so a denial or an empty result does nothing. Code 0 chains a
        // second camera request under code 2 and then starts the device scan. Any other granted
        // code starts the scan that matches it, for example 3 for the courier id.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(requestCode == 0) {
                if(requestPermissionIfNeeded(2, Manifest.permission.CAMERA))
                    startScanActivity(2);
            }
            else
                startScanActivity(requestCode);
        }
    }

    /**
     * Apply the profile in the bundle to the order
     * @param data the bundle with profile needed
     */
    public void applyProfile(Bundle data) {
        // Copies the chosen profile's id, goods type, temperature limits and version into the
        // order. A null bundle or a missing "currProfile" leaves everything unchanged. Once the
        // goods type is set, connect passes its first check.
        if(data != null) {
            ModuleProfile profile = data.getParcelable("currProfile");
            if(profile != null) {
                order.setProfile_id(profile.getProfile_id());
                order.setGood_type(profile.getDelivery_of_goods());
                order.setLow_temp(profile.getLow_temperature());
                order.setHigh_temp(profile.getHigh_temperature());
                order.setVersion(profile.getVersion());
                // Content is copied only for version 1 profiles. For any other version, the order
                // keeps whatever content it already had.
                if(profile.getVersion() == 1)
                    order.setContent(profile.getContent());
                goodsTypeView.setText(profile.getDelivery_of_goods());
                // The low and high limits are joined with "~", as in "2~8", and inserted into the
                // unit string: unit_f when unitType is 1, unit_c otherwise.
                if(unitType == 1) {
                    tempRangeView.setText(getResources().getString(R.string.unit_f,
                            AppUtils.formatFahrenheit(profile.getLow_temperature()) + "~" + AppUtils.formatFahrenheit(profile.getHigh_temperature())));
                }else {
                    tempRangeView.setText(getResources().getString(R.string.unit_c,
                            AppUtils.formatCelsius(profile.getLow_temperature()) + "~" + AppUtils.formatCelsius(profile.getHigh_temperature())));
                }
            }
        }
    }
}
