/*
 * Links a source task to a continuation. As a completion handler it posts a ContinuationRunnable
 * on its executor. As the success, failure and cancel listener on the task the continuation
 * returns, it copies that outcome into its completion source.
 */
package tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class TaskContinuationForwarder<TResult, TContinuationResult>
    implements OnCanceledListener,
        OnFailureListener,
        OnSuccessListener<TContinuationResult>,
        CompletionHandler<TResult> {
  private final Executor executor;
  /**
   * Package-visible so that ContinuationRunnable can call it.
   */
  final SuccessContinuation<TResult, TContinuationResult> continuation;
  private final TaskCompletionSource<TContinuationResult> completionSource;

  public TaskContinuationForwarder(
      Executor executor,
      SuccessContinuation<TResult, TContinuationResult> continuation,
      TaskCompletionSource<TContinuationResult> completionSource) {
    this.executor = executor;
    this.continuation = continuation;
    this.completionSource = completionSource;
  }

  @Override
  public final void onComplete(final Task<TResult> task) {
    // Posted for every completion whatever the outcome; ContinuationRunnable handles failure and
    // cancellation itself.
    executor.execute(new ContinuationRunnable(this, task));
  }

  @Override
  public final void onCanceled() {
    completionSource.setCanceled();
  }

  @Override
  public final void onSuccess(final TContinuationResult result) {
    completionSource.setResult(result);
  }

  @Override
  public final void onFailure(Exception e) {
    completionSource.setException(e);
  }
}
