/*
 * Client-side binder proxy that turns each interface call into a transaction on the remote object,
 * reads the answer from the reply parcel and recycles that reply before returning.
 */
package advertising;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException {
        Parcel parcel = this.createRequestParcel();
        // The request carries the requested value
        ParcelHelper.writeBoolean(parcel, limitAdTracking);
        // Transaction code 2 sends the flag. transactAndRead has already recycled the request, so
        // only the returned reply is freed here.
        parcel = this.transactAndRead(2, parcel);
        boolean result = ParcelHelper.readBoolean(parcel);
        parcel.recycle();
        return result;
    }

    @Override
    public final String getId() throws RemoteException {
        // Code 1 sends only the interface token, and the identifier is read from the reply after
        // its exception header.
        Parcel reply = this.transactAndRead(1, this.createRequestParcel());
        String id = reply.readString();
        reply.recycle();
        return id;
    }
}
