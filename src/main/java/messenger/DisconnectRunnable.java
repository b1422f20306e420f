package messenger;

/** Fails the client when the service gets disconnected. */
final class DisconnectRunnable implements Runnable {
  private final MessengerIpcClient client;

  DisconnectRunnable(MessengerIpcClient client) {
    this.client = client;
  }

  @Override
  public final void run() {
    // Uses code 2, the same code as a failed send in RequestSender.
    client.fail(2, "Service disconnected");
  }
}
