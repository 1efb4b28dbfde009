/*
 * Confirms an MMC device before an order starts. Two server posts check the device while the bound
 * BleService is driven by Messenger messages. The first exchange reads the temperature and
 * battery; on confirm, the service connects, reads the model and version, and writes settings.
 * onCreate sends the posts and binds the service; onServiceConnected sends code 21, and
 * MessageHandler builds the next request from each reply. The order created in initOrder is filled
 * in step by step and returned as the result once a -22 message is sent. The paused flag, set from
 * lifecycle callbacks, guards the fragment dialogs, and 30-second delayed messages act as scan and
 * connect timeouts.
 */
package com.galnenor.iot.lilly.activity;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.ToastUtil;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MmcConfirmActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {
    private TextView timeTitleView;
    private TextView timeView;
    private TextView nowTempView;
    private TextView expiredTipsView;
    private Button confirmButton;
    private CustomDialog progressDialog;

    private ModuleOrder order;
    private ModuleUser user;

    private boolean paused;
    private Messenger serviceMessenger;
    private Messenger replyMessenger;
    private ServiceConnection serviceConnection;
    private MessageHandler handler;
    /**
     * Time of the previous tap on the time view, used to detect a second tap within two seconds;
     * it is reset to 0 after a double tap.
     */
    private long lastClickTime;
    /**
     * Battery life taken from the bundle of the 21 reply, shown only after a double tap on the
     * time view.
     */
    private int batteryLife;
    /**
     * Days reported by the 313 response. Starting at Integer.MAX_VALUE, it makes onClick refuse
     * confirm until that response sets a value of 370 or less.
     */
    private int remainDays = Integer.MAX_VALUE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = IoTApplication.getUser(this);
        String mmcId = getIntent().getStringExtra("mmc_id");

        // 初始化界面
        initViews(mmcId);

        // 检测MMC是否可用
        checkDeviceDay(mmcId);

        // Its replies arrive as tag 331, which onResponse() does not handle.
        checkDevice(mmcId);

        // 绑定MOT发包服务
        bindBleService(mmcId);

        // 初始化Order基本信息
        initOrder(mmcId);
    }

    /**
     * Starts the order with the -10000 temperature value that onClick tests for. When the
     * launching intent carries a profile, it copies the goods type, limits, content, delay and
     * record interval. Without one, profile id and goods type keep ModuleOrder's defaults, and
     * those decide in onClick and case 21 whether the device is queried.
     */
    private void initOrder(String mmcId) {
        order = new ModuleOrder();
        order.setConn_temp(-10000);
        order.setMac(mmcId);
        order.setOperate(1);
        order.setStatus(0);

        ModuleProfile profile = getIntent().getParcelableExtra("profile");
        if (profile != null) {
            order.setProfile_id(profile.getProfile_id());
            order.setGood_type(profile.getDelivery_of_goods());
            order.setHigh_temp(profile.getHigh_temperature());
            order.setLow_temp(profile.getLow_temperature());
            order.setContent(profile.getContent());
            order.setDelayed(profile.getDelayed());
            order.setRecord_interval(profile.getRecord_interval());
        }
    }

    private void initViews(String mmcId) {
        setContentView(R.layout.app_activity_mmc_confirm);
        TextView cancelView = findViewById(R.id.tv_title_bar_left);
        TextView titleView = findViewById(R.id.tv_title_bar_center);
        TextView mmcIdView = findViewById(R.id.tv_mmc_id);
        timeTitleView = findViewById(R.id.tv_mmc_time_title);
        timeView = findViewById(R.id.tv_mmc_time);
        nowTempView = findViewById(R.id.tv_now_temp);

        expiredTipsView = findViewById(R.id.tv_expired_tips);
        confirmButton = findViewById(R.id.bt_confirm);

        mmcIdView.setText(AppUtils.formatInGroups(mmcId, 4));
        titleView.setText(R.string.confirm_mmc_title);
        cancelView.setText(R.string.str_cancel);

        cancelView.setOnClickListener(this);
        timeView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Fragment dialogs must not be shown after state is saved. showProgress and the timeout dialog
     * check this flag; dismissProgress and the low battery warning allow state loss instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the connection made in bindBleService.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_left:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.tv_mmc_time:
                long now = System.currentTimeMillis();
                // Two taps less than 2000 ms apart swap the remaining-days display for battery
                // life. For example, taps at 1000 and 2500 ms switch it, and lastClickTime goes
                // back to 0 so a third tap starts a new pair.
                if (now - lastClickTime > 2000) {
                    lastClickTime = now;
                } else {
                    timeTitleView.setText(R.string.battery_time);
                    timeView.setText(getResources().getString(R.string.battery_time_data, batteryLife));
                    lastClickTime = 0;
                }
                break;

            case R.id.bt_confirm:
                // remainDays stays at Integer.MAX_VALUE until the 313 response arrives, so confirm
                // is refused before then and whenever more than 370 days remain.
                if (remainDays > 370) {
                    ToastUtil.show(R.string.device_too_long);
                    return;
                }
                // A conn_temp still within 1 of -10000 means no valid reading reached handleTemp,
                // so only a canceled result is set and the screen stays open. With a reading, an
                // order with a profile and goods type goes through the BLE query, and one without
                // is returned at once.
                if (Math.abs(order.getConn_temp() - -10000.0F) > 1) {
                    if (order.getProfile_id() != 0 && !TextUtils.isEmpty(order.getGood_type())) {
                        queryDeviceState();
                    } else {
                        returnResult();
                    }
                } else {
                    setResult(RESULT_CANCELED);
                }
                break;

            case R.id.btn_confirm_dialog:
                dismissProgress();
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Stamps the current location from IoTApplication onto the order and hands it back under the
     * key baseOrder. Both the no-profile path in onClick and the -22 send in sendMessage end here.
     */
    private void returnResult() {
        order.setSend_coordinate(IoTApplication.getLocation());
        Intent intent = new Intent();
        intent.putExtra("baseOrder", order);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The handler is created before binding so that replyMessenger, built in onServiceConnected,
     * can wrap it; the connection is kept for unbinding in onDestroy.
     */
    private void bindBleService(final String mac) {
        handler = new MessageHandler(this);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Once bound, it shows progress, sends code 21 with the mac, and arms a 30 s scan
                // timeout that the 21 reply cancels.
                showProgress();
                serviceMessenger = new Messenger(service);
                replyMessenger = new Messenger(handler);
                Message message = new Message();
                message.what = 21;
                message.obj = mac;
                message.replyTo = replyMessenger;
                sendMessage(message);
                handler.sendEmptyMessageDelayed(MessageHandler.CODE_BLE_SCAN_TIMEOUT, 30000);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        bindService(new Intent(this, BleService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Starts the confirm chain with code 22 and the mac, plus a 30 s connect timeout that only a
     * -22 send clears, because that send removes all handler messages.
     */
    private void queryDeviceState() {
        showProgress();
        Message message = new Message();
        message.what = 22;
        message.obj = order.getMac();
        sendMessage(message);
        handler.sendEmptyMessageDelayed(MessageHandler.CODE_BLE_CONNECT_TIMEOUT, 30000);
    }

    /**
     * The dialog object is kept across calls, so handler code can change its text and the timeout
     * branch can test it for null even when paused skipped showing it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new CustomDialog();
        }
        if (!paused) {
            progressDialog.setLoading(true);
            progressDialog.setSingleButton(false);
            progressDialog.setContent(getResources().getString(R.string.scanning));
            progressDialog.show(getSupportFragmentManager(), "doing");
        }
    }

    private void dismissProgress() {
        // isAdded avoids dismissing a dialog that was never shown, such as one created while
        // paused.
        if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Does nothing until the service is bound. replyTo is set on every message so each reply comes
     * back to MessageHandler. The -22 check runs only after a successful send, so a
     * RemoteException skips returning the order.
     */
    private void sendMessage(Message message) {
        if (serviceMessenger != null) {
            try {
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
                // -22 is the last step: queued timeouts and messages are dropped, the start time
                // is recorded, and the order is returned.
                if (message.what == -22) {
                    dismissProgress();
                    handler.removeCallbacksAndMessages(null);
                    // 记录发包成功的时间
                    order.setStart_time(new Date());
                    returnResult();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, with a weak reference, so delayed messages in the queue do not hold the activity;
     * messages that arrive after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {
        static final int CODE_BLE_SCAN_TIMEOUT = -1;
        static final int CODE_BLE_CONNECT_TIMEOUT = -2;

        WeakReference<MmcConfirmActivity> activityRef;

        MessageHandler(MmcConfirmActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Builds four one-byte hex fields: delay, 0, interval, 0. Each value must lie between 0
         * and 255 to stay two digits; for example, delay 12 and interval 10 give "0c000a00".
         */
        private byte[] buildPacket(int delay, int interval) {
            String hexString = String.format("%02x", delay) +
                    String.format("%02x", 0) +
                    String.format("%02x", interval) +
                    String.format("%02x", 0);
            return AppUtils.hexToBytes(hexString);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            MmcConfirmActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case CODE_BLE_SCAN_TIMEOUT:
                    // On a scan timeout, -21 is sent to the service first, and then the dialog
                    // code below is shared.
                    Message idleMsg = new Message();
                    idleMsg.what = -21;
                    activity.sendMessage(idleMsg);
                    // falls through to show the timeout dialog

                case CODE_BLE_CONNECT_TIMEOUT:
                    if (activity.progressDialog != null && !activity.paused) {
                        // Both timeout cases share this branch, so the text is picked by the
                        // message code.
                        int errStringId = (msg.what == CODE_BLE_SCAN_TIMEOUT) ? R.string.bt_scan_time_out : R.string.bt_connect_time_out;
                        activity.progressDialog.showSingleButton(activity.getResources().getString(errStringId), activity);
                    }
                    break;

                case 20:
                    // Only a STATE_CONNECTED reply to the 22 request moves on to asking for the
                    // device name with 25.
                    if (msg.arg1 == BluetoothProfile.STATE_CONNECTED && msg.arg2 == 22) {
                        Message deviceTypeMsg = new Message();
                        deviceTypeMsg.what = 25;
                        activity.sendMessage(deviceTypeMsg);
                        activity.progressDialog.setContent(activity.getResources().getString(R.string.bt_connecting));
                    }
                    break;

                case 25:
                    // A name containing DA is stored as model MOT-U201 and any other name as is;
                    // the version is then requested with 24.
                    String deviceName = msg.obj.toString();
                    if (deviceName.contains("DA")) {
                        activity.order.setModel_num("MOT-U201");
                    } else {
                        activity.order.setModel_num(deviceName);
                    }
                    final Message versionMsg = new Message();
                    versionMsg.what = 24;
                    activity.sendMessage(versionMsg);
                    break;

                case 24:
                    String version = msg.obj.toString();
                    activity.order.setSoftware_ver(version);
                    final Message nextMsg = new Message();
                    String realVer = AppUtils.getVersionDigits(version);
                    // Version digits above 200 get the settings packet through 23, while older
                    // versions go straight to -22. Example: a delay of 62 and a record interval of
                    // 5 give 62/5 = 12 and 5*2 = 10.
                    if (Integer.parseInt(realVer) > 200) {
                        byte[] packet = buildPacket(activity.order.getDelayed() / 5, (int) (activity.order.getRecord_interval() * 2f));
                        Bundle data = new Bundle();
                        data.putByteArray("value", packet);
                        nextMsg.what = 23;
                        nextMsg.setData(data);
                    } else {
                        nextMsg.what = -22;
                    }
                    activity.sendMessage(nextMsg);
                    break;

                case 23:
                    // arg1 0 in the write reply counts as success and finishes with -22. Any other
                    // value shows a toast, and the pending connect timeout later shows its dialog.
                    if (msg.arg1 == 0) {
                        Message resultMsg = new Message();
                        resultMsg.what = -22;
                        activity.sendMessage(resultMsg);
                    } else {
                        Toast.makeText(activity, R.string.set_value_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 21:
                    // This reply to the first read cancels the scan timeout and fills in
                    // temperature and battery; an order with a profile and goods type also gets
                    // -20 sent. A reply without a data bundle only closes the progress dialog.
                    activity.handler.removeMessages(CODE_BLE_SCAN_TIMEOUT);
                    activity.dismissProgress();
                    Bundle tempData = msg.getData();
                    if (tempData != null) {
                        activity.handleTemp(tempData);
                        activity.order.setBattery_level(tempData.getInt("battery_level"));
                        activity.batteryLife = tempData.getInt("battery_life");
                        activity.warnLowBattery(activity.order.getBattery_level());

                        if (activity.order.getProfile_id() == 0 || TextUtils.isEmpty(activity.order.getGood_type())) {
                            return;
                        }

                        Message message = new Message();
                        message.what = -20;
                        activity.sendMessage(message);
                    }
                    break;
            }
        }
    }

    /**
     * Only a reading marked correct replaces the -10000 value and enables confirm; otherwise that
     * value stays and confirm is refused.
     */
    private void handleTemp(Bundle data) {
        if (data.getBoolean("isTempCorrect")) {
            order.setConn_temp(data.getFloat("temp_now"));
            nowTempView.setText(AppUtils.formatTemperature(this, user.getTemperature_unit(), order.getConn_temp()));
            confirmButton.setEnabled(true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.temp_scan_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    private void warnLowBattery(int level) {
        // Warns only for levels 1 to 10, so 0 and anything above 10 pass silently.
        if (level > 0 && level <= 10) {
            final CustomDialog dialog = new CustomDialog();
            dialog.setSingleButton(true);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.battery_level_warning_title));
            dialog.setContent(getResources().getString(R.string.battery_level_warning));
            if (getFragmentManager() != null) {
                // Allowing state loss, a reply that arrives while the screen is stopped shows
                // the warning on return instead of throwing.
                getSupportFragmentManager().beginTransaction().add(dialog, "low_power").commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void reportError(String tag, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(JSONObject object) {
        // tag and result arrive as strings and are parsed, and any parse or JSON failure is caught
        // and ignored. Only tag 313 is handled, with 200 or 2 treated as success: data 400, for
        // example, shows the expired tip and keeps confirm refused, while 30 just fills the time
        // view.
        if (object != null) {
            int tag;
            int result;

            try {
                tag = Integer.parseInt(object.getString("tag"));
                result = Integer.parseInt(object.getString("result"));
                switch (tag) {
                    case 313:
                        if (result == 200 || result == 2) {
                            remainDays = object.getInt("data");
                            if (remainDays > 370) {
                                ToastUtil.show(R.string.device_too_long);
                                expiredTipsView.setText(R.string.str_expired_tips);
                                expiredTipsView.setVisibility(View.VISIBLE);
                            }

                            confirmButton.setEnabled(true);
                            timeView.setText(getResources().getString(R.string.battery_time_data, remainDays));
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkDevice(String mac) {
        try {
            JSONObject object = new JSONObject();
            object.put("mac", mac);
            IoTApplication.getDataCenter().sendPost(this, "iot/order/check/device/", "331", user.getUser_cookie(), object, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the mac under tag 313; onResponse uses the reply to set remainDays.
     */
    private void checkDeviceDay(String mac) {
        try {
            JSONObject object = new JSONObject();
            object.put("mac", mac);
            IoTApplication.getDataCenter().sendPost(this, "iot/order/check/device/day/", "313", user.getUser_cookie(), object, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
