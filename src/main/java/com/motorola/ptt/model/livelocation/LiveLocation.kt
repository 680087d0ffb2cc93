/*
 * Holds a latitude and longitude with their update time, a duration and an optional session
 * number, and passes them between Android components as a Parcelable. The CREATOR rebuilds
 * instances through the Parcel constructor, which must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.motorola.ptt.model.livelocation

import android.os.Parcel
import android.os.Parcelable

data class LiveLocation(
    var latitude: Double,
    var longitude: Double,
    var lastUpdated: Long,
    var duration: Int,
    var sessionNumber: String?
) : Parcelable {

    /**
     * Not written to the parcel, so it is null after unparceling; as a body property it is also
     * left out of equals, hashCode and copy.
     */
    var liveLocationId: Long? = null

    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeLong(lastUpdated)
        parcel.writeInt(duration)
        parcel.writeString(sessionNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LiveLocation> = object : Parcelable.Creator<LiveLocation> {
            override fun createFromParcel(parcel: Parcel): LiveLocation {
                return LiveLocation(parcel)
            }

            override fun newArray(size: Int): Array<LiveLocation?> {
                return arrayOfNulls(size)
            }
        }
    }

}
