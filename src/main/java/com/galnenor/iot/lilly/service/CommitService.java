/*
 * Sends stored orders to the server one at a time, as a chain of requests and replies.
 * processCurrentOrder picks an uncommitted order from DatabaseManager. If it has no order id it is
 * registered; if it is an ended order (operate 2) not yet committed, its temperatures go up in
 * parts of up to 5000, followed by a final order update. The replies arrive in onResponse,
 * reportError or onErrorResponse, which broadcast the outcome and mark success in the database.
 * They then call scheduleProcess, which runs the next pass on the executor. currentOrder and the
 * counters are shared by all of these callbacks.
 */
package com.galnenor.iot.lilly.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.util.event.UploadStatusEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitService extends IntentService implements Response.Listener<JSONObject>, ErrorCallback {
    private ModuleUser user;
    private SimpleDateFormat timeFormat;
    private DatabaseManager database;
    /**
     * Replies carry only a tag, so every reply, success or failure, is applied to this order.
     */
    private ModuleOrder currentOrder;
    /**
     * This is the number of parts in the running temperature upload. A part is the last to answer
     * once uploadedCount plus failedCount reaches it.
     */
    private int partCount;
    /**
     * This is the index passed to getUncommittedOrder when the latest order keeps repeating. It is
     * never reset inside this class.
     */
    private int orderPosition;
    private int uploadedCount;
    private int failedCount;
    /**
     * It becomes true after the first intent, so later intents to the same instance do not start a
     * second chain. onDestroy clears it.
     */
    private boolean handling;
    /**
     * This counts how many passes in a row fetched the same latest order.
     */
    private int unchangedCount;
    private DelayedThreadPool executor;


    public CommitService() {
        super("CommitService");
    }

    /**
     * 发送上传结果
     *
     * @param result 是否上传成功
     */
    private void sendUploadResult(ModuleOrder order, boolean result, int resultCode) {
        // Receivers tell the outcome from the "upload_result" extra: 43 means success and 44 means
        // failure.
        Intent intent = new Intent("mmc.iot.lilly.action.upload_result");
        if (result) {
            intent.putExtra("upload_result", 43);
        } else {
            intent.putExtra("upload_result", 44);
        }
        // Only failure code 1, from registration, is forwarded. Any other code leaves the
        // "resultCode" extra absent.
        if (resultCode == 1) {
            intent.putExtra("resultCode", resultCode);
        }

        intent.putExtra("mac", order.getMac());
        intent.putExtra("number", order.getNumber());
        intent.putExtra("order_id", order.getOrder_id());

        sendBroadcast(intent);
    }

    /**
     * 上传订单
     */
    private void uploadOrder(ModuleOrder order) {
        try {
            // Numbers longer than 100 characters are first passed, unchanged, to
            // database.updateExpressNumber before the request is built.
            if (order.getNumber().length() > 100) {
                database.updateExpressNumber(order, order.getNumber());
            }
            // The body starts as the fastjson form of the whole order, and the keys put after it
            // overwrite the serialized values.
            JSONObject params = new JSONObject(JSON.toJSONString(order));
            params.put("goodType", order.getGood_type());
            // Times are formatted after subtracting IoTApplication.getTimezoneOffset(). Every start,
            // end and record time this class sends gets the same adjustment.
            params.put("start_time", timeFormat.format(order.getStart_time().getTime() - IoTApplication.getTimezoneOffset()));
            // In org.json, putting a null value removes the key, so registration is sent with no
            // end_time at all.
            params.put("end_time", null);
            params.put("record_interval", order.getRecord_interval());
            params.put("OS", 2);
            // Tag "31" routes the reply to the registration case in onResponse.
            IoTApplication.getDataCenter().sendPost(this, "iot/order/register/", "31", user.getUser_cookie(), params, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processCurrentOrder() {

        // A null result means nothing is left to commit. currentOrder then becomes null and this
        // pass sends nothing.
        ModuleOrder newOrder = database.getLatestUncommittedOrder();

        // 同一订单连续取到三次后，按序号改取下一个订单
        if (currentOrder == null || newOrder == null) {
            currentOrder = newOrder;
        } else {
            // The same order means the same mac and number. After three repeats the scan moves to
            // the order at orderPosition, which only grows for the life of this service. A
            // different order resets the count.
            if (currentOrder.getMac().equals(newOrder.getMac()) && currentOrder.getNumber().equals(newOrder.getNumber())) {
                unchangedCount++;
                if (unchangedCount >= 3) {
                    orderPosition++;
                    currentOrder = database.getUncommittedOrder(orderPosition);
                }
            } else {
                unchangedCount = 0;
                currentOrder = newOrder;
            }
        }

        // Nothing is sent when the order already has an id but is not an uncommitted operate-2
        // order, and then no reply schedules another pass.
        if (currentOrder != null) {
            if (TextUtils.isEmpty(currentOrder.getOrder_id())) {
                // 1、注册订单
                uploadOrder(currentOrder);
            } else if (currentOrder.getOperate() == 2 && currentOrder.getCommit_state() != 1) {
                // 2、结束订单时，上传所有温度数据
                uploadTemperatures(currentOrder);
            }
        }
    }

    private void scheduleProcess() {
        // The next pass goes to the executor instead of running inside the reply callback that
        // called this.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                processCurrentOrder();
            }
        });
    }

    /**
     * 更新订单
     */
    private void updateOrder(ModuleOrder order) {
        try {
            String[] order_ids = order.getOrderIDs();

            // Both branches fill in the lowest and highest temperatures and set status 2. The
            // branch with ids also replaces order_id with an array and uses tag 1034 instead of
            // 34.
            if (order_ids == null || order_ids.length == 0) {
                float[] temperatureRange = database.getTemperatureRange(order.getMac(), order.getNumber(), order.getStart_time().getTime(), order.getEnd_time().getTime());
                // When no range comes back, the order keeps whatever lowest and highest values it
                // already had.
                if (temperatureRange != null) {
                    order.setLowest_temp(temperatureRange[0]);
                    order.setHighest_temp(temperatureRange[1]);
                }
                order.setStatus(2);

                JSONObject params = new JSONObject(JSON.toJSONString(order));
                params.put("start_time", timeFormat.format(order.getStart_time().getTime() - IoTApplication.getTimezoneOffset()));
                params.put("is_abnormal", order.is_abnormal() ? 1 : 0);
                params.put("end_time", timeFormat.format(order.getEnd_time().getTime() - IoTApplication.getTimezoneOffset()));
                params.put("OS", 2);
                IoTApplication.getDataCenter().sendPost(this, "iot/order/update/", "34", user.getUser_cookie(), params, this, this);
            } else {
                float[] temperatureRange = database.getTemperatureRange(order.getMac(), order.getNumber(), order.getStart_time().getTime(), order.getEnd_time().getTime());
                if (temperatureRange != null) {
                    order.setLowest_temp(temperatureRange[0]);
                    order.setHighest_temp(temperatureRange[1]);
                }
                order.setStatus(2);

                JSONObject params = new JSONObject(JSON.toJSONString(order));
                params.put("start_time", timeFormat.format(order.getStart_time().getTime() - IoTApplication.getTimezoneOffset()));
                params.put("is_abnormal", order.is_abnormal() ? 1 : 0);
                params.put("end_time", timeFormat.format(order.getEnd_time().getTime() - IoTApplication.getTimezoneOffset()));
                params.put("OS", 2);
                JSONArray idArray = new JSONArray();

                for (int i = 0; i < order_ids.length; i++) {
                    idArray.put(order_ids[i]);
                }
                params.put("order_id", idArray);
                IoTApplication.getDataCenter().sendPost(this, "iot/order/multiorder/update/", "1034", user.getUser_cookie(), params, this, this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传温度数据
     */
    private void uploadTemperatures(final ModuleOrder order) {
        // Only records from this mac and number between the order's start and end times are sent.
        ArrayList<ModuleTemperature> temperatures = database.getTemperatures(order.getMac(), order.getNumber(),
                order.getStart_time().getTime(), order.getEnd_time().getTime());
        // With no records there is nothing to split, so the order goes straight to its final
        // update.
        if (temperatures.isEmpty()) {
            updateOrder(order);
            return;
        }
        // The counters are reset before any part is sent, because replies to these parts are
        // counted against them.
        uploadedCount = 0;
        failedCount = 0;
        partCount = 1;
        // For example, 12001 records give 12001 / 5000 = 2 with remainder 2001, so partCount
        // becomes 3. Exactly 5000 or fewer records stay as one part.
        if (temperatures.size() > 5000) {
            partCount = temperatures.size() / 5000;
            if (temperatures.size() % 5000 > 0) {
                partCount++;
            }
        }
        int index = 0;
        try {
            while (index < partCount) {

                JSONObject params = new JSONObject();
                params.put("mac", order.getMac());
                params.put("part", index);
                params.put("order_id", order.getOrder_id());

                // With 12001 records, part 2 covers indexes 10000 to 12000. The end is clamped
                // from 15000 to 12001 for subList.
                int start = index * 5000;
                int end = (index + 1) * 5000;
                if (end > temperatures.size()) {
                    end = temperatures.size();
                }

                JSONArray temps = new JSONArray();
                for (ModuleTemperature temperature : temperatures.subList(start, end)) {
                    JSONObject temp = new JSONObject(JSON.toJSONString(temperature));
                    temp.put("time", timeFormat.format(temperature.getTime() - IoTApplication.getTimezoneOffset()));
                    temps.put(temp);
                }
                params.put("temperatures", temps);

                // When the order has order ids, the part goes to the multi-order endpoint with
                // order_id replaced by the id array.
                if (order.getOrderIDs() != null && order.getOrderIDs().length != 0) {

                    JSONArray idArray = new JSONArray();

                    for (int i = 0; i < order.getOrderIDs().length; i++) {
                        idArray.put(order.getOrderIDs()[i]);
                    }
                    params.put("order_id", idArray);

                    // The part index in the tag is parsed by no code; only the "36_" in the tag is
                    // checked.
                    IoTApplication.getDataCenter().sendPost(this, "iot/temperature/multiorder/post/v1/", "1036_" + index, user.getUser_cookie(), params, this, this);
                } else {
                    IoTApplication.getDataCenter().sendPost(this, "iot/temperature/post/v1/", "36_" + index, user.getUser_cookie(), params, this, this);
                }

                index++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts one answered temperature part and tells whether it was the last of its upload to
     * answer. Failed parts wait for the others, so parts that fail together start one pass.
     */
    private synchronized boolean partAnswered(boolean uploaded) {
        // It is synchronized on the service, so each update of the two counters and the comparison
        // with partCount happen as one step.
        if (uploaded) {
            uploadedCount++;
        } else {
            failedCount++;
        }
        return uploadedCount + failedCount == partCount;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Unlike reportError, this path does not count a temperature part. It reports failure and
        // schedules a pass right away.
        Log.e("CommitService", "onErrorResponse: error= " + error.getMessage());
        if (currentOrder != null) {
            sendUploadResult(currentOrder, false, 0);
            scheduleProcess();
        }
    }

    @Override
    public void reportError(String tag, String toastMsg) {
        Log.e("CommitService", "onErrorResponse: tag= " + tag);
        Log.e("CommitService", "onErrorResponse: toastMsg= " + toastMsg);
        // Errors tagged 314 are only logged. Every other tag reports failure and reschedules, a
        // temperature part once all parts have answered.
        if (!"314".equals(tag) && currentOrder != null) {
            sendUploadResult(currentOrder, false, 0);
            // Tags without "36_" reschedule at once. A failed part reschedules only when
            // partAnswered says it was the last to answer.
            if (!tag.contains("36_") || partAnswered(false)) scheduleProcess();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // A null reply is dropped without rescheduling.
        if (response == null) {
            return;
        }

        try {
            if (currentOrder == null) {
                return;
            }

            String tag = response.getString("tag");

            // "result" arrives as a string. A non-numeric value throws, and the catch at the end
            // drops the reply.
            int ret = Integer.parseInt(response.getString("result"));

            int requestTag = -1;
            boolean lastPart = false;

            // Tags containing "36_", including "1036_" ones, are all counted as temperature parts
            // and handled under 36. Any non-zero result for a part reports failure, and the last
            // part to answer reschedules.
            if (tag.contains("36_")) {
                // Every part counts toward partCount, even when ret is non-zero, so the count of
                // answers always reaches the total.
                lastPart = partAnswered(ret == 0);
                if (ret != 0) {
                    sendUploadResult(currentOrder, false, 0);
                    if (lastPart) scheduleProcess();
                    return;
                }
                // Progress is posted after each part as uploadedCount out of partCount (sent as
                // the zero-based last index the event carries).
                EventBus.getDefault().post(new UploadStatusEvent("upload_status", currentOrder.getMac(), uploadedCount, partCount - 1, true));
                requestTag = 36;
            } else {
                requestTag = Integer.parseInt(tag);
            }

            switch (requestTag) {
                case 31:    // 注册订单
                    // A result of 1 is treated as registered as well, and the returned order_id is
                    // stored on currentOrder.
                    if (ret == 0 || ret == 1) {
                        currentOrder.setOrder_id(response.getString("order_id"));

                        // An ended order keeps its new id in the database and starts its
                        // temperature upload on the executor. No other pass is scheduled until the
                        // parts answer.
                        if (currentOrder.getOperate() == 2) {
                            database.updateServerId(currentOrder);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    uploadTemperatures(currentOrder);
                                }
                            });
                        } else if (currentOrder.getOperate() == 1) {
                            // An order that was only started counts as committed once it is
                            // registered, and no temperatures are sent for it.
                            currentOrder.setCommit_state(1);
                            database.updateCommitState(currentOrder);
                            scheduleProcess();
                        }
                    } else {
                        // The server's code goes to sendUploadResult, which forwards it only when
                        // it is 1.
                        sendUploadResult(currentOrder, false, ret);
                        scheduleProcess();
                    }
                    break;
                case 36:  // 上传温度数据
                    // The final update runs only once the count of accepted parts reaches
                    // partCount, whatever order the parts complete in. If a part failed, the last
                    // part to answer starts the next pass.
                    if (uploadedCount == partCount && ret == 0) {
                        // All parts are in, so the order gets its final update with tag 34 or
                        // 1034.
                        updateOrder(currentOrder);
                    } else if (ret == 4003 || lastPart) {
                        scheduleProcess();
                    }
                    break;
                case 34:

                    // Only a zero result marks the order committed. Either way the chain goes on
                    // to the next pass.
                    if (ret == 0) {
                        currentOrder.setCommit_state(1);
                        database.updateCommitState(currentOrder);
                        sendUploadResult(currentOrder, true, 0);
                    } else {
                        sendUploadResult(currentOrder, false, 0);
                    }
                    scheduleProcess();
                    break;

                case 1034:

                    // This does the same as 34, for updates sent to the multi-order endpoint.
                    if (ret == 0) {
                        currentOrder.setCommit_state(1);
                        database.updateCommitState(currentOrder);
                        sendUploadResult(currentOrder, true, 0);
                    } else {
                        sendUploadResult(currentOrder, false, 0);
                    }
                    scheduleProcess();
                    break;

                case 1036:

                    if (uploadedCount == partCount && ret == 0) {
                        updateOrder(currentOrder);
                    } else if (ret == 4003) {
                        scheduleProcess();
                    }
                    break;


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The user, the date format, the database and the executor are created once per instance
        // and shared by every request and reply.
        user = IoTApplication.getUser(this);
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        database = DatabaseManager.getInstance(getApplicationContext());
        executor = new DelayedThreadPool();
    }

    @Override
    public void onDestroy() {
        handling = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Only the first intent starts processCurrentOrder. The chain then keeps itself going
        // through scheduleProcess from the replies.
        if (!handling) {
            processCurrentOrder();
        }
        handling = true;
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        super.onStart(intent, startId);
    }

}
