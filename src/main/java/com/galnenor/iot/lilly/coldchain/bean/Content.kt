/*
 * Wraps a list of Trigger entries, writes it into a Parcel as a count followed by each entry, and
 * rebuilds it through Creator. toString renders the bean as JSON.
 */
package com.galnenor.iot.lilly.coldchain.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson

data class Content(
        val triggers: List<Trigger>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // createFromParcel reads this count first, so both sides must keep the same order.
        parcel.writeInt(triggers.size)
        for (trigger in triggers) {
            trigger.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        // Builds a new Gson instance on every call.
        return Gson().toJson(this)
    }

    class Creator : Parcelable.Creator<Content> {
        override fun createFromParcel(parcel: Parcel): Content {
            // Triggers are written as a count followed by each entry
            var size = parcel.readInt()
            val triggers = ArrayList<Trigger>(size)
            // With a size of 3 the loop reads three Trigger entries, and a size of 0 leaves the
            // list empty.
            while (size != 0) {
                triggers.add(Trigger.CREATOR.createFromParcel(parcel))
                size -= 1
            }
            return Content(triggers)
        }

        override fun newArray(size: Int): Array<Content?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Content> = Creator()
    }
}
