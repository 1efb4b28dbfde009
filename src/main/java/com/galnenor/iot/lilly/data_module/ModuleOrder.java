/*
 * Carries one order's data through Android Parcels: ids, operation and state codes, tracking
 * numbers, start and end dates, temperature thresholds and extremes, customer contact strings,
 * device model, battery and status counters, coordinates, and two optional string arrays.
 * writeToParcel and the Parcel constructor are a matched pair. They visit the scalar fields in one
 * fixed order and then two count-prefixed arrays, so any change to one must be mirrored in the
 * other. The copy constructor takes every field through the getters, giving a second object that
 * shares the same Date and array instances with the first.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ModuleOrder implements Parcelable {

    private String order_id;   //  服务器订单id
    private int profile_id;    //  参数id
    private int operate;       //  操作符
    private int commit_state;       //  请求服务器状态

    private String mac;       //  mac地址
    private String  number;       //  编号
    private String  traynumber;       //  车次号
    /**
     * These are mutable java.util.Date objects. The getters return the stored instances, so a
     * caller that changes one changes this order.
     */
    private Date start_time; //  开始
    private Date end_time; //  结束

    private float high_temp; //  高温阈值
    private float low_temp; //  低温阈值
    private float highest_temp;  //  最大值
    private float lowest_temp;   //  最小值
    /**
     * Starts at -10000 instead of Java's default 0. The copy constructor and a parcel round trip
     * both keep that value unless setConn_temp replaces it.
     */
    private float conn_temp=-10000;  //  连接时温度

    private String good_type;  //  货物名称

    private String client_id;  //  客户id
    private String contact_id; //  联系人id
    private String contact_number; //  联系人电话
    private String company_address;  //  公司地址

    private String model_num;    //   型号
    private String software_ver; //   软件版本

    private int battery_level; //  电池电量

    private float record_interval; //  记录间隔
    private int delayed; //  延迟时间

    private int status;  //  设备运行状态位
    private int dataSize;  //  历史数据条数

    /**
     * The Parcel has no boolean slot for this field, so it travels as one byte: 1 for true, 0 for
     * false, and any nonzero byte reads back as true.
     */
    private boolean is_abnormal;  //  是否异常
    private int reset_start_times;  //  快速重启次数
    private String send_coordinate;  //  发送位置坐标
    private String receive_coordinate; //  接收位置坐标
    private int version;  //  数据版本
    private String content;  //  originContent

    /**
     * These arrays are public as well as reachable through getters and setters, and they are null
     * by default. Parceling writes a null array and a zero-length array the same way, as a count
     * of 0, and the reader then leaves the field null. So an empty array comes back as null.
     */
    public String[] orderNumbers=null;
    public String[] orderIDs=null;

    /**
     * Leaves object fields and both arrays null and numbers zero, except conn_temp, which keeps
     * its -10000 start value.
     */
    public ModuleOrder() {
    }

    public int getBattery_level() {
        return battery_level;
    }

    public String getClient_id() {
        return client_id;
    }

    public int getCommit_state() {
        return commit_state;
    }

    public String getCompany_address() {
        return company_address;
    }

    public float getConn_temp() {
        return conn_temp;
    }

    public String getContact_id() {
        return contact_id;
    }

    public String getContact_number() {
        return contact_number;
    }

    public String getContent() {
        return content;
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getDelayed() {
        return delayed;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public String getGood_type() {
        return good_type;
    }

    public float getHigh_temp() {
        return high_temp;
    }

    public float getHighest_temp() {
        return highest_temp;
    }

    public float getLow_temp() {
        return low_temp;
    }

    public float getLowest_temp() {
        return lowest_temp;
    }

    public String getMac() {
        return mac;
    }

    public String getModel_num() {
        return model_num;
    }

    public String getNumber() {
        return number;
    }

    public int getOperate() {
        return operate;
    }

    /**
     * Returns the stored array itself, so element changes made by the caller are seen by this
     * order.
     */
    public String[] getOrderIDs() {
        return orderIDs;
    }

    public String[] getOrderNumbers() {
        return orderNumbers;
    }

    public String getOrder_id() {
        return order_id;
    }

    public int getProfile_id() {
        return profile_id;
    }

    public String getReceive_coordinate() {
        return receive_coordinate;
    }

    public float getRecord_interval() {
        return record_interval;
    }

    public int getReset_start_times() {
        return reset_start_times;
    }

    public String getSend_coordinate() {
        return send_coordinate;
    }

    public String getSoftware_ver() {
        return software_ver;
    }

    public Date getStart_time() {
        return start_time;
    }

    public int getStatus() {
        return status;
    }

    public String getTraynumber() {
        return traynumber;
    }

    public int getVersion() {
        return version;
    }

    public boolean is_abnormal() {
        return is_abnormal;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setCommit_state(int commit_state) {
        this.commit_state = commit_state;
    }

    public void setCompany_address(String company_address) {
        this.company_address = company_address;
    }

    public void setConn_temp(float conn_temp) {
        this.conn_temp = conn_temp;
    }

    public void setContact_id(String contact_id) {
        this.contact_id = contact_id;
    }

    public void setContact_number(String contact_number) {
        this.contact_number = contact_number;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setDelayed(int delayed) {
        this.delayed = delayed;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    public void setGood_type(String good_type) {
        this.good_type = good_type;
    }

    public void setHigh_temp(float high_temp) {
        this.high_temp = high_temp;
    }

    public void setHighest_temp(float highest_temp) {
        this.highest_temp = highest_temp;
    }

    public void setIs_abnormal(boolean is_abnormal) {
        this.is_abnormal = is_abnormal;
    }

    public void setLow_temp(float low_temp) {
        this.low_temp = low_temp;
    }

    public void setLowest_temp(float lowest_temp) {
        this.lowest_temp = lowest_temp;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel_num(String model_num) {
        this.model_num = model_num;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public void setOrderIDs(String[] orderIDs) {
        this.orderIDs = orderIDs;
    }

    public void setOrderNumbers(String[] orderNumbers) {
        this.orderNumbers = orderNumbers;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setProfile_id(int profile_id) {
        this.profile_id = profile_id;
    }

    public void setReceive_coordinate(String receive_coordinate) {
        this.receive_coordinate = receive_coordinate;
    }

    public void setRecord_interval(float record_interval) {
        this.record_interval = record_interval;
    }

    public void setReset_start_times(int reset_start_times) {
        this.reset_start_times = reset_start_times;
    }

    public void setSend_coordinate(String send_coordinate) {
        this.send_coordinate = send_coordinate;
    }

    public void setSoftware_ver(String software_ver) {
        this.software_ver = software_ver;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTraynumber(String traynumber) {
        this.traynumber = traynumber;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Lists every scalar field but neither array. Dates are printed with Date.toString, and
        // version is wrapped in quotes like the string fields.
        return "ModuleOrder{" +
                "order_id=" + order_id +
                ", profile_id=" + profile_id +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", operate=" + operate +
                ", commit_state=" + commit_state +
                ", mac='" + mac + '\'' +
                ", number='" + number + '\'' +
                ", traynumber='" + traynumber + '\'' +
                ", high_temp=" + high_temp +
                ", low_temp=" + low_temp +
                ", highest_temp=" + highest_temp +
                ", lowest_temp=" + lowest_temp +
                ", conn_temp=" + conn_temp +
                ", good_type='" + good_type + '\'' +
                ", client_id='" + client_id + '\'' +
                ", contact_id='" + contact_id + '\'' +
                ", contact_number='" + contact_number + '\'' +
                ", company_address='" + company_address + '\'' +
                ", model_num='" + model_num + '\'' +
                ", software_ver='" + software_ver + '\'' +
                ", battery_level=" + battery_level +
                ", record_interval=" + record_interval +
                ", delayed=" + delayed +
                ", status=" + status +
                ", dataSize=" + dataSize +
                ", is_abnormal=" + is_abnormal +
                ", reset_start_times=" + reset_start_times +
                ", send_coordinate='" + send_coordinate + '\'' +
                ", receive_coordinate='" + receive_coordinate + '\'' +
                ", version='" + version + '\'' +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence below is the parcel layout: strings and ints in the grouped order shown,
        // two Serializable dates, five floats, the contact and device fields, the boolean as a
        // byte, and finally the two array blocks.
        dest.writeString(order_id);
        dest.writeInt(profile_id);
        dest.writeInt(operate);
        dest.writeInt(commit_state);

        dest.writeString(mac);
        dest.writeString(number);
        dest.writeString(traynumber);
        // Dates go through Java serialization because Parcel has no Date writer. The reader casts
        // the result back to Date.
        dest.writeSerializable(start_time);
        dest.writeSerializable(end_time);

        dest.writeFloat(high_temp);
        dest.writeFloat(low_temp);
        dest.writeFloat(highest_temp);
        dest.writeFloat(lowest_temp);
        dest.writeFloat(conn_temp);

        dest.writeString(good_type);

        dest.writeString(client_id);
        dest.writeString(contact_id);
        dest.writeString(contact_number);
        dest.writeString(company_address);

        dest.writeString(model_num);
        dest.writeString(software_ver);
        dest.writeInt(battery_level);
        dest.writeFloat(record_interval);
        dest.writeInt(delayed);
        dest.writeInt(status);
        dest.writeInt(dataSize);
        dest.writeByte((byte)(is_abnormal?1:0));
        dest.writeInt(reset_start_times);
        dest.writeString(send_coordinate);
        dest.writeString(receive_coordinate);
        dest.writeInt(version);
        dest.writeString(content);

        // Each array is preceded by its own count so the reader knows whether to allocate. For
        // orderNumbers = {"A","B"} this writes 2 and then the array. A null or zero-length array
        // writes only 0 and nothing more.
        if(orderNumbers==null || orderNumbers.length==0){
            dest.writeInt(0);
        }else{
            dest.writeInt(orderNumbers.length);
            dest.writeStringArray(orderNumbers);
        }

        // Uses the same count-then-array scheme for orderIDs. It is written after orderNumbers, so
        // the reader must take the two counts in that order.
        if(orderIDs==null || orderIDs.length==0){
            dest.writeInt(0);
        }else{
            dest.writeInt(orderIDs.length);
            dest.writeStringArray(orderIDs);
        }

    }
    /**
     * Copies each field through its getter. Primitives and Strings end up independent of the
     * source. start_time, end_time, orderNumbers and orderIDs refer to the same objects as the
     * source, so changing a Date or an array element shows in both orders. A null argument throws
     * NullPointerException at the first getter call.
     */
    public ModuleOrder(ModuleOrder order) {
        this.order_id = order.getOrder_id();
        this.profile_id = order.getProfile_id();
        this.operate = order.getOperate();
        this.commit_state = order.getCommit_state();
        this.mac = order.getMac();
        this.number = order.getNumber();
        this.traynumber = order.getTraynumber();
        this.start_time = order.getStart_time();
        this.end_time = order.getEnd_time();
        this.high_temp = order.getHigh_temp();
        this.low_temp = order.getLow_temp();
        this.highest_temp = order.getHighest_temp();
        this.lowest_temp = order.getLowest_temp();
        this.conn_temp = order.getConn_temp();
        this.good_type = order.getGood_type();
        this.client_id = order.getClient_id();
        this.contact_id = order.getContact_id();

        this.contact_number = order.getContact_number();
        this.company_address = order.getCompany_address();
        this.model_num = order.getModel_num();
        this.software_ver = order.getSoftware_ver();
        this.battery_level = order.getBattery_level();
        this.record_interval = order.getRecord_interval();
        this.delayed = order.getDelayed();
        this.status = order.getStatus();
        this.dataSize = order.getDataSize();
        this.is_abnormal = order.is_abnormal();
        this.reset_start_times = order.getReset_start_times();
        this.send_coordinate = order.getSend_coordinate();
        this.receive_coordinate = order.getReceive_coordinate();
        this.version = order.getVersion();
        this.content = order.getContent();
        this.orderNumbers=order.getOrderNumbers();
        this.orderIDs=order.getOrderIDs();

    }

    /**
     * Must consume values in the exact order writeToParcel produced them. Skipping or reordering
     * one read shifts every later read onto the wrong slot.
     */
    protected ModuleOrder(Parcel in) {
        order_id = in.readString();
        profile_id = in.readInt();
        operate = in.readInt();
        commit_state = in.readInt();

        mac = in.readString();
        number = in.readString();
        traynumber = in.readString();
        // The cast relies on writeToParcel having written a Date in this position.
        start_time = (Date) in.readSerializable();
        end_time = (Date) in.readSerializable();

        high_temp = in.readFloat();
        low_temp = in.readFloat();
        highest_temp = in.readFloat();
        lowest_temp = in.readFloat();
        conn_temp = in.readFloat();

        good_type = in.readString();

        client_id = in.readString();
        contact_id = in.readString();
        contact_number = in.readString();
        company_address = in.readString();

        model_num = in.readString();
        software_ver = in.readString();
        battery_level = in.readInt();
        record_interval = in.readFloat();
        delayed = in.readInt();
        status = in.readInt();
        dataSize = in.readInt();
        is_abnormal = in.readByte()!=0;
        reset_start_times = in.readInt();
        send_coordinate = in.readString();
        receive_coordinate = in.readString();
        version = in.readInt();
        content = in.readString();

        // A count of 0 skips allocation, leaving orderNumbers at its null default. A positive
        // count allocates an array of that size for readStringArray to fill.
        int orderNumbersLen=in.readInt();
        if(orderNumbersLen>0){
            orderNumbers=new String[orderNumbersLen];
            in.readStringArray(orderNumbers);
        }

        // Read after the orderNumbers block because writeToParcel writes orderIDs second.
        int orderIDsLen =in.readInt();
        if(orderIDsLen>0){
            orderIDs =new String[orderIDsLen];
            in.readStringArray(orderIDs);
        }
    }

    /**
     * Android looks up this field by name to rebuild orders from a Parcel. newArray returns an
     * array of null entries.
     */
    public static final Creator<ModuleOrder> CREATOR = new Creator<ModuleOrder>() {
        @Override
        public ModuleOrder createFromParcel(Parcel in) {
            return new ModuleOrder(in);
        }

        @Override
        public ModuleOrder[] newArray(int size) {
            return new ModuleOrder[size];
        }
    };
}
