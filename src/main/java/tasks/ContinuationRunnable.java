/*
 * Runs a success continuation on a finished task, then forwards the outcome of the task the
 * continuation returns into the forwarder's completion source.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinuationRunnable<TResult, TContinuationResult> implements Runnable {
  private final TaskContinuationForwarder<TResult, TContinuationResult> forwarder;
  private final Task<TResult> task;

  ContinuationRunnable(
      TaskContinuationForwarder<TResult, TContinuationResult> forwarder, Task<TResult> task) {
    this.forwarder = forwarder;
    this.task = task;
  }

  @Override
  public final void run() {
    final Task<TContinuationResult> continuationResult;
    try {
      // getResult throws for a failed or canceled source task, so the catches below handle those
      // outcomes without calling the continuation; exceptions thrown by the continuation are
      // handled the same way.
      continuationResult = forwarder.continuation.then(task.getResult());
    } catch (RuntimeExecutionException e) {
      // A cause that is not an Exception, such as an Error, is reported with the wrapper instead.
      if (e.getCause() instanceof Exception) {
        forwarder.onFailure((Exception) e.getCause());
      } else {
        forwarder.onFailure(e);
      }
      return;
    } catch (CancellationException e) {
      forwarder.onCanceled();
      return;
    } catch (Exception e) {
      forwarder.onFailure(e);
      return;
    }

    if (continuationResult == null) {
      // A null task from the continuation is turned into a failure rather than left pending.
      forwarder.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }

    Executor executor = ListenerExecutors.DIRECT;
    // The direct executor passes the returned task's success, failure or cancellation straight to
    // the forwarder.
    continuationResult.addOnSuccessListener(executor, forwarder);
    continuationResult.addOnFailureListener(executor, forwarder);
    continuationResult.addOnCanceledListener(executor, forwarder);
  }
}
