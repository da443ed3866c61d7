/*
 * Carries a Scan's four fields through a Parcel, with toParcelable and toScan converting in both
 * directions.
 */
package com.example.mydocamann.ui.scan

import android.os.Parcel
import android.os.Parcelable
import com.example.mydocamann.data.Scan

/**
 * A Scan that can be stored in a Bundle (saved state of the compose screen's scan list).
 */
class ParcelableScan(val id: Long, val messageId: Long, val filePath: String, val timestamp: Long) : Parcelable {
    override fun describeContents() = 0

    /**
     * Fields are written in a fixed order that createFromParcel reads back exactly; changing one
     * side alone shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(messageId)
        dest.writeString(filePath)
        dest.writeLong(timestamp)
    }

    /**
     * A companion object named CREATOR becomes the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<ParcelableScan> {
        override fun createFromParcel(source: Parcel) =
            ParcelableScan(source.readLong(), source.readLong(), source.readString().orEmpty(), source.readLong())

        override fun newArray(size: Int) = arrayOfNulls<ParcelableScan>(size)
    }
}

fun Scan.toParcelable() = ParcelableScan(id, message_id, file_path, timestamp)

fun ParcelableScan.toScan() = Scan(id, messageId, filePath, timestamp)
