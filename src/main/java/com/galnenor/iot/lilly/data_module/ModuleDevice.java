/*
 * Holds one device record (a numeric device id, a numeric user id, a serial string, update and
 * create time strings and a current user string) and moves it across Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the six fields in the same
 * order: device_id, users_id, user, update_time, create_time, SN. A Parcel stores no field names,
 * so a value read out of order lands in the wrong field.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ModuleDevice
 */
public class ModuleDevice implements Parcelable {

    private int device_id;  //  设备id
    private String SN;   //  设备序列号
    private String update_time;   //  更新时间
    private String create_time;   //  绑定
    private int users_id;   //  关联用户
    private String user;   //  当前所属用户

    public ModuleDevice() {
    }

    /**
     * Used only through CREATOR. It reads in exactly the order writeToParcel writes, so a new
     * field must be inserted at the same position in both methods.
     */
    protected ModuleDevice(Parcel in) {
        device_id = in.readInt();
        users_id = in.readInt();
        user = in.readString();
        update_time = in.readString();
        create_time = in.readString();
        SN = in.readString();
    }

    /**
     * Android finds this static field by its name when unparceling. newArray only allocates an
     * array whose entries are null.
     */
    public static final Creator<ModuleDevice> CREATOR = new Creator<ModuleDevice>() {
        @Override
        public ModuleDevice createFromParcel(Parcel in) {
            return new ModuleDevice(in);
        }

        @Override
        public ModuleDevice[] newArray(int size) {
            return new ModuleDevice[size];
        }
    };

    public String getCreate_time() {
        return create_time;
    }

    public int getDevice_id() {
        return device_id;
    }

    public String getSN() {
        return SN;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getUser() {
        return user;
    }

    public int getUsers_id() {
        return users_id;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUsers_id(int users_id) {
        this.users_id = users_id;
    }

    @Override
    public String toString() {
        // update_time and create_time are printed without the quotes that SN and user get.
        return "ModuleDevice{" +
                "SN='" + SN + '\'' +
                ", device_id=" + device_id +
                ", update_time=" + update_time +
                ", create_time=" + create_time +
                ", users_id=" + users_id +
                ", user='" + user + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(device_id);
        dest.writeInt(users_id);
        dest.writeString(user);
        dest.writeString(update_time);
        dest.writeString(create_time);
        dest.writeString(SN);
    }
}
