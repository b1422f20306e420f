/*
 * Service-side base for the advertising identifier interface, plus a factory that picks between an
 * in-process object and a binder proxy.
 */
package advertising;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.BinderStub;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {
    public AdvertisingIdServiceStub() {
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public static AdvertisingIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // queryLocalInterface finds an object only when the binder lives in this process under
            // that descriptor; otherwise calls go through a proxy.
            return local instanceof AdvertisingIdService ? (AdvertisingIdService)local : new AdvertisingIdServiceProxy(binder);
        }
    }
}
