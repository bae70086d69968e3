/*
 * Writes face, landmark and detector-option objects to a Parcel and reads them back with
 * FaceParcelCreator, LandmarkParcelCreator and DetectorOptionsParcelCreator, comparing field by
 * field. roundTrip writes, rewinds to position 0, reads, and then recycles the parcel. The sparse
 * case builds a face by hand with SafeParcelWriter, to show that missing fields keep their
 * defaults, that an unknown field is skipped and that reading stops at the object's end.
 */
package face.parcel

import android.graphics.PointF
import android.os.Parcel
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.vision.face.internal.client.FaceParcel
import com.google.android.gms.vision.face.internal.client.LandmarkParcel
import com.google.android.gms.vision.face.internal.client.zza
import com.google.android.gms.vision.face.internal.client.zzf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceParcelCreatorTest {
    private fun <T> roundTrip(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        write(parcel)
        // Writing leaves the position at the end, so without rewinding the creator would read
        // nothing.
        parcel.setDataPosition(0)
        return read(parcel).also { parcel.recycle() }
    }

    @Test
    fun aFaceParcelWrittenToAParcelIsReadBackEqual() {
        val face = FaceParcel(1, 42, 10f, 20f, 30f, 40f, 5f, -5f, 2.5f,
            arrayOf(LandmarkParcel(1, 11f, 21f, 4), LandmarkParcel(1, 12f, 22f, 10)), 0.9f, 0.8f, 0.7f,
            arrayOf(zza(arrayOf(PointF(1f, 2f), PointF(3f, 4f)), 2), zza(arrayOf(PointF(5f, 6f)), 7)), 0.95f)
        val read = roundTrip({ face.writeToParcel(it, 0) }) { FaceParcelCreator().createFromParcel(it) as FaceParcel }

        // Compares a list of field values rather than relying on FaceParcel's equality.
        fun FaceParcel.scalars() = listOf(versionCode, id, centerX, centerY, width, height, eulerY, eulerZ, eulerX,
            leftEyeOpenProbability, rightEyeOpenProbability, smileProbability, confidence)
        assertEquals(face.scalars(), read.scalars())
        assertEquals(face.landmarks!!.map { listOf(it.versionCode, it.x, it.y, it.type) },
            read.landmarks!!.map { listOf(it.versionCode, it.x, it.y, it.type) })
        // PointF equality compares x and y, so the contours are checked point by point together
        // with their types.
        assertEquals(face.contours!!.map { it.type to it.points!!.toList() }, read.contours!!.map { it.type to it.points!!.toList() })
    }

    @Test
    fun detectorOptionsAreReadBackAndAbsentFieldsKeepTheirDefaults() {
        val options = zzf(1, 2, 1, true, false, 0.25f)
        val read = roundTrip({ options.writeToParcel(it, 0) }) { DetectorOptionsParcelCreator().createFromParcel(it) as zzf }
        // The expected values follow zzf's constructor arguments in order.
        assertEquals(listOf(1, 2, 1, true, false, 0.25f),
            listOf(read.mode, read.landmarkType, read.classificationType, read.prominentFaceOnly, read.trackingEnabled, read.minFaceSize))

        // A face with only its id and an unknown field 99, followed by a landmark in the same parcel.
        val (sparse, next) = roundTrip({ p ->
            val start = SafeParcelWriter.beginObjectHeader(p)
            // Field 2 carries the id, 9.
            SafeParcelWriter.writeInt(p, 2, 9)
            // Field 99 is unknown to the creator, which must skip over it.
            SafeParcelWriter.writeInt(p, 99, 1)
            SafeParcelWriter.finishObjectHeader(p, start)
            // A landmark written right after the face shows that the face creator stops at its
            // object's end.
            LandmarkParcel(3, 1f, 2f, 5).writeToParcel(p, 0)
        }) { p -> (FaceParcelCreator().createFromParcel(p) as FaceParcel) to (LandmarkParcelCreator().createFromParcel(p) as LandmarkParcel) }
        // Fields not written keep their defaults: eulerX is Float.MAX_VALUE and confidence is −1.
        assertEquals(listOf(9, Float.MAX_VALUE, -1f), listOf(sparse.id, sparse.eulerX, sparse.confidence))
        assertEquals(listOf(3, 1f, 2f, 5), next.let { listOf(it.versionCode, it.x, it.y, it.type) })
    }
}
