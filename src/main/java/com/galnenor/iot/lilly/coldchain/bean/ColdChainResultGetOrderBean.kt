/*
 * Carries a message, a list of Order entries and an integer result, and flattens them into a
 * Parcel so that Creator can rebuild the bean on the other side.
 */
package com.galnenor.iot.lilly.coldchain.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class ColdChainResultGetOrderBean(
        val message: String,
        val orders: List<Order>,
        val result: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The fields go out as message, order count, each order, then result. createFromParcel
        // reads them in the same sequence, so changing one side misaligns every later field.
        dest.writeString(this.message)
        dest.writeInt(this.orders.size)
        for (order in this.orders) {
            order.writeToParcel(dest, 0)
        }
        dest.writeInt(this.result)
    }

    class Creator : Parcelable.Creator<ColdChainResultGetOrderBean> {
        override fun createFromParcel(source: Parcel): ColdChainResultGetOrderBean {
            var orderSize:Int
            var orderList:MutableList<Order>
            return ColdChainResultGetOrderBean(
                message = source.readString()!!,
                orders = run{
                    // The count written first drives the loop. A count of 2 reads two Order
                    // entries before result, and a count of 0 gives an empty list.
                    orderSize = source.readInt()
                    orderList = ArrayList(orderSize)
                    while(orderSize != 0){
                        orderList.add(Order.CREATOR.createFromParcel(source))
                        orderSize -= 1
                    }
                    orderList
                },
                result = source.readInt()

            )
        }
        override fun newArray(size: Int): Array<ColdChainResultGetOrderBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Android looks up this static field by name when unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ColdChainResultGetOrderBean> = Creator()
    }
}
