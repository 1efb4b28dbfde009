/*
 * Carries one order record as an immutable data class of 32 values and makes it Parcelable, so it
 * can be flattened into an Android Parcel and rebuilt elsewhere. writeToParcel writes every field
 * in declaration order, and the nested Creator reads them back in that same order and passes them
 * to the primary constructor. The companion object publishes that Creator as CREATOR, where the
 * framework looks for it. The write and read sequences form one contract, so adding, removing or
 * reordering a field needs the same change in both.
 */
package com.galnenor.iot.lilly.coldchain.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Silences lint's ParcelCreator check; the CREATOR it asks for is supplied by the companion object
 * below.
 */
@SuppressLint("ParcelCreator")
data class Order (
               val abnormal_times:Int,
               val battery_level:String,
               val client_id:String,
               val company_address:String,
               val contact_id:String,
               val contact_number:String,
               val content:String,
               val coordinate:String,
               val create_time:String,
               val delayed:Int,
               val end_time:String,
               val good_type:String,
               val high_temp:Float,
               val highest_temp:Float,
               val is_abnormal:Int,
               val low_temp:Float,
               val lowest_temp:Float,
               val mac:String,
               val model_num:String,
               val number:String,
               val order_id:Int,
               val order_type:Int,
               val receive_coordinate:String,
               val receive_user:String,
               val record_interval:Float,
               val send_coordinate:String,
               val send_user:String,
               val software_rev:String,
               val start_time:String,
               val status:Int,
               val version:Int,
               val traynumber: String?
): Parcelable {


    /**
     * Parcel values carry no names and are found only by position, so these ints, floats and
     * strings must go out in exactly the order createFromParcel reads them; one swapped line would
     * shift every later value into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel){
            writeInt(abnormal_times)
            writeString(battery_level)
            writeString(client_id)
            writeString(company_address)
            writeString(contact_id)
            writeString(contact_number)
            writeString(content)
            writeString(coordinate)
            writeString(create_time)
            writeInt(delayed)
            writeString(end_time)
            writeString(good_type)
            writeFloat(high_temp)
            writeFloat(highest_temp)
            writeInt(is_abnormal)
            writeFloat(low_temp)
            writeFloat(lowest_temp)
            writeString(mac)
            writeString(model_num)
            writeString(number)
            writeInt(order_id)
            writeInt(order_type)
            writeString(receive_coordinate)
            writeString(receive_user)
            writeFloat(record_interval)
            writeString(send_coordinate)
            writeString(send_user)
            writeString(software_rev)
            writeString(start_time)
            writeInt(status)
            writeInt(version)
            // traynumber is the one nullable field; writeString accepts null and it reads back as
            // null.
            writeString(traynumber)
        }
    }

    /**
     * Zero means the flattened form holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds an Order from a Parcel filled by writeToParcel, reading each value with the
     * matching type at the same position.
     */
    class Creator : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order {
            with(parcel){
                val abnormal_times = readInt()
                val battery_level = readString()
                val client_id = readString()
                val company_address = readString()
                val contact_id = readString()
                val contact_number = readString()
                val content = readString()
                val coordinate = readString()
                val create_time = readString()
                val delayed = readInt()
                val end_time = readString()
                val good_type = readString()
                val high_temp = readFloat()
                val highest_temp = readFloat()
                val is_abnormal = readInt()
                val low_temp = readFloat()
                val lowest_temp = readFloat()
                val mac = readString()
                val model_num = readString()
                val number = readString()
                val order_id = readInt()
                val order_type = readInt()
                val receive_coordinate = readString()
                val receive_user = readString()
                val record_interval = readFloat()
                val send_coordinate = readString()
                val send_user = readString()
                val software_rev = readString()
                val start_time = readString()
                val status = readInt()
                val version = readInt()
                val traynumber = readString()
                // Every String except traynumber is non-null in the constructor, so !! throws
                // NullPointerException if the Parcel yields null for one of them; a Parcel written
                // by writeToParcel from an Order never does.
                return Order(abnormal_times,battery_level!!,client_id!!,company_address!!,contact_id!!,contact_number!!,content!!,coordinate!!,create_time!!,delayed,end_time!!,good_type!!,high_temp,highest_temp,is_abnormal,low_temp,lowest_temp,mac!!,model_num!!,number!!,order_id,order_type,receive_coordinate!!,receive_user!!,record_interval,send_coordinate!!,send_user!!,software_rev!!,start_time!!,status,version,traynumber)

            }
        }

        /**
         * Lets the framework allocate an array of orders; all size slots start as null.
         */
        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Order> = Creator()
    }
}
