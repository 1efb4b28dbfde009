/*
 * Holds one profile trigger and makes it Parcelable so it can travel inside a Bundle or Intent.
 * writeToParcel writes all eleven properties in declaration order as ints, floats and a long. The
 * parcel constructor, reached through CREATOR.createFromParcel, reads them back in that same
 * order. Adding, removing or reordering a property therefore means changing both places together;
 * otherwise every later field is read from the wrong bytes.
 */
package com.galnenor.iot.lilly.coldchain.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One trigger (alarm zone) of a profile's content, e.g. {"type":1,"symbol":0,"temp":8,
 * "duration":30}. Types 1 (above temp) and 2 (below temp) use symbol/temp; types 0 (the ideal
 * range) and 3 (a range) use symbol1/temp1 as the lower and symbol2/temp2 as the upper bound.
 * A symbol of 0 is a strict bound, 1 an inclusive one. Temperatures are in °C and duration is in
 * minutes. count, events and time are not in the profile: ColdChainReportBuilder fills them with
 * the readings in the zone, the entries into it and the time (epoch seconds, 0 for none) of its
 * first alarm.
 *
 * Every property has a default, so JSON parsers get a no-argument constructor.
 */
data class Trigger(
    var type: Int = 0,
    var symbol: Int = 0,
    var symbol1: Int = 0,
    var symbol2: Int = 0,
    var temp: Float = 0f,
    var temp1: Float = 0f,
    var temp2: Float = 0f,
    var duration: Int = 0,
    var count: Int = 0,
    var events: Int = 0,
    var time: Long = 0L
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong()
    )

    /**
     * Flags are ignored because every field is a primitive, so nothing changes when the parcel is
     * a return value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(symbol)
        parcel.writeInt(symbol1)
        parcel.writeInt(symbol2)
        parcel.writeFloat(temp)
        parcel.writeFloat(temp1)
        parcel.writeFloat(temp2)
        parcel.writeInt(duration)
        parcel.writeInt(count)
        parcel.writeInt(events)
        parcel.writeLong(time)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the creator through a static field named CREATOR. Naming the companion
     * object CREATOR makes Kotlin emit a static field with that name, so renaming it breaks
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<Trigger> {
        override fun createFromParcel(parcel: Parcel): Trigger {
            return Trigger(parcel)
        }

        override fun newArray(size: Int): Array<Trigger?> {
            return arrayOfNulls(size)
        }
    }
}
