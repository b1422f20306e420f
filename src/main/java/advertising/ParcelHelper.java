package advertising;

import android.os.Parcel;

/**
 * Reads and writes binder call values the way the remote side's generated code does.
 */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    /** A boolean travels as an int: 1 for true, 0 for false. */
    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    /** Any int other than 0 reads as true. */
    public static boolean readBoolean(Parcel parcel) {
        // This consumes the same four bytes writeBoolean writes, so the fields after it stay
        // aligned.
        return parcel.readInt() != 0;
    }
}
