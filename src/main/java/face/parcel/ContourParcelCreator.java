/*
 * Rebuilds a zza from a safe-parcel: validateObjectHeader yields the offset where this object
 * ends, the loop reads tagged fields until the read position reaches it, and ensureAtEnd runs
 * before the constructor sees the collected values.
 */
package face.parcel;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.face.internal.client.zza;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a zza from a parcel. Field 2 is the PointF array and field 3 is the int type; any other
 * id goes to skipUnknownField.
 */
public final class ContourParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int type = 0;
        // If the parcel has no field 2 or 3, zza receives null points and type 0.
        PointF[] points = null;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 2:
                    points = SafeParcelReader.createTypedArray(parcel, header, PointF.CREATOR);
                    break;
                case 3:
                    type = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that the read position landed exactly on end once the loop stops.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zza(points, type);
    }

    @Override
    public final Object[] newArray(int size) {
        // Allocates a zza array of the given size with every slot null.
        return new zza[size];
    }
}
