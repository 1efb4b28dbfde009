/*
 * Holds one cold-chain profile and lets Android pass it between components as a Parcelable. The
 * Parcel constructor reads the fields in the same order that writeToParcel writes them, starting
 * with the nested Content, so any change to one must be made to the other.
 */
package com.galnenor.iot.lilly.coldchain.bean

import android.os.Parcel
import android.os.Parcelable

data class ColdChainProfileBean(
    val content: Content,
    val create_time: String,
    val delayed: Int,
    val delivery_of_goods: String,
    val describe: String,
    var high_temperature_f: Float,
    var low_temperature_f: Float,
    val name: String,
    val profile_id: Int,
    val record_interval: Float,
    val version: Int
): Parcelable {
    /**
     * Each readString is forced non-null with !!, so a parcel that carries a null string throws
     * here.
     */
    constructor(parcel: Parcel) : this(
        Content.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Content goes first so that Content.CREATOR reads it back at the start of the
        // constructor.
        content.writeToParcel(parcel, 0)
        parcel.writeString(create_time)
        parcel.writeInt(delayed)
        parcel.writeString(delivery_of_goods)
        parcel.writeString(describe)
        parcel.writeFloat(high_temperature_f)
        parcel.writeFloat(low_temperature_f)
        parcel.writeString(name)
        parcel.writeInt(profile_id)
        parcel.writeFloat(record_interval)
        parcel.writeInt(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable lookup
     * expects.
     */
    companion object CREATOR : Parcelable.Creator<ColdChainProfileBean> {
        override fun createFromParcel(parcel: Parcel): ColdChainProfileBean {
            return ColdChainProfileBean(parcel)
        }

        override fun newArray(size: Int): Array<ColdChainProfileBean?> {
            return arrayOfNulls(size)
        }
    }
}
