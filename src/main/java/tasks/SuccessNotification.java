/*
 * Delivers a task's result to a dispatcher's success listener and checks the listener again under
 * the dispatcher's lock when it runs, so a listener cleared after scheduling is not called.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class SuccessNotification<TResult> implements Runnable {
  private final OnSuccessDispatcher<TResult> dispatcher;
  private final Task<TResult> task;

  SuccessNotification(OnSuccessDispatcher<TResult> dispatcher, Task<TResult> task) {
    this.dispatcher = dispatcher;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (dispatcher.mLock) {
      if (dispatcher.mListener != null) {
        dispatcher.mListener.onSuccess(task.getResult());
      }
    }
  }
}
