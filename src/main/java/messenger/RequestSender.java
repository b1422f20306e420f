/*
 * Drains the client's request queue while the client is connected. Under the client's lock it
 * moves each request from the queue into the pending map and schedules a 30-second timeout.
 * Outside the lock it sends the request as a Message whose bundle holds the one-way flag, the
 * package name and the payload. An empty queue closes the client and ends the loop, and a failed
 * send fails the client with code 2.
 */
package messenger;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/** Sends a {@link Request}'s associated message to the recipient service. */
final class RequestSender implements Runnable {
  private final MessengerIpcClient client;

  RequestSender(MessengerIpcClient client) {
    this.client = client;
  }

  @Override
  public final void run() {
    MessengerIpcClient messengerIpcClient = client;
    while (true) {
      Request<?> request;
      synchronized (messengerIpcClient) {
        // State 2 is the value ServiceConnectedRunnable sets after wrapping the binder; any other
        // state stops sending.
        if (messengerIpcClient.state != 2) {
          return;
        }
        if (messengerIpcClient.queue.isEmpty()) {
          messengerIpcClient.close();
          return;
        }
        request = messengerIpcClient.queue.poll();
        messengerIpcClient.pending.put(request.id, request);
        messengerIpcClient.config.scheduler.schedule(
            new RequestTimeoutRunnable(messengerIpcClient, request),
            /* timeout= */ 30,
            TimeUnit.SECONDS);
      }
      if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
        Log.d("MessengerIpcClient", "Sending " + request);
      }
      Context context = messengerIpcClient.config.context;
      Messenger messenger2 = messengerIpcClient.messenger;
      Message obtain = Message.obtain();
      obtain.what = request.what;
      // The id in arg1 is the same key used for pending and by the timeout's expire call.
      obtain.arg1 = request.id;
      obtain.replyTo = messenger2;
      Bundle bundle = new Bundle();
      bundle.putBoolean("oneWay", request.isOneWay());
      bundle.putString("pkg", context.getPackageName());
      bundle.putBundle("data", request.data);
      obtain.setData(bundle);
      try {
        messengerIpcClient.wrapper.send(obtain);
      } catch (RemoteException e) {
        messengerIpcClient.fail(2, e.getMessage());
      }
    }
  }
}
