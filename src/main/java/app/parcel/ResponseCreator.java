/*
 * Rebuilds a ProfileSettings from a safe-parcel by reading its field 1 as an int, field 2 as a
 * ConnectionResult and field 3 as a ParcelExtra, leaving absent fields at 0 or null; newArray
 * supplies typed arrays for the same class.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.ConnectionResult;
import w0.ParcelExtra;

public final class ResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int validationCode = 0;
        ConnectionResult resultData = null;
        ParcelExtra extraData = null;
        // The returned value is the parcel position where this object's fields end, so the loop
        // stops there and does not read into data that follows.
        int header = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < header) {
            int fieldHeader = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    validationCode = SafeParcelReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    resultData = SafeParcelReader.createParcelable(in, fieldHeader, ConnectionResult.CREATOR);
                    break;
                case 3:
                    extraData = SafeParcelReader.createParcelable(in, fieldHeader, ParcelExtra.CREATOR);
                    break;
                default:
                    // Skipping unknown field ids lets parcels that carry extra fields still be
                    // read.
                    SafeParcelReader.skipUnknownField(in, fieldHeader);
                    break;
            }
        }
        // Throws if reading stopped anywhere other than exactly at the object's end position.
        SafeParcelReader.ensureAtEnd(in, header);
        return new ProfileSettings(validationCode, resultData, extraData);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProfileSettings[size];
    }
}
