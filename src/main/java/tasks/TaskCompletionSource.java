package tasks;

import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * Completion source whose task can also end cancelled: the cancel goes through the token the
 * source is made with.
 */
final class TaskCompletionSource<TResult>
    extends com.google.android.gms.tasks.TaskCompletionSource<TResult> {
  private final CancellationTokenSource cancellation;

  TaskCompletionSource() {
    // Each source gets its own token, so cancelling one task affects no other.
    this(new CancellationTokenSource());
  }

  private TaskCompletionSource(CancellationTokenSource cancellation) {
    // The token must reach the super constructor for setCanceled to act on this task.
    super(cancellation.getToken());
    this.cancellation = cancellation;
  }

  /** Cancels the task; a task that is already complete keeps its outcome. */
  public final void setCanceled() {
    cancellation.cancel();
  }
}
