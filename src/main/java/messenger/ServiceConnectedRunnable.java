/*
 * Under the client's lock, wraps the received binder in a MessengerWrapper, sets state 2 (the
 * state RequestSender needs for sending) and flushes the queued requests. A null binder, or a
 * RemoteException from the wrapper, fails the client with code 0.
 */
package messenger;

import android.os.IBinder;
import android.os.RemoteException;

/** Handles the binder received when the service gets connected. */
final class ServiceConnectedRunnable implements Runnable {
  private final MessengerIpcClient client;
  private final IBinder binder;

  ServiceConnectedRunnable(MessengerIpcClient client, IBinder binder) {
    this.client = client;
    this.binder = binder;
  }

  @Override
  public final void run() {
    MessengerIpcClient messengerIpcClient = client;
    IBinder binder2 = binder;
    synchronized (messengerIpcClient) {
      if (binder2 != null) {
        try {
          messengerIpcClient.wrapper = new MessengerWrapper(binder2);
          messengerIpcClient.state = 2;
          messengerIpcClient.flush();
        } catch (RemoteException e) {
          messengerIpcClient.fail(0, e.getMessage());
        }
      } else {
        messengerIpcClient.fail(0, "Null service connection");
      }
    }
  }
}
