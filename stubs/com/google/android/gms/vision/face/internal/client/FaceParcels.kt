// Stand-in for the face parcels of Play services vision (com.google.android.gms:play-services-vision,
// not served here): the constructors and CREATORs that face/parcel's creators call, and each
// parcel's SafeParcel write, with the field ids those creators read.
package com.google.android.gms.vision.face.internal.client

import android.graphics.PointF
import android.os.Parcel
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import face.parcel.ContourParcelCreator
import face.parcel.DetectorOptionsParcelCreator
import face.parcel.FaceParcelCreator
import face.parcel.LandmarkParcelCreator

class FaceParcel(
    @JvmField val versionCode: Int, @JvmField val id: Int, @JvmField val centerX: Float,
    @JvmField val centerY: Float, @JvmField val width: Float, @JvmField val height: Float,
    @JvmField val eulerY: Float, @JvmField val eulerZ: Float, @JvmField val eulerX: Float,
    @JvmField val landmarks: Array<LandmarkParcel>?, @JvmField val leftEyeOpenProbability: Float,
    @JvmField val rightEyeOpenProbability: Float, @JvmField val smileProbability: Float,
    @JvmField val contours: Array<zza>?, @JvmField val confidence: Float,
) : AbstractSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeInt(dest, 1, versionCode)
        SafeParcelWriter.writeInt(dest, 2, id)
        SafeParcelWriter.writeFloat(dest, 3, centerX)
        SafeParcelWriter.writeFloat(dest, 4, centerY)
        SafeParcelWriter.writeFloat(dest, 5, width)
        SafeParcelWriter.writeFloat(dest, 6, height)
        SafeParcelWriter.writeFloat(dest, 7, eulerY)
        SafeParcelWriter.writeFloat(dest, 8, eulerZ)
        landmarks?.let { SafeParcelWriter.writeTypedArray(dest, 9, it, flags, false) }
        SafeParcelWriter.writeFloat(dest, 10, leftEyeOpenProbability)
        SafeParcelWriter.writeFloat(dest, 11, rightEyeOpenProbability)
        SafeParcelWriter.writeFloat(dest, 12, smileProbability)
        contours?.let { SafeParcelWriter.writeTypedArray(dest, 13, it, flags, false) }
        SafeParcelWriter.writeFloat(dest, 14, eulerX)
        SafeParcelWriter.writeFloat(dest, 15, confidence)
        SafeParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        @JvmField val CREATOR = FaceParcelCreator()
    }
}

class LandmarkParcel(
    @JvmField val versionCode: Int, @JvmField val x: Float, @JvmField val y: Float, @JvmField val type: Int,
) : AbstractSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeInt(dest, 1, versionCode)
        SafeParcelWriter.writeFloat(dest, 2, x)
        SafeParcelWriter.writeFloat(dest, 3, y)
        SafeParcelWriter.writeInt(dest, 4, type)
        SafeParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        @JvmField val CREATOR = LandmarkParcelCreator()
    }
}

/** A face contour: its points and its type. */
class zza(@JvmField val points: Array<PointF>?, @JvmField val type: Int) : AbstractSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObjectHeader(dest)
        points?.let { SafeParcelWriter.writeTypedArray(dest, 2, it, flags, false) }
        SafeParcelWriter.writeInt(dest, 3, type)
        SafeParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        @JvmField val CREATOR = ContourParcelCreator()
    }
}

/** Face detector options. */
class zzf(
    @JvmField val mode: Int, @JvmField val landmarkType: Int, @JvmField val classificationType: Int,
    @JvmField val prominentFaceOnly: Boolean, @JvmField val trackingEnabled: Boolean,
    @JvmField val minFaceSize: Float,
) : AbstractSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeInt(dest, 2, mode)
        SafeParcelWriter.writeInt(dest, 3, landmarkType)
        SafeParcelWriter.writeInt(dest, 4, classificationType)
        SafeParcelWriter.writeBoolean(dest, 5, prominentFaceOnly)
        SafeParcelWriter.writeBoolean(dest, 6, trackingEnabled)
        SafeParcelWriter.writeFloat(dest, 7, minFaceSize)
        SafeParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        @JvmField val CREATOR = DetectorOptionsParcelCreator()
    }
}
