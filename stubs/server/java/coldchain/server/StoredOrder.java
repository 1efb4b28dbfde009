/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * One order the stand-in holds: the order_id it gave, every field the app sent at registration,
 * then what later calls changed (end time, lowest/highest temperature, abnormal flag, receiver,
 * a new start time), and who sent and received it.
 */
package coldchain.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public final class StoredOrder {
    private final int orderId;
    private final JsonObject fields = new JsonObject();
    private final String sendUser;
    private final String createTime;
    private String receiveUser = "";
    private int resetStartTimes;

    StoredOrder(int orderId, JsonObject sent, String sendUser, String createTime) {
        this.orderId = orderId;
        this.sendUser = sendUser;
        this.createTime = createTime;
        merge(sent);
    }

    /** Takes the fields of an update; order_id stays the one the stand-in gave. */
    void merge(JsonObject update) {
        for (Map.Entry<String, JsonElement> field : update.entrySet()) {
            if (field.getKey().equals("order_id")) {
                continue;
            }
            JsonElement value = field.getValue();
            // fastjson writes a Date as epoch milliseconds; keep times as the app's UTC strings.
            if ((field.getKey().equals("start_time") || field.getKey().equals("end_time"))
                    && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                SimpleDateFormat format = new SimpleDateFormat(CloudServer.TIME_FORMAT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                value = new JsonPrimitive(format.format(new Date(value.getAsLong())));
            }
            fields.add(field.getKey(), value);
        }
    }

    void setReceiveUser(String receiveUser) {
        this.receiveUser = receiveUser;
    }

    void resetStartTime(String startTime) {
        fields.addProperty("start_time", startTime);
        resetStartTimes++;
    }

    public int getOrderId() {
        return orderId;
    }

    /** A field as last sent, as text (null when never sent). */
    public String get(String field) {
        return JsonValues.str(fields, field);
    }

    /** A copy of every field as last sent. */
    public JsonObject getFields() {
        return fields.deepCopy();
    }

    public String getMac() {
        return get("mac");
    }

    public String getNumber() {
        return get("number");
    }

    /** 0 when registered, 2 once the receiver's update came. */
    public int getStatus() {
        return JsonValues.integer(fields, "status", 0);
    }

    public String getStartTime() {
        return get("start_time");
    }

    public String getEndTime() {
        return get("end_time");
    }

    public float getLowestTemp() {
        return JsonValues.number(fields, "lowest_temp", 0f);
    }

    public float getHighestTemp() {
        return JsonValues.number(fields, "highest_temp", 0f);
    }

    public boolean isAbnormal() {
        return JsonValues.integer(fields, "is_abnormal", 0) == 1;
    }

    public String getSendUser() {
        return sendUser;
    }

    public String getReceiveUser() {
        return receiveUser;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getResetStartTimes() {
        return resetStartTimes;
    }
}
