/*
 * Forwards the exception of a failed task to a failure listener by posting a FailureNotification
 * on its executor.
 */
package tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class OnFailureDispatcher<TResult> implements CompletionHandler<TResult> {
  /**
   * Package-visible so that FailureNotification locks on the same object.
   */
  final Object mLock = new Object();

  private final Executor mExecutor;

  @GuardedBy("mLock")
  OnFailureListener mListener;

  public OnFailureDispatcher(Executor executor, OnFailureListener listener) {
    mExecutor = executor;
    mListener = listener;
  }

  @Override
  public final void onComplete(Task<TResult> task) {
    // Canceled tasks are skipped along with successful ones, so only failures reach the listener.
    if (task.isSuccessful() || task.isCanceled()) {
      return;
    }

    synchronized (mLock) {
      if (mListener == null) {
        return;
      }
    }

    // The null check only avoids scheduling; FailureNotification checks the listener again when it
    // runs.
    mExecutor.execute(new FailureNotification<TResult>(this, task));
  }
}
