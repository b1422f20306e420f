/*
 * Service side matching BaseProxy. The constructor attaches this object under its descriptor.
 * onTransact sends system codes above LAST_CALL_TRANSACTION to Binder first. For application codes
 * it checks the interface token, which throws on a mismatch. Any code still unhandled then goes to
 * onCustomTransact, which subclasses override.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder基类.
 */
public class BinderStub extends Binder implements IInterface {

	protected BinderStub(String descriptor) {
		attachInterface(this, descriptor);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		boolean rv = false;
		if (code > IBinder.LAST_CALL_TRANSACTION) {
			rv = super.onTransact(code, data, reply, flags);
		} else {
			data.enforceInterface(this.getInterfaceDescriptor());
		}

		if (!rv) {
			rv = onCustomTransact(code, data, reply, flags);
		}
		return rv;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
		throw null;
	}

}
