/*
 * Base for binder proxies: it holds the remote binder and its descriptor, builds request parcels
 * stamped with that descriptor, and runs a transaction that returns the reply.
 */
package advertising;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The token goes first so the receiving side can check the descriptor before it reads any
        // arguments.
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    protected final Parcel transactAndRead(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            this.remote.transact(code, request, reply, 0);
            // readException rethrows an exception that the remote side recorded in the reply. On a
            // RuntimeException the reply is recycled here, because the caller never receives it.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled whatever happens, so callers must not reuse it; the returned
            // reply belongs to the caller.
            request.recycle();
        }

        return reply;
    }
}
