/*
 * An immutable validation result that can be passed through a Parcel. writeToParcel writes each
 * field in declaration order, and ValidateResponseCreator reads them back in the same order, so
 * both methods must change together.
 */
package com.nf4.model

import android.os.Parcel
import android.os.Parcelable

data class ValidateResponse(
    val timestamp: Long,
    val nwait: Int,
    val nnext: Int,
    val tps: Double,
    val ttl: Int,
    val vwrHtml: String,
    val preEndTs: Long,
    val postEndTs: Long,
    val liveMessage: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in createFromParcel exactly, or later values
     * are read into the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(timestamp)
        out.writeInt(nwait)
        out.writeInt(nnext)
        out.writeDouble(tps)
        out.writeInt(ttl)
        out.writeString(vwrHtml)
        out.writeLong(preEndTs)
        out.writeLong(postEndTs)
        out.writeString(liveMessage)
    }

    class ValidateResponseCreator : Parcelable.Creator<ValidateResponse> {
        /**
         * vwrHtml is forced non-null with !!, while liveMessage keeps a null that was written as
         * null.
         */
        override fun createFromParcel(parcel: Parcel): ValidateResponse = ValidateResponse(
            parcel.readLong(),
            parcel.readInt(), parcel.readInt(), parcel.readDouble(),
            parcel.readInt(), parcel.readString()!!,
            parcel.readLong(), parcel.readLong(), parcel.readString()
        )

        override fun newArray(size: Int): Array<ValidateResponse?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ValidateResponse> = ValidateResponseCreator()
    }
}
