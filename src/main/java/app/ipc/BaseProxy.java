/*
 * Client side of a Binder interface. A subclass takes a parcel from newRequestParcel, which
 * already carries the interface token, writes its arguments and passes it to transactAndRecycle.
 * That call blocks for the reply, rethrows any remote exception and recycles both parcels, so the
 * request must not be used afterwards.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 跨进程/服务端代理基类.
 */
public class BaseProxy implements IInterface {

	private final String descriptor;
	private final IBinder remote;

	protected BaseProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	protected final Parcel newRequestParcel() {
		Parcel request = Parcel.obtain();
		request.writeInterfaceToken(this.descriptor);
		return request;
	}

	protected final void transactAndRecycle(int funcId, Parcel request) throws RemoteException {
		Parcel response = Parcel.obtain();
		try {
			this.remote.transact(funcId, request, response, 0);
			response.readException();
		} finally {
			request.recycle();
			response.recycle();
		}
	}
}
