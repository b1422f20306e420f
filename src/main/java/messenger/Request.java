package messenger;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A message for the service: the id matches the reply to it, what and data are sent as they are,
 * and the outcome completes the task.
 */
abstract class Request<T> {
  final int id;
  final int what;
  final Bundle data;
  /**
   * The task takes one outcome only: a second complete or fail throws.
   */
  final TaskCompletionSource<T> completion = new TaskCompletionSource<>();

  Request(int id, int what, Bundle data) {
    this.id = id;
    this.what = what;
    this.data = data;
  }

  /** Whether the service sends no reply to this request. */
  abstract boolean isOneWay();

  /** Reads the reply's data and completes the request with it. */
  abstract void handleResult(Bundle bundle);

  /**
   * Call once, and never after fail.
   */
  final void complete(T result) {
    completion.setResult(result);
  }

  final void fail(RequestFailedException e) {
    completion.setException(e);
  }

  @Override
  public String toString() {
    return "Request { what=" + what + " id=" + id + " oneWay=" + isOneWay() + "}";
  }
}
