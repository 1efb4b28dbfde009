/*
 * Represents one temperature reading: a mac string, a courier id string, a float temperature, a
 * long time and an int sequence number. It travels through Android Parcels and sorts by time.
 * compareTo looks only at time, so sorting a list of readings puts them in ascending time order.
 * Readings with equal times count as equal, whatever their other fields hold.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;

public class ModuleTemperature implements Parcelable,Comparable<ModuleTemperature>{

    private String mac; //  mac地址
    private String courier_id; //  快递小哥工号
    private float temperature; // 温度
    private long time;   //  记录时间
    private int seq_no;   //  记录序号


    public ModuleTemperature() {

    }

    protected ModuleTemperature(Parcel in) {
        mac = in.readString();
        courier_id = in.readString();
        temperature = in.readFloat();
        time=in.readLong();
        seq_no=in.readInt();
    }

    /**
     * Compares the longs directly rather than subtracting them, so a large time difference cannot
     * overflow into the wrong sign. For times 5 and 3 it returns 1, for 3 and 5 it returns -1, and
     * for equal times it returns 0.
     */
    @Override
    public int compareTo(ModuleTemperature o) {

        if (this.getTime() > o.getTime()) {
            return 1;
        } else {
            return this.getTime() < o.getTime() ? -1 : 0;
        }

    }

    public String getCourier_id() {
        return courier_id;
    }

    public String getMac() {
        return mac;
    }

    public int getSeq_no() {
        return seq_no;
    }

    public float getTemperature() {
        return temperature;
    }

    public long getTime() {
        return time;
    }

    public void setCourier_id(String courier_id) {
        this.courier_id = courier_id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSeq_no(int seq_no) {
        this.seq_no = seq_no;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * This is an overload that takes a formatter, not an override of Object.toString, which stays
     * the default. time is passed as a long, and SimpleDateFormat formats a number as milliseconds
     * since the epoch.
     */
    public String toString(SimpleDateFormat sdf){

        return "ModuleTemperature{" +
                "mac='" + mac + '\'' +
                ", courier_id='" + courier_id + '\'' +
                ", temperature=" + temperature +
                ", time=" + sdf.format(time) +
                ", seq_no=" + seq_no +
                '}';

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes mac, courier_id, temperature, time and seq_no, the order the Parcel constructor reads
     * them in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mac);
        dest.writeString(courier_id);
        dest.writeFloat(temperature);
        dest.writeLong(time);
        dest.writeInt(seq_no);

    }

    public static final Creator<ModuleTemperature> CREATOR = new Creator<ModuleTemperature>() {
        @Override
        public ModuleTemperature createFromParcel(Parcel in) {
            return new ModuleTemperature(in);
        }

        @Override
        public ModuleTemperature[] newArray(int size) {
            return new ModuleTemperature[size];
        }
    };



}
