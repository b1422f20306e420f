package tasks;

import java.util.concurrent.Executor;

/**
 * Executors for task listeners.
 */
final class ListenerExecutors {
  /** Runs the listener at once on the thread that completes the task. */
  static final Executor DIRECT = Runnable::run;

  /**
   * Holds only executors; no instance is made.
   */
  private ListenerExecutors() {}
}
