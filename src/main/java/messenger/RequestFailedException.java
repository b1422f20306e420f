package messenger;

/**
 * Why a request got no reply: 0 the service could not be bound, 2 it went away or a send failed,
 * 3 no reply in time.
 */
final class RequestFailedException extends Exception {
  final int errorCode;

  /**
   * Callers branch on errorCode; the message only describes it.
   */
  RequestFailedException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }
}
