/*
 * Forwards the result of a successful task to a success listener by posting a SuccessNotification
 * on its executor.
 */
package tasks;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class OnSuccessDispatcher<TResult> implements CompletionHandler<TResult> {
  /**
   * Package-visible so that SuccessNotification locks on the same object.
   */
  final Object mLock = new Object();
  private final Executor mExecutor;

  @GuardedBy("mLock")
  OnSuccessListener<? super TResult> mListener;

  public OnSuccessDispatcher(
      Executor executor, OnSuccessListener<? super TResult> listener) {
    mExecutor = executor;
    mListener = listener;
  }

  @Override
  public final void onComplete(Task<TResult> task) {
    // Failed and canceled tasks are both unsuccessful, so neither reaches the listener.
    if (!task.isSuccessful()) {
      return;
    }

    synchronized (mLock) {
      if (mListener == null) {
        return;
      }
    }

    // The null check only avoids scheduling; SuccessNotification checks the listener again when it
    // runs.
    mExecutor.execute(new SuccessNotification<TResult>(this, task));
  }
}
