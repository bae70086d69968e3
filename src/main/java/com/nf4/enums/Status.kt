/*
 * An enum of states that is passed through a Parcel by writing its constant name. The name is read
 * back with valueOf. isWaiting is true for PRE_WAIT and POST_WAIT only, not for WAIT.
 */
package com.nf4.enums

import android.os.Parcel
import android.os.Parcelable

enum class Status : Parcelable {
    NONE,
    PRE_WAIT,
    POST_WAIT,
    WAIT,
    BLOCK,
    MACRO;

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Status> = StatusCreator()
        fun isWaiting(status: Status): Boolean {
            return status == PRE_WAIT || status == POST_WAIT
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.name)
    }

    class StatusCreator : Parcelable.Creator<Status> {
        /**
         * For example, BLOCK is written as "BLOCK" and read back with valueOf. Renaming a constant
         * breaks parcels written before the change.
         */
        override fun createFromParcel(parcel: Parcel): Status = valueOf(parcel.readString()!!)
        override fun newArray(size: Int): Array<Status?> = arrayOfNulls(size)
    }
}
