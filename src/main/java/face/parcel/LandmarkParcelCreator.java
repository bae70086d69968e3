/*
 * Rebuilds a LandmarkParcel from a safe-parcel: field 1 is a version int, fields 2 and 3 are the
 * floats x and y, field 4 is an int type, and any other id is skipped until the end offset is
 * reached.
 */
package face.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.face.internal.client.LandmarkParcel;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LandmarkParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // All four values default to 0 when their field is absent.
        int type = 0;
        int versionCode = 0;
        float x = 0.0F;
        float y = 0.0F;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    x = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 3:
                    y = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 4:
                    type = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that the position landed on end after the loop, before construction.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes versionCode, x, y and type, matching field ids 1 to 4 in order.
        return new LandmarkParcel(versionCode, x, y, type);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LandmarkParcel[size];
    }
}
