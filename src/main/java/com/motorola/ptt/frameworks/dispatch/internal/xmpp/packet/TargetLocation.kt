/*
 * Holds one shared location entry (address, coordinates, sharing flag, duration and two
 * timestamps) and lets it travel through a Parcel. The secondary constructor and writeToParcel
 * must read and write the seven fields in the same order.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.os.Parcel
import android.os.Parcelable

data class TargetLocation(
    val address: String?,
    val latestLatitude: Double,
    val latestLongitude: Double,
    val isSharing: Boolean,
    val duration: Int,
    val latestLocationDate: Long,
    val startSharingDate: Long
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeDouble(latestLatitude)
        parcel.writeDouble(latestLongitude)
        parcel.writeByte(if (isSharing) 1 else 0)
        parcel.writeInt(duration)
        parcel.writeLong(latestLocationDate)
        parcel.writeLong(startSharingDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TargetLocation> {
        override fun createFromParcel(parcel: Parcel): TargetLocation {
            return TargetLocation(parcel)
        }

        override fun newArray(size: Int): Array<TargetLocation?> {
            return arrayOfNulls(size)
        }
    }
}
