/*
 * Builds one container (a tray or a package) of devices for a shipment and returns the combined
 * item list to the caller. A goods profile comes first: the "312" request either applies a single
 * profile or opens SelectGoodsTypeActivity. Each device then goes through a scan (request 2), ID
 * checks, a "317" status post, an optional in-transit prompt and MmcConfirmActivity, whose
 * ModuleOrder joins both orderItems and allOrderItems. Done stamps the container ID on this
 * container's items. Loading-dialog changes made while state is saved are queued in dialogAction
 * and replayed in onResume.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.adapter.ShipmentAdapter;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.LocationUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.lilly.widget.CustomListView4ScrollView;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAddContainerActivity extends BaseActivity implements View.OnClickListener,Response.Listener<JSONObject>, ErrorCallback {
    private String[] containerTypes;
    /**
     * Items of every container in the shipment, taken from the "orderItems" extra. New devices are
     * appended here and the whole list is returned on Done, so duplicate checks and removals span
     * all containers.
     */
    private ArrayList<ModuleOrder> allOrderItems;
    /**
     * Stays null until the first confirmed device arrives in onActivityResult. It holds the same
     * ModuleOrder objects that are in allOrderItems, so stamping them in applyContainerId also
     * changes the returned entries.
     */
    private ArrayList<ModuleOrder> orderItems; // 当前托盘或包裹的装运项目
    /**
     * Taken from the "auto_index" extra and used only to build the fallback container ID when the
     * ID field is left empty.
     */
    private int autoIndex;
    private LinearLayout goodsTypeLayout;
    private TextView containerTypeView;
    private EditText containerIdEdit;
    private TextView goodsNameView;
    private TextView tempRangeView;
    private CustomListView4ScrollView devicesListView;
    private Button doneButton;

    private PopupWindow popupWindow;
    private Resources resources;
    private ShipmentAdapter deviceAdapter;
    private ModuleUser user;
    private ModuleProfile profile;
    private CustomDialog loadingDialog;
    private Handler handler;
    /**
     * Device ID from the latest accepted scan. It is stored before the status request so that
     * startMmcConfirm can pass it on once the response arrives.
     */
    private String currentMac;
    /**
     * True from onSaveInstanceState or onStop until onResume; while it is set, dialog fragments
     * are not shown or dismissed directly.
     */
    private boolean stateSaved;
    /**
     * Pending dialog work for onResume: 1 means show the loading dialog, -1 means dismiss it, 0
     * means nothing is pending.
     */
    private int dialogAction;

    @Override
    protected void onStop(){
        super.onStop();
        stateSaved=true;
    }
    @Override
    protected void onStart(){
        super.onStart();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.parent_add_device:
                // Devices can only be added once a goods profile is set. From this click on, the
                // goods type row stops reacting and the temperature row loses its drawable, so the
                // profile stays fixed for this container.
                if (profile != null) {
                    goodsTypeLayout.setClickable(false);
                    tempRangeView.setCompoundDrawables(null, null, null, null);
                    if(LocationUtils.isLocationEnabled(this)){
                        // Location uses code 0 and camera uses code 2. onRequestPermissionsResult
                        // turns a granted code 0 into the camera request and a granted code 2 into
                        // the scan, so both paths end in startQrScan(2).
                        if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                                startQrScan(2);
                            }

                        }
                    }else{
                        // With location services off, a single-button dialog sends the user to the
                        // system location settings, and no scan starts from this click.
                        CustomDialog dialog=new CustomDialog();
                        dialog.setSingleButton(true);
                        dialog.setTitle(getResources().getString(R.string.location_request_title));
                        dialog.setContent(getResources().getString(R.string.location_request_content));
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 0);
                                dialog.dismiss();
                            }
                        });
                        dialog.show(getSupportFragmentManager(),"");
                    }
                } else {
                    Toast.makeText(this, R.string.toast_null_profile, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_title_bar_left:
                finish();
                break;
            case R.id.btn_done:
                // An empty field falls back to "auto_container_id_" plus autoIndex, so with
                // autoIndex 3 the ID becomes "auto_container_id_3".
                String containerId = containerIdEdit.getText().toString();
                if(TextUtils.isEmpty(containerId)){
                    containerId="auto_container_id_"+autoIndex;
                }
                // The button is enabled only while the device list is non-empty, so orderItems
                // already exists when this runs.
                applyContainerId(containerId);
                Intent intent = new Intent();
                intent.putExtra("container_id", containerId);
                // The result carries the full cross-container list, not just this container's
                // items; the chosen container type is not put into the result.
                intent.putParcelableArrayListExtra("orderItems",allOrderItems);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_title_container_id:
                showContainerTypePopup();
                break;
            case R.id.iv_container_id:
                // Code 4 sends the scan result into the container ID field instead of the device
                // flow.
                if (requestPermissionIfNeeded(4, Manifest.permission.CAMERA)) {
                    startQrScan(4);
                }
                break;
            case R.id.parent_goods_type:
                // Showing the loading dialog first also creates the handler that reportError posts
                // to if this request fails.
                showLoadingDialog();
                // The tag "312" is matched again in onResponse(...), and it is reused as the request code
                // for SelectGoodsTypeActivity. Keep the three in step.
                IoTApplication.getDataCenter().sendGet(
                        SendAddContainerActivity.this,
                        "iot/account/get/device/profiles/",
                        "312",
                        user.getUser_cookie(),
                        this,
                        this);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources=getResources();
        containerTypes = resources.getStringArray(R.array.container_type);
        // This user's cookie goes with both requests, and its temperature unit chooses between
        // Fahrenheit and Celsius display.
        user = IoTApplication.getUser(this);
        // Expected non-null: isMacAdded, the long-click removal and onActivityResult read this
        // list without a null check.
        allOrderItems=getIntent().getParcelableArrayListExtra("orderItems");
        autoIndex=getIntent().getIntExtra("auto_index",0);

        setContentView(R.layout.app_activity_sender_add_container);
        TextView titleBack = findViewById(R.id.tv_title_bar_left);
        TextView titleContent = findViewById(R.id.tv_title_bar_center);
        titleBack.setText(R.string.str_back);
        titleContent.setText(resources.getString(R.string.str_add_tray_package));

        TextView containerTitle = findViewById(R.id.tv_subtitle_container_id);
        goodsTypeLayout = findViewById(R.id.parent_goods_type);
        containerTypeView = findViewById(R.id.tv_title_container_id);
        containerIdEdit = findViewById(R.id.et_container_id);
        ImageView containerScanIcon = findViewById(R.id.iv_container_id);
        goodsNameView = findViewById(R.id.tv_goods_name);
        tempRangeView = findViewById(R.id.tv_temp_range);
        devicesListView = findViewById(R.id.lv_devices);
        LinearLayout addDeviceLayout = findViewById(R.id.parent_add_device);
        doneButton = findViewById(R.id.btn_done);

        // 绑定数据
        containerTitle.setText(resources.getString(R.string.subtitle_container));
        // The pack label is the default until the popup picks another type.
        containerTypeView.setText(R.string.container_id_pack);
        titleBack.setOnClickListener(this);
        containerTypeView.setOnClickListener(this);
        containerScanIcon.setOnClickListener(this);
        goodsTypeLayout.setOnClickListener(this);
        addDeviceLayout.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }


    // 设备列表
    public void refreshDeviceList() {
        // The adapter is created once and bound to the orderItems list instance, so later adds and
        // removals only need notifyDataSetChanged. orderItems must exist before the first call.
        if (deviceAdapter == null) {
            deviceAdapter = new ShipmentAdapter(orderItems, null, 2);
            devicesListView.setAdapter(deviceAdapter);
            devicesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Removes the device from this container's list and from allOrderItems.
                    allOrderItems.remove(orderItems.remove(position));
                    refreshDeviceList();
                    return true;
                }
            });
        }

        deviceAdapter.notifyDataSetChanged();
        // Done is enabled only while at least one device is listed, so removing the last device
        // disables it again.
        if (deviceAdapter.getCount() > 0) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }


    @Override
    public void reportError(String tag,String message){
        // Forwards the message to the Handler created in showLoadingDialog, which dismisses the
        // loading dialog and shows the text as a toast. handler stays null until showLoadingDialog
        // has run once.
        Message msg=new Message();
        msg.what=-1;
        msg.obj=message;
        handler.sendMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 2) {
                    // Scanned device codes are normalized before they are validated. The duplicate
                    // check then looks across all containers through allOrderItems.
                    String qrcode = data.getStringExtra("extra_scan_result");
                    qrcode = AppUtils.normalizeDeviceId(qrcode);
                    if (AppUtils.isValidDeviceId(qrcode)) {
                        if(isMacAdded(qrcode)){
                            Toast.makeText(this, R.string.msg_repeat_device, Toast.LENGTH_SHORT).show();
                        }else {
                            showLoadingDialog();
                            currentMac=qrcode;
                            JSONObject param=new JSONObject();
                            param.put("mac",qrcode);
                            // The "317" tag sends the response to the device-status branch of
                            // onResponse. That branch reuses 317 as the request code for
                            // MmcConfirmActivity.
                            IoTApplication.getDataCenter().sendPost(
                                    this,
                                    "iot/order/get/devicestatus/",
                                    "317",
                                    user.getUser_cookie(),
                                    param,
                                    this,
                                    this);
                        }


                    } else {
                        Toast.makeText(this, R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
                    }
                } else if (requestCode == 4) {
                    String tray = data.getStringExtra("extra_scan_result");
                    containerIdEdit.setText(tray.trim());
                } else if (requestCode == 312) {
                    if (data != null) {
                        if (data.getExtras() != null) {
                            Bundle b = data.getExtras();
                            restoreProfile(b);
                        }

                    }
                } else if (requestCode == 317) {
                    // The per-container list is created on the first confirmed device.
                    if(orderItems ==null){
                        orderItems =new ArrayList<>();
                    }
                    ModuleOrder moduleOrder=data.getParcelableExtra("baseOrder");
                    // The same object goes into both lists, so a later long-click removal or
                    // container ID stamp affects both.
                    allOrderItems.add(moduleOrder);
                    orderItems.add(moduleOrder);
                    refreshDeviceList();
                }

            } catch (Exception e) {
                // A JSONException from building the request, or a missing intent or extra on any
                // branch, is printed and the result is dropped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and a denial leaves the screen unchanged.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 0 is the location grant, so it moves on to the camera request. Codes 2 and 4
            // are camera grants and start the matching scan.
            if(requestCode== 0){
                if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                    startQrScan(2);
                }
            }else{
                startQrScan(requestCode);
            }

        }
    }





    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                // Responses are told apart by their echoed "tag", and an empty tag is ignored.
                String tagText = response.getString("tag");
                if (TextUtils.isEmpty(tagText)) {
                    return;
                }
                int tag = Integer.parseInt(tagText);
                int result = Integer.parseInt(response.getString("result"));
                switch (tag) {
                    case 312:
                        dismissLoadingDialog();
                        if (result == 200) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            ArrayList<ModuleProfile> profiles = (ArrayList<ModuleProfile>) JSON.parseArray(jsonArray.toString(), ModuleProfile.class);
                            // Exactly one profile is applied directly. Zero or several profiles
                            // open the selection screen with request code 312.
                            if (profiles.size() == 1) {
                                Bundle b = new Bundle();
                                ModuleProfile profile = profiles.get(0);
                                // For version 1 profiles the range is rebuilt from the content's
                                // triggers. Each type-0 trigger sets low from getTemp and high
                                // from getTemp_second, so with several type-0 triggers the last
                                // one wins.
                                if (profile.getVersion() == 1) {
                                    ArrayList<ModuleProfileTrigger> triggers = AppUtils.parseTriggers(profile.getContent());
                                    for (ModuleProfileTrigger trigger : triggers) {
                                        if (trigger.getType() == 0) {
                                            profile.setLow_temperature(trigger.getTemp());
                                            profile.setHigh_temperature(trigger.getTemp_second());
                                        }
                                    }
                                }
                                b.putParcelable("currProfile", profile);
                                restoreProfile(b);
                            } else {
                                // The selection screen gets every returned profile plus the user's
                                // unit, so it can show the ranges in that unit.
                                Intent i = new Intent(this, SelectGoodsTypeActivity.class);
                                i.putParcelableArrayListExtra("profiles", profiles);
                                i.putExtra("unit_type", user.getTemperature_unit());
                                startActivityForResult(i, tag);
                            }
                        } else {
                            Toast.makeText(SendAddContainerActivity.this.getApplicationContext(), R.string.toast_null_profile, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 317:
                        // Result 0 means the device is free, so the confirm screen opens at once.
                        if (result == 0) {
                            dismissLoadingDialog();
                            startMmcConfirm(tag);
                        } else {
                            // 设备在途，data 为上次装运的时间，加上当前时区时间差
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long time = format.parse(response.getString("data")).getTime() + IoTApplication.getTimezoneOffset();
                            // If more than 43,200,000 ms have passed since the last shipment, only
                            // a one-button notice appears and the device is not added. Within that
                            // window the user may confirm and continue. For example, 46,800,000 ms
                            // (13 h) gives the notice, and 7,200,000 ms (2 h) gives the confirm
                            // dialog.
                            if (System.currentTimeMillis() - time > 43200000L) {// 12h
                                // The loading dialog instance is reused for both messages, so the
                                // message replaces the spinner instead of following a dismissal.
                                // If loadingDialog is null, nothing is shown.
                                if (loadingDialog != null) {
                                    loadingDialog.showSingleButton(getResources().getString(R.string.device_in_transit, format.format(time)), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            loadingDialog.dismiss();
                                        }
                                    });
                                    loadingDialog.setDialogTag("in_transit");
                                }
                            } else if (loadingDialog != null) {
                                loadingDialog.showDialog(getResources().getString(R.string.device_in_transit_title), getResources().getString(R.string.device_in_transit_confirm, format.format(time)));
                                loadingDialog.setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadingDialog.dismiss();
                                    }
                                });
                                loadingDialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadingDialog.dismiss();
                                        startMmcConfirm(tag);
                                    }
                                });
                                loadingDialog.setDialogTag("in_transit");
                            }
                        }
                        break;


                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void showContainerTypePopup() {
        // The window object is reused, but its content view and listeners are rebuilt on every
        // call.
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
        }

        View popView = View.inflate(this, R.layout.app_layout_pop_window, null);
        ListView popList = popView.findViewById(R.id.lv_pop_window);
        Button popCancel = popView.findViewById(R.id.btn_pop_window_cancel);


        // 加载数据
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.app_item_pop_window_list, R.id.tv_pop_list,
                containerTypes);
        popList.setAdapter(adapter);

        // ListView Item点击监听
        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                String type;
                // Position 0 maps to the pack label and every other position maps to the tray
                // label, whatever text containerTypes holds at that position.
                if (position == 0) {
                    type = resources.getString(R.string.container_id_pack);
                } else {
                    type = resources.getString(R.string.container_id_tray);
                }
                containerTypeView.setText(type);
                popupWindow.dismiss();
            }
        });

        // 定义按钮点击监听
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        };

        popCancel.setOnClickListener(cancelListener);
        // 窗口关闭时恢复背景透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });

        popupWindow.setContentView(popView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setAnimationStyle(R.style.PopWindow);
        // Dims the activity to half opacity while the popup is open; the dismiss listener sets it
        // back to full opacity.
        setWindowAlpha(0.5f);
        popupWindow.setOutsideTouchable(false);// 点击窗口外面，窗口不消失
        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void restoreProfile(Bundle b) {
        // Reads the "currProfile" parcelable. A missing value sets profile to null, which blocks
        // adding devices.
        profile = b.getParcelable("currProfile");
        if (profile != null) {
            goodsNameView.setText(profile.getDelivery_of_goods());
            // A unit of 1 formats both bounds as Fahrenheit and any other value as Celsius, joined
            // as "low~high" inside the unit string.
            if (user.getTemperature_unit() == 1) {
                String range = AppUtils.formatFahrenheit(profile.getLow_temperature()) +
                        "~" + AppUtils.formatFahrenheit(profile.getHigh_temperature());
                tempRangeView.setText(getResources().getString(R.string.unit_f, range));
            } else {
                String range = AppUtils.formatCelsius(profile.getLow_temperature()) +
                        "~" + AppUtils.formatCelsius(profile.getHigh_temperature());
                tempRangeView.setText(getResources().getString(R.string.unit_c, range));
            }
        }
    }

    private void applyContainerId(String containerId){
        // Overwrites the tray number only on this container's items; items of other containers in
        // allOrderItems keep their own.
        for (ModuleOrder moduleOrder:orderItems){
            moduleOrder.setTraynumber(containerId);
        }
    }

    // 设置屏幕的背景透明度
    private void setWindowAlpha(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    private void showLoadingDialog() {
        // The dialog and handler are created on first use and kept for the activity's lifetime.
        if (loadingDialog == null) {
            loadingDialog = new CustomDialog();
        }
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == -1) {
                        dismissLoadingDialog();
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }

        // While state is saved, the show is queued as dialogAction 1 for onResume. Otherwise the
        // dialog is shown only if it is not already added, so the same fragment is never added
        // twice.
        if (stateSaved){
            dialogAction=1;
        }else if (!loadingDialog.isAdded()) {
            loadingDialog.setLoading(true);
            loadingDialog.setSingleButton(false);
            loadingDialog.setContent(getResources().getString(R.string.str_doing));
            loadingDialog.show(getSupportFragmentManager(),"doing");
            dialogAction=0;
        }
    }

    private void dismissLoadingDialog() {
        // Uses the same deferral as showLoadingDialog, queued as -1.
        if (stateSaved){
            dialogAction=-1;
        }else if (loadingDialog != null) {
            loadingDialog.dismiss();
            dialogAction=0;
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        stateSaved=false;
        // stateSaved is cleared first, so the replayed call acts immediately instead of queuing
        // again.
        if (dialogAction==1){
            showLoadingDialog();
        }
        else if (dialogAction==-1){
            dismissLoadingDialog();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // onStop also sets this flag, so deferral starts once the screen stops.
        stateSaved=true;
    }
    private boolean isMacAdded(String mac){
        // Searches the items of every container, so a device already in another container of this
        // shipment counts as a duplicate. The comparison is exact string equality on getMac.
        for (ModuleOrder moduleOrder:allOrderItems){
            if(moduleOrder.getMac().equals(mac)){
                return true;
            }
        }
        return false;
    }
    private void startQrScan(int requestCode) {
        Intent i;
        i = new Intent();
        i.setClass(this, QRScannerActivity.class);
        // Container codes (request 4) are scanned with scan_type 2, and device codes with
        // scan_type 0.
        if (requestCode == 4) {
            i.putExtra("scan_type", 2);
        } else {
            i.putExtra("scan_type", 0);
        }
        startActivityForResult(i, requestCode);
    }
    private void startMmcConfirm(int requestCode) {
        // The confirm screen gets the scanned ID and the current profile. Its result returns under
        // the given request code, always 317 here, which onActivityResult treats as a new device.
        Intent intent =new Intent(this, MmcConfirmActivity.class);
        intent.putExtra("mmc_id", currentMac);
        intent.putExtra("profile",profile);
        startActivityForResult(intent, requestCode);
    }
}
