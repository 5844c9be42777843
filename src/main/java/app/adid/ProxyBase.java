/*
 * Shared binder plumbing for proxies: newRequestParcel starts a request stamped with the service's
 * interface token, and transactForReply sends it and returns the reply after rethrowing any
 * exception the remote side wrote.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected ProxyBase(IBinder binder, String serviceInterfaceDescriptor) {
        this.binder = binder;
        this.descriptor = serviceInterfaceDescriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    protected final Parcel transactForReply(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, request, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled on every path, so callers must not reuse it; the reply goes
            // back to the caller to recycle.
            request.recycle();
        }
    }
}
