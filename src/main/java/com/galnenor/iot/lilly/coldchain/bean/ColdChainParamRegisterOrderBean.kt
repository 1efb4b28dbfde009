/*
 * Holds one cold-chain order registration record, with its device MAC, contact details,
 * temperature thresholds and state fields, and lets it pass between Android components as a
 * Parcelable. writeToParcel writes every property in constructor order. Creator.createFromParcel
 * reads them back in that same order through the primary constructor, so the two lists must change
 * together. CREATOR exposes that Creator as the static field the Android runtime looks up.
 */
package com.galnenor.iot.lilly.coldchain.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Suppresses the lint warning about a missing CREATOR; the field is declared by hand in the
 * companion object below.
 */
@SuppressLint("ParcelCreator")
data class ColdChainParamRegisterOrderBean(
        val mac: String, //低功耗蓝牙MAC地址
        val number: String, //编号
        val battery_level: Int, //电池电量
        val client_id: String, //客户ID
        val company_address: String, //公司地址
        val conn_temp: Float,
        val contact_id: String, //联系人id
        val contact_number: String, //联系人手机号
        val start_time: String, //订单预设启动时间
        val profile_id: Int, //模板id
        val version: Int, //版本
        val content: String, //内容备注。
        val goodType: String,  //商品类型
        val good_type: String,  //商品类型
        val record_interval: Float,  //记录间隔
        val send_coordinate: String,  //发送坐标
        val software_ver: String = "", //软件版本
        val model_num: String = "", //型号
        val high_temp: Float = 0f, //高温度阈值
        val low_temp: Float = 0f, //低温度阈值
        val highest_temp: Float = 0f, //最高温度
        val lowest_temp: Float = 0f, //最低温度
        var commit_state: Int = 0,  //提交状态
        val dataSize: Int = 0,  //数据量
        val delayed: Int = 0,  //延迟
        val operate: Int = 1,  //操作状态
        val status: Int = 0,  //状态
        val abnormal_times: Int = 0, //异常累积次数
        val abnormal: Boolean = false, //是否异常, 默认=false
        val OS: Int = 2, //系统类型
        var order_id: String = "" //订单ID
): Parcelable {

    /**
     * Returns 0 because every property is a primitive or a String, so none holds a file
     * descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is the wire format. All 31 constructor properties are written, including the
     * ones with default values, so a read restores any value and not just the defaults.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mac)
        dest.writeString(number)
        dest.writeInt(battery_level)
        dest.writeString(client_id)
        dest.writeString(company_address)
        dest.writeFloat(conn_temp)
        dest.writeString(contact_id)
        dest.writeString(contact_number)
        dest.writeString(start_time)
        dest.writeInt(profile_id)
        dest.writeInt(version)
        dest.writeString(content)
        dest.writeString(goodType)
        dest.writeString(good_type)
        dest.writeFloat(record_interval)
        dest.writeString(send_coordinate)
        dest.writeString(software_ver)
        dest.writeString(model_num)
        dest.writeFloat(high_temp)
        dest.writeFloat(low_temp)
        dest.writeFloat(highest_temp)
        dest.writeFloat(lowest_temp)
        dest.writeInt(commit_state)
        dest.writeInt(dataSize)
        dest.writeInt(delayed)
        dest.writeInt(operate)
        dest.writeInt(status)
        dest.writeInt(abnormal_times)
        // The Boolean goes out as an Int, 1 for true and 0 for false; the reader treats any
        // nonzero Int as true.
        dest.writeInt(if (abnormal) 1 else 0)
        dest.writeInt(OS)
        dest.writeString(order_id)
    }

    class Creator : Parcelable.Creator<ColdChainParamRegisterOrderBean> {
        /**
         * Reads in exactly the write order. Each readString is forced non-null with !!, so a
         * parcel that holds a null string throws NullPointerException. A parcel written in another
         * order hands values to the wrong properties.
         */
        override fun createFromParcel(parcel: Parcel): ColdChainParamRegisterOrderBean {
            return ColdChainParamRegisterOrderBean(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readString()!!
            )
        }

        /**
         * Gives Parcel an array of the given size with every slot null, for reading typed arrays
         * of this bean.
         */
        override fun newArray(size: Int): Array<ColdChainParamRegisterOrderBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField makes CREATOR a real public static field on the class, which is where Parcel
         * looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ColdChainParamRegisterOrderBean> = Creator()
    }
}
