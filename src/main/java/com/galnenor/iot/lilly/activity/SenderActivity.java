/*
 * Runs the screen that registers an order for a BLE device: the user fills SenderFragment, the
 * device is scanned and connected through BleService, its model, firmware version and settings are
 * exchanged over Messenger messages, and the order is saved locally and posted to the server.
 * Overlay fragments and one shared CustomDialog are added over the form and removed on back, and
 * the show methods skip their transactions while the paused flag is set. Fragment callbacks arrive
 * as numbered onDataUpdated, onDataFailed and onDataLoaded calls, server replies are routed by tag
 * in onResponse, and service replies by what in ActivityHandler. In reset mode no service is
 * bound, and a stored order is reopened for editing and sent as an update.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.data_module.ModuleDevice;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.fragment.MmcConfirmFragment;
import com.galnenor.iot.lilly.fragment.SelectGoodsTypeFragment;
import com.galnenor.iot.lilly.fragment.SenderFragment;
import com.galnenor.iot.lilly.fragment.SenderResultFragment;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the sender flow. Overlay fragments (confirm, profile select, result) are added over
 * SenderFragment and hidden or removed again. Network replies come back through onResponse() keyed by
 * request tag, and BLE replies come through ActivityHandler keyed by message what.
 */
public class SenderActivity extends BaseActivity implements Response.Listener<JSONObject>,ErrorCallback {


    private FragmentManager fragmentManager;
    /**
     * The form fragment that stays in the container for the whole flow; overlays hide it rather
     * than replace it, and back navigation shows it again.
     */
    private SenderFragment senderFragment;
    /**
     * Kept so ActivityHandler can pass service replies with what 21 to it, but only while it is
     * still added.
     */
    private MmcConfirmFragment mmcConfirmFragment;



    private Messenger serviceMessenger; // Service 端信使
    /**
     * Bound only outside reset mode. Until onServiceConnected runs, and after a disconnect,
     * serviceMessenger is null and sendToService silently drops every message.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder); // 连接即可用
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceMessenger = null; // 断开不可用
        }
    };

    /**
     * Set as replyTo on each outgoing message so BleService replies are handled by
     * ActivityHandler, which is created on the main thread in onCreate.
     */
    private Messenger replyMessenger;
    private ActivityHandler handler;

    /**
     * Local database of orders and devices; the row ids returned by insertOrder and
     * updateExpressInfo are passed to submitOrder, which only posts when the id is positive.
     */
    private DatabaseManager orderStore;
    private ModuleUser user;
    private ModuleOrder order;
    private ModuleDevice device;
    /**
     * Profiles from the last tag 312 reply; passed to SelectGoodsTypeFragment when there is not
     * exactly one.
     */
    private ArrayList<ModuleProfile> profiles;
    /**
     * Address of the device being handled; kept across the Bluetooth enable prompt so
     * onActivityResult can reconnect, and sent again with what 22.
     */
    private String mac;

    /**
     * Used for every time sent to or shown from the server; the pattern carries no zone, so times
     * are shifted by the app offset before formatting.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Single dialog reused for scanning, connecting, uploading and in-transit states; showDialog
     * only configures it, and callers attach it through a fragment transaction.
     */
    private CustomDialog dialog;

    /**
     * Read once from the launching intent; selects between reopening a stored order and the full
     * scan, connect and register flow.
     */
    private boolean resetMode;
    /**
     * True once a device has been chosen or an overlay has returned data; back on the form then
     * clears the order instead of leaving the activity.
     */
    private boolean awaitingResult;
    /**
     * True after onSaveInstanceState or onStop. Fragment transactions committed after state is
     * saved throw IllegalStateException, so each show method skips its transaction while this is
     * set.
     */
    private boolean paused;

    /**
     * The most recently posted timeout; replaced on each scan or connect, so cancelTimeout only
     * removes the latest one.
     */
    private TimeoutTask timeoutTask;
    /**
     * Delay in milliseconds before a scan or connect attempt is treated as timed out.
     */
    private long timeoutMillis = 30 * 1000;


    /**
     * The handler and fragment manager are set before either branch because both branches use
     * them. In reset mode the service is never bound, so serviceMessenger stays null and no BLE
     * message is sent; otherwise the service is bound and showFragment(null) adds a new form,
     * since the container is still empty.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_activity_fragment_container);

        handler = new ActivityHandler(this);
        fragmentManager = getSupportFragmentManager();
        user = IoTApplication.getUser(this);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        resetMode = getIntent().getBooleanExtra("resetMode",false);

        orderStore = DatabaseManager.getInstance(getApplicationContext());


        if(resetMode){
            handleResetIntent();
        }else {
            replyMessenger = new Messenger(handler);
            bindService(new Intent(this, BleService.class), serviceConnection,BIND_AUTO_CREATE);
            showFragment(null);
        }

        paused = false;
    }

    /**
     * Shows the user's logo in the form's title. A copy cached on external storage is decoded
     * directly; otherwise it is fetched with the user's cookie, shown, and written to the cache so
     * later calls skip the network. Nothing happens when the user has no logo url.
     */
    private void loadLogo() {
        final String url = user.getUrl();
        if(TextUtils.isEmpty(url))
            return;

        // For ".../img/logo.png", fileName is "logo.png" and fileExt is ".png"; a name without a dot
        // has no extension.
        final String fileName = url.substring(url.lastIndexOf("/") + 1,url.length());
        final String fileExt = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
        // Created on first use. The cached file name is only the last path segment of the url, so
        // two urls ending in the same name share one file.
        File logoDir = new File(Environment.getExternalStorageDirectory().getPath() + "/mmc_iot_lilly/.logo/.nomedia");
        if(!logoDir.exists()){
            logoDir.mkdirs();
        }

        final File logoFile = new File(logoDir,fileName);
        if(logoFile.exists()){
            try {
                if(senderFragment != null && senderFragment.isAdded())
                    senderFragment.setTitleStartIcon(BitmapFactory.decodeStream(new FileInputStream(logoFile)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // The reply may arrive after the form is gone, hence the isAdded check before setting
            // the icon; the file is written either way.
            IoTApplication.getDataCenter().loadLogo(user.getUrl(), user.getUser_cookie(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap logoBitmap) {
                    try {
                        if(senderFragment != null && senderFragment.isAdded())
                            senderFragment.setTitleStartIcon(logoBitmap);

                        // A .png extension in any letter case is saved as PNG, every other
                        // extension as JPEG at quality 100.
                        FileOutputStream outputStream = new FileOutputStream(logoFile);
                        Bitmap.CompressFormat format;
                        if(".png".equalsIgnoreCase(fileExt))
                            format = Bitmap.CompressFormat.PNG;
                        else
                            format = Bitmap.CompressFormat.JPEG;

                        logoBitmap.compress(format,100,outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Reopens a stored order for editing: the mac and courier_id extras select it from the local
     * store, and the form is created in reset mode with that order. With either extra empty it
     * returns before adding any fragment, leaving the container empty and senderFragment null.
     */
    private void handleResetIntent(){
        String advMac = getIntent().getStringExtra("mac");
        String courierId = getIntent().getStringExtra("courier_id");

        if(TextUtils.isEmpty(advMac) || TextUtils.isEmpty(courierId))
            return;

        order = orderStore.findOrder(1, advMac, courierId);

        // While paused no form is added, but order is still loaded so later calls can use it.
        if(!paused) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            senderFragment = new SenderFragment();
            Bundle args = new Bundle();
            args.putBoolean("resetMode",true);
            args.putParcelable("order",order);
            senderFragment.setArguments(args);

            transaction.add(R.id.fragment_container,senderFragment);
            transaction.commit();

        }
    }

    /**
     * Posts the order after it was written locally; orderId is the local row id, and zero or below
     * only shows a save-failed toast. In reset mode the order with shifted start and end times is
     * sent as an update with tag 34; otherwise the pending timeout is removed, the dialog switches
     * to the uploading text and a register request goes out with tag 31. Both replies arrive in
     * onResponse.
     */
    private void submitOrder(long orderId){
        if(orderId > 0 ){
            try {
                JSONObject json;

                if(resetMode) {
                    json = new JSONObject(JSON.toJSONString(order));

                    long startTime = order.getStart_time().getTime();
                    long endTime = order.getEnd_time().getTime();
                    long offset = IoTApplication.getTimezoneOffset();

                    // Times are shifted by the app time offset before formatting. With an offset
                    // of 3 600 000 ms, a start of 10:00:00 is sent as 09:00:00. The in-transit
                    // display in onResponse() adds the offset back.
                    startTime -= offset;
                    endTime -= offset;
                    json.put("start_time",dateFormat.format(startTime));
                    json.put("end_time",dateFormat.format(endTime));


                    IoTApplication.getDataCenter().sendPost(this,"iot/order/update/", "34", user.getUser_cookie(),json, this,this);
                } else {

                    // dialog must already exist here; on the BLE path it was created by the
                    // connect step in onDataUpdated(22).
                    handler.removeCallbacks(timeoutTask);
                    dialog.setContent(getResources().getString(R.string.uploading));

                    json = new JSONObject(JSON.toJSONString(order));
                    json.put("goodType", order.getGood_type());
                    json.put("record_interval",  order.getRecord_interval());
                    // Only the start time is sent here, shifted by the offset as in the reset
                    // branch; the extra keys are added on top of the serialized order.
                    json.put("start_time",dateFormat.format(order.getStart_time().getTime() -  IoTApplication.getTimezoneOffset() ));
                    json.put("OS", 2);
                    json.put("first_point",order.getConn_temp());



                    IoTApplication.getDataCenter().sendPost(this,"iot/order/register/", "31", user.getUser_cookie(),json, this,this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getApplicationContext(),R.string.data_save_failed,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the flow to an empty form: the form is cleared, the device and order are dropped,
     * awaitingResult is cleared so the next back leaves the activity, and what -22 goes to the
     * service. senderFragment must exist.
     */
    private void resetOrder(){
        senderFragment.resetForm();
        order = null;
        mac = null;
        device = null;
        awaitingResult = false;

        Message recycleMsg = new Message();
        recycleMsg.what = -22;

        sendToService(recycleMsg);
    }

    /**
     * Each message sent through here gets replyTo so the service answers to ActivityHandler. A
     * RemoteException is only logged, and the message is lost.
     */
    private void sendToService(Message msg){
        try {
            if(serviceMessenger != null) {
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the confirm overlay for the chosen device and hides the form, then puts the loading
     * dialog into the same transaction; DialogFragment.show(transaction, tag) commits that
     * transaction, so there is no separate commit. A scan timeout of type 1 is posted with the
     * dialog.
     */
    private void showConfirmFragment(String mac) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Reread so the unit type passed to the overlay is current.
        user = IoTApplication.getUser(this);

        if(!paused) {

            mmcConfirmFragment = new MmcConfirmFragment();
            Bundle args = new Bundle();
            args.putString("mmc_id",mac);
            args.putInt("unit_type",user.getTemperature_unit());
            mmcConfirmFragment.setArguments(args);

            transaction.add(R.id.fragment_container,mmcConfirmFragment);
            transaction.hide(senderFragment);
            transaction.show(mmcConfirmFragment);

            timeoutTask = new TimeoutTask(1,getResources().getString(R.string.bt_scan_time_out));
            showDialog(true,false,null,
                    getResources().getString(R.string.bt_scanning),timeoutTask,timeoutMillis);

            dialog.setDialogTag("confirm");

            // Removing a still-added dialog in the same transaction lets the single instance be
            // added again without an already-added error.
            if(dialog.isAdded())
                transaction.remove(dialog);
            dialog.show(transaction,"");

        }

        // Set even while paused, so back on the form later clears the order.
        awaitingResult = true;
    }

    /**
     * Configures the shared dialog without showing it. A title is set for single-button dialogs
     * and for non-loading ones, so a loading dialog keeps any earlier title. A non-null task is
     * posted on the handler after delay milliseconds, which is how scan and connect timeouts
     * start; with a null task the delay is unused.
     */
    private void showDialog(boolean isLoading,boolean isSingleButton,String title,String content,Runnable task,long delay){
        if(dialog == null)
            dialog = new CustomDialog();

        dialog.setSingleButton(isSingleButton);
        dialog.setLoading(isLoading);
        if(isSingleButton)
            dialog.setTitle(title);
        else if(!isLoading)
            dialog.setTitle(title);

        dialog.setContent(content);

        if(task != null)
            handler.postDelayed(task,delay);
    }
    /**
     * Removes the pending timeout before it can fire and dismisses the dialog if there is one;
     * called once a service or server reply arrives.
     */
    private void cancelTimeout(){
        handler.removeCallbacks(timeoutTask);
        if(dialog != null)
            dialog.dismiss();
    }
    /**
     * Opens the profile list over the form; its choice comes back through onDataLoaded, and
     * showFragment applies it to the form.
     */
    private void showProfileSelect(){
        user = IoTApplication.getUser(this);
        if(!paused) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            Fragment fragment = new SelectGoodsTypeFragment();
            Bundle args = new Bundle();
            args.putInt("unit_type",user.getTemperature_unit());
            args.putParcelableArrayList("profiles", profiles);
            fragment.setArguments(args);

            transaction.add(R.id.fragment_container,fragment);
            transaction.hide(senderFragment);
            transaction.show(fragment);

            transaction.commit();
        }
    }

    /**
     * Adds the result overlay with the success flag, unit type, mode and current order; outside
     * reset mode, leaving it by back also resets the order.
     */
    private void showResult(boolean isSucceed){
        user = IoTApplication.getUser(this);
        if(!paused) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            Fragment fragment = new SenderResultFragment();
            Bundle args = new Bundle();
            args.putBoolean("isSucceed",isSucceed);
            args.putInt("unit_type",user.getTemperature_unit());
            args.putBoolean("resetMode",resetMode);
            args.putParcelable("order",order);
            fragment.setArguments(args);

            transaction.add(R.id.fragment_container,fragment);
            transaction.hide(senderFragment);
            transaction.show(fragment);

            transaction.commit();

        }
    }

    /**
     * With an empty container it creates the form. Otherwise the overlay on top is removed and its
     * data handed to the form: confirm data goes to restoreState and a chosen profile to
     * applyProfile, while other overlays just close. args is null on the first call.
     */
    private void showFragment(Bundle args){

        if(!paused) {


            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Returns the most recently added fragment in the container, which is the visible
            // overlay while one is open.
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

            if (fragment != null) {
                if(fragment instanceof MmcConfirmFragment)
                    senderFragment.restoreState(args);
                else if(fragment instanceof SelectGoodsTypeFragment)
                    senderFragment.applyProfile(args);

                transaction.remove(fragment);
                transaction.show(senderFragment);

                // Any return from an overlay marks the flow as in progress, so back on the form
                // will reset rather than finish.
                awaitingResult = true;

            } else {
                senderFragment = new SenderFragment();
                transaction.add(R.id.fragment_container, senderFragment);
            }


            transaction.commit();

        }
    }

    /**
     * False when the device has no Bluetooth adapter as well as when it is switched off.
     */
    private boolean isBluetoothEnabled(){
        BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        return (adapter != null && adapter.isEnabled());
    }
    /**
     * Starts work on a chosen device: what 21 with the address goes to the service, the confirm
     * overlay and scan dialog open, and device details come from the local store or, if missing,
     * from the server with tag 313, whose reply stores them for next time.
     */
    private void connectDevice(String mac){
        this.mac = mac;

        Message connMsg = new Message();
        connMsg.what = 21;
        connMsg.obj = mac;

        sendToService(connMsg);

        showConfirmFragment(mac);

        // If the tag 313 reply comes later, ActivityHandler passes whatever device value is set
        // when the service answers.
        device = orderStore.findDevice(mac);
        if(device == null) { // 本地没有时网络请求设备信息
            try {
                JSONObject json = new JSONObject();
                json.put("mac",mac);
                IoTApplication.getDataCenter().sendPost(this,"iot/order/check/device/","313", user.getUser_cookie(), json,
                        SenderActivity.this,SenderActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Responses are dispatched on "tag", which matches the request codes passed to sendPost and
     * sendGet in this class.
     */
    @Override
    public void onResponse(JSONObject result) {
        if(result == null)
            return;

        try {
            // Both tag and result arrive as strings; a missing key or non-numeric value throws, is
            // caught at the end, and the reply is dropped.
            int tag = Integer.parseInt(result.getString("tag"));
            int stat = Integer.parseInt(result.getString("result"));

            switch ( tag ){
                case 31: {
                    // The timeout and upload dialog are closed before any branch so the result or
                    // repeat prompt is not covered.
                    cancelTimeout();
                    if(stat == 0 ){
                        String orderId = result.getString("order_id");

                        // The server order id is set on the object before the local row is
                        // updated.
                        order.setCommit_state(1);
                        order.setOrder_id(orderId);
                        orderStore.updateCommitState(order);
                        showResult(true);

                    } else if( stat == 1 ){
                        // stat 1 shows a separate one-button dialog; confirming it calls
                        // onDataUpdated(11), which runs onBackPressed and so closes the current
                        // overlay or resets the order.
                        final CustomDialog repeatDialog = new CustomDialog();
                        repeatDialog.setSingleButton(true);
                        repeatDialog.setTitle(getResources().getString(R.string.title_repeat_order));
                        repeatDialog.setContent(getResources().getString(R.string.msg_repeat_order));
                        repeatDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                repeatDialog.dismiss();
                                onDataUpdated(11,null);
                            }
                        });
                        repeatDialog.show(fragmentManager,"repeat_order");

                    } else {
                        showResult(false);
                    }
                    break;
                }
                case 312: {
                    if(stat == 200 ){
                        String profilesJson = result.getJSONArray("data").toString();
                        profiles = (ArrayList<ModuleProfile>) JSON.parseArray(profilesJson, ModuleProfile.class);
                        // Exactly one profile is applied straight to the form; any other count,
                        // including zero, opens the selection list instead.
                        if(profiles.size()==1){

                            Bundle bundle = new Bundle();
                            ModuleProfile profile = profiles.get(0);

                            // For version 1 profiles the low and high limits come from the parsed
                            // triggers; each trigger of type 0 overwrites them, so the last one
                            // wins.
                            if(profile.getVersion()==1){
                                List<ModuleProfileTrigger> triggers = AppUtils.parseTriggers(profile.getContent());
                                for(ModuleProfileTrigger trigger : triggers){
                                    if(trigger.getType()==0){
                                        profile.setLow_temperature(trigger.getTemp());
                                        profile.setHigh_temperature(trigger.getTemp_second());
                                    }
                                }
                            }


                            bundle.putParcelable("currProfile",profile);
                            senderFragment.onDataLoaded(tag,bundle);
                        } else {
                            showProfileSelect();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),R.string.toast_null_profile,Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 33: {
                    // Reply to the in-transit query sent by onDataUpdated(33). stat 0 with at
                    // least one order shows a one-button warning with that order's start time, and
                    // confirming it resets the flow; stat 4 goes on to connect through
                    // onDataFailed(21) with the stored mac. Other results do nothing.
                    if(stat == 0 ){

                        JSONArray orderArr = result.getJSONArray("orders");
                        if(orderArr != null && orderArr.length() > 0){
                            // Only the first returned order is used for the warning; this local
                            // shadows the order field.
                            ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(orderArr.getJSONObject(0).toString()),ModuleOrder.class);
                            showDialog(false,true,getResources().getString(R.string.device_in_transit_title),
                                    getResources().getString(R.string.device_in_transit,dateFormat.format(order.getStart_time().getTime() + IoTApplication.getTimezoneOffset())) ,null,-1);

                            if(!paused) {
                                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                                dialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                        transaction.remove(dialog);
                                        dialog = null;

                                        resetOrder();
                                    }
                                });

                                // As in showConfirmFragment, a still-added dialog is removed first
                                // so the same instance can be added again.
                                dialog.setDialogTag("in_transit");

                                if(dialog.isAdded())
                                    transaction.remove(dialog);
                                transaction.add(dialog,"");
                                transaction.commit();
                            }

                        }

                    } else if(stat == 4 ){

                        Bundle args =new Bundle();
                        args.putString("mmc_id",this.mac);

                        onDataFailed(21,args);
                    }
                    break;
                }
                case 34: {
                    // Update reply in reset mode; only stat 0 is handled, marking the row as sent
                    // and showing the result, and any other stat leaves the screen as it is.
                    if(stat == 0){
                        order.setCommit_state(1);
                        orderStore.updateCommitState(order);
                        showResult(true);
                    }
                    break;
                }
                case 39: {
                    // fillReceiverFromJson gets the data only on stat 200 with a non-null data
                    // object; any other stat passes null together with the stat.
                    if(stat == 200){
                        JSONObject data = result.getJSONObject("data");
                        if (data != null) {
                            senderFragment.fillReceiverFromJson(stat,data);
                        }
                    } else {
                        senderFragment.fillReceiverFromJson(stat,null);
                    }
                    break;
                }
                case 313:{
                    // Both stat 200 and 2 carry device data. SN is copied from the raw JSON after
                    // conversion, and the device is saved locally so connectDevice finds it
                    // without a request next time.
                    if(stat == 200 || stat == 2 ){

                        JSONObject data = result.getJSONObject("data");
                        device = JSON.toJavaObject((JSON) JSON.parse(data.toString()), ModuleDevice.class);

                        device.setSN(data.getString("SN"));

                        orderStore.insertDevice(device);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Overlays return their data here; showFragment closes the top overlay and passes the bundle
     * to the form.
     */
    @Override
    public void onDataLoaded(int msgId, Bundle bundle) {
        showFragment(bundle);
    }

    /**
     * Requests from the fragments, keyed by msgId. Each branch either sends a server request whose
     * reply reaches onResponse by tag, forwards a what code to the service, or moves the BLE flow
     * on.
     */
    @Override
    public void onDataUpdated(int msgId, Bundle bundle) {
        super.onDataUpdated(msgId, bundle);
        if(msgId == 315){
            // If requestPermissionIfNeeded returns false, the logo is loaded later from
            // onRequestPermissionsResult with request code 1.
            if(requestPermissionIfNeeded(1,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                loadLogo();
        } else if(msgId == 39 ){
            JSONObject json = new JSONObject();
            try {
                json.put("number", bundle.getString("courier_id"));
                IoTApplication.getDataCenter().sendPost(this,"iot/order/receiveuser/", "39", user.getUser_cookie(),json,this,this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(msgId == 33){
            // Kept in mac because a stat 4 reply connects to this.mac rather than to a value from
            // the reply.
            mac =  bundle.getString("mmc_id");
            JSONObject json = new JSONObject();
            try {
                json.put("mac",mac);
                json.put("status",1);

                IoTApplication.getDataCenter().sendPost(this,"iot/order/get/", "33", user.getUser_cookie(),json,this,this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(msgId == 11){
            // msgId 11 behaves exactly like pressing back.
            onBackPressed();
        } else if(msgId == -20){
            Message msg = new Message();
            msg.what = -20;
            sendToService(msg);
        } else if(msgId == 22){

            // The form's order replaces the field; the connect message reuses mac from the scan
            // step, and a connect timeout of type 2 is posted with the dialog.
            order = bundle.getParcelable("order");

            Message connMsg = new Message();
            connMsg.what = 22;
            connMsg.obj = mac;
            sendToService(connMsg);

            timeoutTask = new TimeoutTask(2,getResources().getString(R.string.bt_connect_time_out));
            showDialog(true,false,null,
                    getResources().getString(R.string.bt_connecting),timeoutTask,timeoutMillis);
            if(!paused) {
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                dialog.setDialogTag("connect");
                if(dialog.isAdded())
                    transaction.remove(dialog);
                transaction.add(dialog,"");
                transaction.commit();
            }
        } else if(msgId == 45){
            // Saves the order's courier details locally and submits with the returned row id; in
            // reset mode this sends the update with tag 34.
            order = bundle.getParcelable("order");

            long orderId = orderStore.updateExpressInfo(order);
            submitOrder(orderId);

        } else if(msgId == -22){
            Message recycleMsg = new Message();
            recycleMsg.what = -22;
            sendToService(recycleMsg);
        }

    }

    @Override
    public void onDataFailed(int msgId, Bundle bundle) {
        super.onDataFailed(msgId, bundle);
        // msgId 21 connects to the given device when Bluetooth is on; otherwise the address is
        // stored and the system enable prompt opens with request code 21, and onActivityResult
        // connects once the user accepts. msgId 312 requests the account's profiles, answered in
        // onResponse with tag 312.
        if(msgId == 21) {

            if(isBluetoothEnabled()) {
                String address = bundle.getString("mmc_id");
                connectDevice(address);
            } else {
                mac = bundle.getString("mmc_id");
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(intent,21);
            }
        } else if(msgId == 312){
            IoTApplication.getDataCenter().sendGet(this,"iot/account/get/device/profiles/", "312",user.getUser_cookie(), this,this);
        }

    }

    /**
     * errorCode must be numeric or parseInt throws. It becomes the message what, so only codes
     * 31, 34, 312, 33 and 21 reach handled cases; others fall to default.
     */
    @Override
    public void reportError(String errorCode, String errorMsg) {

        Message message = new Message();
        message.what = Integer.parseInt(errorCode);
        message.obj = errorMsg;
        handler.sendMessage(message);
    }

    /**
     * Handles BLE service replies on the main thread. It holds the activity weakly so a pending
     * message does not keep a destroyed activity alive, and drops messages once it is collected.
     * The connect chain runs 20 (with arg1 2 and arg2 22), then 25, 24 and optionally 23, each
     * reply sending the next request.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<SenderActivity> activityRef;
        ActivityHandler(SenderActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        // 每个字段一个字节，后跟 0x00
        private byte[] buildCommand(int delay,int interval){
            // Each value becomes two hex digits followed by 00. With getDelayed() 30 and
            // getRecord_interval() 5.0 the call is buildCommand(6, 10), giving "06000a00" and the
            // bytes 06 00 0A 00.
            return AppUtils.hexToBytes(String.format("%02x",delay) + String.format("%02x",0) + String.format("%02x",interval) + String.format("%02x",0) );
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SenderActivity activity = activityRef.get();
            if(activity == null)
                return;

            switch (msg.what){
                case 20:
                    // Only this arg pair starts reading the model; other what 20 replies are
                    // ignored. The dialog text is set back to connecting for the next steps.
                    if(msg.arg1 == 2 && msg.arg2 == 22){
                        Message modelMsg = new Message();
                        modelMsg.what = 25;
                        activity.sendToService(modelMsg);

                        activity.dialog.setContent(activity.getResources().getString(R.string.bt_connecting));
                    }
                    break;
                case 24: {
                    // The version is stored on the order, and its digits decide whether settings
                    // must be written: digits of 201 send the delay and interval as what 23 and
                    // wait for its reply, while 200 or lower insert and submit the order at once
                    // and send what -22.
                    activity.order.setSoftware_ver(msg.obj.toString());

                    Message nextMsg = new Message();
                    if(Integer.parseInt(AppUtils.getVersionDigits(msg.obj.toString())) > 200){

                        // Delay uses integer division by 5 and the interval is doubled and
                        // truncated, so a delay of 7 becomes 1 and an interval of 2.4 becomes 4.
                        byte[] bytes = buildCommand(activity.order.getDelayed() / 5, (int) (activity.order.getRecord_interval() * 2.0F));

                        Bundle configArgs = new Bundle();
                        configArgs.putByteArray("value",bytes);


                        nextMsg.what = 23;
                        nextMsg.setData(configArgs);
                    } else {

                        nextMsg.what = -22;

                        activity.submitOrder(activity.orderStore.insertOrder(activity.order));
                    }

                    activity.sendToService(nextMsg);
                    break;
                }
                case 25: {
                    String modelNum = msg.obj.toString();
                    // Any model string containing DA is recorded as MOT-U201; the model is stored
                    // before the version is requested with what 24.
                    if(modelNum.contains("DA"))
                        modelNum = "MOT-U201";
                    activity.order.setModel_num(modelNum);

                    Message versionMsg = new Message();
                    versionMsg.what = 24;
                    activity.sendToService(versionMsg);
                    break;
                }
                case 23:
                    // arg1 0 means the write succeeded, so the order is inserted, submitted and
                    // what -22 sent. Otherwise only a toast is shown and the dialog stays open.
                    if(msg.arg1 == 0){
                        activity.submitOrder(activity.orderStore.insertOrder(activity.order));

                        Message releaseMsg = new Message();
                        releaseMsg.what = -22;

                        activity.sendToService(releaseMsg);

                    } else {
                        Toast.makeText(activity,R.string.set_value_failed,Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Errors passed to reportError with the register or update code close the dialog,
                // show a failed result and then fall through to the toast of the message text; 312
                // and 33 errors only show the toast.
                case 31:
                case 34:
                    activity.cancelTimeout();
                    activity.showResult(false);
                    // 继续显示错误信息
                case 312:
                case 33:
                    Toast.makeText(activity.getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 21: {
                    // Scan results are delivered only while the confirm overlay is attached, and
                    // only then is the timeout cancelled. A message without data shows a toast
                    // instead.
                    if (activity.mmcConfirmFragment != null && activity.mmcConfirmFragment.isAdded()) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            bundle.putParcelable("device", activity.device);
                            activity.mmcConfirmFragment.onDataLoaded(msg.what, bundle);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.toast_login_null_user, Toast.LENGTH_SHORT).show();
                        }
                        activity.cancelTimeout();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Continues the connect that onDataFailed(21) put off while Bluetooth was off, using the saved
     * mac; a declined prompt does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 21 && resultCode == RESULT_OK){
            connectDevice(mac);
        }
    }

    /**
     * While paused every key is reported as handled, so none reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(paused)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * In reset mode back just leaves, unless paused. Otherwise it acts on the top fragment: on the
     * form it resets an in-progress order or else leaves; on an overlay it removes it and shows
     * the form, also resetting the order when the overlay was the confirm or result screen. A
     * profile list closes without a reset.
     */
    @Override
    public void onBackPressed() {
        if(resetMode){
            if(!paused)
                super.onBackPressed();
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

            if(fragment != null){
                if(fragment instanceof SenderFragment){
                    if(awaitingResult){
                        resetOrder();
                    } else if(!paused) {
                        super.onBackPressed();
                    }
                } else{
                    transaction.remove(fragment);
                    transaction.show(senderFragment);

                    if(fragment instanceof MmcConfirmFragment || fragment instanceof SenderResultFragment)
                        resetOrder();
                }

                transaction.commit();
            }
        }

    }

    /**
     * Request code 1 matches the storage request made for msgId 315; only a granted first result
     * loads the logo.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            loadLogo();
        }
    }

    /**
     * Unbinds only when onCreate bound, that is outside reset mode.
     */
    @Override
    protected void onDestroy() {
        if(!resetMode)
            unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
    }

    /**
     * Marks the activity as paused as soon as state is saved, which may happen before onStop, so
     * the show methods commit nothing after this point.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Posted with the scan or connect dialog and removed by cancelTimeout or submitOrder. When it
     * fires it sends what -22 for type 2 or -21 for type 1 to the service; then, if the dialog is
     * still visible, it becomes a one-button message with text, and pressing it closes the dialog
     * and runs the back handling.
     */
    private class TimeoutTask implements Runnable {
        private int type;
        private String text;
        public TimeoutTask(int type,String text){ this.type = type; this.text = text;}
        @Override
        public void run() {
            Message msg = new Message();
            // 2: 连接超时, 1: 扫描超时
            if(type == 2)
                msg.what = -22;
            else if(type == 1)
                msg.what = -21;

            sendToService(msg);



            if(dialog != null && dialog.isVisible()){
                dialog.showSingleButton(text, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       cancelTimeout();
                       onBackPressed();
                    }
                });
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
