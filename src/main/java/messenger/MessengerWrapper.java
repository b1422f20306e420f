package messenger;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** The service's side of the connection: a platform {@link Messenger} over its binder. */
final class MessengerWrapper {
  private final Messenger messenger;

  /** Throws when the binder is not a Messenger's. */
  MessengerWrapper(IBinder binder) throws RemoteException {
    String descriptor = binder.getInterfaceDescriptor();
    // Only a Messenger's binder is accepted; any other interface fails here instead of at the
    // first send.
    if (!"android.os.IMessenger".equals(descriptor)) {
      throw new RemoteException("Invalid interface descriptor: " + descriptor);
    }
    messenger = new Messenger(binder);
  }

  void send(Message message) throws RemoteException {
    messenger.send(message);
  }
}
