/*
 * Client side of a binder service: each method writes the interface token and any arguments into a
 * request Parcel, runs a numbered transaction through ProxyBase and reads a single value from the
 * reply.
 */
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
        Parcel reply = transactForReply(1, newRequestParcel());
        String id = reply.readString();
        // transactForReply leaves the reply to the caller, so it is recycled here once it has been
        // read.
        reply.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean limitAdTrackingEnabled) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelBooleanCodec.writeBoolean(request, true);
        Parcel reply = transactForReply(2, request);
        boolean limited = ParcelBooleanCodec.readBoolean(reply);
        reply.recycle();
        return limited;
    }
}
