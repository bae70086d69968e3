/*
 * Rebuilds a zzf from a safe-parcel by reading tagged fields up to the object's end offset: ids 2
 * to 7 each fill one local, other ids are skipped, and the locals then go to the zzf constructor
 * in field-id order.
 */
package face.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.face.internal.client.zzf;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DetectorOptionsParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        boolean prominentFaceOnly = false;
        boolean trackingEnabled = false;
        int classificationType = 0;
        int landmarkType = 0;
        // Reads the object header and returns the end offset the loop runs to, so it has to come
        // before any field read.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int mode = 0;
        // Field 7 defaults to -1.0 when absent, unlike the other fields, which fall back to 0 or
        // false.
        float minFaceSize = -1.0F;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 2:
                    mode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    landmarkType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    classificationType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    prominentFaceOnly = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 6:
                    trackingEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 7:
                    minFaceSize = SafeParcelReader.readFloat(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that the position landed on end before zzf is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzf(mode, landmarkType, classificationType, prominentFaceOnly, trackingEnabled, minFaceSize);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzf[size];
    }
}
