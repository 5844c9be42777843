/*
 * Passes an arbitrary object through a Parcel by reference instead of by value: writeToParcel
 * writes a private Binder, and CREATOR reads that binder back and returns the BinderParcelable
 * that owns it, with the original value field.
 */
package app.util;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderParcelable implements Parcelable {

    public static final Creator<BinderParcelable> CREATOR = new Creator<BinderParcelable>() {
        @Override
        public BinderParcelable createFromParcel(Parcel src) {
            try {
                // The cast succeeds only when the binder is the local object from this process; a
                // proxy from another process fails the cast and yields null.
                return ((OwnerBinder)src.readStrongBinder()).getOwner();
            }
            catch (ClassCastException e) {
                // Not a local binder of this process
                return null;
            }
        }

        @Override
        public BinderParcelable[] newArray(int size) {
            return new BinderParcelable[size];
        }
    };

    public final Object value;

    private final OwnerBinder binder = new OwnerBinder();

    public BinderParcelable(Object value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }

    private class OwnerBinder extends Binder {
        BinderParcelable getOwner() {
            return BinderParcelable.this;
        }
    }

}
