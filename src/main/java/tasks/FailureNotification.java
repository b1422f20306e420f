/*
 * Delivers a task's exception to a dispatcher's failure listener and checks the listener again
 * under the dispatcher's lock when it runs, so a listener cleared after scheduling is not called.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class FailureNotification<TResult> implements Runnable {
  private final OnFailureDispatcher<TResult> dispatcher;
  private final Task<TResult> task;

  FailureNotification(OnFailureDispatcher<TResult> dispatcher, Task<TResult> task) {
    this.dispatcher = dispatcher;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (dispatcher.mLock) {
      if (dispatcher.mListener != null) {
        dispatcher.mListener.onFailure(task.getException());
      }
    }
  }
}
