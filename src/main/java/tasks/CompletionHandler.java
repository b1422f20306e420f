/*
 * Callback given a finished task; CompletionListenerQueue queues it, and the dispatchers and
 * continuation forwarder implement it.
 */
package tasks;

import com.google.android.gms.tasks.Task;

interface CompletionHandler<TResult> {
  void onComplete(Task<TResult> task);
}
