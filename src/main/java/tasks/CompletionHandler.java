package tasks;

/**
 * Callback that is handed the finished task.
 */
interface CompletionHandler<TResult> {
  void onComplete(Task<TResult> task);
}
