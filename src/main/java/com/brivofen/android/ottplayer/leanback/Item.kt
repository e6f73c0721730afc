/*
 * Holds one selectable track entry (display name, checked flag and two indices) and makes it
 * Parcelable so lists of it can travel in a Bundle.
 */
package com.brivofen.android.ottplayer.leanback

import android.os.Parcel
import android.os.Parcelable

class Item(name: String, isChecked: Boolean, groupIndex: Int, trackIndex: Int) : Parcelable {
    val name: String
    val isChecked: Boolean
    val groupIndex: Int
    val trackIndex: Int
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the reads in createFromParcel. The Boolean is stored as 1 or
     * 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(if (isChecked) 1 else 0)
        parcel.writeInt(groupIndex)
        parcel.writeInt(trackIndex)
    }

    class Creator : Parcelable.Creator<Item?> {
        override fun newArray(size: Int): Array<Item?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): Item? {
            return Item(
                name = parcel.readString()!!, isChecked = parcel.readInt() != 0, groupIndex = parcel.readInt(),
                trackIndex = parcel.readInt()
            )
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Item?> = Creator()
    }

    init {
        this.name = name
        this.isChecked = isChecked
        this.groupIndex = groupIndex
        this.trackIndex = trackIndex
    }
}
