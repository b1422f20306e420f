/*
 * Holds completion handlers and runs each one once when drained with a finished task, removing it
 * as it runs. drain polls under the lock but calls each handler outside it, so handlers added
 * during a drain run in the same loop, and a second drain started meanwhile returns at once. A
 * queue that was never added to is null, so draining it does nothing.
 */
package tasks;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class CompletionListenerQueue<TResult> {
  private final Object mLock = new Object();

  @GuardedBy("mLock")
  private Queue<CompletionHandler<TResult>> mListeners;

  @GuardedBy("mLock")
  private boolean mRunning;

  public final void drain(Task<TResult> task) {
    synchronized (mLock) {
      if (mListeners == null || mRunning) {
        return;
      }

      mRunning = true;
    }

    while (true) {
      CompletionHandler<TResult> handler;
      synchronized (mLock) {
        handler = mListeners.poll();
        if (handler == null) {
          mRunning = false;
          return;
        }
      }
      handler.onComplete(task);
    }
  }

  public final void enqueue(CompletionHandler<TResult> handler) {
    synchronized (mLock) {
      if (mListeners == null) {
        mListeners = new ArrayDeque<>();
      }
      mListeners.add(handler);
    }
  }
}
