/*
 * Binder interface for reading an advertising identifier and setting the limit-ad-tracking flag
 * remotely.
 */
package advertising;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean setLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException;

    String getId() throws RemoteException;
}
