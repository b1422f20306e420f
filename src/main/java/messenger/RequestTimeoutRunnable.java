/*
 * Scheduled by RequestSender 30 seconds after a request is sent; when it runs, it asks the client
 * to expire that request by its id.
 */
package messenger;

/** Expire the request associated with the timeout */
final class RequestTimeoutRunnable implements Runnable {
  private final MessengerIpcClient client;
  private final Request<?> request;

  RequestTimeoutRunnable(MessengerIpcClient client, Request<?> request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public final void run() {
    MessengerIpcClient messengerIpcClient = client;
    Request<?> request2 = request;
    messengerIpcClient.expire(request2.id);
  }
}
