/*
 * Runs the receive flow for one shipment order. It binds to a BLE service and exchanges numbered
 * Messenger messages with it: pair, connect, then read the battery, model, firmware version,
 * logging settings and readings. Readings are collected in a list, stored through the database
 * manager on a background pool, and run through a temperature processor; the order is then saved
 * and the commit service started. The fragment callbacks onDataLoaded, onDataUpdated and
 * onDataFailed switch the visible fragment, forward codes to the service, or fetch profiles from
 * the server. Lifecycle callbacks set the stopped flag, which guards fragment transactions. In
 * reset mode no service is bound and the order is read from the database.
 */
package com.galnenor.iot.lilly.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.DebugLog;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.fragment.BaseFragment;
import com.galnenor.iot.lilly.fragment.ChartFragment;
import com.galnenor.iot.lilly.fragment.ReceiverFragment;
import com.galnenor.iot.lilly.fragment.ReceiverFragmentNotSend;
import com.galnenor.iot.lilly.fragment.ReportFragment;
import com.galnenor.iot.lilly.fragment.SelectGoodsTypeFragment;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Volley listener for the profile request, as the ErrorCallback that turns error codes
 * into handler messages, and as the click listener for the shared dialog's buttons.
 */
public class ReceiverActivity extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback, View.OnClickListener {
    private FragmentManager fragmentManager;
    /**
     * Wraps the handler, so the service's replies arrive in ActivityHandler.handleMessage. It is
     * created only outside reset mode and stays null in reset mode.
     */
    private Messenger replyMessenger;
    /**
     * Set when the binding connects and cleared when it drops. While it is null,
     * sendServiceMessage builds messages but sends none.
     */
    private Messenger serviceMessenger;
    private ReceiverFragment receiverFragment;
    private ChartFragment chartFragment;
    private ReceiverFragmentNotSend notSendFragment;
    /**
     * One dialog instance is shared by the connecting, timeout, disconnect and cancel prompts. Its
     * dialog tag tells onClick which prompt was confirmed.
     */
    private CustomDialog dialog;
    private ModuleUser user;
    private boolean resetMode;
    private DatabaseManager dataManager;
    private ModuleOrder order;
    /**
     * Becomes true once a reading arrives and turns false after a commit or an abort. While it is
     * true, back press asks for confirmation instead of leaving.
     */
    private boolean receiving;
    private ArrayList<ModuleProfile> profiles;
    /**
     * True after onStop or onSaveInstanceState and false after onStart or onResume. Fragment
     * transactions that use commit are skipped while it is true, because the platform rejects
     * commit after state is saved.
     */
    private boolean stopped;
    /**
     * Created lazily when message 27 is sent. The main thread appends readings to it, the executor
     * reads it in saveTemperatures, and processTemperatures replaces it with the sorted rows from
     * the database.
     */
    private ArrayList<ModuleTemperature> temperatures;
    private DelayedThreadPool executor;
    private TemperatureProcessor processor;
    private ActivityHandler handler;
    /**
     * Set by abortReceive and cleared when a new pairing (21) is sent. While it is set, incoming
     * readings are dropped and a "connected" reply is answered with -22.
     */
    private boolean cancelled;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The first message starts pairing (21). It takes the order's MAC as "mmc_id" in the
            // launch bundle, so the order must already be read by showInitialFragment in onCreate,
            // which finishes before this main-thread callback runs.
            serviceMessenger = new Messenger(service);
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra("data");
            bundle.putString("mmc_id", order.getMac());
            sendServiceMessage(21, bundle);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 30 seconds after the connecting spinner appears. It turns the shared dialog
            // into a single-button timeout message. A dialog that is already showing is updated in
            // place; otherwise it is configured and added.
            if (dialog == null) {
                dialog = new CustomDialog();
            }
            if (dialog.isAdded()) {
                dialog.setDialogTag("connect_timeout");
                dialog.showSingleButton(getResources().getString(R.string.bt_connect_time_out), ReceiverActivity.this);
            } else {
                dialog.setLoading(false);
                dialog.setSingleButton(true);
                dialog.setContent(getResources().getString(R.string.bt_connect_time_out));
                dialog.setDialogTag("connect_timeout");
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (dialog.isAdded()) {
                    ft.remove(dialog);
                }
                ft.add(dialog, "");
                // May run while the screen is stopped; the dialog then shows on return.
                ft.commitAllowingStateLoss();
            }
        }
    };

    // delay to show dialog
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog == null) {
                dialog = new CustomDialog();
            }
            dialog.setLoading(true);
            dialog.setSingleButton(false);
            dialog.setContent(getResources().getString(R.string.bt_connecting));
            dialog.setDialogTag("start_connect");
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (dialog.isAdded()) {
                ft.remove(dialog);
            }
            ft.add(dialog, "");
            ft.commitAllowingStateLoss();
            // The timeout clock starts only once the spinner is shown. The spinner itself appears
            // 500 ms after the connect request, so the timeout fires about 30.5 s after message 22
            // is sent unless dismissDialogs runs first.
            handler.postDelayed(timeoutRunnable, 30000);
        }
    };

    private void dismissDialogs() {
        // Removing both runnables keeps a late spinner or timeout from reopening the dialog after
        // the connection has already succeeded.
        handler.removeCallbacks(connectRunnable);
        handler.removeCallbacks(timeoutRunnable);
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the upload result broadcast. resultCode 1 shows a repeat-order dialog
            // whatever the MAC. The order id and upload result are applied only when the MAC
            // matches the current order. uploadResult, -1 when the extra is missing, is passed to
            // the fragment as the type code.
            if ("mmc.iot.lilly.action.upload_result".equals(intent.getAction())) {
                int uploadResult = intent.getIntExtra("upload_result", -1);
                String mac = intent.getStringExtra("mac");
                int resultCode = intent.getIntExtra("resultCode", 0);
                if (resultCode == 1) {
                    final CustomDialog repeatDialog = new CustomDialog();
                    repeatDialog.setSingleButton(true);
                    repeatDialog.setTitle(getResources().getString(R.string.title_repeat_order));
                    repeatDialog.setContent(getResources().getString(R.string.msg_repeat_order));
                    repeatDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            repeatDialog.dismiss();
                        }
                    });
                    repeatDialog.show(fragmentManager, "repeat_order");
                }
                if (order != null && order.getMac().equals(mac)) {
                    String order_id = intent.getStringExtra("order_id");
                    order.setOrder_id(order_id);
                    if (receiverFragment != null && receiverFragment.isAdded()) {
                        receiverFragment.onDataLoaded(uploadResult, null);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_fragment_container);
        handler = new ActivityHandler(this);
        fragmentManager = getSupportFragmentManager();
        user = IoTApplication.getUser(this);
        resetMode = getIntent().getBooleanExtra("resetMode", false);
        dataManager = DatabaseManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter("mmc.iot.lilly.action.upload_result");
        // Not exported (where the platform has the flag), so only broadcasts sent from inside this
        // app reach it. It is unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(uploadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uploadReceiver, intentFilter);
        }
        // Reset mode only shows a stored order. Normal mode binds to BleService, and the pairing
        // chain starts in onServiceConnected.
        if (resetMode) {
            showResetFragment();
        } else {
            // Created before binding, so the first message sent on connect already carries a reply
            // target.
            replyMessenger = new Messenger(handler);
            Intent service = new Intent(this, BleService.class);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            showInitialFragment();
        }
        stopped = false;
    }

    private void showInitialFragment() {
        // Reads the order from the "data" bundle extra. If not_send is true, a
        // ReceiverFragmentNotSend is shown with the user's temperature unit added; otherwise a
        // ReceiverFragment gets the same bundle. The order is assigned only when not stopped, and
        // serviceConnection later reads its MAC.
        if (!stopped) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra("data");
            order = bundle.getParcelable("order");
            boolean not_send = bundle.getBoolean("not_send", false);
            if (not_send) {
                bundle.putInt("unit_type", user.getTemperature_unit());
                notSendFragment = new ReceiverFragmentNotSend();
                notSendFragment.setArguments(bundle);
                ft.add(R.id.fragment_container, notSendFragment);
            } else {
                receiverFragment = new ReceiverFragment();
                receiverFragment.setArguments(bundle);
                ft.add(R.id.fragment_container, receiverFragment);
            }
            ft.commit();
        }
    }

    private void showResetFragment() {
        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        String courierId = intent.getStringExtra("courier_id");
        // With no MAC or courier id the method returns early: the container stays empty and order
        // stays unset.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(courierId)) {
            return;
        }
        // The order is looked up by MAC and courier id and passed to the fragment together with
        // resetMode=true, so no BLE exchange is needed.
        order = dataManager.findOrder(2, mac, courierId);
        if (!stopped) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            receiverFragment = new ReceiverFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("resetMode", true);
            bundle.putParcelable("order", order);
            receiverFragment.setArguments(bundle);
            ft.add(R.id.fragment_container, receiverFragment);
            ft.commit();
        }
    }

    /**
     * Holds only a weak reference, so queued service replies do not keep a finished activity
     * alive; messages that arrive after it is collected are ignored. It is built in onCreate, so
     * it runs on the main thread, where fields and fragments are touched without locks.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<ReceiverActivity> activityRef;

        public ActivityHandler(ReceiverActivity activity) {
            this.activityRef = new WeakReference<ReceiverActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReceiverActivity act = activityRef.get();
            if (act != null) {
                switch (msg.what) {
                    case 20:
                        // For connection replies, arg1 is the state. State 2 after a cancel is
                        // answered with a disconnect (-22) and goes no further.
                        if (msg.arg1 == 2 && act.cancelled) {
                            act.sendServiceMessage(-22, null);
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("connection_state", msg.arg1);
                        // State 2 with arg2 22 ends the connect step: the dialogs are cleared, the
                        // model is requested (25) and the fragment is told. State -27 with arg2 0
                        // shows the disconnect dialog. Other combinations do nothing.
                        if (msg.arg1 == 2 && msg.arg2 == 22) {
                            act.dismissDialogs();
                            act.sendServiceMessage(25, null);
                            if (act.receiverFragment != null) {
                                act.receiverFragment.onDataLoaded(msg.what, bundle);
                            }
                        } else if (msg.arg1 == -27 && msg.arg2 == 0) {
                            act.showDisconnectDialog();
                        }
                        break;
                    case 21:
                        // Battery reply: the level is stored on the order and forwarded to
                        // whichever receiver fragment exists, then -20 is sent to the service.
                        if (act.order != null) {
                            act.order.setBattery_level(msg.getData().getInt("battery_level"));
                        }
                        if (act.notSendFragment != null) {
                            act.notSendFragment.onDataLoaded(21, msg.getData());
                        }
                        if (act.receiverFragment != null) {
                            act.receiverFragment.onDataLoaded(21, msg.getData());
                        }
                        act.sendServiceMessage(-20, null);
                        break;
                    case 25:
                        // The model reply starts the chain 25 → 24 → (-23) → 27. Any model string
                        // containing "DA" is recorded as "MOT-U201"; other models are stored as
                        // given. The firmware version is requested next.
                        String model = msg.obj.toString();
                        if (model.contains("DA")) {
                            act.order.setModel_num("MOT-U201");
                        } else {
                            act.order.setModel_num(model);
                        }
                        act.receiverFragment.onDataLoaded(msg.what, null);
                        act.sendServiceMessage(24, null);
                        break;
                    case 24:
                        String version = msg.obj.toString();
                        act.order.setSoftware_ver(version);
                        // The version's digits are compared as a number. For example, digits "201"
                        // give 201, which is above 200, so the device is asked for its logging
                        // settings (-23). Digits "200" or lower use a record interval of 5.0 and
                        // no delay, and go straight to reading (27).
                        int versionNumber = Integer.parseInt(AppUtils.getVersionDigits(version));
                        if (versionNumber > 200) {
                            act.sendServiceMessage(-23, null);
                        } else {
                            act.order.setRecord_interval(5.0f);
                            act.order.setDelayed(0);
                            Bundle data = new Bundle();
                            // index_time holds the start and end in epoch milliseconds. The end
                            // stays 0 when the order has no end time yet.
                            long[] indicatorTime = new long[]{0, 0};
                            indicatorTime[0] = act.order.getStart_time().getTime();
                            if (act.order.getEnd_time() != null) {
                                indicatorTime[1] = act.order.getEnd_time().getTime();
                            }
                            data.putLongArray("index_time", indicatorTime);
                            act.sendServiceMessage(27, data);
                        }
                        break;
                    case -23:
                        // The device reports the interval in halves: arg1 10 gives 5.0. arg2 is
                        // the delay. The read request then follows as in the branch above.
                        act.order.setRecord_interval(msg.arg1 / 2f);
                        act.order.setDelayed(msg.arg2);
                        Bundle data = new Bundle();
                        long[] indicatorTime = new long[]{0, 0};
                        indicatorTime[0] = act.order.getStart_time().getTime();
                        if (act.order.getEnd_time() != null) {
                            indicatorTime[1] = act.order.getEnd_time().getTime();
                        }
                        data.putLongArray("index_time", indicatorTime);
                        act.sendServiceMessage(27, data);
                        break;
                    case 27:
                        // Reply to 27: the end time is applied only if the order has none, as
                        // setEndTime enforces.
                        act.setEndTime(msg.getData().getLong("end_time"));
                        break;
                    case -27:
                        // -27 is an intermediate reading and 28 the final one. Both are dropped
                        // once the receive is cancelled.
                        if (act.cancelled) {
                            return;
                        }
                        act.handleTemperatureMessage(msg);
                        break;
                    case 41:
                        // 41 moves on to saving: updateOrderAndCommit reads the processor's
                        // abnormal flag and content.
                        act.updateOrderAndCommit(msg.what);
                        break;
                    case 28:
                        if (act.cancelled) {
                            return;
                        }
                        act.handleTemperatureMessage(msg);
                        // After the final reading is queued for saving, the device is
                        // disconnected.
                        act.sendServiceMessage(-22, null);
                        break;
                    case 26:
                        act.sendServiceMessage(-22, null);
                        break;
                    // 42: the collected temperatures could not be stored.
                    case 42:
                    case 410:
                        act.abortReceive();
                        Toast.makeText(act.getApplicationContext(), act.getResources().getString(R.string.error_other), Toast.LENGTH_SHORT).show();
                        break;
                    case 312:
                        // 312 arrives through reportError, which puts the server's message in obj.
                        Toast.makeText(act.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    private void handleTemperatureMessage(Message msg) {
        boolean endFlag = false;
        // arg1 is the progress percent and arg2 -1 marks the end. An end marker with no readings
        // collected sets the end time to now, shows "no data" and still saves, so processing and
        // commit happen for an empty order.
        if (msg.arg2 == -1) {
            endFlag = true;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("percent", msg.arg1);
        // The list was created when 27 was sent, and readings only arrive after that exchange.
        if (endFlag && temperatures.size() == 0) {
            bundle.putBoolean("endFlag", endFlag);
            setEndTime(System.currentTimeMillis());
            Toast.makeText(getApplicationContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
            saveTemperatures();
        } else {
            receiving = true;
            ModuleTemperature reading = msg.getData().getParcelable("temp");
            if (reading != null) {
                // Each reading is tagged with the order's MAC and number, which are the keys used
                // later to store and reload it.
                reading.setMac(order.getMac());
                reading.setCourier_id(order.getNumber());
                temperatures.add(reading);
            }
            // -27 only accumulates readings; only the final reading (28) triggers the save. Either
            // way the fragment gets the message code and percent.
            if (msg.what == 28) {
                saveTemperatures();
            }
        }
        receiverFragment.onDataLoaded(msg.what, bundle);
    }

    private void saveTemperatures() {
        // Runs on the background pool. A failed insert (result ≤ 0) with readings present posts
        // 42, which aborts on the main thread. Otherwise, including the empty case, the order is
        // updated and processing continues on this same worker thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DebugLog.debug("temperatures size : --- " + temperatures.size());
                long result = dataManager.insertTemperatures(temperatures, order.getMac(), order.getNumber());
                DebugLog.debug("result : --- " + result);
                if (result <= 0 && temperatures.size() != 0) {
                    handler.sendEmptyMessage(42);
                } else {
                    order.setDataSize(temperatures.size());
                    order.setOperate(2);
                    processTemperatures();
                }
            }
        });
    }

    private void abortReceive() {
        // The order matters: receiving is cleared before onBackPressed, so back press leaves the
        // screen instead of showing the cancel prompt again. cancelled keeps readings still in
        // flight from being added.
        sendServiceMessage(-22, null);
        cancelled = true;
        receiving = false;
        // dispose and back
        onBackPressed();
    }

    private void sendServiceMessage(int what, Bundle data) {
        try {
            Message msg = null;
            // Only codes listed here build a Message; any other code sends nothing. Every message
            // gets its what code and this activity's replyTo below.
            switch (what) {
                case -23:
                case -22:
                case -20:
                    msg = new Message();
                    break;
                case 21:
                    // a new pairing resets the cancelled flag
                    cancelled = false;
                    msg = new Message();
                    msg.obj = data.getString("mmc_id");
                    break;
                case 22:
                    // The spinner is delayed 500 ms, so a fast connect, which calls
                    // dismissDialogs, removes it before it ever shows.
                    handler.postDelayed(connectRunnable, 500);
                    msg = new Message();
                    break;
                case 24:
                case 25:
                    msg = new Message();
                    break;
                case 26:
                    msg = new Message();
                    // The caller must supply a non-null bundle; a fixed four-byte value is added
                    // to it under "value".
                    data.putByteArray("value", new byte[]{0, 2, 0, 0});
                    msg.setData(data);
                    break;
                case 27:
                    // Lazily creates the reading list and the worker pool before any reading can
                    // arrive. The software version added here comes from the 24 reply, so 27 must
                    // follow it.
                    if (temperatures == null) {
                        temperatures = new ArrayList<>();
                    }
                    if (executor == null) {
                        executor = new DelayedThreadPool();
                    }
                    msg = new Message();
                    data.putString("software_version", order.getSoftware_ver());
                    msg.setData(data);
                    break;
            }
            if (msg != null) {
                msg.replyTo = replyMessenger;
                msg.what = what;
                if (serviceMessenger != null) {
                    serviceMessenger.send(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setEndTime(long endTimeMillis) {
        // The first end time wins, so a device-reported end is not overwritten by a later one.
        if (order.getEnd_time() == null) {
            order.setEnd_time(new Date(endTimeMillis));
        }
    }

    private void showProfileSelect() {
        // The user is reloaded for the current temperature unit. The selector is added over the
        // receiver screen and hides the not-send fragment if there is one, otherwise the receiver
        // fragment. Back press and onDataLoaded(14) undo this.
        user = IoTApplication.getUser(this);
        if (!stopped) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment goods_type = new SelectGoodsTypeFragment();
            Bundle extra = new Bundle();
            extra.putParcelableArrayList("profiles", profiles);
            extra.putInt("unit_type", user.getTemperature_unit());
            goods_type.setArguments(extra);
            ft.add(R.id.fragment_container, goods_type);
            BaseFragment fragment = this.notSendFragment;
            if (fragment == null) {
                fragment = this.receiverFragment;
            }
            ft.hide(fragment);
            ft.show(goods_type);
            ft.commit();
        }
    }

    private void processTemperatures() {
        // Runs on the worker thread. The readings are reloaded from the database for this MAC and
        // order number between start and end, so the order's end time must be set before this
        // point. They are then sorted by ModuleTemperature's natural order.
        this.temperatures = dataManager.getTemperatures(order.getMac(), order.getNumber(), order.getStart_time().getTime(), order.getEnd_time().getTime());
        DebugLog.debug("temperatures : sort before --- " + temperatures.size());
        Collections.sort(temperatures);
        DebugLog.debug("temperatures : sort after  --- " + temperatures.size());
        order.setDataSize(temperatures.size());
        order.setOperate(2);
        // A single processor is reused across runs. It is created with the activity's handler,
        // reconfigured each time, and run on the same pool.
        if (processor == null) {
            processor = new TemperatureProcessor(user.getTemperature_unit(), handler);
        }
        processor.setTemperatures(temperatures);
        processor.setSafe_temp_low(order.getLow_temp());
        processor.setSafe_temp_high(order.getHigh_temp());
        processor.setUpdateContent(true);
        processor.setProfile_content(order.getContent());
        processor.setLog_interval(order.getRecord_interval());
        executor.execute(processor);
    }

    private void updateOrderAndCommit(int taskCode) {
        // Outside reset mode the order is marked with commit state 0, upserted by MAC and number,
        // the commit service is started and receiving is cleared. In every mode the fragment
        // receives the processor.
        order.setIs_abnormal(processor.isAbnormal());
        if (!resetMode) {
            order.setCommit_state(0);
            order.setContent(processor.getProfile_content());
            String[] order_ids = order.getOrderIDs();
            String[] order_numbers = order.getOrderNumbers();
            if (order_ids == null || order_ids.length == 0) {
                if (dataManager.existsRecord(1, order.getMac(), order.getNumber())) {
                    long rowId = dataManager.updateFinishedOrder(order);
                    Log.i("ReceiverActivity", "updateOrderAndCommit: rowId= " + rowId);
                } else {
                    dataManager.insertOrder(order);
                }
            } else {
                // An order with several IDs is written once per number, and the shared order
                // object is reassigned each time. For example, with two IDs it is saved under the
                // first number, then the second, and keeps the second afterwards. order_numbers
                // needs at least as many entries as order_ids.
                for (int i = 0; i < order_ids.length; i++) {
                    order.setNumber(order_numbers[i]);
                    if (dataManager.existsRecord(1, order.getMac(), order.getNumber())) {
                        long rowId = dataManager.updateFinishedOrder(order);
                        Log.i("ReceiverActivity", "updateOrderAndCommit: rowId= " + rowId);
                    } else {
                        dataManager.insertOrder(order);
                    }
                }
            }
            Intent i = new Intent(this, CommitService.class);
            startService(i);
            this.receiving = false;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("processor", processor);
        receiverFragment.onDataLoaded(taskCode, bundle);
    }

    private void showDisconnectDialog() {
        if (!stopped) {
            if (dialog == null) {
                dialog = new CustomDialog();
            }
            dialog.setLoading(false);
            dialog.setSingleButton(true);
            dialog.setDialogTag("disconnect");
            dialog.setTitle(getResources().getString(R.string.bt_connect_failed_title));
            dialog.setContent(getResources().getString(R.string.bt_connect_time_out));
            // The confirm button is routed to onClick, where the "disconnect" tag aborts the
            // receive.
            dialog.setConfirmListener(this);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (dialog.isAdded()) {
                ft.remove(dialog);
            }
            ft.add(dialog, "");
            ft.commit();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                // The tag echoes the one passed to sendGet. An empty tag returns; a missing key
                // throws JSONException, which is printed below.
                String tag = response.getString("tag");
                if (TextUtils.isEmpty(tag)) {
                    return;
                }
                int type = Integer.parseInt(tag);
                int result = Integer.parseInt(response.getString("result"));
                String message = response.getString("message");
                switch (type) {
                    case 312:
                        if (result == 200) {
                            JSONArray array = response.getJSONArray("data");
                            profiles = (ArrayList<ModuleProfile>) JSON.parseArray(array.toString(), ModuleProfile.class);
                            // Exactly one profile is applied at once. For a version 1 profile, the
                            // type 0 trigger supplies its low and high temperatures. Zero profiles
                            // or several open the selection screen.
                            if (profiles.size() == 1) {
                                Bundle bundle = new Bundle();
                                ModuleProfile profile = profiles.get(0);
                                if (profile.getVersion() == 1) {
                                    String content = profile.getContent();
                                    List<ModuleProfileTrigger> triggerList = AppUtils.parseTriggers(content);
                                    for (ModuleProfileTrigger trigger : triggerList) {
                                        if (trigger.getType() == 0) {
                                            profile.setLow_temperature(trigger.getTemp());
                                            profile.setHigh_temperature(trigger.getTemp_second());
                                        }
                                    }
                                }
                                bundle.putParcelable("currProfile", profile);
                                if (notSendFragment != null) {
                                    notSendFragment.applyProfile(bundle);
                                } else {
                                    receiverFragment.applyProfile(bundle);
                                }
                            } else {
                                showProfileSelect();
                            }
                        } else if (result == 3) {
                            Toast.makeText(getApplicationContext(), R.string.toast_no_profile, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDataLoaded(int type, Bundle data) {
        super.onDataLoaded(type, data);
        switch (type) {
            case 14:
                // 14 means a profile was chosen: the top fragment (the selector) is removed and
                // the underlying receiver fragment is shown and given the choice.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                if (!stopped && fragment != null) {
                    ft.remove(fragment);
                    if (notSendFragment != null) {
                        ft.show(notSendFragment);
                        notSendFragment.applyProfile(data);
                    } else {
                        ft.show(receiverFragment);
                        receiverFragment.applyProfile(data);
                    }
                    ft.commit();
                }
                break;
        }
    }

    @Override
    public void onDataUpdated(int type, Bundle data) {
        super.onDataUpdated(type, data);
        switch (type) {
            case 45:
                // 45 saves express info and starts the commit service only when a row changed.
                // Every other code is passed straight to sendServiceMessage, with the same bundle
                // as the message data.
                int result = dataManager.updateExpressInfo(order);
                if (result > 0) {
                    Intent i = new Intent(this, CommitService.class);
                    startService(i);
                }
                break;
            default:
                sendServiceMessage(type, data);
                break;
        }
    }

    @Override
    public void onDataFailed(int type, Bundle data) {
        super.onDataFailed(type, data);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Despite the method's name, these codes drive navigation: 12 swaps the not-send screen
        // for a receiver screen on a new order, 13 opens the chart, 14 opens the report over the
        // chart, and 312 fetches profiles.
        switch (type) {
            case 12:
                if (!stopped) {
                    order = data.getParcelable("order");
                    receiverFragment = new ReceiverFragment();
                    ft.remove(notSendFragment);
                    notSendFragment = null;
                    receiverFragment.setArguments(data);
                    ft.add(R.id.fragment_container, receiverFragment);
                    ft.commit();
                }
                break;
            case 13:
                user = IoTApplication.getUser(this);
                if (!stopped) {
                    chartFragment = new ChartFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("processor", processor);
                    args.putInt("unit_type", user.getTemperature_unit());
                    args.putParcelable("order", order);
                    chartFragment.setArguments(args);
                    ft.add(R.id.fragment_container, chartFragment);
                    ft.hide(receiverFragment);
                    ft.commit();
                }
                break;
            case 14:
                user = IoTApplication.getUser(this);
                if (!stopped) {
                    data.putInt("unit_type", user.getTemperature_unit());
                    ReportFragment reportFragment = new ReportFragment();
                    reportFragment.setArguments(data);
                    ft.add(R.id.fragment_container, reportFragment);
                    ft.hide(chartFragment);
                    ft.commit();
                }
                break;
            case 312:
                // The tag "312" comes back in the response and selects the profile branch of
                // onResponse. This activity is passed as both the response listener and the error
                // callback.
                IoTApplication.getDataCenter().sendGet(
                        this,
                        "iot/account/get/device/profiles/",
                        "312",
                        user.getUser_cookie(),
                        this,
                        this
                );
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void reportError(String code, String message) {
        Message msg = new Message();
        // The error code must be numeric. It becomes the handler's what code, for example 312 for
        // a toast or 42 or 410 to abort.
        msg.what = Integer.parseInt(code);
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The action depends on the top fragment. The not-send screen, or an idle receiver screen,
        // opens ReceiverActivityDefault and finishes. A receiver screen that is receiving asks for
        // confirmation. The chart returns to the receiver, the report returns to the chart, and
        // the selector returns to whichever receiver fragment exists.
        clearPending();
        DebugLog.debug("  onBackPressed: + ");
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragment instanceof ReceiverFragmentNotSend) {
            Intent intent = new Intent(this, ReceiverActivityDefault.class);
            startActivity(intent);
            finish();
        } else if (fragment instanceof ReceiverFragment) {
            if (receiving) {
                // A prompt that is already visible is not added twice. Its confirm button leads to
                // abortReceive through onClick.
                if (dialog == null || !dialog.isVisible()) {
                    if (dialog == null) {
                        dialog = new CustomDialog();
                    }
                    dialog.setLoading(false);
                    dialog.setSingleButton(false);
                    dialog.setTitle(getResources().getString(R.string.title_cancel_receive_data));
                    dialog.setContent(getResources().getString(R.string.msg_cancel_receive_data));
                    dialog.setCancelListener(this);
                    dialog.setConfirmListener(this);
                    dialog.setDialogTag("cancel_receive_data");
                    if (dialog.isAdded()) {
                        ft.remove(dialog);
                    }
                    ft.add(dialog, "cancel_receive_data");
                    ft.commit();
                }
            } else {
                Intent intent = new Intent(this, ReceiverActivityDefault.class);
                startActivity(intent);
                finish();
            }
        } else if (fragment instanceof ChartFragment) {
            ft.remove(fragment);
            ft.show(receiverFragment);
            ft.commit();
        } else if (fragment instanceof ReportFragment) {
            ft.remove(fragment);
            ft.show(chartFragment);
            ft.commit();
        } else if (fragment instanceof SelectGoodsTypeFragment) {
            ft.remove(fragment);
            if (notSendFragment != null) {
                ft.show(notSendFragment);
            } else if (receiverFragment != null) {
                ft.show(receiverFragment);
            }
            ft.commit();
        }
    }

    private void clearPending() {
    }

    @Override
    public void onClick(View v) {
        // Confirm actions are chosen by the shared dialog's current tag. A timeout confirm
        // re-enables the fragment's confirm button so the user can try again. Any click, confirm
        // or cancel, dismisses the dialog.
        if (v.getId() == R.id.btn_confirm_dialog) {
            if ("cancel_receive_data".equals(dialog.getDialogTag())) {
                sendServiceMessage(-28, null);
                abortReceive();
            } else if ("connect_timeout".equals(dialog.getDialogTag())) {
                if (receiverFragment != null && receiverFragment.isResumed()) {
                    receiverFragment.enableConfirm();
                }
            } else if ("disconnect".equals(dialog.getDialogTag())) {
                this.abortReceive();
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While stopped, every key, including back, is consumed so no fragment transaction starts.
        if (!stopped) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        stopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        DebugLog.debug("onDestroy");
        // The service is bound only outside reset mode, so it is unbound only then. The receiver
        // was registered in both modes and is always unregistered.
        if (!resetMode) {
            DebugLog.debug("unbindService");
            unbindService(serviceConnection);
        }
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }
}
