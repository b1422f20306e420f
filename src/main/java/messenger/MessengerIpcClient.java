package messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One binding to a service that answers {@link Message}s. Requests wait in the queue until the
 * service is connected, go out one at a time, and wait in pending, by id, for their reply.
 */
final class MessengerIpcClient implements ServiceConnection {
  /** The context that binds and the executor that runs the connection's work. */
  static final class Config {
    final Context context;
    final ScheduledExecutorService scheduler;

    Config(Context context, ScheduledExecutorService scheduler) {
      this.context = context;
      this.scheduler = scheduler;
    }
  }

  final Config config;
  /** 0 idle, 1 binding, 2 connected, 3 unbound, 4 failed. */
  int state;
  /** Where the service sends its replies. */
  final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleReply));
  MessengerWrapper wrapper;
  final Queue<Request<?>> queue = new ArrayDeque<>();
  final SparseArray<Request<?>> pending = new SparseArray<>();

  MessengerIpcClient(Config config) {
    this.config = config;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Connection callbacks come on the main thread; the work moves to the scheduler.
    config.scheduler.execute(new ServiceConnectedRunnable(this, service));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    config.scheduler.execute(new DisconnectRunnable(this));
  }

  /** Sends the queued requests on the executor. */
  void flush() {
    config.scheduler.execute(new RequestSender(this));
  }

  /** Unbinds once nothing is queued and no reply is awaited. */
  synchronized void close() {
    // Only a connected client (state 2) unbinds; binding, unbound and failed states are left
    // alone.
    if (state == 2 && queue.isEmpty() && pending.size() == 0) {
      state = 3;
      config.context.unbindService(this);
    }
  }

  /** Fails the request still waiting for its reply under this id. */
  synchronized void expire(int id) {
    Request<?> request = pending.get(id);
    if (request == null) {
      return;
    }
    pending.remove(id);
    // Code 3 marks a timeout.
    request.fail(new RequestFailedException(3, "Timed out waiting for response"));
    // Called after the removal, so the last timed-out request can let the client unbind.
    close();
  }

  /** Ends the connection: every queued and pending request fails with this code and message. */
  synchronized void fail(int errorCode, String message) {
    int previous = state;
    // Idle or already failed: nothing is bound and nothing waits.
    if (previous == 0 || previous == 4) {
      return;
    }
    state = 4;
    // Already unbound by close, so unbinding again would throw; only the state changes.
    if (previous == 3) {
      return;
    }
    config.context.unbindService(this);
    RequestFailedException e = new RequestFailedException(errorCode, message);
    for (Request<?> request : queue) {
      request.fail(e);
    }
    queue.clear();
    for (int i = 0; i < pending.size(); i++) {
      pending.valueAt(i).fail(e);
    }
    pending.clear();
  }

  /** A reply carries its request's id in arg1; one for no pending request is dropped. */
  private boolean handleReply(Message message) {
    Request<?> request;
    synchronized (this) {
      // The reply's arg1 holds the id of its request.
      request = pending.get(message.arg1);
      if (request == null) {
        return true;
      }
      pending.remove(message.arg1);
      // Inside the lock, so no request slips in between the removal and the unbind check.
      close();
    }
    // Outside the lock, so completing the request cannot hold up other threads using this client.
    request.handleResult(message.getData());
    return true;
  }
}
