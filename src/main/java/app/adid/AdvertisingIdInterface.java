/*
 * Binder interface for a service that returns an ID string and a boolean limit-tracking flag.
 */
package app.adid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {
    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException;
}
