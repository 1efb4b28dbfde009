/*
 * Stores one parameter profile and moves it through Android Parcels: an id, low and high
 * temperature alarm thresholds, a goods string, a record interval, a delay, a device index, a
 * version and a content string. writeToParcel and the Parcel constructor must visit the nine
 * fields in the same order. That order puts high_temperature before low_temperature, although the
 * fields are declared the other way round.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ModuleProfile
 */
public class ModuleProfile implements Parcelable {

    /**
     * Starts at -1 rather than 0 when built with the no-argument constructor. A parcel round trip
     * keeps whatever value has been set.
     */
    private int profile_id=-1; // 参数自增id
    private float low_temperature;  //  低温报警阀值
    private float high_temperature; //  高温报警阀值
    private String delivery_of_goods;  //  serial #默认订单区
    private float record_interval;   //  记录间隔
    private int delayed; //  延迟时间 min
    private int device_index; //  账户下第几个模块 - 时间+数字
    private int version; //  数据版本
    private String content;

    public ModuleProfile() {
    }

    /**
     * Reads in writeToParcel's order. Swapping the two temperature reads would silently exchange
     * the thresholds, because both are floats and the Parcel stores no names.
     */
    protected ModuleProfile(Parcel in) {
        profile_id = in.readInt();
        high_temperature = in.readFloat();
        low_temperature = in.readFloat();
        delivery_of_goods = in.readString();
        record_interval = in.readFloat();
        delayed = in.readInt();
        device_index = in.readInt();
        version = in.readInt();
        content = in.readString();
    }

    /**
     * Android finds this field by name when unparceling. newArray returns an array of nulls.
     */
    public static final Creator<ModuleProfile> CREATOR = new Creator<ModuleProfile>() {
        @Override
        public ModuleProfile createFromParcel(Parcel in) {
            return new ModuleProfile(in);
        }

        @Override
        public ModuleProfile[] newArray(int size) {
            return new ModuleProfile[size];
        }
    };

    public String getContent() {
        return content;
    }

    public int getDelayed() {
        return delayed;
    }

    public String getDelivery_of_goods() {
        return delivery_of_goods;
    }

    public int getDevice_index() {
        return device_index;
    }

    public float getHigh_temperature() {
        return high_temperature;
    }

    public float getLow_temperature() {
        return low_temperature;
    }

    public int getProfile_id() {
        return profile_id;
    }

    public float getRecord_interval() {
        return record_interval;
    }

    public int getVersion() {
        return version;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDelayed(int delayed) {
        this.delayed = delayed;
    }

    public void setDelivery_of_goods(String delivery_of_goods) {
        this.delivery_of_goods = delivery_of_goods;
    }

    public void setDevice_index(int device_index) {
        this.device_index = device_index;
    }

    public void setHigh_temperature(float high_temperature) {
        this.high_temperature = high_temperature;
    }

    public void setLow_temperature(float low_temperature) {
        this.low_temperature = low_temperature;
    }

    public void setProfile_id(int profile_id) {
        this.profile_id = profile_id;
    }

    public void setRecord_interval(float record_interval) {
        this.record_interval = record_interval;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints fields in declaration order, so low_temperature comes first here even though the
        // parcel carries high_temperature first.
        return "ModuleProfile{" +
                "profile_id=" + profile_id +
                ", low_temperature=" + low_temperature +
                ", high_temperature=" + high_temperature +
                ", delivery_of_goods='" + delivery_of_goods + '\'' +
                ", record_interval=" + record_interval +
                ", delayed=" + delayed +
                ", device_index=" + device_index +
                ", version=" + version +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nine values: id, high temperature, low temperature, goods string, interval, delay,
     * index, version and content. A new field must be added at the same position here and in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(profile_id);
        dest.writeFloat(high_temperature);
        dest.writeFloat(low_temperature);
        dest.writeString(delivery_of_goods);
        dest.writeFloat(record_interval);
        dest.writeInt(delayed);
        dest.writeInt(device_index);
        dest.writeInt(version);
        dest.writeString(content);
    }
}
