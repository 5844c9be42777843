package app.adid;

import android.os.Parcel;

/** Booleans in a parcel as one int: 1 for true, 0 for false. */
final class ParcelBooleanCodec {
    private ParcelBooleanCodec() {
    }

    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
