/*
 * Rebuilds a FaceParcel from a safe-parcel. Fields 1 and 2 are ints; fields 3 to 8, 10 to 12, 14
 * and 15 are floats; fields 9 and 13 are typed arrays decoded element by element through
 * LandmarkParcel.CREATOR and zza.CREATOR. The loop stops at the end offset from
 * validateObjectHeader, and ensureAtEnd runs before the fifteen values reach the constructor.
 */
package face.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.face.internal.client.FaceParcel;
import com.google.android.gms.vision.face.internal.client.LandmarkParcel;
import com.google.android.gms.vision.face.internal.client.zza;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FaceParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Every int, plus the centre, size and probability floats, falls back to 0 when its field
        // is missing.
        int versionCode = 0;
        int id = 0;
        float centerX = 0.0F;
        float centerY = 0.0F;
        float width = 0.0F;
        float height = 0.0F;
        float leftEyeOpenProbability = 0.0F;
        float rightEyeOpenProbability = 0.0F;
        float smileProbability = 0.0F;
        // The three Euler angles default to Float.MAX_VALUE, so a parcel lacking field 7, 8 or 14
        // yields that value instead of a zero angle.
        float eulerY = Float.MAX_VALUE;
        float eulerZ = Float.MAX_VALUE;
        float eulerX = Float.MAX_VALUE;
        // Both arrays stay null, not empty, when field 9 or 13 is absent.
        LandmarkParcel[] landmarks = null;
        zza[] contours = null;

        // Confidence from field 15 defaults to -1.0 if absent.
        float confidence = -1.0F;
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    id = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    centerX = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 4:
                    centerY = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 5:
                    width = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 6:
                    height = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 7:
                    eulerY = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 8:
                    eulerZ = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 9:
                    landmarks = (LandmarkParcel[])SafeParcelReader.createTypedArray(parcel, header, LandmarkParcel.CREATOR);
                    break;
                case 10:
                    leftEyeOpenProbability = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 11:
                    rightEyeOpenProbability = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 12:
                    smileProbability = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 13:
                    contours = (zza[])SafeParcelReader.createTypedArray(parcel, header, zza.CREATOR);
                    break;
                case 14:
                    eulerX = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 15:
                    confidence = SafeParcelReader.readFloat(parcel, header);
                    break;
                // Ids outside 1 to 15 go to skipUnknownField instead of ending the loop.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order differs from field-id order: eulerX, read from field 14, follows eulerZ,
        // and landmarks from field 9 come before the probabilities from fields 10 to 12.
        return new FaceParcel(versionCode, id, centerX, centerY, width, height, eulerY, eulerZ, eulerX, landmarks, leftEyeOpenProbability, rightEyeOpenProbability, smileProbability, contours, confidence);
    }

    @Override
    public final Object[] newArray(int size) {
        // Allocates a FaceParcel array of the given size with all slots null.
        return new FaceParcel[size];
    }
}
