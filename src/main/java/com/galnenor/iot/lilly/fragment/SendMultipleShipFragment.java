/*
 * Gathers a multi-shipment order: a device (MMC) ID typed, scanned or edited, a goods profile, a
 * tray number, and a list of shipment orders added one at a time from another screen. The host
 * must first call loadBaseOrder, because submitOrder writes the profile and tray fields into that
 * base order. A goods profile arrives through onDataLoaded code 312 or applySelectedProfile. Once
 * the typed ID is valid, the field is locked and the host receives code 317 with "mmc_id". The
 * order button is enabled only with a valid ID and at least one shipment, and pressing it reports
 * the base order and the list under code 22.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SendAddShipmentActivity;
import com.galnenor.iot.lilly.adapter.ShipmentAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.LocationUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;
import java.util.Date;

public class SendMultipleShipFragment extends BaseFragment implements View.OnClickListener {

    private ScrollView scrollContainer;
    private EditText mmcIdInput;
    private ImageView scanMmcButton;
    private TextView nowTempView;
    private ImageView mmcArrow;
    private TextView goodsTypeView;
    private TextView goodsTempRangeView;
    private EditText containerInput;
    private ImageView containerScanButton;
    private Button orderButton;
    private ShipmentAdapter orderAdapter;

    private ArrayList<ModuleOrder> orderItems;
    private String mmcId;
    private ModuleOrder baseOrder;
    private ModuleUser user;
    private ModuleProfile profile;

    /**
     * Changing s inside afterTextChanged fires this watcher again, and isChecking makes that
     * nested call skip the body. lastCount picks the branch. After a formatting pass it holds the
     * formatted length, so the next edit only trims and resets it to 0, and the edit after that
     * formats again.
     */
    private TextWatcher mmcTextWatcher = new TextWatcher() {
        private boolean isChecking = false;
        private int lastCount = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isChecking) {
                isChecking = true;
                if (lastCount <= 0) {
                    // Splits the text into groups of 4, uppercases it and then puts the cursor
                    // after the trimmed result.
                    String formatted = AppUtils.formatInGroups(s.toString(), 4);
                    s.replace(0, s.length(), formatted.toUpperCase());
                    lastCount = formatted.trim().length();
                    mmcIdInput.setSelection(lastCount);
                } else {
                    lastCount = 0;
                    s.replace(0, s.length(), s.toString().trim());
                }
                // Once the ID is valid, the field is locked, and from then on it can only change
                // through the arrow, which opens the edit screen, or through resetForm.
                if (AppUtils.isValidDeviceId(s.toString())) {
                    mmcIdInput.setEnabled(false);
                    mmcId = AppUtils.normalizeDeviceId(s.toString()); //EditText有间隔，所以拼接到无间隔再传递

                    mmcArrow.setVisibility(View.VISIBLE);

                    Bundle bundle = new Bundle();
                    bundle.putString("mmc_id", mmcId);
                    getListener().onDataUpdated(317, bundle);
                }
                updateOrderButton();
            }
            isChecking = false;
        }
    };

    /**
     * 判断是否重复下单
     */
    private boolean isDuplicateOrder(ModuleOrder order) {
        for (ModuleOrder item : orderItems) {
            if (item.getNumber().equals(order.getNumber())) {
                return true;
            }
        }
        return false;
    }

    private void updateOrderButton() {
        // Called after every ID change and every add or remove of a shipment, so the button state
        // follows both conditions.
        if (orderItems.size() > 0 && AppUtils.isValidDeviceId(mmcId)) {
            orderButton.setEnabled(true);
        } else {
            orderButton.setEnabled(false);
        }
    }

    /**
     * Relies on loadBaseOrder having set baseOrder and on the caller having checked that profile
     * is non-null. The same baseOrder object is overwritten on every submit, and its start time is
     * stamped at that moment.
     */
    private void submitOrder() {
        baseOrder.setProfile_id(profile.getProfile_id());
        baseOrder.setTraynumber(containerInput.getText().toString());
        baseOrder.setStart_time(new Date());
        baseOrder.setGood_type(profile.getDelivery_of_goods());
        baseOrder.setLow_temp(profile.getLow_temperature());
        baseOrder.setHigh_temp(profile.getHigh_temperature());
        baseOrder.setVersion(profile.getVersion());
        baseOrder.setContent(profile.getContent());
        baseOrder.setRecord_interval(profile.getRecord_interval());
        baseOrder.setDelayed(profile.getDelayed());

        Bundle bundle = new Bundle();
        bundle.putParcelable("baseOrder", baseOrder);
        bundle.putParcelableArrayList("orderItems", orderItems);
        getListener().onDataUpdated(22, bundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scan_mmc:
                // Scanning a device needs location services on, then coarse location (request 0),
                // then the camera (request 2). When a request is not satisfied at once,
                // onRequestPermissionsResult resumes the chain under the same code.
                if (LocationUtils.isLocationEnabled(getActivity())) {
                    if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA))
                            startScan(2);
                    }
                } else {
                    // This dialog only opens the system location settings. Request code 0 has no
                    // case in onActivityResult, so the user must tap scan again after returning.
                    CustomDialog dialog = new CustomDialog();
                    dialog.setSingleButton(true);
                    dialog.setTitle(getResources().getString(R.string.location_request_title));
                    dialog.setContent(getResources().getString(R.string.location_request_content));
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                            dialog.dismiss();
                        }
                    });
                    if (getFragmentManager() != null) {
                        dialog.show(getFragmentManager(), "enable_location");
                    }
                }
                break;
            case R.id.iv_container_scan:
                if (requestPermissionIfNeeded(4, Manifest.permission.CAMERA)) {
                    startScan(4);
                }
                break;
            case R.id.iv_mmc_arrow: {
                // Modify type 50 and request code 50 match the case in onActivityResult that takes
                // the edited ID back.
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", mmcId);
                intent.putExtra("modify_type", 50);
                startActivityForResult(intent, 50);
                break;
            }
            case R.id.parent_type: {
                // The result comes back through onDataLoaded under the same code 312.
                getListener().onDataFailed(312, null);
                break;
            }
            case R.id.parent_add_nums: {
                Intent intent = new Intent(getContext(), SendAddShipmentActivity.class);
                startActivityForResult(intent, 1003);
                break;
            }
            case R.id.bt_order: {
                // Without a selected profile there is nothing to fill the base order from, so a
                // toast replaces the submit.
                if (profile == null) {
                    Toast.makeText(getContext(), R.string.toast_null_profile, Toast.LENGTH_SHORT).show();
                } else {
                    submitOrder();
                }
                break;
            }
            default:
                break;
        }
    }

    private void startScan(int requestCode) {
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        // The request code also picks the scanner mode: 2 sends scan_type 0 and 4 sends scan_type
        // 2. Any other code sends no scan_type.
        if (requestCode == 2) {
            intent.putExtra("scan_type", 0);
        } else if (requestCode == 4) {
            intent.putExtra("scan_type", 2);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDataLoaded(int requestCode, Bundle data) {
        super.onDataLoaded(requestCode, data);
        // Only code 312 is handled here; it carries the profile picked after the goods-type row
        // was tapped.
        if (requestCode == 312) {
            applySelectedProfile(data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    String deviceId = data.getStringExtra("extra_scan_result").trim();
                    if (AppUtils.isValidDeviceId(deviceId)) {
                        // Setting the text fires the watcher, which formats, validates and locks
                        // the field, and notifies the host.
                        mmcIdInput.setText(deviceId);
                    } else {
                        Toast.makeText(getContext(), R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 4: {
                    containerInput.setText(data.getStringExtra("extra_scan_result").trim());
                    break;
                }
                case 1003: {
                    ModuleOrder order = data.getParcelableExtra("order");
                    // Duplicate shipments are rejected with a toast. Accepted ones go into the
                    // shared list that the adapter displays.
                    if (isDuplicateOrder(order)) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.msg_repeat_order, Toast.LENGTH_SHORT).show();
                    } else {
                        orderItems.add(order);
                        orderAdapter.notifyDataSetChanged();
                        updateOrderButton();
                    }
                    break;
                }
                case 50: {
                    // Both IDs are normalized before they are compared. If the edited ID names a
                    // different device, the displayed temperature is cleared so a reading for the
                    // old ID is not shown against the new one.
                    String deviceId = AppUtils.normalizeDeviceId(data.getStringExtra("content"));
                    if (AppUtils.isValidDeviceId(deviceId)) {
                        if (!deviceId.equals(AppUtils.normalizeDeviceId(mmcIdInput.getText().toString())))
                            nowTempView.setText(null);
                        mmcIdInput.setText(deviceId);
                    } else {
                        Toast.makeText(getContext(), R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            // The user is read again in loadBaseOrder. applySelectedProfile reads its temperature
            // unit and needs it to be non-null.
            user = IoTApplication.getUser(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_fragment_send_multiple_ship, container, false);

        scrollContainer = view.findViewById(R.id.scroll_container);
        mmcIdInput = view.findViewById(R.id.et_mmc_id);
        scanMmcButton = view.findViewById(R.id.iv_scan_mmc);
        nowTempView = view.findViewById(R.id.tv_now_temp);
        mmcArrow = view.findViewById(R.id.iv_mmc_arrow);
        LinearLayout parentType = view.findViewById(R.id.parent_type);
        goodsTypeView = view.findViewById(R.id.tv_goods_type);
        goodsTempRangeView = view.findViewById(R.id.tv_goods_temp_range);
        containerInput = view.findViewById(R.id.et_container);
        containerScanButton = view.findViewById(R.id.iv_container_scan);
        orderButton = view.findViewById(R.id.bt_order);
        LinearLayout parentAddNums = view.findViewById(R.id.parent_add_nums);
        ListView shipmentNumListView = view.findViewById(R.id.lv_nums);
        // The adapter shares orderItems, so removing the item at the pressed position and then
        // notifying keeps row positions and list indexes in step.
        shipmentNumListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 移除数组列表中指定下标的数据对象
                orderItems.remove(position);
                updateOrderButton();
                // 刷新列表
                orderAdapter.notifyDataSetChanged();
                return true;
            }
        });

        // The list is created here rather than in onCreate. Methods that use it, such as
        // isDuplicateOrder, updateOrderButton and resetForm, therefore need the view to have been
        // created.
        orderItems = new ArrayList<>();
        orderAdapter = new ShipmentAdapter(orderItems, null, 0);
        shipmentNumListView.setAdapter(orderAdapter);

        mmcIdInput.addTextChangedListener(mmcTextWatcher);
        scanMmcButton.setOnClickListener(this);
        mmcArrow.setOnClickListener(this);
        parentType.setOnClickListener(this);
        containerScanButton.setOnClickListener(this);
        parentAddNums.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Both text fields are closed when the fragment is hidden, so the keyboard does not stay
        // over the screen that replaces it.
        if (hidden && getActivity() != null) {
            // 不在最前端界面显示 -> 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mmcIdInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(containerInput.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Code 0 continues to the camera request, and any
        // other code, 2 or 4, starts the matching scan at once.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0) {
                // 位置权限已授予，继续申请相机权限
                if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                    startScan(2);
                }
            } else {
                startScan(requestCode);
            }
        }
    }

    /**
     * With keepOrderData true, only the device ID part is reset: the field is cleared and
     * unlocked, the scan button is shown, the arrow hidden and the button disabled. With false,
     * the temperature, tray number, goods type, shipment list and profile are cleared as well.
     * baseOrder is left as it is either way.
     */
    public void resetForm(boolean keepOrderData) {
        mmcIdInput.setText(null);
        scanMmcButton.setVisibility(View.VISIBLE);
        mmcArrow.setVisibility(View.GONE);
        mmcIdInput.setEnabled(true);
        orderButton.setEnabled(false);
        mmcId = null;

        if (!keepOrderData) {
            scrollContainer.scrollTo(0, 0);
            nowTempView.setText(null);
            containerInput.setText(null);
            goodsTypeView.setText(null);
            goodsTempRangeView.setText(null);
            orderItems.clear();
            orderAdapter.notifyDataSetChanged();
            profile = null;
        }
    }

    /**
     * Expects the intent to carry "baseOrder". It shows that order's connection temperature in the
     * user's unit, and hides the scan button because the device is then already known.
     */
    public void loadBaseOrder(Intent intent) {
        baseOrder = intent.getParcelableExtra("baseOrder");
        user = IoTApplication.getUser(getContext());
        nowTempView.setText(AppUtils.formatTemperature(getContext(), user.getTemperature_unit(), baseOrder.getConn_temp()));
        scanMmcButton.setVisibility(View.GONE);
        nowTempView.setVisibility(View.VISIBLE);
    }

    /**
     * A null bundle or a bundle without "currProfile" leaves the previous selection untouched.
     * Otherwise the new profile replaces it and the range is shown in Fahrenheit when the user's
     * unit is 1 and in Celsius otherwise.
     */
    public void applySelectedProfile(Bundle data) {
        if(data != null){
            ModuleProfile profile = data.getParcelable("currProfile");
            if(profile != null) {
                this.profile = profile;
                goodsTypeView.setText(profile.getDelivery_of_goods());
                if (user.getTemperature_unit() == 1) {
                    goodsTempRangeView.setText(
                            getResources().getString(R.string.unit_f,
                                    AppUtils.formatFahrenheit(profile.getLow_temperature())
                                            + "~" + AppUtils.formatFahrenheit(profile.getHigh_temperature()))
                    );
                } else {
                    goodsTempRangeView.setText(
                            getResources().getString(R.string.unit_c,
                                    AppUtils.formatCelsius(profile.getLow_temperature())
                                            + "~" + AppUtils.formatCelsius(profile.getHigh_temperature()))
                    );
                }
            }
        }
    }
}
