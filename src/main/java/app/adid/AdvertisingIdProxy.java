package app.adid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends ProxyBase implements AdvertisingIdInterface {
    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        // Transaction code 1 takes no arguments and replies with the id string. The caller
        // recycles the reply it receives.
        Parcel transactForReply = transactForReply(1, newRequestParcel());
        String readString = transactForReply.readString();
        transactForReply.recycle();
        return readString;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean limitAdTrackingEnabled) throws RemoteException {
        Parcel newRequestParcel = newRequestParcel();
        // Transaction code 2 sends one boolean after the token and reads one boolean back.
        ParcelBooleanCodec.writeBoolean(newRequestParcel, true);
        Parcel transactForReply = transactForReply(2, newRequestParcel);
        boolean valueOf = ParcelBooleanCodec.readBoolean(transactForReply);
        transactForReply.recycle();
        return valueOf;
    }
}
